/*
 * Holds the inputs a DrillDownEngine reads when building a filter: the flow being drilled into,
 * the ordered info element ids to drill on, values already mapped to some of those ids, the
 * previous flex search string and an optional options manager. The engine reads them through the
 * getters on each build. The identifiers list is copied on entry and the mapped values are made
 * immutable, while flow, display name, search string and options manager can still be changed
 * through setters.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuration for the {@link DrillDownEngine}.
 * <p>
 */
@Deprecated
public final class DrillDownConfig {

    private String drillDownFilterDisplayName;
    private String prevFlexSearchString;
    private NetFlowEntry flow;
    private List<InfoElementId> identifiers;
    private FlexFlowOptionsManager optionsManager;
    /**
     * Final and immutable; it is an empty map rather than null when no values are supplied.
     */
    private final ImmutableMap<InfoElementId, Object> mappedValues;

    @Deprecated
    /*default*/ DrillDownConfig() {
        this.identifiers = new ArrayList<>();
        this.mappedValues = CollectionUtils.emptyImmutableMap();
    }

    /**
     * identifiers must be non-null and is copied, so later changes to the caller's list do not
     * show here. flow may be null, and the display name and options manager start out null.
     */
    public DrillDownConfig(NetFlowEntry flow,
                           List<InfoElementId> identifiers, Map<InfoElementId, Object> mappedValues,
                           String prevFlexSearchString) {
        ValidationUtils.checkNull(identifiers);

        this.prevFlexSearchString = (prevFlexSearchString != null) ? prevFlexSearchString : "";
        this.flow = flow;
        this.identifiers = new ArrayList<>(identifiers);
        this.mappedValues = (mappedValues != null) ? CollectionUtils.toImmutableMap(mappedValues) : CollectionUtils.emptyImmutableMap();
        this.drillDownFilterDisplayName = null;
    }


    public Map<InfoElementId, Object> getMappedValues() {
        return this.mappedValues;
    }

    @Deprecated
    public void setDrillDownFilterDisplayName(String drillDownFilterDisplayName) {
        this.drillDownFilterDisplayName = drillDownFilterDisplayName;
    }

    public String getDrillDownFilterDisplayName() {
        return drillDownFilterDisplayName;
    }

    @Deprecated
    public void setFlow(NetFlowEntry flow) {
        this.flow = flow;
    }

    public NetFlowEntry getFlow() {
        return flow;
    }

    @Deprecated
    public void setIdentifiers(List<InfoElementId> identifiers) {
        ValidationUtils.checkNull(identifiers);
        this.identifiers = new ArrayList<>(identifiers);
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes what the engine will
     * drill on.
     */
    public List<InfoElementId> getIdentifiers() {
        return this.identifiers;
    }

    public String getPrevFlexSearchString() {
        return this.prevFlexSearchString;
    }

    /**
     * A null argument is stored as an empty string, so getPrevFlexSearchString never returns null
     * after this call.
     */
    public void setPrevFlexSearchString(String prevFlexSearchString) {
        this.prevFlexSearchString = (prevFlexSearchString != null) ? prevFlexSearchString : "";
    }

    public FlexFlowOptionsManager getOptionsManager() {
        return optionsManager;
    }

    public void setOptionsManager(FlexFlowOptionsManager optionsManager) {
        this.optionsManager = optionsManager;
    }
}
