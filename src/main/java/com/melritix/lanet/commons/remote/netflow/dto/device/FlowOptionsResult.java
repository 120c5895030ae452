/*
 * Pairs one flow options type with its entries keyed by key value. The constructor copies the
 * given map into its own HashMap, and getEntries hands out a fresh unmodifiable copy on every
 * call, so neither the caller's map nor later reads can change the stored entries.
 */
package com.melritix.lanet.commons.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of the node query for a specific flow options type
 *
 */
public class FlowOptionsResult implements Serializable {
    private final FlowOptionsType flowOptionsType;
    private final Map<Object, NetFlowEntry> entries = new HashMap<>();

    public FlowOptionsResult(FlowOptionsType flowOptionsType, Map<Object, NetFlowEntry> entries) {
        this.flowOptionsType = flowOptionsType;
        this.entries.putAll(entries);
    }

    public FlowOptionsType getFlowOptionsType() {
        return flowOptionsType;
    }

    public Map<Object, NetFlowEntry> getEntries() {
        return Collections.unmodifiableMap(new HashMap<>(entries));
    }
}
