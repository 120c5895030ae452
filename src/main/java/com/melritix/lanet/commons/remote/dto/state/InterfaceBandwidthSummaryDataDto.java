/*
 * Carries one interface's bandwidth summary for each direction: average, peak, and 95th and 99th
 * percentile figures, plus the inbound and outbound time series that the base class holds. The
 * constructor passes the device serial, interface name, both series and the outbound bandwidth to
 * InterfaceSummaryDataDto. As a result, outbound bandwidth is also the value callers read through
 * getSortByValue. Every field is final and is set once in the constructor, and the getters return
 * the fields unchanged.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.Collection;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceBandwidthSummaryDataDto extends InterfaceSummaryDataDto {

    /**
     * These are boxed Float values. Only inBandwidth and outBandwidth are passed to
     * ValidationUtils.checkAllNull; the six peak and percentile values are stored without any
     * check.
     */
    private final Float inBandwidth;
    private final Float outBandwidth;
    private final Float inPeakBandwidth;
    private final Float outPeakBandwidth;
    private final Float inPercentile95;
    private final Float outPercentile95;
    private final Float inPercentile99;
    private final Float outPercentile99;

    /**
     * @param deviceSerial Device serial.
     * @param interfaceName Interface name.
     * @param inBandwidth In bandwidth.
     * @param outBandwidth Out bandwidth.
     * @param inPeakBandwidth In peak bandwidth.
     * @param outPeakBandwidth Out peak bandwidth.
     * @param inPercentile95 In percentile 95.
     * @param outPercentile95 Out percentile 95.
     * @param inPercentile99 In percentile 99.
     * @param outPercentile99 Out percentile 99.
     * @param inboundTimeseries Inbound timeseries.
     * @param outboundTimeseries Outbound timeseries.
     */
    public InterfaceBandwidthSummaryDataDto(
            final DeviceSerial deviceSerial,
            final String interfaceName,
            final Float inBandwidth,
            final Float outBandwidth,
            final Float inPeakBandwidth,
            final Float outPeakBandwidth,
            final Float inPercentile95,
            final Float outPercentile95,
            final Float inPercentile99,
            final Float outPercentile99,
            final Collection<DataPointDto> inboundTimeseries,
            final Collection<DataPointDto> outboundTimeseries
    ) {
        // Passing outBandwidth as sortByValue makes outbound traffic the base class's sort key,
        // and inBandwidth plays no part in ordering. The base class also receives and stores the
        // two time series.
        super(deviceSerial, interfaceName, outBandwidth, inboundTimeseries, outboundTimeseries);

        // outBandwidth goes through a check here and also through the base constructor's check,
        // where it arrives as sortByValue.
        ValidationUtils.checkAllNull(new Object[]{inBandwidth, outBandwidth});

        this.inBandwidth = inBandwidth;
        this.outBandwidth = outBandwidth;
        this.inPeakBandwidth = inPeakBandwidth;
        this.outPeakBandwidth = outPeakBandwidth;
        this.inPercentile95 = inPercentile95;
        this.outPercentile95 = outPercentile95;
        this.inPercentile99 = inPercentile99;
        this.outPercentile99 = outPercentile99;
    }

    /**
     * Returns the protected field assigned by the base constructor, which gives the same value as
     * the inherited getter.
     */
    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the protected interfaceName field set in InterfaceSummaryDataDto's constructor.
     */
    @Override
    public String getInterfaceName() {
        return interfaceName;
    }

    public Float getInBandwidth() {
        return inBandwidth;
    }

    public Float getOutBandwidth() {
        return outBandwidth;
    }

    public Float getInPeakBandwidth() {
        return inPeakBandwidth;
    }

    public Float getOutPeakBandwidth() {
        return outPeakBandwidth;
    }

    public Float getInPercentile95() {
        return inPercentile95;
    }

    public Float getOutPercentile95() {
        return outPercentile95;
    }

    public Float getInPercentile99() {
        return inPercentile99;
    }

    public Float getOutPercentile99() {
        return outPercentile99;
    }

}
