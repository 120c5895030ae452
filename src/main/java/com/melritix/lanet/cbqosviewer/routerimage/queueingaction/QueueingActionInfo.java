/*
 * Holds the configuration values read for one queueing action, each wrapped in a MibViewerValue so
 * that a field can also be in a not-retrieved or retrieval-error state instead of holding a value.
 * QueueingAction.retrieveInfo writes these through the setters when its SNMP response arrives, and
 * copy overwrites every field with the values of another instance. Eleven fields start as
 * MibViewerValue.NOT_RETRIEVED, some through initializers and the rest in the constructor;
 * aggregateQLimit and qLimitUnits start as null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.QueueUnitType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.QueueingActionType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;

public class QueueingActionInfo implements RouterInfoObject {
    private static final long serialVersionUID = -7535571592759895295L;

    private MibViewerValue<Long> bandwidth = MibViewerValue.NOT_RETRIEVED;
    /**
     * Filled by parseQueueingActionType, which is why it is typed QueueingActionType.
     */
    private MibViewerValue<QueueingActionType> bandwidthUnits = MibViewerValue.NOT_RETRIEVED;
    /**
     * Set to the not-retrieved sentinel in the constructor rather than here.
     */
    private MibViewerValue<TruthValueType> flowEnabled;
    private MibViewerValue<TruthValueType> priorityEnabled;
    private MibViewerValue<Long> individualQSize;
    private MibViewerValue<Long> dynamicQNumber = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> prioBurstSize;
    /**
     * No initial value: stays null until a setter or copy assigns it.
     */
    private MibViewerValue<QueueUnitType> qLimitUnits;
    /**
     * No initial value: stays null until a setter or copy assigns it.
     */
    private MibViewerValue<Long> aggregateQLimit;
    /**
     * Not read from SNMP; QueueingAction derives it from priorityEnabled, and it is always the
     * opposite of usePriority once both are set there.
     */
    private MibViewerValue<Boolean> useBandwidth;
    /**
     * QueueingAction.retrieveInfo never sets this, so it changes only through its setter or copy.
     */
    private MibViewerValue<Boolean> useQueueLimit;
    /**
     * QueueingAction.retrieveInfo never sets this, so it changes only through its setter or copy.
     */
    private MibViewerValue<Boolean> useFairQueue;
    private MibViewerValue<Boolean> usePriority;

    /**
     * Field initializers run before this body, so together they leave eleven fields at the
     * sentinel.
     */
    public QueueingActionInfo() {
        individualQSize = MibViewerValue.NOT_RETRIEVED;
        prioBurstSize = MibViewerValue.NOT_RETRIEVED;
        flowEnabled = MibViewerValue.NOT_RETRIEVED;
        priorityEnabled = MibViewerValue.NOT_RETRIEVED;
        useBandwidth = MibViewerValue.NOT_RETRIEVED;
        useFairQueue = MibViewerValue.NOT_RETRIEVED;
        usePriority = MibViewerValue.NOT_RETRIEVED;
        useQueueLimit = MibViewerValue.NOT_RETRIEVED;
    }

    /**
     * Assigns references, so afterwards both objects share the same MibViewerValue instances; a
     * null qai throws NullPointerException on the first read.
     */
    public void copy(QueueingActionInfo qai) {
        aggregateQLimit = qai.aggregateQLimit;
        bandwidth = qai.bandwidth;
        bandwidthUnits = qai.bandwidthUnits;
        dynamicQNumber = qai.dynamicQNumber;
        flowEnabled = qai.flowEnabled;
        individualQSize = qai.individualQSize;
        prioBurstSize = qai.prioBurstSize;
        priorityEnabled = qai.priorityEnabled;
        qLimitUnits = qai.qLimitUnits;
        useBandwidth = qai.useBandwidth;
        useFairQueue = qai.useFairQueue;
        usePriority = qai.usePriority;
        useQueueLimit = qai.useQueueLimit;
    }

    public MibViewerValue<Long> getAggregateQLimit() {
        return aggregateQLimit;
    }

    public void setAggregateQLimit(MibViewerValue<Long> aggregateQLimit) {
        this.aggregateQLimit = aggregateQLimit;
    }

    public MibViewerValue<Long> getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(MibViewerValue<Long> bandwidth) {
        this.bandwidth = bandwidth;
    }

    public MibViewerValue<QueueingActionType> getBandwidthUnits() {
        return bandwidthUnits;
    }

    public void setBandwidthUnits(MibViewerValue<QueueingActionType> bandwidthUnits) {
        this.bandwidthUnits = bandwidthUnits;
    }

    public MibViewerValue<Long> getDynamicQNumber() {
        return dynamicQNumber;
    }

    public void setDynamicQNumber(MibViewerValue<Long> dynamicQNumber) {
        this.dynamicQNumber = dynamicQNumber;
    }

    public MibViewerValue<TruthValueType> getFlowEnabled() {
        return flowEnabled;
    }

    public void setFlowEnabled(MibViewerValue<TruthValueType> flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public MibViewerValue<Long> getIndividualQSize() {
        return individualQSize;
    }

    public void setIndividualQSize(MibViewerValue<Long> individualQSize) {
        this.individualQSize = individualQSize;
    }

    public MibViewerValue<Long> getPrioBurstSize() {
        return prioBurstSize;
    }

    public void setPrioBurstSize(MibViewerValue<Long> prioBurstSize) {
        this.prioBurstSize = prioBurstSize;
    }

    public MibViewerValue<TruthValueType> getPriorityEnabled() {
        return priorityEnabled;
    }

    public void setPriorityEnabled(MibViewerValue<TruthValueType> priorityEnabled) {
        this.priorityEnabled = priorityEnabled;
    }

    public MibViewerValue<QueueUnitType> getQLimitUnits() {
        return qLimitUnits;
    }

    /**
     * The parameter name drops the leading q, but it sets qLimitUnits.
     */
    public void setQLimitUnits(MibViewerValue<QueueUnitType> limitUnits) {
        qLimitUnits = limitUnits;
    }

    /**
     * Named like a boolean getter, but it returns the wrapper, which may hold a sentinel instead
     * of true or false.
     */
    public MibViewerValue<Boolean> isUseBandwidth() {
        return useBandwidth;
    }

    public void setUseBandwidth(MibViewerValue<Boolean> useBandwidth) {
        this.useBandwidth = useBandwidth;
    }

    public MibViewerValue<Boolean> isUseFairQueue() {
        return useFairQueue;
    }

    public void setUseFairQueue(MibViewerValue<Boolean> useFairQueue) {
        this.useFairQueue = useFairQueue;
    }

    public MibViewerValue<Boolean> isUsePriority() {
        return usePriority;
    }

    public void setUsePriority(MibViewerValue<Boolean> usePriority) {
        this.usePriority = usePriority;
    }

    public MibViewerValue<Boolean> isUseQueueLimit() {
        return useQueueLimit;
    }

    public void setUseQueueLimit(MibViewerValue<Boolean> useQueueLimit) {
        this.useQueueLimit = useQueueLimit;
    }
}
