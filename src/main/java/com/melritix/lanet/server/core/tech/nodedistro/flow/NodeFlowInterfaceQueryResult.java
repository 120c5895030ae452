/*
 * Wraps the list of InterfaceAggregateData returned as a NodeResult, holding the caller's list by
 * reference with no copy and no null check.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;

import java.util.List;

public class NodeFlowInterfaceQueryResult implements NodeResult {
    private final List<InterfaceAggregateData> data;

    public NodeFlowInterfaceQueryResult(List<InterfaceAggregateData> data) {
        this.data = data;
    }

    public List<InterfaceAggregateData> getData() {
        return data;
    }
}
