package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * For the TOP_ACTIVE_AND_BURSTY_N read algorithm: keeps the N greatest long-running (active) flows
 * and, apart from them, the N greatest short (bursty) flows of one flow technology type.
 */
public class TopActiveBurstyNContainer {
    private final TopNContainer activeEntries;
    private final TopNContainer burstyEntries;

    public TopActiveBurstyNContainer(FlowTechnologyTypeDefinition flowTechType, Comparator<NetFlowEntry> comparator, int maxValues) {
        ValidationUtils.checkNull(flowTechType);
        this.activeEntries = new TopNContainer(flowTechType, comparator, maxValues);
        this.burstyEntries = new TopNContainer(flowTechType, comparator, maxValues);
    }

    void putActive(NetFlowEntry entry) {
        activeEntries.put(entry);
    }

    void putBursty(NetFlowEntry entry) {
        burstyEntries.put(entry);
    }

    /**
     * @return a new list of the kept active entries then the kept bursty entries, each greatest
     * first
     */
    List<NetFlowEntry> getEntries() {
        List<NetFlowEntry> result = new ArrayList<>(activeEntries.getEntries());
        result.addAll(burstyEntries.getEntries());
        return result;
    }

    /**
     * Counts every active and bursty put, including entries not kept.
     */
    public long getPutCounts() {
        return activeEntries.getPutCounts() + burstyEntries.getPutCounts();
    }
}
