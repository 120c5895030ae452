package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.reporting.distributed_topk.TopKCoordinator;
import com.melritix.lanet.reporting.distributed_topk.TopKException;
import com.melritix.lanet.reporting.distributed_topk.TputTopKCoordinator;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Class with helper methods related to flow TopK.
 *
 */
public final class FlowTopKUtils {
	/**
	 * Constructor to prevent instantiation.
	 */
	private FlowTopKUtils() {
	}

	/**
	 * Retrieves the top K best records.
	 *
	 * @param serverNodeDistributionService the server node distribution service (must not be {@code null})
	 * @param name                          the name of the calling report
	 * @param processId                     the overall process ID (must not be {@code null})
	 * @param startResults                  the list of start results from each node (must not be {@code null})
	 * @param maxRecordCount                the maximum number of records to return
	 * @param enableDetailedLogging         {@code true} to enable detailed logging
	 * @param enableSummaryLogging          {@code true} to enable summary logging
	 * @param cancelled                     the flag that indicates whether the process is cancelled (may be {@code null})
	 * @return a list of top K records for each dataset, indexed by dataset
	 * @throws TopKException if an error occurs
	 */
	public static List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> retrieveTopK(ServerNodeDistributionService serverNodeDistributionService,
			String name,
			UUID processId,
			List<NodeFlowTopKStartResult> startResults,
			int maxRecordCount,
			boolean enableDetailedLogging,
			boolean enableSummaryLogging,
			AtomicBoolean cancelled) throws TopKException {
		ValidationUtils.checkNull(serverNodeDistributionService);
		ValidationUtils.checkNull(processId);
		ValidationUtils.checkNull(startResults);

		try {
			// No start results means no datasets, so this returns an empty list rather than a list
			// of empty datasets.
			if (startResults.isEmpty()) {
				return new ArrayList<>();
			}

			// The first node's count defines the dataset count, and every other node must match
			// it. For example, counts 3, 3, 2 fail on the third node.
			int datasetCount = startResults.get(0).getDatasetCount();

			for (int i = 1; i < startResults.size(); i++) {
				if (startResults.get(i).getDatasetCount() != datasetCount) {
					throw new TopKException("mismatched dataset count");
				}
			}

			// The list is pre-filled with nulls so that results arriving in any order from
			// Parallel.run can be placed with set at their dataset index.
			List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> results = new ArrayList<>(Collections.nCopies(datasetCount, null));

			for (KeyedResult<Integer, List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> result : Parallel.run(
					datasetCount,
					FunctionUtils.uncheckedFunction(datasetIndex -> {
						// For example "report 1a2b3c4d/2": the report name, the first eight
						// characters of the process ID, and the dataset index.
						String sessionName = String.format("%s %s/%s", name, abbreviate(processId), datasetIndex);
						TopKCoordinator coordinator = new TputTopKCoordinator(sessionName, enableDetailedLogging, enableSummaryLogging);

						// There is one remote node per start result, each with its own process ID.
						// recordCounts is indexed by dataset, so every node must have an entry for
						// each index.
						List<FlowRemoteTopKNode> nodes = startResults.stream()
								.map(result -> new FlowRemoteTopKNode(
										serverNodeDistributionService,
										result.getNodeId(),
										result.getProcessId(),
										datasetIndex,
										result.getRecordCounts().get(datasetIndex),
										cancelled))
								.collect(Collectors.toList());

						// The sort field comes from the first node only; the other nodes' sort-by
						// IDs are never read.
						InfoElementId sortByInfoElementId = startResults.get(0).getSortByInfoElementIds().get(datasetIndex);
						FlowTopKDataHandler topKDataHandler = new FlowTopKDataHandler(sortByInfoElementId);

						return coordinator.getTopKRecords(topKDataHandler, nodes, maxRecordCount);
					})))
			{
				int datasetIndex = result.getKey();
				List<ImmutablePair<FlexDataEntry, FlexIntervalData>> dataset = result.get();
				results.set(datasetIndex, dataset);
			}

			return results;
		} catch (TopKException tke) {
			// A TopKException passes through unwrapped; any other exception is wrapped in a
			// TopKException with an empty message.
			throw tke;
		} catch (Exception e) {
			throw new TopKException("", e);
		}
	}

	private static String abbreviate(UUID uuid) {
		ValidationUtils.checkNull(uuid);

		String string = uuid.toString();
		// Keeps at most eight characters. A standard UUID string has 36, so this is its first
		// group.
		return string.substring(0, Math.min(string.length(), 8));
	}
}
