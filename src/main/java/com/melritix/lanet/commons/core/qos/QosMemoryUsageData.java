/*
 * Holds a device's free and used memory plus its peak used percentage, and derives from them a
 * rounded usage percentage that also sets the natural ordering, highest usage first.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class QosMemoryUsageData implements QosQueryData, Comparable<QosMemoryUsageData> {
      private static final long serialVersionUID = 1L;

    private final String deviceSerial;
    private final float memoryFree;
    private final float memoryUsed;
    private final float memUsedPercentPeak;

    public QosMemoryUsageData(DeviceSerial deviceSerial, float memoryFree, float memoryUsed, float memUsedPercentPeak) {
        // Only the serial string is kept, so getDeviceSerial builds a new DeviceSerial from it on
        // every call.
        this.deviceSerial = deviceSerial.getSerialString();
        this.memoryFree = memoryFree;
        this.memoryUsed = memoryUsed;
        this.memUsedPercentPeak = memUsedPercentPeak;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return new DeviceSerial(deviceSerial);
    }

    public float getMemoryFree() {
        return memoryFree;
    }

    public float getMemoryUsed() {
        return memoryUsed;
    }

    /**
     * The used share of free plus used, rounded: free 300 and used 100 give 100 / 400 * 100 = 25.
     * If both are 0 the division gives NaN and Math.round returns 0.
     */
    public int getMemoryUsage() {
        float memoryTotal = memoryFree + memoryUsed;
        return Math.round(memoryUsed / memoryTotal * 100);
    }

    public float getMemUsedPercentPeak() {
        return memUsedPercentPeak;
    }

    @Override
    public int compareTo(QosMemoryUsageData data) {
        // Subtracts this usage from the other one, which sorts descending: this at 25 against the
        // other at 60 gives 35, so this sorts after it.
        return data.getMemoryUsage() - getMemoryUsage();
    }
}
