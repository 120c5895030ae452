/*
 * Holds one interface's burstable-rate figures for one month as a MongoDB document, which the BSON
 * POJO codec rebuilds through the annotated constructor by matching each stored key to the
 * @BsonProperty of the same name. Device serial, interface name, month, end time and
 * business-hours range must be present, while the descriptive and measured values may be null.
 * Every field is final and set once, so an instance never changes after it is built. Equality and
 * hashing cover every field except interfaceDescription.
 */
package com.melritix.lanet.server.core.reporting.cache.burstable.rate;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.YearMonth;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

@Immutable
@BsonDiscriminator
public final class InterfaceBurstableRateByMonthReportDocument {

    private final String site;
    private final String tag;
    private final String serviceProvider;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final String interfaceDescription;
    private final String direction;
    /**
     * The mapper fills capacity from the record's capacity element, and a sentinel document sets
     * it to -1.
     */
    private final Long capacity;
    /**
     * yearMonth names the report month and endTime is a long supplied by the caller with it; the
     * constructor checks both for null.
     */
    private final YearMonth yearMonth;
    private final Long endTime;
    /**
     * Percent figures are Integers and their bandwidth counterparts below are Longs, so the 95th
     * percentile, 99th percentile, average and peak each come as one such pair.
     */
    private final Integer percentile95;
    private final Integer percentile99;
    private final Integer averageUtilization;
    private final Integer peakUtilization;
    private final Long percentile95BandwidthUtilization;
    private final Long percentile99BandwidthUtilization;
    private final Long averageBandwidth;
    private final Long peakBandwidth;
    private final BusinessHoursRange businessHoursRange;

    /**
     * The parameters alternate each percent value with its bandwidth value (percentile95,
     * percentile95BandwidthUtilization, percentile99, and so on), unlike the field order, so
     * positional callers must follow this list. Swapping an Integer slot with a Long slot would
     * not compile, but swapping two Longs or two Integers would.
     */
    @BsonCreator
    public InterfaceBurstableRateByMonthReportDocument(@BsonProperty("site") String site,
                                                       @BsonProperty("tag") String tag,
                                                       @BsonProperty("serviceProvider") String serviceProvider,
                                                       @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                                       @BsonProperty("interfaceName") String interfaceName,
                                                       @BsonProperty("interfaceDescription") String interfaceDescription,
                                                       @BsonProperty("direction") String direction,
                                                       @BsonProperty("capacity") Long capacity,
                                                       @BsonProperty("yearMonth")YearMonth yearMonth,
                                                       @BsonProperty("endTime") Long endTime,
                                                       @BsonProperty("percentile95") Integer percentile95,
                                                       @BsonProperty("percentile95BandwidthUtilization") Long percentile95BandwidthUtilization,
                                                       @BsonProperty("percentile99") Integer percentile99,
                                                       @BsonProperty("percentile99BandwidthUtilization") Long percentile99BandwidthUtilization,
                                                       @BsonProperty("averageUtilization") Integer averageUtilization,
                                                       @BsonProperty("averageBandwidth") Long averageBandwidth,
                                                       @BsonProperty("peakUtilization") Integer peakUtilization,
                                                       @BsonProperty("peakBandwidth") Long peakBandwidth,
                                                       @BsonProperty("businessHoursRange") BusinessHoursRange businessHoursRange) {

        // These five are checked before any field is assigned; every other value is stored without
        // a check and may be null.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(businessHoursRange);
        ValidationUtils.checkNull(endTime);
        ValidationUtils.checkNull(yearMonth);

        this.site = site;
        this.tag = tag;
        this.serviceProvider = serviceProvider;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.interfaceDescription = interfaceDescription;
        this.direction = direction;
        this.capacity = capacity;
        this.yearMonth = yearMonth;
        this.endTime = endTime;
        this.percentile95 = percentile95;
        this.percentile95BandwidthUtilization = percentile95BandwidthUtilization;
        this.percentile99 = percentile99;
        this.percentile99BandwidthUtilization = percentile99BandwidthUtilization;
        this.averageUtilization = averageUtilization;
        this.averageBandwidth = averageBandwidth;
        this.peakUtilization = peakUtilization;
        this.peakBandwidth = peakBandwidth;
        this.businessHoursRange = businessHoursRange;
    }


    /**
     * Getters return the stored values directly, and any field not checked in the constructor can
     * come back null.
     */
    public String getSite() { return site; }

    public String getTag() { return tag; }

    public String getServiceProvider() { return serviceProvider; }

    public DeviceSerial getDeviceSerial() { return deviceSerial; }

    public String getInterfaceName() { return interfaceName; }

    public String getInterfaceDescription() { return interfaceDescription; }

    public String getDirection() { return direction; }

    public Long getCapacity() { return capacity; }

    public YearMonth getYearMonth() { return yearMonth; }

    public Long getEndTime() { return endTime; }

    public Integer getPercentile95() { return percentile95; }

    public Integer getPercentile99() { return percentile99; }

    public BusinessHoursRange getBusinessHoursRange() { return businessHoursRange; }

    public Long getPercentile95BandwidthUtilization() { return percentile95BandwidthUtilization; }

    public Long getPercentile99BandwidthUtilization() { return percentile99BandwidthUtilization; }

    public Integer getAverageUtilization() { return averageUtilization; }

    public Integer getPeakUtilization() { return peakUtilization; }

    public Long getAverageBandwidth() { return averageBandwidth; }

    public Long getPeakBandwidth() { return peakBandwidth; }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterfaceBurstableRateByMonthReportDocument that = (InterfaceBurstableRateByMonthReportDocument) o;
        // interfaceDescription is not compared, so two documents that differ only in description
        // are equal and share a hash code; businessHoursRange, last, is compared with == rather
        // than equals.
        return Objects.equals(site, that.site) &&
                Objects.equals(tag, that.tag) &&
                Objects.equals(serviceProvider, that.serviceProvider) &&
                Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(interfaceName, that.interfaceName) &&
                Objects.equals(direction, that.direction) &&
                Objects.equals(capacity, that.capacity) &&
                Objects.equals(yearMonth, that.yearMonth) &&
                Objects.equals(endTime, that.endTime) &&
                Objects.equals(percentile95, that.percentile95) &&
                Objects.equals(percentile95BandwidthUtilization, that.percentile95BandwidthUtilization) &&
                Objects.equals(percentile99, that.percentile99) &&
                Objects.equals(percentile99BandwidthUtilization, that.percentile99BandwidthUtilization) &&
                Objects.equals(averageUtilization, that.averageUtilization) &&
                Objects.equals(averageBandwidth, that.averageBandwidth) &&
                Objects.equals(peakUtilization, that.peakUtilization) &&
                Objects.equals(peakBandwidth, that.peakBandwidth) &&
                businessHoursRange == that.businessHoursRange;
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, so equal documents have equal hashes; a field
        // added to one method must be added to the other.
        return Objects.hash(site, tag, serviceProvider, deviceSerial, interfaceName, direction, capacity, yearMonth, endTime, percentile95, percentile95BandwidthUtilization, percentile99, percentile99BandwidthUtilization, averageUtilization, averageBandwidth, peakUtilization, peakBandwidth, businessHoursRange);
    }
}
