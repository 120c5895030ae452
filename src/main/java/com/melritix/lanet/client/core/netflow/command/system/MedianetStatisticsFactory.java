/*
 * Turns NetFlow entries that carry media-monitoring fields into MedianetStatistics records, and
 * merges several records for one device into one. createMedianetStatisticsRangeFromNetFlowEntries
 * is the usual entry point: it keeps entries whose device serial matches, converts each one with
 * createMedianetStatistics, and hands the list to aggregateMedianetStatisticMinMaxRange.
 * Conversion reads each field through a private getter that first resolves the info element for
 * the entry's flow version, and stores most numeric values as single-point ranges. Aggregation
 * folds those ranges into min/max pairs across all records and takes the descriptive fields from
 * one chosen record. All methods are static and share only the logger and the comparator.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.DoubleRange;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.NumberRangeUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFForwardingStatus;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMediaEvent;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetFractionLost;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetShortValue;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No instance of this class need to be created.
 */
public class MedianetStatisticsFactory {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Orders records before aggregation. Because the loop then walks the list reversed, this
     * ordering decides which record supplies the interfaces and the other descriptive fields.
     */
    private static final Comparator<MedianetStatistics> MEDIANET_STATS_COMPARATOR = new MedianetStatisticsComparator();

    private MedianetStatisticsFactory() {
        // static class
    }

    /**
     * Builds one record from one entry. Optional numeric fields that aggregation merges become
     * single-point ranges; for example, a jitter mean of 3.5 becomes DoubleRange(3.5). A field
     * that is absent stays null, and so does a medianet-typed field flagged invalid.
     */
    public static MedianetStatistics createMedianetStatistics(LongRange queryTimeRange, NetFlowEntry netflowEntry) {

        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(netflowEntry);

        // Common
        DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();

        // First and last switched are dereferenced without a null check, so the entry must carry
        // both. Each becomes a one-point range that aggregation can later stretch.
        LongRange firstSwitchedRange = new LongRange(netflowEntry.getFirstSwitched().getObjectValue());
        LongRange lastSwitchedRange = new LongRange(netflowEntry.getLastSwitched().getObjectValue());
        // Direction is optional, and an entry without it is recorded as UNKNOWN rather than null.
        NFDataDirection dataDirection = netflowEntry.getDirection() != null ? netflowEntry.getDirection().getObjectValue() : NFDataDirection.UNKNOWN;
        FFInterface inInterface = netflowEntry.getInputSnmp();
        FFInterface outInterface = netflowEntry.getOutSnmp();
        // SSRC stays a plain value, not a range, because aggregation takes it from one record
        // instead of merging it.
        Long ssrc = getDefaultLongValue(netflowEntry, SnmpInfoElements.RTP_SSRC);
        Double jitterMean = getMedianetInterarrivalJitterValue(netflowEntry, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
        DoubleRange jitterMeanRange = jitterMean != null ? new DoubleRange(jitterMean) : null;
        // Packet loss count comes from a shared business-logic helper applied to the flex data
        // record, not from one of this class's field getters.
        Long packetLossCount = NetFlowEntryBusinessLogic.getPacketLossCountOrNull(netflowEntry.getFlexDataRecord());
        LongRange packetLossCountRange = packetLossCount != null ? new LongRange(packetLossCount) : null;
        Long packetExpectedCount = getMedianetLongValue(netflowEntry, SnmpInfoElements.PACKET_EXPECTED_COUNT);
        LongRange packetExpectedCountRange = packetExpectedCount != null ? new LongRange(packetExpectedCount) : null;
        Double packetLossPercentage = getMedianetFractionLostValue(netflowEntry, SnmpInfoElements.FRACTION_LOST);
        DoubleRange packetLossPercentageRange = packetLossPercentage != null ? new DoubleRange(packetLossPercentage) : null;
        Long lossEventCount = getMedianetLongValue(netflowEntry, SnmpInfoElements.LOSS_EVENT_COUNT);
        LongRange lossEventCountRange = lossEventCount != null ? new LongRange(lossEventCount) : null;
        String forwardingStatus = getForwardingStatus(netflowEntry);
        Long mediaBitRate = getMedianetLongValue(netflowEntry, SnmpInfoElements.MEAN_MEDIA_BIT_RATE);
        LongRange mediaBitRateRange = mediaBitRate != null ? new LongRange(mediaBitRate) : null;

        // IP bit rate uses the default long decoding, so unlike media bit rate it is not filtered
        // for invalid values.
        Long ipBitRate = getDefaultLongValue(netflowEntry, SnmpInfoElements.MEASURED_RATE);
        LongRange ipBitRateRange = ipBitRate != null ? new LongRange(ipBitRate) : null;

        // DSCP is read through getMedianetShortValue, which returns the field's raw short instead
        // of its object value.
        Short dscpAndIpv6TrafficClass = getMedianetShortValue(netflowEntry, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
        String mediaEvent = getMediaEvent(netflowEntry);
        Short ipTtl = getDefaultShortValue(netflowEntry, SnmpInfoElements.IP_TTL);

        return new MedianetStatistics(deviceSerial, queryTimeRange, firstSwitchedRange, lastSwitchedRange,
                dataDirection, inInterface, outInterface, ssrc, jitterMeanRange, packetLossCountRange, packetExpectedCountRange,
                packetLossPercentageRange, lossEventCountRange,
                forwardingStatus, mediaBitRateRange, ipBitRateRange,
                dscpAndIpv6TrafficClass, mediaEvent, ipTtl);
    }

    /**
     * Merges the records of one device into one and returns null for an empty list. The list is
     * sorted and then reversed in place, so the caller's list is left in reversed comparator
     * order. Each range field is folded across all records into a min/max pair. Interfaces, SSRC,
     * direction, forwarding status, DSCP and TTL all come from one record; the media event is the
     * first non-null one seen.
     */
    public static MedianetStatistics aggregateMedianetStatisticMinMaxRange(LongRange queryTimeRange,
                                                                           DeviceSerial deviceSerial,
                                                                           List<MedianetStatistics> medianetStatisticsList) {
        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(medianetStatisticsList);

        if (medianetStatisticsList.isEmpty()) {
            return null;
        }

        // Sorting changes the caller's list, so callers that need their original order must pass a
        // copy.
        Collections.sort(medianetStatisticsList, MEDIANET_STATS_COMPARATOR);

        // The dump is built only when debug logging is on, so the per-record toString calls cost
        // nothing otherwise.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n").append(deviceSerial);
            for (MedianetStatistics medianetStatistics : medianetStatisticsList) {
                sb.append("\n").append(medianetStatistics);
            }

            LOGGER.debug(sb.toString());
        }

        // Aggregate in reverse sort order
        Collections.reverse(medianetStatisticsList);

        // The descriptive fields start as null so that the first record visited always fills them.
        // The pairs start as (null, null), so a field that never receives a value ends as a null
        // range.
        FFInterface inInterface = null;
        FFInterface outInterface = null;
        Long ssrc = null;
        String forwardingStatus = null;
        Short dscpAndIpv6TrafficClass = null;
        String mediaEvent = null;
        Short ipTtl = null;
        NFDataDirection dataDirection = null;
        MutablePair<Long, Long> firstSwitchedMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> lastSwitchedMinMax = MutablePair.makePair(null, null);
        MutablePair<Double, Double> jitterMeanMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> packetLossCountMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> packetExpectedCountMinMax = MutablePair.makePair(null, null);
        MutablePair<Double, Double> packetLossPercentageMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> lossEventCountMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> mediaBitRateMinMax = MutablePair.makePair(null, null);
        MutablePair<Long, Long> ipBitRateMinMax = MutablePair.makePair(null, null);

        for (MedianetStatistics medianetStatistics : medianetStatisticsList) {
            // The condition reads as inInterface == null || (current is Null0 && candidate is not
            // Null0). The first record seeds the group, and a Null0 in-interface is replaced once,
            // by the first later record with a different one. For example, visited in-interfaces
            // Null0, Gi0/1, Gi0/2 give the group from the Gi0/1 record. Taking the whole group
            // from one record keeps the interfaces, SSRC and the other fields consistent with each
            // other.
            if (inInterface == null || inInterface.getMappedObjectValue().equals("Null0") && !medianetStatistics.getInInterface().getMappedObjectValue().equals("Null0")) {
                inInterface = medianetStatistics.getInInterface();
                outInterface = medianetStatistics.getOutInterface();
                ssrc = medianetStatistics.getSsrc();
                dataDirection = medianetStatistics.getDataDirection();
                forwardingStatus = medianetStatistics.getForwardingStatus();
                dscpAndIpv6TrafficClass = medianetStatistics.getDscpAndIpv6TrafficClass();
                ipTtl = medianetStatistics.getIpTtl();
            }

            // Every record feeds every range pair, whichever record supplied the descriptive
            // fields.
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getFirstSwitchedRange(), firstSwitchedMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getLastSwitchedRange(), lastSwitchedMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getJitterMeanRange(), jitterMeanMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getPacketLossCountRange(), packetLossCountMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getPacketExpectedCountRange(), packetExpectedCountMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getPacketLossPercentageRange(), packetLossPercentageMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getLossEventCountRange(), lossEventCountMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getMediaBitRateRange(), mediaBitRateMinMax);
            NumberRangeUtils.assignValueRangeToMinMaxPair(medianetStatistics.getIpBitRateRange(), ipBitRateMinMax);

            // The media event is chosen separately: it is the first non-null one in visit order,
            // even when it comes from a different record than the interfaces.
            if (mediaEvent == null) {
                mediaEvent = medianetStatistics.getMediaEvent();
            }
        }

        // The accumulated pairs are turned back into ranges, and a pair that holds no values gives
        // null.
        LongRange firstSwitchedRange = makeLongRangeFromPair(firstSwitchedMinMax);
        LongRange lastSwitchedRange = makeLongRangeFromPair(lastSwitchedMinMax);
        DoubleRange jitterMeanRange = makeDoubleRangeFromPair(jitterMeanMinMax);
        LongRange packetLossCountRange = makeLongRangeFromPair(packetLossCountMinMax);
        LongRange packetExpectedCountRange = makeLongRangeFromPair(packetExpectedCountMinMax);
        DoubleRange packetLossPercentageRange = makeDoubleRangeFromPair(packetLossPercentageMinMax);
        LongRange lossEventCountRange = makeLongRangeFromPair(lossEventCountMinMax);
        LongRange mediaBitRateRange = makeLongRangeFromPair(mediaBitRateMinMax);
        LongRange ipBitRateRange = makeLongRangeFromPair(ipBitRateMinMax);

        return new MedianetStatistics(deviceSerial, queryTimeRange, firstSwitchedRange, lastSwitchedRange,
                dataDirection, inInterface, outInterface, ssrc, jitterMeanRange, packetLossCountRange, packetExpectedCountRange,
                packetLossPercentageRange, lossEventCountRange,
                forwardingStatus, mediaBitRateRange, ipBitRateRange,
                dscpAndIpv6TrafficClass, mediaEvent, ipTtl);
    }

    /**
     * Converts raw entries to statistics for one device and aggregates them. Returns null for an
     * empty collection or when no entry belongs to the device. A single matching entry is converted
     * directly, skipping aggregation.
     */
    public static MedianetStatistics createMedianetStatisticsRangeFromNetFlowEntries(LongRange queryTimeRange,
                                                                                     DeviceSerial deviceSerial,
                                                                                     Collection<NetFlowEntry> netflowEntries) {

        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(netflowEntries);

        if (netflowEntries.isEmpty()) {
            return null;
        }

        // Fast path: a lone entry for this device is converted without sorting or aggregation. A
        // lone entry for another device falls through, is filtered out below, and the method
        // returns null.
        if (netflowEntries.size() == 1 && netflowEntries.iterator().next().getDeviceSerial().equals(deviceSerial)) {
            MedianetStatistics medianetStatistics = createMedianetStatistics(queryTimeRange, netflowEntries.iterator().next());
            LOGGER.debug("\n{}\n{}", deviceSerial, medianetStatistics);
            return medianetStatistics;
        }

        List<MedianetStatistics> medianetStatisticsList = new ArrayList<>();

        // Only entries of the requested device are converted. For example, three entries of which
        // two match give a two-element list for aggregation.
        for (NetFlowEntry netflowEntry : netflowEntries) {
            if (netflowEntry.getDeviceSerial().equals(deviceSerial)) {
                MedianetStatistics medianetStatistics = createMedianetStatistics(queryTimeRange, netflowEntry);
                medianetStatisticsList.add(medianetStatistics);
            }
        }

        if (medianetStatisticsList.isEmpty()) {
            return null;
        }

        // The list is built fresh here, so the in-place sort and reverse inside aggregation touch
        // no caller data.
        return aggregateMedianetStatisticMinMaxRange(queryTimeRange, deviceSerial, medianetStatisticsList);
    }

    /**
     * Builds a two-ended range when the second value exists, a single-point range when only the
     * first exists, and null when neither does. For example, (4, 9) gives LongRange(4, 9) and (4,
     * null) gives LongRange(4).
     */
    private static LongRange makeLongRangeFromPair(Pair<Long, Long> pair) {
        if (pair.getSecond() != null) {
            return new LongRange(pair.getFirst(), pair.getSecond());
        } else if (pair.getFirst() != null) {
            return new LongRange(pair.getFirst());
        } else {
            return null;
        }
    }

    /**
     * Follows the same rules as makeLongRangeFromPair for doubles; for example, (0.5, null) gives
     * DoubleRange(0.5).
     */
    private static DoubleRange makeDoubleRangeFromPair(Pair<Double, Double> pair) {
        if (pair.getSecond() != null) {
            return new DoubleRange(pair.getFirst(), pair.getSecond());
        } else if (pair.getFirst() != null) {
            return new DoubleRange(pair.getFirst());
        } else {
            return null;
        }
    }

    /**
     * getFieldValue receives the versioned element together with an empty-byte instance of the
     * expected field type, and its result is cast to that type. A value flagged invalid is treated
     * like a missing one and gives null.
     */
    private static Double getMedianetInterarrivalJitterValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFMedianetInterarrivalJitter jitterValue = (FFMedianetInterarrivalJitter) netflowEntry.getFieldValue(versionedIE, new FFMedianetInterarrivalJitter(new byte[0]));
        if (jitterValue != null && !jitterValue.isInvalid()) {
            return jitterValue.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * A default-typed getter returns null only when the field is absent, because it has no
     * invalid-value check, unlike the medianet-typed getters.
     */
    private static Long getDefaultLongValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFDefaultLongValue value = (FFDefaultLongValue) netflowEntry.getFieldValue(versionedIE, new FFDefaultLongValue(new byte[0]));
        if (value != null) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * A medianet-typed long gives null when the field is absent or flagged invalid.
     */
    private static Long getMedianetLongValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFMedianetLongValue value = (FFMedianetLongValue) netflowEntry.getFieldValue(versionedIE, new FFMedianetLongValue(new byte[0]));
        if (value != null && !value.isInvalid()) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * Returns getRawValue, not getObjectValue, so the caller receives the raw short; an absent or
     * invalid field gives null.
     */
    private static Short getMedianetShortValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFMedianetShortValue value = (FFMedianetShortValue) netflowEntry.getFieldValue(versionedIE, new FFMedianetShortValue(new byte[0]));
        if (value != null && !value.isInvalid()) {
            return value.getRawValue();
        } else {
            return null;
        }
    }

    /**
     * As with getDefaultLongValue, only an absent field yields null.
     */
    private static Short getDefaultShortValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFDefaultShortValue value = (FFDefaultShortValue) netflowEntry.getFieldValue(versionedIE, new FFDefaultShortValue(new byte[0]));
        if (value != null) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * The fraction-lost value is returned as a double, and the caller stores it as the loss
     * percentage; an invalid value gives null.
     */
    private static Double getMedianetFractionLostValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
        InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
        FFMedianetFractionLost value = (FFMedianetFractionLost) netflowEntry.getFieldValue(versionedIE, new FFMedianetFractionLost(new byte[0]));
        if (value != null && !value.isInvalid()) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * Forwarding status and media event read fixed elements and return the field's object value as
     * a string, giving null only when the field is absent.
     */
    private static String getForwardingStatus(NetFlowEntry netflowEntry) {
        InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.FORWARDING_STATUS, netflowEntry);
        FFForwardingStatus value = (FFForwardingStatus) netflowEntry.getFieldValue(versionedIE, new FFForwardingStatus(new byte[0]));
        if (value != null) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    private static String getMediaEvent(NetFlowEntry netflowEntry) {
        InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.MEDIA_EVENT, netflowEntry);
        FFMediaEvent value = (FFMediaEvent) netflowEntry.getFieldValue(versionedIE, new FFMediaEvent(new byte[0]));
        if (value != null) {
            return value.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * Every getter goes through here, so the entry must have a data record with a template.
     */
    private static <T> InfoElement<T> getInfoElement(InfoElement<T> infoElement, NetFlowEntry netflowEntry) {
        // Resolve the info element matching the flow version of the entry's template
        FlowVersion flowVersion = netflowEntry.getDataRecord().getTemplate().getFlowVersion();
        return SnmpInfoElements.getInfoElement(flowVersion, infoElement);
    }
}
