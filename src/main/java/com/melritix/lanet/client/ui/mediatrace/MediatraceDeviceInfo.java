/*
 * Wraps an existing DeviceInfo for the Mediatrace device picker. It adds the IP TTL seen for that
 * device on a flow, and a flag for the device holding the highest TTL. The superclass is filled
 * from the wrapped object's getters, so the instance works wherever a DeviceInfo is expected, and
 * the original stays reachable through getDeviceInfo.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.lanet.commons.domain.device.DeviceInfo;

public class MediatraceDeviceInfo extends DeviceInfo {

    /**
     * Kept alongside the copied superclass state; toString prints this object rather than the
     * superclass fields.
     */
    private DeviceInfo deviceInfo;
    /**
     * May be null when no TTL is known; the comparator then sorts the device after every device
     * that has one.
     */
    private Short ipTtl;
    private boolean highestIpTtl;

    public MediatraceDeviceInfo(DeviceInfo deviceInfo, Short ipTtl) {
        super(deviceInfo.getSerial(),
                deviceInfo.getAddress(),
                deviceInfo.getClientIp(),
                deviceInfo.getSystemName(),
                deviceInfo.getSystemLocation(),
                deviceInfo.getSystemDescription(),
                deviceInfo.getIosVersion(),
                deviceInfo.getVendorProduct(),
                deviceInfo.isNbarCapable(),
                deviceInfo.isNetflowCollectorCapable(),
                deviceInfo.isMediatraceCapable(),
                deviceInfo.isExtendedTraceRouteCapable(),
                deviceInfo.getIpSlaType(),
                deviceInfo.isHqfSupportDetected(),
                deviceInfo.isNbar2Capable(),
                deviceInfo.isFlexibleNetflowCapable(),
                deviceInfo.isPerfmonCapable(),
                deviceInfo.isAvcCapable(),
                deviceInfo.isUnifiedPerfmonCapable(),
                deviceInfo.getFnfConfigType());
        this.deviceInfo = deviceInfo;
        this.ipTtl = ipTtl;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Short getIpTtl() {
        return ipTtl;
    }

    /**
     * Set by the selection model only on the first device after sorting, and only when that device
     * has a TTL.
     */
    public void setHighestTtl(boolean highestIpTtl) {
        this.highestIpTtl = highestIpTtl;
    }

    public boolean hasHighestIpTtl() {
        return highestIpTtl;
    }

    @Override
    public String toString() {
        return "ipTtl=" + ipTtl + ", highestIpTtl=" + highestIpTtl + ", " + deviceInfo.toString();
    }

}
