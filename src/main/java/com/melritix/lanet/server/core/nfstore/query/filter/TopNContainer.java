package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Keeps the N greatest {@link NetFlowEntry}s of one flow technology type by the comparator, for
 * the TOP_N read algorithm; the least entry is displaced when an N+1st is put.
 */
public class TopNContainer {
    private final Comparator<NetFlowEntry> comparator;
    private final PriorityQueue<NetFlowEntry> entries;
    private final int maxValues;
    private long putCounts;

    public TopNContainer(FlowTechnologyTypeDefinition flowTechType, Comparator<NetFlowEntry> comparator, int maxValues) {
        ValidationUtils.checkNull(flowTechType);
        ValidationUtils.checkNull(comparator);
        ValidationUtils.checkNegative(maxValues);

        this.comparator = comparator;
        this.entries = new PriorityQueue<>(Math.max(1, maxValues + 1), comparator);
        this.maxValues = maxValues;
    }

    /**
     * Counts every put, including entries not kept.
     */
    void put(NetFlowEntry entry) {
        putCounts++;
        entries.add(entry);
        if (entries.size() > maxValues) {
            entries.poll();
        }
    }

    /**
     * @return a new list of the kept entries, greatest first
     */
    List<NetFlowEntry> getEntries() {
        List<NetFlowEntry> result = new ArrayList<>(entries);
        result.sort(Collections.reverseOrder(comparator));
        return result;
    }

    public long getPutCounts() {
        return putCounts;
    }
}
