/*
 * Wraps a NodeResult made of pairs, each joining a FlexDataEntry key to its FlexIntervalData. The
 * list is null-checked, stored through CollectionUtils.toImmutableList, and getRecords returns
 * that stored list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeFlowTopKRecordsResult implements NodeResult {

    private final ImmutableList<ImmutablePair<FlexDataEntry, FlexIntervalData>> records;

    public NodeFlowTopKRecordsResult(final List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records) {
        // An empty list is accepted; only null is checked.
        ValidationUtils.checkNull(records);

        this.records = CollectionUtils.toImmutableList(records);
    }

    public ImmutableList<ImmutablePair<FlexDataEntry, FlexIntervalData>> getRecords() {
        return records;
    }

}
