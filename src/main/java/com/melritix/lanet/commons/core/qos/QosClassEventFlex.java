/*
 * Bundles flex data entries from a QoS class query into six lists, inbound and outbound by
 * pre-policy, post-policy and dropped, together with the FlexFlowOptionsManager passed in
 * alongside them. Unlike QosClassEvent, it has no error form and does not implement QosQueryEvent.
 * It is filled once by its constructor and then only read.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The QoS event flex data for class information.
 *
 * <p>An instance of this class represents acquired flex data.
 */
public class QosClassEventFlex {
    /**
     * Not final, yet assigned only in the constructor, and stored without a null check, so it may
     * be null.
     */
    private FlexFlowOptionsManager flexFlowOptionsManager;
    private final List<FlexDataEntry> inboundPrePolicyDataFlex = new ArrayList<>();
    private final List<FlexDataEntry> inboundPostPolicyDataFlex = new ArrayList<>();
    private final List<FlexDataEntry> inboundDroppedDataFlex = new ArrayList<>();
    private final List<FlexDataEntry> outboundPrePolicyDataFlex = new ArrayList<>();
    private final List<FlexDataEntry> outboundPostPolicyDataFlex = new ArrayList<>();
    private final List<FlexDataEntry> outboundDroppedDataFlex = new ArrayList<>();

    /**
     * @param inboundPrePolicyDataFlex   Must not be null
     * @param inboundPostPolicyDataFlex  Must not be null
     * @param inboundDroppedDataFlex     Must not be null
     * @param outboundPrePolicyDataFlex  Must not be null
     * @param outboundPostPolicyDataFlex Must not be null
     * @param outboundDroppedDataFlex    Must not be null
     */
    public QosClassEventFlex(FlexFlowOptionsManager flexFlowOptionsManager,
                             List<FlexDataEntry> inboundPrePolicyDataFlex, List<FlexDataEntry> inboundPostPolicyDataFlex,
                             List<FlexDataEntry> inboundDroppedDataFlex, List<FlexDataEntry> outboundPrePolicyDataFlex,
                             List<FlexDataEntry> outboundPostPolicyDataFlex, List<FlexDataEntry> outboundDroppedDataFlex) {
        // The six lists are not null-checked explicitly; a null list makes ArrayList.addAll throw
        // NullPointerException, so construction fails.
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        // Copying the elements keeps this object independent of the caller's lists, though the
        // FlexDataEntry objects are shared.
        this.inboundPrePolicyDataFlex.addAll(inboundPrePolicyDataFlex);
        this.inboundPostPolicyDataFlex.addAll(inboundPostPolicyDataFlex);
        this.inboundDroppedDataFlex.addAll(inboundDroppedDataFlex);
        this.outboundPrePolicyDataFlex.addAll(outboundPrePolicyDataFlex);
        this.outboundPostPolicyDataFlex.addAll(outboundPostPolicyDataFlex);
        this.outboundDroppedDataFlex.addAll(outboundDroppedDataFlex);
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    /**
     * Every list getter returns the internal list itself, so changes made by callers alter this
     * object.
     */
    public List<FlexDataEntry> getInboundPrePolicyDataFlex() {
        return inboundPrePolicyDataFlex;
    }

    public List<FlexDataEntry> getInboundPostPolicyDataFlex() {
        return inboundPostPolicyDataFlex;
    }

    public List<FlexDataEntry> getInboundDroppedDataFlex() {
        return inboundDroppedDataFlex;
    }

    public List<FlexDataEntry> getOutboundPrePolicyDataFlex() {
        return outboundPrePolicyDataFlex;
    }

    public List<FlexDataEntry> getOutboundPostPolicyDataFlex() {
        return outboundPostPolicyDataFlex;
    }

    public List<FlexDataEntry> getOutboundDroppedDataFlex() {
        return outboundDroppedDataFlex;
    }
}
