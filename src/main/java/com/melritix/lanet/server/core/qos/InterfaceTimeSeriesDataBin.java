/*
 * Holds QoS traffic samples for one interface of one device, as two time series for inbound and
 * outbound byte values. Each add call appends to its series and also records that sample's time
 * and value as the previous poll. Clearing empties both series but leaves the previous-poll fields
 * and the bin index unchanged.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class InterfaceTimeSeriesDataBin {

    private final DeviceSerial deviceSerial;
    private final Integer ifindex;
    private int binIndex;
    /**
     * These four fields stay 0 until the first sample in that direction, so a 0 time means no poll
     * has been seen yet.
     */
    private long prevInPollTime = 0;
    private long prevOutPollTime = 0;
    private long prevInBytes = 0;
    private long prevOutBytes = 0;
    private TimeSeriesDataBin inBin;
    private TimeSeriesDataBin outBin;

    public TimeSeriesDataBin getInBin() {
        return inBin;
    }

    public TimeSeriesDataBin getOutBin() {
        return outBin;
    }

    public InterfaceTimeSeriesDataBin(DeviceSerial deviceSerial, Integer ifIndex, int binIndex) {
        this.deviceSerial = deviceSerial;
        this.ifindex = ifIndex;
        this.binIndex = binIndex;
        this.inBin = new TimeSeriesDataBin();
        this.outBin = new TimeSeriesDataBin();
    }

    /**
     * The sample is appended first and then becomes the previous poll, so after addInBytes(1000,
     * 500) the previous in-poll getters return 1000 and 500.
     */
    public void addInBytes(long time, long value) {
        this.inBin.addData(time, value);
        prevInPollTime = time;
        prevInBytes = value;
    }

    public void addOutBytes(long time, long value) {
        this.outBin.addData(time, value);
        prevOutPollTime = time;
        prevOutBytes = value;
    }

    /**
     * Only the stored series are emptied; the previous time and byte values survive, so the last
     * sample is still readable after a clear.
     */
    public void clearDataBin() {
        inBin.clearDataBin();
        outBin.clearDataBin();
    }

    public void setBinIndex(int binIndex) {
        this.binIndex = binIndex;
    }

    public int getBinIndex() {
        return binIndex;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public Integer getIfindex() {
        return ifindex;
    }

    public long getPrevInPollTime() {
        return prevInPollTime;
    }

    public long getPrevOutPollTime() {
        return prevOutPollTime;
    }

    public long getPrevInBytes() {
        return prevInBytes;
    }

    public long getPrevOutBytes() {
        return prevOutBytes;
    }
}
