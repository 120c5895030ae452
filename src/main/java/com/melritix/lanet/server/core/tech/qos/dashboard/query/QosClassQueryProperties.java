/*
 * Immutable bundle of the settings that choose which QoS class metrics the processor collects and
 * how many rows it keeps per list. The no-argument constructor turns everything off: no class
 * processing, zero results, no class-default, post-policy off, and null drop and pre-policy types.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.core.qos.QosClassDataType;

import net.jcip.annotations.Immutable;

@Immutable
public class QosClassQueryProperties {

    private final boolean processQosClassData;
    /**
     * Limit passed with each direction and metric list when results are sorted and truncated.
     */
    private final int numClassResults;
    private final boolean includeClassDefault;
    /**
     * Null means drop counters are not read; BIT_RATE selects the byte counter and PACKET_RATE the
     * packet counter.
     */
    private final QosClassDataType processClassDropsType;
    private final QosClassDataType processPrePolicyType;
    /**
     * When true, post-policy data is gathered from byte counters only.
     */
    private final boolean processPostPolicy;

    public QosClassQueryProperties(final boolean processQosClassData, final int numClassResults,
                                   final boolean includeClassDefault, final QosClassDataType processClassDropsType,
                                   final QosClassDataType processPrePolicyType, final boolean processPostPolicy) {
        this.processQosClassData = processQosClassData;
        this.numClassResults = numClassResults;
        this.includeClassDefault = includeClassDefault;
        this.processClassDropsType = processClassDropsType;
        this.processPrePolicyType = processPrePolicyType;
        this.processPostPolicy = processPostPolicy;
    }

    public QosClassQueryProperties() {
        this.processQosClassData = false;
        this.numClassResults = 0;
        this.includeClassDefault = false;
        this.processClassDropsType = null;
        this.processPrePolicyType = null;
        this.processPostPolicy = false;
    }

    public boolean shouldProcessQosClassData() {
        return this.processQosClassData;
    }

    public int getNumClassResults() {
        return this.numClassResults;
    }

    public boolean shouldIncludeClassDefault() {
        return this.includeClassDefault;
    }

    public QosClassDataType getProcessClassDropsType() {
        return this.processClassDropsType;
    }

    public QosClassDataType getProcessPrePolicyType() {
        return this.processPrePolicyType;
    }

    public boolean shouldProcessPostPolicy() {
        return this.processPostPolicy;
    }
}
