/*
 * Carries one interface's utilization summary. For each direction it holds average, 95th, 99th and
 * peak utilization, then the same four figures again under a peak prefix, plus four time series.
 * The base class receives the device serial, interface name, the two plain series and
 * outboundUtilizationAvg, which becomes the sort value. The two peak series are kept here as
 * ImmutableCollection values built by CollectionUtils.toImmutableList; the plain series stay
 * exactly as the base class stored them. The class is final and every field is set once in the
 * constructor.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.Collection;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceUtilizationSummaryDataDto extends InterfaceSummaryDataDto {

    /**
     * Sixteen boxed metrics in two groups of eight. Each group is split into inbound and outbound,
     * then into Avg, 95, 99 and Peak. Only the two averages without the peak prefix are passed to
     * the check, so the other fourteen may be null.
     */
    private final Float inboundUtilizationAvg;
    private final Float inboundUtilization95;
    private final Float inboundUtilization99;
    private final Float inboundUtilizationPeak;
    private final Float outboundUtilizationAvg;
    private final Float outboundUtilization95;
    private final Float outboundUtilization99;
    private final Float outboundUtilizationPeak;
    /**
     * The peak-prefixed group mirrors the group above field for field. It is filled from its own
     * constructor arguments, and nothing in this class derives one group from the other.
     */
    private final Float peakInboundUtilizationAvg;
    private final Float peakInboundUtilization95;
    private final Float peakInboundUtilization99;
    private final Float peakInboundUtilizationPeak;
    private final Float peakOutboundUtilizationAvg;
    private final Float peakOutboundUtilization95;
    private final Float peakOutboundUtilization99;
    private final Float peakOutboundUtilizationPeak;
    /**
     * Declared as ImmutableCollection and filled through toImmutableList; the getters return them
     * under the wider Collection type.
     */
    private final ImmutableCollection<DataPointDto> peakInboundTimeseries;
    private final ImmutableCollection<DataPointDto> peakOutboundTimeseries;

    /**
     * @param deviceSerial Device serial.
     * @param interfaceName Interface name.
     * @param inboundUtilizationAvg In utilization avg.
     * @param inboundUtilization95 In utilization 95.
     * @param inboundUtilization99 In utilization 99.
     * @param inboundUtilizationPeak In utilization peak.
     * @param outboundUtilizationAvg Out utilization avg.
     * @param outboundUtilization95 Out utilization 95.
     * @param outboundUtilization99 Out utilization 99.
     * @param outboundUtilizationPeak Out utilization peak.
     * @param peakInboundUtilizationAvg Peak in utilization avg.
     * @param peakInboundUtilization95 Peak in utilization 95.
     * @param peakInboundUtilization99 Peak in utilization 99.
     * @param peakInboundUtilizationPeak Peak in utilization peak.
     * @param peakOutboundUtilizationAvg Peak out utilization avg.
     * @param peakOutboundUtilization95 Peak out utilization 95.
     * @param peakOutboundUtilization99 Peak out utilization 99.
     * @param peakOutboundUtilizationPeak Peak out utilization peak.
     * @param inboundTimeseries Inbound timeseries.
     * @param outboundTimeseries Outbound timeseries.
     * @param peakInboundTimeseries Peak in timeseries.
     * @param peakOutboundTimeseries Peak out timeseries.
     */
    public InterfaceUtilizationSummaryDataDto(
            final DeviceSerial deviceSerial,
            final String interfaceName,
            final Float inboundUtilizationAvg,
            final Float inboundUtilization95,
            final Float inboundUtilization99,
            final Float inboundUtilizationPeak,
            final Float outboundUtilizationAvg,
            final Float outboundUtilization95,
            final Float outboundUtilization99,
            final Float outboundUtilizationPeak,
            final Float peakInboundUtilizationAvg,
            final Float peakInboundUtilization95,
            final Float peakInboundUtilization99,
            final Float peakInboundUtilizationPeak,
            final Float peakOutboundUtilizationAvg,
            final Float peakOutboundUtilization95,
            final Float peakOutboundUtilization99,
            final Float peakOutboundUtilizationPeak,
            final Collection<DataPointDto> inboundTimeseries,
            final Collection<DataPointDto> outboundTimeseries,
            final Collection<DataPointDto> peakInboundTimeseries,
            final Collection<DataPointDto> peakOutboundTimeseries
    ) {
        // outboundUtilizationAvg is the sort key handed to the base class. Summaries ordered by
        // getSortByValue are therefore ordered by average outbound utilization.
        super(deviceSerial, interfaceName, outboundUtilizationAvg, inboundTimeseries, outboundTimeseries);

        // The four values checked here are the two non-prefixed averages and the two peak series.
        // The peak series are checked before they are passed to CollectionUtils.toImmutableList
        // below.
        ValidationUtils.checkAllNull(new Object[]{inboundUtilizationAvg, outboundUtilizationAvg, peakInboundTimeseries,
                peakOutboundTimeseries});

        this.inboundUtilizationAvg = inboundUtilizationAvg;
        this.inboundUtilization95 = inboundUtilization95;
        this.inboundUtilization99 = inboundUtilization99;
        this.inboundUtilizationPeak = inboundUtilizationPeak;
        this.outboundUtilizationAvg = outboundUtilizationAvg;
        this.outboundUtilization95 = outboundUtilization95;
        this.outboundUtilization99 = outboundUtilization99;
        this.outboundUtilizationPeak = outboundUtilizationPeak;
        this.peakInboundUtilizationAvg = peakInboundUtilizationAvg;
        this.peakInboundUtilization95 = peakInboundUtilization95;
        this.peakInboundUtilization99 = peakInboundUtilization99;
        this.peakInboundUtilizationPeak = peakInboundUtilizationPeak;
        this.peakOutboundUtilizationAvg = peakOutboundUtilizationAvg;
        this.peakOutboundUtilization95 = peakOutboundUtilization95;
        this.peakOutboundUtilization99 = peakOutboundUtilization99;
        this.peakOutboundUtilizationPeak = peakOutboundUtilizationPeak;
        // The peak series go through CollectionUtils.toImmutableList. The inbound and outbound
        // series do not; the base class keeps them as passed.
        this.peakInboundTimeseries = CollectionUtils.toImmutableList(peakInboundTimeseries);
        this.peakOutboundTimeseries = CollectionUtils.toImmutableList(peakOutboundTimeseries);
    }

    /**
     * Returns the protected field set by the base constructor; the result matches the inherited
     * getter.
     */
    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the protected interfaceName assigned in InterfaceSummaryDataDto.
     */
    @Override
    public String getInterfaceName() {
        return interfaceName;
    }

    public Float getInboundUtilizationAvg() {
        return inboundUtilizationAvg;
    }

    public Float getInboundUtilization95() {
        return inboundUtilization95;
    }

    public Float getInboundUtilization99() {
        return inboundUtilization99;
    }

    public Float getInboundUtilizationPeak() {
        return inboundUtilizationPeak;
    }

    public Float getOutboundUtilizationAvg() {
        return outboundUtilizationAvg;
    }

    public Float getOutboundUtilization95() {
        return outboundUtilization95;
    }

    public Float getOutboundUtilization99() {
        return outboundUtilization99;
    }

    public Float getOutboundUtilizationPeak() {
        return outboundUtilizationPeak;
    }

    public Float getPeakInboundUtilizationAvg() {
        return peakInboundUtilizationAvg;
    }

    public Float getPeakInboundUtilization95() {
        return peakInboundUtilization95;
    }

    public Float getPeakInboundUtilization99() {
        return peakInboundUtilization99;
    }

    public Float getPeakInboundUtilizationPeak() {
        return peakInboundUtilizationPeak;
    }

    public Float getPeakOutboundUtilizationAvg() {
        return peakOutboundUtilizationAvg;
    }

    public Float getPeakOutboundUtilization95() {
        return peakOutboundUtilization95;
    }

    public Float getPeakOutboundUtilization99() {
        return peakOutboundUtilization99;
    }

    public Float getPeakOutboundUtilizationPeak() {
        return peakOutboundUtilizationPeak;
    }

    /**
     * Returned as a plain Collection, though the object held is the ImmutableCollection built in
     * the constructor.
     */
    public Collection<DataPointDto> getPeakInboundTimeseries() {
        return peakInboundTimeseries;
    }

    public Collection<DataPointDto> getPeakOutboundTimeseries() {
        return peakOutboundTimeseries;
    }

}
