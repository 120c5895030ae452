/*
 * Immutable bandwidth row for one device interface, with average and peak values in each
 * direction. Through QosInterfaceData, getDataIn and getDataOut report the averages, and the peaks
 * have their own getters. QosDashboardEvent's processList keys these rows by device serial,
 * interface index and site, and matches WAN tags by interface name.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class QosInterfaceBandwidthData implements QosInterfaceData {

    private static final long serialVersionUID = 1L;


    private final DeviceSerial deviceSerial;
    private final int interfaceIndex;
    private final String interfaceName;
    private final float avgBandwidthIn;
    private final float peakBandwidthIn;
    private final float avgBandwidthOut;
    private final float peakBandwidthOut;

    /**
     * No argument is checked, so deviceSerial and interfaceName may be null.
     */
    public QosInterfaceBandwidthData(final DeviceSerial deviceSerial,
                                     final int interfaceIndex,
                                     final String interfaceName,
                                     final float avgBandwidthIn,
                                     final float peakBandwidthIn,
                                     final float avgBandwidthOut,
                                     final float peakBandwidthOut) {
        this.deviceSerial = deviceSerial;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
        this.avgBandwidthIn = avgBandwidthIn;
        this.peakBandwidthIn = peakBandwidthIn;
        this.avgBandwidthOut = avgBandwidthOut;
        this.peakBandwidthOut = peakBandwidthOut;

    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    @Override
    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * The generic inbound value is the average, not the peak; for example, a row built with
     * avgBandwidthIn 40 and peakBandwidthIn 90 returns 40 here.
     */
    @Override
    public float getDataIn() {
        return avgBandwidthIn;
    }

    @Override
    public float getDataOut() {
        return avgBandwidthOut;
    }

    public float getPeakBandwidthIn() {
        return peakBandwidthIn;
    }

    public float getPeakBandwidthOut() {
        return peakBandwidthOut;
    }

    /**
     * Leaves out the interface index and both peak values. It calls getSerialString on
     * deviceSerial, so a null serial makes toString throw NullPointerException.
     */
    @Override
    public String toString() {
        String msg = "QosInterfaceBandwidthData=[deviceSerial=";
        msg += deviceSerial.getSerialString() + ",interfaceName=";
        msg += interfaceName + ",bandwidthIn=" + avgBandwidthIn + ",bandwidthOut=";
        msg += avgBandwidthOut + "]";
        return msg;
    }
}
