/*
 * Base summary for one interface on one device: its name, a Float used as the sort value, and
 * inbound and outbound series of DataPointDto. Each subclass chooses which of its own metrics
 * becomes sortByValue; the bandwidth and utilization summaries both pick their outbound figure.
 * All five fields are protected and final, so subclasses read them directly.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.Collection;

public class InterfaceSummaryDataDto implements Serializable {

    protected final DeviceSerial deviceSerial;
    protected final String interfaceName;
    protected final Float sortByValue;
    protected final Collection<DataPointDto> inboundTimeseries;
    protected final Collection<DataPointDto> outboundTimeseries;

    /**
     * @param deviceSerial Device serial.
     * @param interfaceName Interface name.
     * @param sortByValue Sort by value.
     * @param inboundTimeseries Inbound timeseries.
     * @param outboundTimeseries Outbound timeseries.
     */
    public InterfaceSummaryDataDto(
            final DeviceSerial deviceSerial,
            final String interfaceName,
            final Float sortByValue,
            final Collection<DataPointDto> inboundTimeseries,
            final Collection<DataPointDto> outboundTimeseries
    ) {
        // All five constructor arguments, including the sort value, are passed to
        // ValidationUtils.checkAllNull before any field is assigned.
        ValidationUtils.checkAllNull(new Object[]{deviceSerial, interfaceName, sortByValue, inboundTimeseries,
                outboundTimeseries});

        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.sortByValue = sortByValue;
        // Both series are stored as the caller's own collections with no copy. Any later change
        // the caller makes to them shows through the getters.
        this.inboundTimeseries = inboundTimeseries;
        this.outboundTimeseries = outboundTimeseries;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public Float getSortByValue() {
        return sortByValue;
    }

    public Collection<DataPointDto> getInboundTimeseries() {
        return inboundTimeseries;
    }

    public Collection<DataPointDto> getOutboundTimeseries() {
        return outboundTimeseries;
    }

}
