/*
 * Pairs inbound and outbound FlexDataEntry lists with the FlexFlowOptionsManager taken from the
 * mappings that converted them. QosDashboardEvent returns this from its drops, bandwidth and NBAR
 * Flex getters.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.List;

public class QosDataEventFlex {

    private FlexFlowOptionsManager flexFlowOptionsManager;
    private List<FlexDataEntry> inbound;
    private List<FlexDataEntry> outbound;

    /**
     * All three arguments go through checkNull. The lists are stored as given, not copied, and the
     * getters return those same lists.
     */
    public QosDataEventFlex(final FlexFlowOptionsManager flexFlowOptionsManager, final List<FlexDataEntry> inbound, final List<FlexDataEntry> outbound) {
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(inbound);
        ValidationUtils.checkNull(outbound);
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    public List<FlexDataEntry> getInbound() {
        return inbound;
    }

    public List<FlexDataEntry> getOutbound() {
        return outbound;
    }
}
