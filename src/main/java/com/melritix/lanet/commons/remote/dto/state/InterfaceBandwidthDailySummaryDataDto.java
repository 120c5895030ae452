/*
 * Extends the interface bandwidth summary with six extra time series: inbound and outbound peaks,
 * and the 95th and 99th percentiles in each direction. The ten scalar values and the two base
 * series are passed up to the superclass. This class stores and exposes only the extra series,
 * each kept as the caller's reference.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.Collection;

public class InterfaceBandwidthDailySummaryDataDto extends InterfaceBandwidthSummaryDataDto {

    private final Collection<DataPointDto> inboundPeakTimeseries;
    private final Collection<DataPointDto> outboundPeakTimeseries;

    private final Collection<DataPointDto> inbound95Timeseries;
    private final Collection<DataPointDto> inbound99Timeseries;
    private final Collection<DataPointDto> outbound95Timeseries;
    private final Collection<DataPointDto> outbound99Timeseries;

    /**
     * The scalar percentile parameters go in95, out95, in99, out99, but the series parameters go
     * inbound95, inbound99, outbound95, outbound99. All of them share a type, so a mix-up compiles
     * and silently swaps data.
     */
    public InterfaceBandwidthDailySummaryDataDto(DeviceSerial deviceSerial,
                                                 String interfaceName,
                                                 Float inBandwidth,
                                                 Float outBandwidth,
                                                 Float inPeakBandwidth,
                                                 Float outPeakBandwidth,
                                                 Float inPercentile95,
                                                 Float outPercentile95,
                                                 Float inPercentile99,
                                                 Float outPercentile99,
                                                 Collection<DataPointDto> inboundTimeseries,
                                                 Collection<DataPointDto> outboundTimeseries,
                                                 Collection<DataPointDto> inboundPeakTimeseries,
                                                 Collection<DataPointDto> outboundPeakTimeseries,
                                                 Collection<DataPointDto> inbound95Timeseries,
                                                 Collection<DataPointDto> inbound99Timeseries,
                                                 Collection<DataPointDto> outbound95Timeseries,
                                                 Collection<DataPointDto> outbound99Timeseries) {

        // Java requires the superclass constructor to run first, so the base arguments are handled
        // before the six extra series are checked.
        super(deviceSerial, interfaceName, inBandwidth, outBandwidth, inPeakBandwidth, outPeakBandwidth,
                inPercentile95, outPercentile95, inPercentile99, outPercentile99, inboundTimeseries, outboundTimeseries);

        // All six extra series go to one checkAllNull call before any of them is assigned to a
        // field.
        ValidationUtils.checkAllNull(new Object[]{inboundPeakTimeseries, outboundPeakTimeseries, inbound95Timeseries, inbound99Timeseries, outbound95Timeseries, outbound99Timeseries});

        this.inboundPeakTimeseries = inboundPeakTimeseries;
        this.outboundPeakTimeseries = outboundPeakTimeseries;
        this.inbound95Timeseries = inbound95Timeseries;
        this.inbound99Timeseries = inbound99Timeseries;
        this.outbound95Timeseries = outbound95Timeseries;
        this.outbound99Timeseries = outbound99Timeseries;
    }

    /**
     * Like the other getters, this returns the stored collection itself, not a copy.
     */
    public Collection<DataPointDto> getInboundPeakTimeseries() {
        return inboundPeakTimeseries;
    }

    public Collection<DataPointDto>  getOutboundPeakTimeseries() {
        return outboundPeakTimeseries;
    }

    public Collection<DataPointDto> getInbound95Timeseries() {
        return inbound95Timeseries;
    }

    public Collection<DataPointDto> getInbound99Timeseries() {
        return inbound99Timeseries;
    }

    public Collection<DataPointDto> getOutbound95Timeseries() {
        return outbound95Timeseries;
    }

    public Collection<DataPointDto> getOutbound99Timeseries() {
        return outbound99Timeseries;
    }
}
