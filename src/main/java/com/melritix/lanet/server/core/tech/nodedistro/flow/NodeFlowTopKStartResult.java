/*
 * Carries one node's outcome for a started query: the node, the process UUID that identifies that
 * run, its FlexMetadata, per-dataset record counts and sort fields, and the run time in
 * milliseconds. The two per-dataset lists are parallel, so position i in recordCounts and in
 * sortByInfoElementIds describes the same dataset. The constructor enforces equal sizes, which
 * lets getDatasetCount read the size of just one of them.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A {@link NodeResult} of a query started on a Flow node,
 * with the ProcessId which has been used to identify the query execution on the remote nodes side.
 *
 */
@Immutable
public final class NodeFlowTopKStartResult implements NodeResult {

    private final NodeId nodeId;

    private final UUID processId;

    private final FlexMetadata metadata;

    private final List<Integer> recordCounts;

    private final List<InfoElementId> sortByInfoElementIds;

    private final long executionTimeMillis;

    public NodeFlowTopKStartResult(final NodeId nodeId, final UUID processId, final FlexMetadata metadata,
            final List<Integer> recordCounts, final List<InfoElementId> sortByInfoElementIds, final long executionTimeMillis) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(processId);
        ValidationUtils.checkNull(metadata);
        ValidationUtils.checkNull(recordCounts);
        ValidationUtils.checkNull(sortByInfoElementIds);
        // Example: recordCounts of [120, 40, 7] with two sort ids throws IllegalArgumentException
        // with a message ending in "3 != 2". Two empty lists pass and give a dataset count of
        // zero.
        if (recordCounts.size() != sortByInfoElementIds.size()) {
            throw new IllegalArgumentException(String.format("inconsistent dataset counts for recordCounts and sortByInfoelementIds: %s != %s", recordCounts.size(),
                    sortByInfoElementIds.size()));
        }
        this.nodeId = nodeId;
        this.processId = processId;
        this.metadata = metadata;
        this.recordCounts = CollectionUtils.toImmutableList(recordCounts);
        this.sortByInfoElementIds = CollectionUtils.toImmutableList(sortByInfoElementIds);
        // The time is stored as given, with no sign or range check.
        this.executionTimeMillis = executionTimeMillis;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public UUID getProcessId() {
        return processId;
    }

    public FlexMetadata getMetadata() {
        return metadata;
    }

    /**
     * This is read from recordCounts alone; the size check in the constructor makes it equal to
     * sortByInfoElementIds.size() as well.
     */
    public int getDatasetCount() {
        return recordCounts.size();
    }

    /**
     * @return the number of records for each dataset
     */
    public List<Integer> getRecordCounts() {
        return recordCounts;
    }

    /**
     * @return the {@link InfoElementId} for each dataset sort field
     */
    public List<InfoElementId> getSortByInfoElementIds() {
        return sortByInfoElementIds;
    }

    public long getExecutionTimeMillis() {
        return executionTimeMillis;
    }

}
