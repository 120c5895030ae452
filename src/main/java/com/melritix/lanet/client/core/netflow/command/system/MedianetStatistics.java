/*
 * Holds one set of media-flow statistics for a device, identified by a query time range, first-
 * and last-switched ranges, a traffic direction and the input and output interfaces, with the
 * other metrics kept as optional range or scalar values. The constructor null-checks the seven
 * identifying fields and stores the arguments, and the getters return those same field references.
 * equals and hashCode cover all nineteen data fields and agree with each other, while the two date
 * formatters are left out of both. toString renders the three time ranges through a synchronized
 * helper that shares the formatters across calls.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.lang.DoubleRange;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class MedianetStatistics {
    /**
     * Both formatters are per-instance mutable objects, and SimpleDateFormat is not thread-safe,
     * so all use goes through the synchronized getTimeRangeString; the trailing 'S' is the
     * milliseconds field.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    /**
     * Time-only pattern for the end of a range, because the start of the same range already prints
     * the full date.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.S");

    /**
     * Identifying fields: the constructor passes each to ValidationUtils.checkNull, and equals,
     * toString and MedianetStatisticsComparator call methods on them without null guards.
     */
    private final DeviceSerial deviceSerial;
    private final LongRange queryTimeRange;
    private final LongRange firstSwitchedRange;
    private final LongRange lastSwitchedRange;
    private final NFDataDirection dataDirection;
    private final FFInterface inInterface;
    private final FFInterface outInterface;

    /**
     * Optional metrics: nothing checks these for null, so equals and hashCode go through
     * Objects.equals and Objects.hashCode, and toString prints null for an absent value.
     */
    private final Long ssrc;
    private final DoubleRange jitterMeanRange;
    private final LongRange packetLossCountRange;
    private final LongRange packetExpectedCountRange;
    private final DoubleRange packetLossPercentageRange;
    private final LongRange lossEventCountRange;
    /**
     * The only optional field that affects MedianetStatisticsComparator, where a null status sorts
     * before any non-null one.
     */
    private final String forwardingStatus;
    private final LongRange mediaBitRateRange;
    private final LongRange ipBitRateRange;

    private final Short dscpAndIpv6TrafficClass;
    private final String mediaEvent;
    private final Short ipTtl;

    /**
     * The seven identifying arguments are checked before any field is assigned; the remaining
     * twelve are stored without checks.
     */
    public MedianetStatistics(DeviceSerial deviceSerial,
                              LongRange queryTimeRange,
                              LongRange firstSwitchedRange,
                              LongRange lastSwitchedRange,
                              NFDataDirection dataDirection,
                              FFInterface inInterface,
                              FFInterface outInterface,
                              Long ssrc,
                              DoubleRange jitterMeanRange,
                              LongRange packetLossCountRange,
                              LongRange packetExpectedCountRange,
                              DoubleRange packetLossPercentageRange,
                              LongRange lossEventCountRange,
                              String forwardingStatus,
                              LongRange mediaBitRateRange,
                              LongRange ipBitRateRange,
                              Short dscpAndIpv6TrafficClass,
                              String mediaEvent,
                              Short ipTtl) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(firstSwitchedRange);
        ValidationUtils.checkNull(lastSwitchedRange);
        ValidationUtils.checkNull(dataDirection);
        ValidationUtils.checkNull(inInterface);
        ValidationUtils.checkNull(outInterface);

        this.deviceSerial = deviceSerial;
        this.queryTimeRange = queryTimeRange;
        this.firstSwitchedRange = firstSwitchedRange;
        this.lastSwitchedRange = lastSwitchedRange;
        this.dataDirection = (dataDirection != null ? dataDirection : NFDataDirection.UNKNOWN);
        this.inInterface = inInterface;
        this.outInterface = outInterface;
        this.ssrc = ssrc;
        this.jitterMeanRange = jitterMeanRange;
        this.packetLossCountRange = packetLossCountRange;
        this.packetExpectedCountRange = packetExpectedCountRange;
        this.packetLossPercentageRange = packetLossPercentageRange;
        this.lossEventCountRange = lossEventCountRange;
        this.forwardingStatus = forwardingStatus;
        this.mediaBitRateRange = mediaBitRateRange;
        this.ipBitRateRange = ipBitRateRange;
        this.dscpAndIpv6TrafficClass = dscpAndIpv6TrafficClass;
        this.mediaEvent = mediaEvent;
        this.ipTtl = ipTtl;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }

    public LongRange getFirstSwitchedRange() {
        return firstSwitchedRange;
    }

    public LongRange getLastSwitchedRange() {
        return lastSwitchedRange;
    }

    public NFDataDirection getDataDirection() {
        return dataDirection;
    }

    public FFInterface getInInterface() {
        return inInterface;
    }

    public FFInterface getOutInterface() {
        return outInterface;
    }

    public Long getSsrc() {
        return ssrc;
    }

    public DoubleRange getJitterMeanRange() {
        return jitterMeanRange;
    }

    public LongRange getPacketLossCountRange() {
        return packetLossCountRange;
    }

    public LongRange getPacketExpectedCountRange() {
        return packetExpectedCountRange;
    }

    public DoubleRange getPacketLossPercentageRange() {
        return packetLossPercentageRange;
    }

    public LongRange getLossEventCountRange() {
        return lossEventCountRange;
    }

    public String getForwardingStatus() {
        return forwardingStatus;
    }

    public LongRange getMediaBitRateRange() {
        return mediaBitRateRange;
    }

    public LongRange getIpBitRateRange() {
        return ipBitRateRange;
    }

    public Short getDscpAndIpv6TrafficClass() {
        return dscpAndIpv6TrafficClass;
    }

    public String getMediaEvent() {
        return mediaEvent;
    }

    public Short getIpTtl() {
        return ipTtl;
    }

    /**
     * Formats a LongRange as epoch-millisecond timestamps: a real range prints the start with
     * dateFormat and the end with timeFormat, joined by " - ", so the output shows the date once
     * followed by the end time of day. Synchronized on this instance because both formatters are
     * shared fields.
     */
    private synchronized String getTimeRangeString(LongRange timeRange) {
        if (timeRange.isRange()) {
            return dateFormat.format(timeRange.getStart()) + " - " + timeFormat.format(timeRange.getEnd());
        }
        // Single-value case: isRange() is false, so only getValue() is printed, with the full date
        // pattern.
        return dateFormat.format(timeRange.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        // getClass() rather than instanceof, so an instance of a subclass never equals a
        // MedianetStatistics and the relation stays symmetric.
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final MedianetStatistics other = (MedianetStatistics) obj;

        // Identifying fields use plain equals (== for the direction enum) and optional fields use
        // Objects.equals, so two nulls match; && stops at the first field that differs.
        return    (this.getDeviceSerial().equals(other.getDeviceSerial()))
               && (this.getQueryTimeRange().equals(other.getQueryTimeRange()))
               && (this.getFirstSwitchedRange().equals(other.getFirstSwitchedRange()))
               && (this.getLastSwitchedRange().equals(other.getLastSwitchedRange()))
               && (this.getDataDirection() == other.getDataDirection())
               && (this.getInInterface().equals(other.getInInterface()))
               && (this.getOutInterface().equals(other.getOutInterface()))
               && (Objects.equals(this.getSsrc(), other.getSsrc()))
               && (Objects.equals(this.getJitterMeanRange(), other.getJitterMeanRange()))
               && (Objects.equals(this.getPacketLossCountRange(), other.getPacketLossCountRange()))
               && (Objects.equals(this.getPacketExpectedCountRange(), other.getPacketExpectedCountRange()))
               && (Objects.equals(this.getPacketLossPercentageRange(), other.getPacketLossPercentageRange()))
               && (Objects.equals(this.getLossEventCountRange(), other.getLossEventCountRange()))
               && (Objects.equals(this.getForwardingStatus(), other.getForwardingStatus()))
               && (Objects.equals(this.getMediaBitRateRange(), other.getMediaBitRateRange()))
               && (Objects.equals(this.getIpBitRateRange(), other.getIpBitRateRange()))
               && (Objects.equals(this.getDscpAndIpv6TrafficClass(), other.getDscpAndIpv6TrafficClass()))
               && (Objects.equals(this.getMediaEvent(), other.getMediaEvent()))
               && (Objects.equals(this.getIpTtl(), other.getIpTtl()));
    }

    @Override
    public int hashCode() {
        // Seed 7 and multiplier 59 folded over the same nineteen fields as equals, in the same
        // order, so equal objects give equal hashes; int overflow just wraps around.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.getDeviceSerial());
        hash = 59 * hash + Objects.hashCode(this.getQueryTimeRange());
        hash = 59 * hash + Objects.hashCode(this.getFirstSwitchedRange());
        hash = 59 * hash + Objects.hashCode(this.getLastSwitchedRange());
        hash = 59 * hash + Objects.hashCode(this.getDataDirection());
        hash = 59 * hash + Objects.hashCode(this.getInInterface());
        hash = 59 * hash + Objects.hashCode(this.getOutInterface());
        hash = 59 * hash + Objects.hashCode(this.getSsrc());
        hash = 59 * hash + Objects.hashCode(this.getJitterMeanRange());
        hash = 59 * hash + Objects.hashCode(this.getPacketLossCountRange());
        hash = 59 * hash + Objects.hashCode(this.getPacketExpectedCountRange());
        hash = 59 * hash + Objects.hashCode(this.getPacketLossPercentageRange());
        hash = 59 * hash + Objects.hashCode(this.getLossEventCountRange());
        hash = 59 * hash + Objects.hashCode(this.getForwardingStatus());
        hash = 59 * hash + Objects.hashCode(this.getMediaBitRateRange());
        hash = 59 * hash + Objects.hashCode(this.getIpBitRateRange());
        hash = 59 * hash + Objects.hashCode(this.getDscpAndIpv6TrafficClass());
        hash = 59 * hash + Objects.hashCode(this.getMediaEvent());
        hash = 59 * hash + Objects.hashCode(this.getIpTtl());
        return hash;
    }

    @Override
    public String toString() {
        // The serial prints through getSerialString, the direction through getDisplayName and each
        // time range through getTimeRangeString; the remaining values use their own toString or
        // print null.
        return getClass().getSimpleName() + "[" +
               "deviceSerial=" + getDeviceSerial().getSerialString() +
               ", queryTimeRange=" + getTimeRangeString(getQueryTimeRange()) +
               ", firstSwitchedRange=" + getTimeRangeString(getFirstSwitchedRange()) +
               ", lastSwitchedRange=" + getTimeRangeString(getLastSwitchedRange()) +
               ", dataDirection=" + getDataDirection().getDisplayName() +
               ", inInterface=" + getInInterface() +
               ", outInterface=" + getOutInterface() +
               ", ssrc=" + getSsrc() +
               ", jitterMeanRange=" + getJitterMeanRange() +
               ", packetLossCountRange=" + getPacketLossCountRange() +
               ", packetExpectedCountRange=" + getPacketExpectedCountRange() +
               ", packetLossPercentageRange=" + getPacketLossPercentageRange() +
               ", lossEventCountRange=" + getLossEventCountRange() +
               ", forwardingStatus=" + getForwardingStatus() +
               ", mediaBitRateRange=" + getMediaBitRateRange() +
               ", ipBitRateRange=" + getIpBitRateRange() +
               ", dscpAndIpv6TrafficClass=" + getDscpAndIpv6TrafficClass() +
               ", mediaEvent=" + getMediaEvent() +
               ", ipTtl=" + getIpTtl() + "]";
    }
}
