/*
 * Serializable holder that pairs one FlowTechnologyType with its NetFlowEntry list. The
 * constructor copies the given entries into its own ArrayList, so later changes to the caller's
 * list do not reach it. getEntries hands out that internal list itself.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilteredFlowTechnologyResult implements Serializable {

    private final FlowTechnologyType flowTechnologyType;
    private final List<NetFlowEntry> entries = new ArrayList<>();

    public FilteredFlowTechnologyResult(FlowTechnologyType flowTechnologyType, List<NetFlowEntry> entries) {
        this.flowTechnologyType = flowTechnologyType;
        this.entries.addAll(entries);
    }

    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyType;
    }

    public List<NetFlowEntry> getEntries() {
        return entries;
    }
}
