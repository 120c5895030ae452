/*
 * Input for FlexFilterEntryResolver that normalizes optional arguments once at construction, so
 * that only the flow can be null when read. Identifiers and mapped values are held in immutable
 * copies, and no state changes after construction.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.List;
import java.util.Map;

/**
 * Configuration for the {@link FlexFilterEntryResolver}
 * <p>
 */
public final class FlexFilterEntryConfig {

    private final NetFlowEntry flow;
    private final ImmutableList<InfoElementId> identifiers;
    private final ImmutableMap<InfoElementId, Object> mappedValues;
    private final FlexFlowOptionsManager optionsManager;

    /**
     * identifiers must be non-null and is copied into an immutable list. A null mappedValues
     * becomes an empty map, and a null optionsManager becomes a fresh FlexFlowOptionsManager.
     */
    public FlexFilterEntryConfig(NetFlowEntry flow, List<InfoElementId> identifiers, Map<InfoElementId, Object> mappedValues, FlexFlowOptionsManager optionsManager) {
        ValidationUtils.checkNull(identifiers);
        this.flow = flow;
        this.identifiers = CollectionUtils.toImmutableList(identifiers);
        this.mappedValues = (mappedValues != null) ? CollectionUtils.toImmutableMap(mappedValues) : CollectionUtils.emptyImmutableMap();
        this.optionsManager = (optionsManager != null) ? optionsManager : new FlexFlowOptionsManager();
    }

    /**
     * As with Map.get, an id that has no mapped entry yields null.
     */
    public Object getMappedValue(InfoElementId infoElementId) {
        return mappedValues.get(infoElementId);
    }


    public NetFlowEntry getFlow() {
        return flow;
    }

    public List<InfoElementId> getIdentifiers() {
        return this.identifiers;
    }

    public FlexFlowOptionsManager getOptionsManager() {
        return optionsManager;
    }
}
