/*
 * A read-only snapshot of a device's capability flags for REST output. The constructor copies ten
 * flags straight from DeviceInfo and derives an eleventh, IP SLA support, from the device's IP SLA
 * command type. The values are fixed at construction, so later changes to the DeviceInfo are not
 * reflected.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceCapabilityResource {
    private final boolean nbarCapable;
    private final boolean netflowCollectorCapable;
    private final boolean mediatraceCapable;
    private final boolean extendedTraceRouteCapable;
    private final boolean nbar2Capable;
    private final boolean flexibleNetflowCapable;
    private final boolean perfmonCapable;
    private final boolean avcCapable;
    private final boolean unifiedPerfmonCapable;
    private final boolean hqfSupportDetected;
    private final boolean ipslaCapable;

    /**
     * deviceInfo must not be null, because the first getter call on it would throw a
     * NullPointerException.
     */
    public DeviceCapabilityResource(DeviceInfo deviceInfo) {
        this.nbarCapable = deviceInfo.isNbarCapable();
        this.netflowCollectorCapable = deviceInfo.isNetflowCollectorCapable();
        this.mediatraceCapable = deviceInfo.isMediatraceCapable();
        this.extendedTraceRouteCapable = deviceInfo.isExtendedTraceRouteCapable();
        this.nbar2Capable = deviceInfo.isNbar2Capable();
        this.flexibleNetflowCapable = deviceInfo.isFlexibleNetflowCapable();
        this.perfmonCapable = deviceInfo.isPerfmonCapable();
        this.avcCapable = deviceInfo.isAvcCapable();
        this.unifiedPerfmonCapable = deviceInfo.isUnifiedPerfmonCapable();
        this.hqfSupportDetected = deviceInfo.isHqfSupportDetected();
        // IP SLA counts as supported unless the type is exactly UNSUPPORTED. UNSUPPORTED gives
        // false, and any other constant gives true. Because equals is called on the getter's
        // result, a null IP SLA type throws a NullPointerException here.
        this.ipslaCapable = !deviceInfo.getIpSlaType().equals(IpSlaCommandType.UNSUPPORTED);
    }

    public boolean isNbarCapable() {
        return nbarCapable;
    }

    public boolean isNetflowCollectorCapable() {
        return netflowCollectorCapable;
    }

    public boolean isMediatraceCapable() {
        return mediatraceCapable;
    }

    public boolean isExtendedTraceRouteCapable() {
        return extendedTraceRouteCapable;
    }

    public boolean isNbar2Capable() {
        return nbar2Capable;
    }

    public boolean isFlexibleNetflowCapable() {
        return flexibleNetflowCapable;
    }

    public boolean isPerfmonCapable() {
        return perfmonCapable;
    }

    public boolean isAvcCapable() {
        return avcCapable;
    }

    public boolean isUnifiedPerfmonCapable() {
        return unifiedPerfmonCapable;
    }

    public boolean isHqfSupportDetected() {
        return hqfSupportDetected;
    }

    public boolean isIpslaCapable() {
        return ipslaCapable;
    }
}
