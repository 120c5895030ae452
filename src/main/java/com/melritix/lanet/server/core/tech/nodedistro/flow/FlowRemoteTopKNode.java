package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.reporting.distributed_topk.TopKException;
import com.melritix.lanet.reporting.distributed_topk.TopKNode;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

/**
 * A flow distributed TopK implementation of {@link TopKNode}.
 *
 */
@ThreadSafe
public final class FlowRemoteTopKNode implements TopKNode<ImmutablePair<FlexDataEntry, FlexIntervalData>, FlexDataEntry> {
	private final ServerNodeDistributionService serverNodeDistributionService;
	private final NodeId nodeId;
	private final UUID processId;
	private final int datasetIndex;
	private final int recordCount;
	private final AtomicBoolean cancelled;

	/**
	 * Creates a new {@code FlowRemoteTopKNode}.
	 *
	 * @param serverNodeDistributionService the server node distribution service (must not be {@code null})
	 * @param nodeId                        the node ID (must not be {@code null})
	 * @param processId                     the process ID (must not be {@code null})
	 * @param datasetIndex                  the dataset index
	 * @param recordCount                   the record count
	 */
	public FlowRemoteTopKNode(ServerNodeDistributionService serverNodeDistributionService, NodeId nodeId, UUID processId, int datasetIndex, int recordCount) {
		// Without a flag, request never reports this node as cancelled.
		this(serverNodeDistributionService, nodeId, processId, datasetIndex, recordCount, null);
	}

	/**
	 * Creates a new {@code FlowRemoteTopKNode}.
	 *
	 * @param serverNodeDistributionService the server node distribution service (must not be {@code null})
	 * @param nodeId                        the node ID (must not be {@code null})
	 * @param processId                     the process ID (must not be {@code null})
	 * @param datasetIndex                  the dataset index
	 * @param recordCount                   the record count
	 * @param cancelled                     the flag that indicates whether the process is cancelled (may be {@code null})
	 */
	public FlowRemoteTopKNode(ServerNodeDistributionService serverNodeDistributionService, NodeId nodeId, UUID processId, int datasetIndex, int recordCount, AtomicBoolean cancelled) {
		ValidationUtils.checkNull(serverNodeDistributionService);
		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(processId);

		this.serverNodeDistributionService = serverNodeDistributionService;
		this.nodeId = nodeId;
		this.processId = processId;
		this.datasetIndex = datasetIndex;
		this.recordCount = recordCount;
		// The cancelled flag may be null; request treats null as never cancelled.
		this.cancelled = cancelled;
	}

	@Override
	public int getRecordCount() throws TopKException {
		// Returns the count given at construction without a remote call; cancellation does not
		// affect it.
		return recordCount;
	}

	@Override
	public List<ImmutablePair<FlexDataEntry, FlexIntervalData>> getTopKRecords(int k) throws TopKException {
		return request(new NodeFlowTopKGetTopRecordsRequest(nodeId, processId, datasetIndex, k)).getRecords();
	}

	@Override
	public List<ImmutablePair<FlexDataEntry, FlexIntervalData>> getRecordsExceeding(double cutoffValue, int numberOfTopKRecords) throws TopKException {
		return request(new NodeFlowTopKGetRecordsExceedingRequest(nodeId, processId, datasetIndex, cutoffValue, numberOfTopKRecords)).getRecords();
	}

	@Override
	public List<ImmutablePair<FlexDataEntry, FlexIntervalData>> getRecordsForKeys(List<FlexDataEntry> keys) throws TopKException {
		return request(new NodeFlowTopKGetRecordsForKeysRequest(nodeId, processId, datasetIndex, keys)).getRecords();
	}

	private NodeFlowTopKRecordsResult request(NodeRequest requestedAction) throws TopKException {
		ValidationUtils.checkNull(requestedAction);

		// Cancellation is checked only before each request. A flag set while process is running is
		// seen only by the next call.
		if (cancelled != null && cancelled.get()) {
			throw new TopKException("report was cancelled");
		}

		// Each call gets a fresh request ID, so every record query is a separate request, even
		// under the same process ID.
		UUID requestId = serverNodeDistributionService.generateRequestId();
		Collection<NodeResult> nodeResults = serverNodeDistributionService.process(requestId, requestedAction);

		// This object stands for one remote node, so exactly one result is required; zero or
		// several results both fail. A null collection would throw NullPointerException here.
		if (nodeResults.size() != 1) {
			throw new TopKException("expected 1 result but received: " + nodeResults.size());
		}

		NodeResult result = nodeResults.iterator().next();

		// An ExceptionNodeResult returned by the node also lands here. It is reported through its
		// toString instead of being rethrown.
		if (!(result instanceof NodeFlowTopKRecordsResult)) {
			throw new TopKException("result is of unexpected type: " + result);
		}

		return (NodeFlowTopKRecordsResult) result;
	}
}
