/*
 * Carries one interface's bandwidth and drop summary for a device: peak bandwidth, average
 * bandwidth and drops for both inbound and outbound traffic, identified by device serial,
 * interface index and interface name. All fields are final and set only by the constructor, which
 * does no validation, so null or empty values pass straight through. The generic getDataIn and
 * getDataOut accessors return 0; the actual figures are read through the specific bandwidth and
 * drop getters.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class QosInterfaceSummaryData implements QosInterfaceData {
      private static final long serialVersionUID = 1L;

    private final DeviceSerial deviceSerial;
    private final int interfaceIndex;
    private final String interfaceName;
    private final float bandwidthInPeak;
    private final float bandwidthInAvg;
    private final float dropsIn;
    private final float bandwidthOutPeak;
    private final float bandwidthOutAvg;
    private final float dropsOut;

    /**
     * The six floats are grouped by direction, with inbound peak, average and drops followed by
     * the same three for outbound, so two adjacent arguments swapped by mistake still compile.
     */
    public QosInterfaceSummaryData(DeviceSerial deviceSerial, int interfaceIndex, String interfaceName,
            float bandwidthInPeak, float bandwidthInAvg, float dropsIn,
            float bandwidthOutPeak, float bandwidthOutAvg, float dropsOut) {
        this.deviceSerial = deviceSerial;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
        this.bandwidthInPeak = bandwidthInPeak;
        this.bandwidthInAvg = bandwidthInAvg;
        this.dropsIn = dropsIn;
        this.bandwidthOutPeak = bandwidthOutPeak;
        this.bandwidthOutAvg = bandwidthOutAvg;
        this.dropsOut = dropsOut;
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

    public float getBandwidthInPeak() {
        return bandwidthInPeak;
    }

    public float getBandwidthInAvg() {
        return bandwidthInAvg;
    }

    public float getDropsIn() {
        return dropsIn;
    }

    public float getBandwidthOutPeak() {
        return bandwidthOutPeak;
    }

    public float getBandwidthOutAvg() {
        return bandwidthOutAvg;
    }

    public float getDropsOut() {
        return dropsOut;
    }


    @Override
    public String toString() {
        // The text is labelled QosInterfaceBandwidthData and leaves out the index and the average
        // outbound bandwidth; getSerialString is called on deviceSerial, so a serial passed in as
        // null fails here rather than at construction.
        String msg = "QosInterfaceBandwidthData=[deviceSerial=";
        msg += deviceSerial.getSerialString() + ",interfaceName=";
        msg += interfaceName +
                ", peak bandwidthIn=" + bandwidthInPeak +
                ", average bandwidthIn=" + bandwidthInAvg +
                ", peakbandwidthOut=" + bandwidthOutPeak +
                ", inDrops=" + dropsIn +
                ", outDrops=" + dropsOut + "]";
        return msg;
    }

    /**
     * Fixed at 0 whatever values are stored, so code reading this instance through
     * QosInterfaceData gets no bandwidth figure from it.
     */
    @Override
    public float getDataIn() {
        return 0;
    }

    /**
     * Also fixed at 0; outbound figures come only from getBandwidthOutPeak, getBandwidthOutAvg and
     * getDropsOut.
     */
    @Override
    public float getDataOut() {
        return 0;
    }


}
