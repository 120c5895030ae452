/*
 * Turns NetFlow entries into FlowStatistics maps keyed by SNMP info elements and, when a device
 * has several entries, folds them into one summary whose numeric fields become min/max ranges.
 * Each public create...RangeFromNetFlowEntries method keeps only the entries whose device serial
 * matches, builds one FlowStatistics per entry with the builder for its kind (basic, AVC or
 * Medianet), and passes the list to the aggregate method of the same kind. A lone matching entry
 * skips aggregation. The aggregators sort and reverse the list, merge DSCP markings and
 * application names, take interfaces, addresses and a few identifying fields from one selected
 * flow, and widen a min/max pair for each numeric field. Field reads go through helpers that map
 * each info element to the entry's flow version, and computed bit rates are scaled by a sampler
 * interval looked up in the options map.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.DoubleRange;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedIntegerRange;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.NumberRangeUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.DscpSet;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcNetworkDelayTimeAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcServerResponseTimeAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFForwardingStatus;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMediaEvent;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetFractionLost;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members and no per-call state, so every method works on its arguments alone;
 * the shared comparator and logger are the only class-level values.
 */
public class FlowStatisticsFactory {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * A single comparator instance is reused by all three aggregate methods; each sorts with it and
   * then reverses the list, so the aggregation loops see elements in the comparator's descending
   * order.
   */
  private static final Comparator<FlowStatistics> FLOW_STATS_COMPARATOR =
      new FlowStatisticsComparator();

  /**
   * The private constructor keeps callers on the static methods, since an instance would carry no
   * state.
   */
  private FlowStatisticsFactory() {
    // Factory class constructor
  }

  /**
   * Builds the statistics for one entry with the fields common to all kinds: device serial,
   * switched times, interface names, addresses, computed bit rate, application and DSCP. Numeric
   * values are wrapped as single-value UnsignedIntegerRange objects so the aggregator can later
   * widen them into min/max ranges. The result carries no technology type, unlike the AVC and
   * Medianet builders.
   */
  protected static FlowStatistics createBasicFlowStatistics(
      ClientServices clientServices,
      LongRange queryTimeRange,
      NetFlowEntry netflowEntry,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(netflowEntry);

    // Values of different types share one map, so the aggregators must cast each value back to the
    // type stored under its key: a String here, a range there, a DscpSet for DSCP.
    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();

    /* DeviceSerial */
    DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();
    // The serial is stored as its string form, not as the DeviceSerial object.
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());

    /* First Switched */
    UnsignedIntegerRange firstSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getFirstSwitched().getObjectValue().intValue()));
    // The field's numeric object is narrowed with intValue before wrapping, so only the low 32
    // bits reach the UnsignedInteger; the range starts with min and max equal.
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);

    /* Last Switched */
    UnsignedIntegerRange lastSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getLastSwitched().getObjectValue().intValue()));
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);

    /* Input Interface Name */
    String inInterfaceName =
        netflowEntry.getInputSnmp() != null
            ? netflowEntry.getInputSnmp().getMappedObjectValue()
            : "--";
    // When the entry has no input SNMP field the literal "--" is stored, so this builder never
    // puts a null ingress name, unlike the AVC and Medianet builders. Downstream, a "--" ingress
    // counts as a real name in the aggregator's Null0 test.
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);

    /* Output Interface Name */
    String outInterfaceName =
        netflowEntry.getOutSnmp() != null
            ? netflowEntry.getOutSnmp().getMappedObjectValue()
            : "--";
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);

    /* IP Source Address */
    IpAddress sourceIp = netflowEntry.getSrcIPAddress().getObjectValue();
    // Only one of the two source keys is filled for an entry, chosen by address version; any
    // version other than IPv4 is cast to Ipv6Address, so the aggregator later tries the IPv4 key
    // first and falls back to the IPv6 key.
    if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
    }

    /* IP Destination Address */
    IpAddress destinationIp = netflowEntry.getDstIPAddress().getObjectValue();
    if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
    }

    /* Calculated Bit Rate */
    int sampleRate = getSampleRate(netflowEntry, flowSamplerMap);
    // The helper's rate is multiplied by 1000 and then by the sampling interval. For example, a
    // helper result of 2.5 with a sampler interval of 100 gives 2.5 * 1000 = 2500, then 2500 * 100
    // = 250000.
    float bitRateFloat =
        NFEntryUtil.getBitRate(netflowEntry) * 1000.0F;
    bitRateFloat *= sampleRate;
    // The float is truncated toward zero by the cast; by Java's narrowing rules a value above
    // Integer.MAX_VALUE becomes Integer.MAX_VALUE and NaN becomes 0.
    UnsignedInteger bitRate = new UnsignedInteger((int) bitRateFloat);
    UnsignedIntegerRange bitRateRange = new UnsignedIntegerRange(bitRate);
    flowAttributesMap.put(SnmpInfoElements.LIVEACTION_BIT_RATE, bitRateRange);

    /* Application Name */
    String appName = null;
    // The application is looked up only when clientServices is supplied; otherwise the key is
    // still written, holding null. An empty name is also turned into null so the aggregator skips
    // it.
    if (clientServices != null) {
      appName = NFEntryUtil.getApplication(netflowEntry);
      appName = appName.isEmpty() ? null : appName;
    }
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, appName);

    /* DSCP AND IPv6 TRAFFIC CLASS */
    Dscp dscp = netflowEntry.getTos() != null ? netflowEntry.getTos().getObjectValue() : null;
    // When the entry has no ToS field the DscpSet is built from a list holding one null element,
    // not from an empty list.
    DscpSet dscpSet = new DscpSet(Collections.singletonList(dscp));
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, dscpSet);

    // The two-argument constructor is used, so basic statistics carry no FlowTechnologyType.
    return new FlowStatistics(queryTimeRange, flowAttributesMap);
  }

  /**
   * Builds the basic fields plus direction and three AVC measures: server response time average,
   * network delay average and retransmission count. Each measure becomes a single-value range, or
   * null when its reader returns null. The result is tagged FlowTechnologyType.AVC.
   */
  private static FlowStatistics createAvcFlowStatistics(
      ClientServices clientServices,
      LongRange queryTimeRange,
      NetFlowEntry netflowEntry,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(netflowEntry);

    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();

    /* DeviceSerial */
    DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());

    /* First Switched */
    UnsignedIntegerRange firstSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getFirstSwitched().getObjectValue().intValue()));
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);

    /* Last Switched */
    UnsignedIntegerRange lastSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getLastSwitched().getObjectValue().intValue()));
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);

    /* Direction */
    UnsignedByte dataDirectionByte =
        netflowEntry.getDirection() != null
            ? new UnsignedByte(netflowEntry.getDirection().getObjectValue().getFlowDataValue())
            : null;
    // Direction is stored as a plain UnsignedByte, not a range, because the aggregator copies it
    // from the selected flow rather than widening it. It is null when the entry has no direction
    // field.
    flowAttributesMap.put(SnmpInfoElements.DIRECTION, dataDirectionByte);

    /* Input Interface Name */
    String inInterfaceName = netflowEntry.getInputSnmp().getMappedObjectValue();
    // Unlike the basic builder, the SNMP field is read with no null check and no "--" placeholder.
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);

    /* Output Interface Name */
    String outInterfaceName = netflowEntry.getOutSnmp().getMappedObjectValue();
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);

    /* IP Source Address */
    IpAddress sourceIp = netflowEntry.getSrcIPAddress().getObjectValue();
    if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
    }

    /* IP Destination Address */
    IpAddress destinationIp = netflowEntry.getDstIPAddress().getObjectValue();
    if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
    }

    /* Calculated Bit Rate */
    int sampleRate = getSampleRate(netflowEntry, flowSamplerMap);
    // Same computation as the basic builder: the helper's rate times 1000 times the sampler
    // interval, which is 1 when no sampler matches.
    float bitRateFloat =
        NFEntryUtil.getBitRate(netflowEntry) * 1000.0F;
    bitRateFloat *= sampleRate;
    UnsignedInteger bitRate = new UnsignedInteger((int) bitRateFloat);
    UnsignedIntegerRange bitRateRange = new UnsignedIntegerRange(bitRate);
    flowAttributesMap.put(SnmpInfoElements.LIVEACTION_BIT_RATE, bitRateRange);

    /* Application Name */
    String appName = null;
    if (clientServices != null) {
      appName = NFEntryUtil.getApplication(netflowEntry);
      appName = appName.isEmpty() ? null : appName;
    }
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, appName);

    /* DSCP AND IPv6 TRAFFIC CLASS */
    Dscp dscp = netflowEntry.getTos() != null ? netflowEntry.getTos().getObjectValue() : null;
    DscpSet dscpSet = new DscpSet(Collections.singletonList(dscp));
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, dscpSet);

    /* Server response time average */
    UnsignedInteger adAvg = getAvcAppDelayValue(netflowEntry);
    // getAvcAppDelayValue constructs its result from the bound field value and returns it
    // directly, so this null test guards only against a null returned from that helper.
    UnsignedIntegerRange adAvgRange = adAvg != null ? new UnsignedIntegerRange(adAvg) : null;
    flowAttributesMap.put(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG, adAvgRange);

    /* Network delay average */
    UnsignedInteger ndAvg = getAvcNetworkDelayValue(netflowEntry);
    UnsignedIntegerRange ndAvgRange = ndAvg != null ? new UnsignedIntegerRange(ndAvg) : null;
    flowAttributesMap.put(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG, ndAvgRange);

    /* Retransmission count */
    UnsignedInteger retransmissions =
        getDefaultUnsignedIntValue(netflowEntry, SnmpInfoElements.ART_COUNT_RETRANSMISSIONS);
    // Retransmissions come from the generic default reader, which returns null when the field
    // cannot be read; the key is then stored with a null value, which the aggregator's min/max
    // step receives as null.
    UnsignedIntegerRange retransmissionsRange =
        retransmissions != null
            ? new UnsignedIntegerRange(retransmissions)
            : null;
    flowAttributesMap.put(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS, retransmissionsRange);

    // The AVC tag is set here and again by the AVC aggregator, so single-entry and aggregated
    // results carry the same type.
    return new FlowStatistics(queryTimeRange, flowAttributesMap, FlowTechnologyType.AVC);
  }

  /**
   * Builds the basic fields plus RTP and media-quality measures: SSRC, jitter, loss and expected
   * counts, fraction lost, loss events, forwarding status, media and IP bit rates, media event and
   * TTL. Counters and rates become single-value ranges; identifiers and status bytes are stored
   * plain. Unlike the other two builders it stores no LIVEACTION_BIT_RATE and computes a bit rate
   * only as a fallback for a missing measured rate.
   */
  protected static FlowStatistics createMedianetFlowStatistics(
      ClientServices clientServices,
      LongRange queryTimeRange,
      NetFlowEntry netflowEntry,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(netflowEntry);

    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();

    /* DeviceSerial */
    DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());

    /* First Switched */
    UnsignedIntegerRange firstSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getFirstSwitched().getObjectValue().intValue()));
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);

    /* Last Switched */
    UnsignedIntegerRange lastSwitchedRange =
        new UnsignedIntegerRange(
            new UnsignedInteger(netflowEntry.getLastSwitched().getObjectValue().intValue()));
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);

    /* Direction */
    UnsignedByte dataDirectionByte =
        netflowEntry.getDirection() != null
            ? new UnsignedByte(netflowEntry.getDirection().getObjectValue().getFlowDataValue())
            : null;
    flowAttributesMap.put(SnmpInfoElements.DIRECTION, dataDirectionByte);

    /* Input Interface Name */
    String inInterfaceName = netflowEntry.getInputSnmp().getMappedObjectValue();
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);

    /* Output Interface Name */
    String outInterfaceName = netflowEntry.getOutSnmp().getMappedObjectValue();
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);

    /* IP Source Address */
    IpAddress sourceIp = netflowEntry.getSrcIPAddress().getObjectValue();
    if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
    }

    /* IP Destination Address */
    IpAddress destinationIp = netflowEntry.getDstIPAddress().getObjectValue();
    if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
    }

    /* Application Name */
    String appName = null;
    if (clientServices != null) {
      appName = NFEntryUtil.getApplication(netflowEntry);
      appName = appName.isEmpty() ? null : appName;
    }
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, appName);

    /* DSCP AND IPv6 TRAFFIC CLASS */
    Dscp dscp = netflowEntry.getTos() != null ? netflowEntry.getTos().getObjectValue() : null;
    // Here a missing ToS yields an empty DscpSet, whereas the basic and AVC builders pass a
    // one-element list holding null.
    DscpSet dscpSet = new DscpSet(dscp == null ? Collections.emptyList() : Collections.singletonList(dscp));
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, dscpSet);

    /* RTP SSRC */
    UnsignedInteger ssrc =
        getDefaultUnsignedIntValue(netflowEntry, SnmpInfoElements.RTP_SSRC);
    // SSRC is stored as a bare UnsignedInteger, possibly null, because the Medianet aggregator
    // takes it from the selected flow instead of building a range.
    flowAttributesMap.put(SnmpInfoElements.RTP_SSRC, ssrc);

    /* Interarrival jitter mean */
    UnsignedInteger jitterMean = getMedianetInterarrivalJitterValue2(netflowEntry, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
    UnsignedIntegerRange jitterMeanRange =
        jitterMean != null
            ? new UnsignedIntegerRange(jitterMean)
            : null;
    flowAttributesMap.put(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN, jitterMeanRange);

    /* Packet loss count */
    UnsignedInteger packetLossCount = NetFlowEntryBusinessLogic.getPacketLossCount(netflowEntry.getFlexDataRecord());
    UnsignedIntegerRange packetLossCountRange =
        packetLossCount != null
            ? new UnsignedIntegerRange(packetLossCount)
            : null;
    flowAttributesMap.put(SnmpInfoElements.PACKET_LOSS_COUNT, packetLossCountRange);

    /* Packet expected count */
    UnsignedInteger packetExpectedCount = getMedianetUnsignedIntValue(netflowEntry, SnmpInfoElements.PACKET_EXPECTED_COUNT);
    UnsignedIntegerRange packetExpectedCountRange =
        packetExpectedCount != null
            ? new UnsignedIntegerRange(packetExpectedCount)
            : null;
    flowAttributesMap.put(SnmpInfoElements.PACKET_EXPECTED_COUNT, packetExpectedCountRange);

    /* Fraction lost */
    UnsignedInteger packetLossPercentage =
        NetFlowEntryBusinessLogic.getFractionLost(netflowEntry.getFlexDataRecord());

    UnsignedIntegerRange packetLossPercentageRange =
        packetLossPercentage != null
            ? new UnsignedIntegerRange(packetLossPercentage)
            : null;
    flowAttributesMap.put(SnmpInfoElements.FRACTION_LOST, packetLossPercentageRange);

    /* Loss event count */
    UnsignedInteger lossEventCount = getMedianetUnsignedIntValue(netflowEntry, SnmpInfoElements.LOSS_EVENT_COUNT);
    UnsignedIntegerRange lossEventCountRange =
        lossEventCount != null
            ? new UnsignedIntegerRange(lossEventCount)
            : null;
    flowAttributesMap.put(SnmpInfoElements.LOSS_EVENT_COUNT, lossEventCountRange);

    /* Forwarding status */
    UnsignedByte forwardingStatus = getForwardingStatus2(netflowEntry);
    flowAttributesMap.put(SnmpInfoElements.FORWARDING_STATUS, forwardingStatus);

    /* Mean media bit rate */
    UnsignedInteger mediaBitRate = getMedianetUnsignedIntValue(netflowEntry, SnmpInfoElements.MEAN_MEDIA_BIT_RATE);
    UnsignedIntegerRange mediaBitRateRange =
        mediaBitRate != null
            ? new UnsignedIntegerRange(mediaBitRate)
            : null;
    flowAttributesMap.put(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, mediaBitRateRange);

    /* Measured IP bit rate */
    UnsignedInteger ipBitRate = getDefaultUnsignedIntValue(netflowEntry, SnmpInfoElements.MEASURED_RATE);
    // The fallback multiplies the helper's rate by the sampler interval only, with no factor of
    // 1000. For example, a helper result of 2.5 with interval 100 gives 250, truncated by the int
    // cast.
    if (ipBitRate == null) {
      /* Use calculated bit rate if missing from data */
      int sampleRate = getSampleRate(netflowEntry, flowSamplerMap);
      float bitRateFloat =
          NFEntryUtil.getBitRate(netflowEntry) * sampleRate;
      ipBitRate = new UnsignedInteger((int) bitRateFloat);
    }
    // Because of the fallback, the measured-rate range is never null, unlike the other Medianet
    // ranges.
    UnsignedIntegerRange ipBitRateRange = new UnsignedIntegerRange(ipBitRate);
    flowAttributesMap.put(SnmpInfoElements.MEASURED_RATE, ipBitRateRange);

    /* Media event */
    UnsignedByte mediaEvent = getMediaEvent2(netflowEntry);
    flowAttributesMap.put(SnmpInfoElements.MEDIA_EVENT, mediaEvent);

    /* IP TTL */
    UnsignedByte ipTtl = getDefaultUnsignedByteValue(netflowEntry, SnmpInfoElements.IP_TTL);
    flowAttributesMap.put(SnmpInfoElements.IP_TTL, ipTtl);

    return new FlowStatistics(queryTimeRange, flowAttributesMap, FlowTechnologyType.MEDIANET);
  }

  /**
   * Merges several basic statistics for one device into one. Returns null for an empty list.
   * Numeric fields become min/max ranges, DSCP markings and application names are merged across
   * all flows, and interface names and addresses come from one selected flow.
   */
  public static FlowStatistics aggregateBasicFlowStatisticMinMaxRange(
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      List<FlowStatistics> flowStatisticsList) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(flowStatisticsList);
    if (flowStatisticsList.isEmpty()) {
      return null;
    }

    // Sorting and reversing are done in place, so the caller's list is reordered as a side effect.
    // The order matters because the first element selects the interfaces and addresses unless a
    // later one replaces a Null0 ingress.
    Collections.sort(flowStatisticsList, FLOW_STATS_COMPARATOR);
    Collections.reverse(flowStatisticsList);

    // The guard avoids building the per-flow dump string when debug logging is off; each
    // FlowStatistics is rendered through its toString.
    if (LOGGER.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder("\n").append(deviceSerial).append("-BasicFlowStatistics");
      for (FlowStatistics medianetStatistics : flowStatisticsList) {
        sb.append("\n").append(medianetStatistics);
      }
      LOGGER.debug(sb.toString());
    }

    String inInterfaceName = null;
    String outInterfaceName = null;
    // Each pair holds the running minimum and maximum; both start null and are filled by
    // NumberRangeUtils as ranges are fed in.
    MutablePair<UnsignedInteger, UnsignedInteger> firstSwitchedMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> lastSwitchedMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> bitRateMinMax =
        MutablePair.makePair(null, null);

    IpAddress sourceIp = null;
    IpAddress destinationIp = null;

    // Sets remove duplicates, so the same DSCP marking or application reported by several flows
    // appears once in the result.
    Set<Dscp> dscpMarkings = new HashSet<>();
    Set<String> applications = new HashSet<>();

    // One pass gathers every merged value; the order of the steps inside the loop does not matter
    // because each step writes its own accumulator.
    for (FlowStatistics flowStatistics : flowStatisticsList) {
      /* DSCP */
      DscpSet dscpSet =
          (DscpSet) flowStatistics.getStatisticsValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
      // A flow built without a DSCP key yields null here and is skipped; otherwise all its
      // markings, including a null marking from a flow without ToS, are added.
      if (dscpSet != null) {
        dscpMarkings.addAll(dscpSet.getDscpMarkings());
      }

      /* Application Name */
      String appName =
          (String) flowStatistics.getStatisticsValue(SnmpInfoElements.APPLICATION_NAME);
      // Null or empty names are skipped, so a flow built without clientServices adds nothing to
      // the application list.
      if (!StringUtils.isNullOrEmptyString(appName)) {
        applications.add(appName);
      }

      /* Aggregation logic: take interfaces and IP addresses from the most recent
      flow, preferring one whose ingress interface is not Null0 */
      String inInterfaceNameTemp =
          (String)
              flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
      // Java binds && tighter than ||, so the test reads: take this flow if nothing is selected
      // yet, or if the selected ingress is "Null0" and this one is non-null and not "Null0". For
      // example, ingress names Null0, Gi0/1, Gi0/2 in loop order select Gi0/1 and keep it. If the
      // selected ingress is null, the next flow is taken again because the first clause still
      // holds.
      if (inInterfaceName == null
          || inInterfaceName.equals("Null0")
              && inInterfaceNameTemp != null && !inInterfaceNameTemp.equals("Null0")) {
        inInterfaceName = inInterfaceNameTemp;
        outInterfaceName =
            (String)
                flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        // The egress name and both addresses always come from the same flow as the chosen ingress
        // name, so they stay consistent with each other. Each address tries the IPv4 key first
        // because a builder stores only one of the two keys.
        sourceIp =
            (IpAddress) flowStatistics.getStatisticsValue(SnmpInfoElements.IPV4_SRC_ADDR);
        if (sourceIp == null) {
          sourceIp =
              (IpAddress) flowStatistics.getStatisticsValue(SnmpInfoElements.IPV6_SRC_ADDR);
        }
        destinationIp =
            (IpAddress) flowStatistics.getStatisticsValue(SnmpInfoElements.IPV4_DST_ADDR);
        if (destinationIp == null) {
          destinationIp =
              (IpAddress) flowStatistics.getStatisticsValue(SnmpInfoElements.IPV6_DST_ADDR);
        }
      }

      /* First Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              flowStatistics.getStatisticsValue(SnmpInfoElements.FIRST_SWITCHED),
          firstSwitchedMinMax);

      /* Last Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              flowStatistics.getStatisticsValue(SnmpInfoElements.LAST_SWITCHED),
          lastSwitchedMinMax);

      /* APN Bit Rate Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              flowStatistics.getStatisticsValue(SnmpInfoElements.LIVEACTION_BIT_RATE),
          bitRateMinMax);
    }

    // A pair still all null turns into a null range, so a field absent from every flow is stored
    // with a null value.
    UnsignedIntegerRange firstSwitchedRange = makeUnsignedIntRangeFromPair(firstSwitchedMinMax);
    UnsignedIntegerRange lastSwitchedRange = makeUnsignedIntRangeFromPair(lastSwitchedMinMax);
    UnsignedIntegerRange bitRateRange = makeUnsignedIntRangeFromPair(bitRateMinMax);

    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();
    // The aggregated map is rebuilt from scratch rather than reusing any input map, so no per-flow
    // value leaks into the result except those chosen above.
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);
    flowAttributesMap.put(SnmpInfoElements.LIVEACTION_BIT_RATE, bitRateRange);

    // Addresses are written only when the selected flow held one, and again under the key matching
    // the address version.
    if (sourceIp != null) {
      if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
        flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
      } else {
        flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
      }
    }
    if (destinationIp != null) {
      if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
        flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
      } else {
        flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
      }
    }

    /* Application Name */
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, createMultipleApplicationString(applications));

    /* Set DSCP Set */
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new DscpSet(dscpMarkings));

    // Like the basic builder, the aggregated result carries no technology type.
    return new FlowStatistics(queryTimeRange, flowAttributesMap);
  }

  /**
   * Merges several AVC statistics for one device into one, following the same order and selection
   * as the basic aggregator, and additionally carries direction from the selected flow and builds
   * min/max ranges for the three AVC measures and the bit rate. Returns null for an empty list.
   */
  public static FlowStatistics aggregateAvcFlowStatisticMinMaxRange(
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      List<FlowStatistics> flowStatisticsList) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(flowStatisticsList);
    if (flowStatisticsList.isEmpty()) {
      return null;
    }

    // As in the basic aggregator, the caller's list is sorted and reversed in place.
    Collections.sort(flowStatisticsList, FLOW_STATS_COMPARATOR);
    Collections.reverse(flowStatisticsList);

    if (LOGGER.isDebugEnabled()) {
      StringBuilder sb =
          new StringBuilder("\n").append(deviceSerial).append("-AvcFlowStatistics");
      for (FlowStatistics avcStatistics : flowStatisticsList) {
        sb.append("\n").append(avcStatistics);
      }
      LOGGER.debug(sb.toString());
    }

    String inInterfaceName = null;
    String outInterfaceName = null;

    IpAddress sourceIp = null;
    IpAddress destinationIp = null;

    // Direction is not ranged; it is copied from whichever flow wins the interface selection
    // below.
    UnsignedByte dataDirection = null;

    Set<Dscp> dscpMarkings = new HashSet<>();
    Set<String> applications = new HashSet<>();

    MutablePair<UnsignedInteger, UnsignedInteger> firstSwitchedMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> lastSwitchedMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> adAvgMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> ndAvgMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> retransmissionsMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> bitRateMinMax =
        MutablePair.makePair(null, null);

    // Each iteration merges DSCP and application names, may replace the selected interfaces,
    // addresses and direction, and feeds six min/max pairs.
    for (FlowStatistics avcStatistics : flowStatisticsList) {
      /* DSCP */
      DscpSet dscpSet =
          (DscpSet) avcStatistics.getStatisticsValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
      if (dscpSet != null) {
        dscpMarkings.addAll(dscpSet.getDscpMarkings());
      }

      /* Application Name */
      String appName =
          (String) avcStatistics.getStatisticsValue(SnmpInfoElements.APPLICATION_NAME);
      if (!StringUtils.isNullOrEmptyString(appName)) {
        applications.add(appName);
      }

      /* Aggregation logic: take interfaces and IP addresses from the most recent
      flow, preferring one whose ingress interface is not Null0 */
      String inInterfaceNameTemp =
          (String)
              avcStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
      // Same selection rule as the basic aggregator, with direction taken together with the
      // interfaces and addresses so all of them describe one flow.
      if (inInterfaceName == null
          || inInterfaceName.equals("Null0")
              && inInterfaceNameTemp != null && !inInterfaceNameTemp.equals("Null0")) {
        inInterfaceName = inInterfaceNameTemp;
        outInterfaceName =
            (String)
                avcStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        sourceIp =
            (IpAddress) avcStatistics.getStatisticsValue(SnmpInfoElements.IPV4_SRC_ADDR);
        if (sourceIp == null) {
          sourceIp =
              (IpAddress) avcStatistics.getStatisticsValue(SnmpInfoElements.IPV6_SRC_ADDR);
        }
        destinationIp =
            (IpAddress) avcStatistics.getStatisticsValue(SnmpInfoElements.IPV4_DST_ADDR);
        if (destinationIp == null) {
          destinationIp =
              (IpAddress) avcStatistics.getStatisticsValue(SnmpInfoElements.IPV6_DST_ADDR);
        }
        dataDirection =
            (UnsignedByte) avcStatistics.getStatisticsValue(SnmpInfoElements.DIRECTION);
      }

      /* First Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(SnmpInfoElements.FIRST_SWITCHED),
          firstSwitchedMinMax);

      /* Last Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(SnmpInfoElements.LAST_SWITCHED),
          lastSwitchedMinMax);

      /* AD Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(
                  SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG),
          adAvgMinMax);

      /* ND Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG),
          ndAvgMinMax);

      /* RETRANSMISSIONS Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS),
          retransmissionsMinMax);

      /* APN Bit Rate Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              avcStatistics.getStatisticsValue(SnmpInfoElements.LIVEACTION_BIT_RATE),
          bitRateMinMax);
    }

    // Any measure missing from every flow ends as a null range and is written to the map with that
    // null value.
    UnsignedIntegerRange firstSwitchedRange = makeUnsignedIntRangeFromPair(firstSwitchedMinMax);
    UnsignedIntegerRange lastSwitchedRange = makeUnsignedIntRangeFromPair(lastSwitchedMinMax);
    UnsignedIntegerRange adAvgRange = makeUnsignedIntRangeFromPair(adAvgMinMax);
    UnsignedIntegerRange ndAvgRange = makeUnsignedIntRangeFromPair(ndAvgMinMax);
    UnsignedIntegerRange retransmissionsRange =
        makeUnsignedIntRangeFromPair(retransmissionsMinMax);
    UnsignedIntegerRange bitRateRange = makeUnsignedIntRangeFromPair(bitRateMinMax);

    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);

    // Unlike the basic aggregator there is no null guard here, so the selected flow is expected to
    // carry a source and a destination address.
    if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
    }
    if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
    }
    flowAttributesMap.put(SnmpInfoElements.DIRECTION, dataDirection);

    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);

    /* Application Name */
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, createMultipleApplicationString(applications));

    /* Set DSCP Set */
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new DscpSet(dscpMarkings));

    flowAttributesMap.put(
        SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG, adAvgRange);
    flowAttributesMap.put(
        SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG, ndAvgRange);
    flowAttributesMap.put(
        SnmpInfoElements.ART_COUNT_RETRANSMISSIONS, retransmissionsRange);
    flowAttributesMap.put(
        SnmpInfoElements.LIVEACTION_BIT_RATE, bitRateRange);

    // The result is tagged AVC, matching the single-entry path.
    return new FlowStatistics(queryTimeRange, flowAttributesMap, FlowTechnologyType.AVC);
  }

  /**
   * Merges several Medianet statistics for one device into one. Counters and rates become min/max
   * ranges; SSRC, direction and forwarding status come from the flow selected for interfaces and
   * addresses; TTL keeps the highest value and media event the first non-null. Returns null for an
   * empty list.
   */
  public static FlowStatistics aggregateMedianetFlowStatisticMinMaxRange(
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      List<FlowStatistics> flowStatisticsList) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(flowStatisticsList);
    if (flowStatisticsList.isEmpty()) {
      return null;
    }

    Collections.sort(flowStatisticsList, FLOW_STATS_COMPARATOR);
    Collections.reverse(flowStatisticsList);

    if (LOGGER.isDebugEnabled()) {
      StringBuilder sb =
          new StringBuilder("\n").append(deviceSerial).append("-MedianetFlowStatistics");
      for (FlowStatistics medianetStatistics : flowStatisticsList) {
        sb.append("\n").append(medianetStatistics);
      }
      LOGGER.debug(sb.toString());
    }

    String inInterfaceName = null;
    String outInterfaceName = null;

    IpAddress sourceIp = null;
    IpAddress destinationIp = null;

    // These plain values are not ranged; each follows its own rule in the loop: selected flow,
    // highest value or first non-null.
    UnsignedInteger ssrc = null;
    UnsignedByte forwardingStatus = null;
    UnsignedByte mediaEvent = null;
    UnsignedByte ipTtl = null;
    UnsignedByte dataDirection = null;

    Set<Dscp> dscpMarkings = new HashSet<>();
    Set<String> applications = new HashSet<>();

    MutablePair<UnsignedInteger, UnsignedInteger> firstSwitchedMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> lastSwitchedMinMax =
        MutablePair.makePair(null, null);
    // One min/max pair per ranged Medianet measure; each ends as a null range if no flow supplied
    // a value.
    MutablePair<UnsignedInteger, UnsignedInteger> jitterMeanMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> packetLossCountMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> packetExpectedCountMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> packetLossPercentageMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> lossEventCountMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> mediaBitRateMinMax =
        MutablePair.makePair(null, null);
    MutablePair<UnsignedInteger, UnsignedInteger> ipBitRateMinMax =
        MutablePair.makePair(null, null);

    // Every flow contributes to DSCP, applications, all ranges, TTL and media event, while only
    // selected flows overwrite the identifying fields.
    for (FlowStatistics medianetStatistics : flowStatisticsList) {
      /* DSCP */
      DscpSet dscpSet =
          (DscpSet) medianetStatistics.getStatisticsValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
      if (dscpSet != null) {
        dscpMarkings.addAll(dscpSet.getDscpMarkings());
      }

      /* Application Name */
      String appName =
          (String) medianetStatistics.getStatisticsValue(SnmpInfoElements.APPLICATION_NAME);
      if (!StringUtils.isNullOrEmptyString(appName)) {
        applications.add(appName);
      }

      /* Aggregation logic: take interfaces and IP addresses from the most recent
      flow, preferring one whose ingress interface is not Null0 */
      String inInterfaceNameTemp =
          (String)
              medianetStatistics.getStatisticsValue(
                  SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
      if (inInterfaceName == null
          || inInterfaceName.equals("Null0")
              && inInterfaceNameTemp != null && !inInterfaceNameTemp.equals("Null0")) {
        inInterfaceName = inInterfaceNameTemp;
        outInterfaceName =
            (String)
                medianetStatistics.getStatisticsValue(
                    SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        sourceIp =
            (IpAddress)
                medianetStatistics.getStatisticsValue(SnmpInfoElements.IPV4_SRC_ADDR);
        if (sourceIp == null) {
          sourceIp =
              (IpAddress)
                  medianetStatistics.getStatisticsValue(SnmpInfoElements.IPV6_SRC_ADDR);
        }
        destinationIp =
            (IpAddress)
                medianetStatistics.getStatisticsValue(SnmpInfoElements.IPV4_DST_ADDR);
        if (destinationIp == null) {
          destinationIp =
              (IpAddress)
                  medianetStatistics.getStatisticsValue(SnmpInfoElements.IPV6_DST_ADDR);
        }
        // SSRC, direction and forwarding status are replaced together with the interfaces, so a
        // later non-Null0 flow also brings its own SSRC and status.
        ssrc =
            (UnsignedInteger) medianetStatistics.getStatisticsValue(SnmpInfoElements.RTP_SSRC);
        dataDirection =
            (UnsignedByte)
                medianetStatistics.getStatisticsValue(SnmpInfoElements.DIRECTION);
        forwardingStatus =
            (UnsignedByte)
                medianetStatistics.getStatisticsValue(SnmpInfoElements.FORWARDING_STATUS);
      }

      /* First Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.FIRST_SWITCHED),
          firstSwitchedMinMax);

      /* Last Switched Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.LAST_SWITCHED),
          lastSwitchedMinMax);

      /* Jitter Mean Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN),
          jitterMeanMinMax);

      /* Packet Loss Count Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.PACKET_LOSS_COUNT),
          packetLossCountMinMax);

      /* Packet Expected Count Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.PACKET_EXPECTED_COUNT),
          packetExpectedCountMinMax);

      /* Packet Loss Percentage Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.FRACTION_LOST),
          packetLossPercentageMinMax);

      /* Loss Event Count Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.LOSS_EVENT_COUNT),
          lossEventCountMinMax);

      /* Media Bit Rate Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.MEAN_MEDIA_BIT_RATE),
          mediaBitRateMinMax);

      /* IP Bit Rate Range */
      NumberRangeUtils.assignValueRangeToMinMaxPair(
          (ValueRange)
              medianetStatistics.getStatisticsValue(SnmpInfoElements.MEASURED_RATE),
          ipBitRateMinMax);

      /* Keep the highest TTL */
      UnsignedByte currentTtl =
          (UnsignedByte) medianetStatistics.getStatisticsValue(SnmpInfoElements.IP_TTL);
      // Null TTLs never replace a value. For example, TTLs null, 64, 255, 128 in loop order end at
      // 255.
      if ((ipTtl == null && currentTtl != null)
          || (ipTtl != null && currentTtl != null && currentTtl.compareTo(ipTtl) > 0)) {
        ipTtl = currentTtl;
      }
      // Once a non-null media event is found later flows are ignored, so the earliest non-null
      // value in sorted-and-reversed order wins.
      if (mediaEvent == null) {
        mediaEvent =
            (UnsignedByte)
                medianetStatistics.getStatisticsValue(SnmpInfoElements.MEDIA_EVENT);
      }
    }

    // Each pair is turned into a range, a single-value range or null, depending on which of its
    // ends were filled.
    UnsignedIntegerRange firstSwitchedRange = makeUnsignedIntRangeFromPair(firstSwitchedMinMax);
    UnsignedIntegerRange lastSwitchedRange = makeUnsignedIntRangeFromPair(lastSwitchedMinMax);
    UnsignedIntegerRange jitterMeanRange = makeUnsignedIntRangeFromPair(jitterMeanMinMax);
    UnsignedIntegerRange packetLossCountRange =
        makeUnsignedIntRangeFromPair(packetLossCountMinMax);
    UnsignedIntegerRange packetExpectedCountRange =
        makeUnsignedIntRangeFromPair(packetExpectedCountMinMax);
    UnsignedIntegerRange packetLossPercentageRange =
        makeUnsignedIntRangeFromPair(packetLossPercentageMinMax);
    UnsignedIntegerRange lossEventCountRange =
        makeUnsignedIntRangeFromPair(lossEventCountMinMax);
    UnsignedIntegerRange mediaBitRateRange =
        makeUnsignedIntRangeFromPair(mediaBitRateMinMax);
    UnsignedIntegerRange ipBitRateRange = makeUnsignedIntRangeFromPair(ipBitRateMinMax);

    Map<InfoElement<?>, Object> flowAttributesMap = new HashMap<>();
    flowAttributesMap.put(SnmpInfoElements.DEVICE_SERIAL, deviceSerial.getSerialString());
    flowAttributesMap.put(SnmpInfoElements.FIRST_SWITCHED, firstSwitchedRange);
    flowAttributesMap.put(SnmpInfoElements.LAST_SWITCHED, lastSwitchedRange);

    // As in the AVC aggregator, the addresses are dereferenced without a null guard.
    if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR, (Ipv4Address) sourceIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR, (Ipv6Address) sourceIp);
    }
    if (destinationIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
      flowAttributesMap.put(SnmpInfoElements.IPV4_DST_ADDR, (Ipv4Address) destinationIp);
    } else {
      flowAttributesMap.put(SnmpInfoElements.IPV6_DST_ADDR, (Ipv6Address) destinationIp);
    }
    flowAttributesMap.put(SnmpInfoElements.DIRECTION, dataDirection);
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, inInterfaceName);
    flowAttributesMap.put(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, outInterfaceName);

    /* Application Name */
    flowAttributesMap.put(SnmpInfoElements.APPLICATION_NAME, createMultipleApplicationString(applications));

    // SSRC and forwarding status may be null if the selected flow lacked them, even when other
    // flows had values.
    flowAttributesMap.put(SnmpInfoElements.RTP_SSRC, ssrc);
    flowAttributesMap.put(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN, jitterMeanRange);
    flowAttributesMap.put(SnmpInfoElements.PACKET_LOSS_COUNT, packetLossCountRange);
    flowAttributesMap.put(SnmpInfoElements.PACKET_EXPECTED_COUNT, packetExpectedCountRange);
    flowAttributesMap.put(SnmpInfoElements.FRACTION_LOST, packetLossPercentageRange);
    flowAttributesMap.put(SnmpInfoElements.LOSS_EVENT_COUNT, lossEventCountRange);
    flowAttributesMap.put(SnmpInfoElements.FORWARDING_STATUS, forwardingStatus);
    flowAttributesMap.put(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, mediaBitRateRange);
    flowAttributesMap.put(SnmpInfoElements.MEASURED_RATE, ipBitRateRange);

    /* Set DSCP Set */
    flowAttributesMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new DscpSet(dscpMarkings));

    flowAttributesMap.put(SnmpInfoElements.MEDIA_EVENT, mediaEvent);
    flowAttributesMap.put(SnmpInfoElements.IP_TTL, ipTtl);

    // The Medianet tag matches the single-entry path.
    return new FlowStatistics(queryTimeRange, flowAttributesMap, FlowTechnologyType.MEDIANET);
  }

  /**
   * Returns null for an empty input or when no entry matches deviceSerial. A single matching entry
   * bypasses the aggregation.
   */
  public static FlowStatistics createBasicStatisticsRangeFromNetFlowEntries(
      ClientServices clientServices,
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      Collection<NetFlowEntry> netflowEntries,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(netflowEntries);
    // An empty collection returns before any entry is inspected.
    if (netflowEntries.isEmpty()) {
      return null;
    }

    // A single matching entry is returned exactly as built. No sort or aggregation runs, so its
    // numeric fields stay single-value ranges.
    if (netflowEntries.size() == 1
        && netflowEntries.iterator().next().getDeviceSerial().equals(deviceSerial)) {
      FlowStatistics basicStatistics =
          createBasicFlowStatistics(
              clientServices,
              queryTimeRange,
              netflowEntries.iterator().next(),
              flowSamplerMap);
      LOGGER.debug("\n{}-BasicFlowStatistics\n{}", deviceSerial, basicStatistics);

      return basicStatistics;
    }

    // Entries for other devices are dropped here, so a mixed collection aggregates only the
    // requested device's flows.
    List<FlowStatistics> basicStatisticsList = new ArrayList<>();
    for (NetFlowEntry netflowEntry : netflowEntries) {
      if (netflowEntry.getDeviceSerial().equals(deviceSerial)) {
        FlowStatistics basicStatistics =
            createBasicFlowStatistics(clientServices, queryTimeRange, netflowEntry, flowSamplerMap);
        basicStatisticsList.add(basicStatistics);
      }
    }

    // Reached when no entry matched the serial. For example, a single entry with a different
    // serial skips the shortcut above, adds nothing in the loop and ends here with null.
    if (basicStatisticsList.isEmpty()) {
      return null;
    }

    // The aggregator receives a freshly built list, so its in-place sort does not touch the
    // caller's collection.
    return aggregateBasicFlowStatisticMinMaxRange(queryTimeRange, deviceSerial, basicStatisticsList);
  }

  /**
   * Same flow as the basic entry point, building AVC statistics per matching entry and merging
   * them with the AVC aggregator. Returns null for an empty collection or when no entry matches
   * the device serial.
   */
  public static FlowStatistics createAvcStatisticsRangeFromNetFlowEntries(
      ClientServices clientServices,
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      Collection<NetFlowEntry> netflowEntries,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(netflowEntries);
    if (netflowEntries.isEmpty()) {
      return null;
    }

    // A lone entry with the matching serial is built and returned directly. A lone entry with
    // another serial falls through to the loop and yields null.
    if (netflowEntries.size() == 1
        && netflowEntries.iterator().next().getDeviceSerial().equals(deviceSerial)) {
      FlowStatistics avcStatistics =
          createAvcFlowStatistics(
              clientServices,
              queryTimeRange,
              netflowEntries.iterator().next(),
              flowSamplerMap);
      LOGGER.debug("\n{}-AvcFlowStatistics\n{}", deviceSerial, avcStatistics);

      return avcStatistics;
    }

    // Only entries whose serial equals the requested one are converted; the others are ignored.
    List<FlowStatistics> avcStatisticsList = new ArrayList<>();
    for (NetFlowEntry netflowEntry : netflowEntries) {
      if (netflowEntry.getDeviceSerial().equals(deviceSerial)) {
        FlowStatistics avcStatistics =
            createAvcFlowStatistics(clientServices, queryTimeRange, netflowEntry, flowSamplerMap);
        avcStatisticsList.add(avcStatistics);
      }
    }

    // No matching entry means there is nothing to aggregate, and the AVC aggregator would also
    // return null on an empty list.
    if (avcStatisticsList.isEmpty()) {
      return null;
    }

    return aggregateAvcFlowStatisticMinMaxRange(queryTimeRange, deviceSerial, avcStatisticsList);
  }

  /**
   * Same flow as the basic entry point for Medianet statistics: filter by serial, take the
   * shortcut for one matching entry, otherwise build each matching entry and merge them with the
   * Medianet aggregator.
   */
  public static FlowStatistics createMedianetStatisticsRangeFromNetFlowEntries(
      ClientServices clientServices,
      LongRange queryTimeRange,
      DeviceSerial deviceSerial,
      Collection<NetFlowEntry> netflowEntries,
      FlexFlowOptionsMapper flowSamplerMap) {
    ValidationUtils.checkNull(queryTimeRange);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(netflowEntries);
    if (netflowEntries.isEmpty()) {
      return null;
    }

    // The shortcut returns the builder's result unchanged, so every Medianet range in it has equal
    // minimum and maximum.
    if (netflowEntries.size() == 1
        && netflowEntries.iterator().next().getDeviceSerial().equals(deviceSerial)) {
      FlowStatistics medianetStatistics =
          createMedianetFlowStatistics(
              clientServices,
              queryTimeRange,
              netflowEntries.iterator().next(),
              flowSamplerMap);
      LOGGER.debug("\n{}-MedianetFlowStatistics\n{}", deviceSerial, medianetStatistics);

      return medianetStatistics;
    }

    // Each matching entry is built independently; any sampler lookup for a missing measured rate
    // runs once per entry.
    List<FlowStatistics> medianetStatisticsList = new ArrayList<>();
    for (NetFlowEntry netflowEntry : netflowEntries) {
      if (netflowEntry.getDeviceSerial().equals(deviceSerial)) {
        FlowStatistics medianetStatistics =
            createMedianetFlowStatistics(
                clientServices,
                queryTimeRange,
                netflowEntry,
                flowSamplerMap);
        medianetStatisticsList.add(medianetStatistics);
      }
    }

    if (medianetStatisticsList.isEmpty()) {
      return null;
    }

    // The list passed on is local, so the reorder done by the aggregator is not visible to the
    // caller.
    return aggregateMedianetFlowStatisticMinMaxRange(
        queryTimeRange, deviceSerial, medianetStatisticsList);
  }

  /* Private helper methods */
  private static UnsignedIntegerRange makeUnsignedIntRangeFromPair(
      Pair<UnsignedInteger, UnsignedInteger> pair) {
    // Turns a min/max pair into a range: both ends when a maximum exists, a single-value range
    // when only the minimum exists, null when both are null. For example, (10, 40) gives 10..40
    // and (10, null) gives 10..10.
    if (pair.getSecond() != null) {
      return new UnsignedIntegerRange(pair.getFirst(), pair.getSecond());
    } else if (pair.getFirst() != null) {
      return new UnsignedIntegerRange(pair.getFirst());
    }
    return null;
  }

  /**
   * Same three cases as the unsigned variant, producing a DoubleRange from a pair of doubles.
   */
  private static DoubleRange makeDoubleRangeFromPair(Pair<Double, Double> pair) {
    if (pair.getSecond() != null) {
      return new DoubleRange(pair.getFirst(), pair.getSecond());
    } else if (pair.getFirst() != null) {
      return new DoubleRange(pair.getFirst());
    }
    return null;
  }

  /**
   * Binds an empty AVC network-delay field object to the entry and reads its value. The value is
   * narrowed with intValue, and the method returns a new object rather than null whenever the read
   * succeeds.
   */
  private static UnsignedInteger getAvcNetworkDelayValue(NetFlowEntry netflowEntry) {
    FFAvcNetworkDelayTimeAvg networkDelay = new FFAvcNetworkDelayTimeAvg(new byte[0]);
    networkDelay.setFlexDataEntry(netflowEntry);
    return new UnsignedInteger(networkDelay.getObjectValue().intValue());
  }

  /**
   * Same pattern as the network-delay reader, for the server-response-time average field.
   */
  private static UnsignedInteger getAvcAppDelayValue(NetFlowEntry netflowEntry) {
    FFAvcServerResponseTimeAvg appDelay = new FFAvcServerResponseTimeAvg(new byte[0]);
    appDelay.setFlexDataEntry(netflowEntry);
    return new UnsignedInteger(appDelay.getObjectValue().intValue());
  }

  /**
   * Reads the jitter field for the entry's flow version as a Double from the field's object value,
   * returning null when the field is missing or flagged invalid.
   */
  private static Double getMedianetInterarrivalJitterValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetInterarrivalJitter jitterValue =
        (FFMedianetInterarrivalJitter)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetInterarrivalJitter(new byte[0]));
    if (jitterValue != null && !jitterValue.isInvalid()) {
      return jitterValue.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Unlike the Double reader, this one uses the raw value and narrows it to 32 bits with intValue;
   * missing, invalid or null raw values give null.
   */
  private static UnsignedInteger getMedianetInterarrivalJitterValue2(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetInterarrivalJitter jitterValue =
        (FFMedianetInterarrivalJitter)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetInterarrivalJitter(new byte[0]));
    if (jitterValue != null && !jitterValue.isInvalid()) {
      Long longValue = jitterValue.getRawValue();
      if (longValue != null) {
        return new UnsignedInteger(longValue.intValue());
      }
    }
    return null;
  }

  /**
   * Reads a generic long field through the version-mapped info element; no invalid flag is
   * checked, only a null field result.
   */
  private static Long getDefaultLongValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFDefaultLongValue value =
        (FFDefaultLongValue)
            netflowEntry.getFieldValue(versionedIE, new FFDefaultLongValue(new byte[0]));
    if (value != null) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Public reader used for SSRC, measured rate and retransmissions. The long object value is
   * narrowed with intValue, so only its low 32 bits survive; a null field or null value yields
   * null.
   */
  public static UnsignedInteger getDefaultUnsignedIntValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFDefaultLongValue value =
        (FFDefaultLongValue)
            netflowEntry.getFieldValue(versionedIE, new FFDefaultLongValue(new byte[0]));
    if (value != null) {
      Long longValue = value.getObjectValue();
      if (longValue != null) {
        return new UnsignedInteger(longValue.intValue());
      }
    }
    return null;
  }

  /**
   * Medianet long reader: like the default long reader but a field flagged invalid also yields
   * null.
   */
  private static Long getMedianetLongValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetLongValue value =
        (FFMedianetLongValue)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetLongValue(new byte[0]));
    if (value != null && !value.isInvalid()) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Combines the Medianet validity check with the raw value narrowed to 32 bits; null is returned
   * for a missing, invalid or null value.
   */
  private static UnsignedInteger getMedianetUnsignedIntValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetLongValue value =
        (FFMedianetLongValue)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetLongValue(new byte[0]));
    if (value != null && !value.isInvalid()) {
      Long longValue = value.getRawValue();
      if (longValue != null) {
        return new UnsignedInteger(longValue.intValue());
      }
    }
    return null;
  }

  /**
   * Returns the raw short of a Medianet field, or null for a missing or invalid field.
   */
  private static Short getMedianetShortValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetShortValue value =
        (FFMedianetShortValue)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetShortValue(new byte[0]));
    if (value != null && !value.isInvalid()) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  /**
   * Narrows the raw short with byteValue, keeping only its low 8 bits, after the same validity
   * check as the other Medianet readers.
   */
  private static UnsignedByte getMedianetUnsignedByteValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetShortValue value =
        (FFMedianetShortValue)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetShortValue(new byte[0]));
    if (value != null && !value.isInvalid()) {
      Short shortValue = value.getRawValue();
      if (shortValue != null) {
        return new UnsignedByte(shortValue.byteValue());
      }
    }
    return null;
  }

  /**
   * Reads a generic short field's object value with no invalid-flag check.
   */
  private static Short getDefaultShortValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFDefaultShortValue value =
        (FFDefaultShortValue)
            netflowEntry.getFieldValue(versionedIE, new FFDefaultShortValue(new byte[0]));
    if (value != null) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Used for TTL: the short object value is narrowed with byteValue, so only the low 8 bits reach
   * the UnsignedByte.
   */
  private static UnsignedByte getDefaultUnsignedByteValue(NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFDefaultShortValue value =
        (FFDefaultShortValue)
            netflowEntry.getFieldValue(versionedIE, new FFDefaultShortValue(new byte[0]));
    if (value != null) {
      Short shortValue = value.getObjectValue();
      if (shortValue != null) {
        return new UnsignedByte(shortValue.byteValue());
      }
    }
    return null;
  }

  /**
   * Returns the fraction-lost field's object value as a Double, or null for a missing or invalid
   * field.
   */
  private static Double getMedianetFractionLostValue(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetFractionLost value =
        (FFMedianetFractionLost)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetFractionLost(new byte[0]));
    if (value != null && !value.isInvalid()) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Same validity test as the Double variant, but converts the raw value with intValue into an
   * UnsignedInteger.
   */
  private static UnsignedInteger getMedianetFractionLostValueUInt(
      NetFlowEntry netflowEntry, InfoElement<?> infoElement) {
    InfoElement<?> versionedIE = getInfoElement(infoElement, netflowEntry);
    FFMedianetFractionLost value =
        (FFMedianetFractionLost)
            netflowEntry.getFieldValue(versionedIE, new FFMedianetFractionLost(new byte[0]));
    if (value != null && !value.isInvalid()) {
      return new UnsignedInteger(value.getRawValue().intValue());
    } else {
      return null;
    }
  }

  /**
   * Returns the forwarding status field's object value as a String, or null when the field is
   * absent.
   */
  private static String getForwardingStatus(NetFlowEntry netflowEntry) {
    InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.FORWARDING_STATUS, netflowEntry);
    FFForwardingStatus value =
        (FFForwardingStatus)
            netflowEntry.getFieldValue(versionedIE, new FFForwardingStatus(new byte[0]));
    if (value != null) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Returns the forwarding status as its raw byte wrapped in UnsignedByte; null when the field or
   * its raw value is missing. The Medianet builder stores this form.
   */
  private static UnsignedByte getForwardingStatus2(NetFlowEntry netflowEntry) {
    InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.FORWARDING_STATUS, netflowEntry);
    FFForwardingStatus value =
            (FFForwardingStatus)
                netflowEntry.getFieldValue(versionedIE, new FFForwardingStatus(new byte[0]));
    if (value != null) {
      Byte byteValue = value.getRawValue();
      if (byteValue != null) {
        return new UnsignedByte(byteValue);
      }
    }
    return null;
  }

  /**
   * Returns the media event field's object value as a String, or null when the field is absent.
   */
  private static String getMediaEvent(NetFlowEntry netflowEntry) {
    InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.MEDIA_EVENT, netflowEntry);
    FFMediaEvent value =
        (FFMediaEvent)
            netflowEntry.getFieldValue(versionedIE, new FFMediaEvent(new byte[0]));
    if (value != null) {
      return value.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Byte form of the media event, used by the Medianet builder; null when the field or raw value
   * is missing.
   */
  private static UnsignedByte getMediaEvent2(NetFlowEntry netflowEntry) {
    InfoElement<?> versionedIE = getInfoElement(SnmpInfoElements.MEDIA_EVENT, netflowEntry);
    FFMediaEvent value =
            (FFMediaEvent)
                netflowEntry.getFieldValue(versionedIE, new FFMediaEvent(new byte[0]));
    if (value != null) {
      Byte byteValue = value.getRawValue();
      if (byteValue != null) {
        return new UnsignedByte(byteValue);
      }
    }
    return null;
  }

  /**
   * Maps a generic info element to the variant defined for the entry's flow version, so each field
   * reader uses the element that matches how the record was exported.
   */
  private static <T> InfoElement<T> getInfoElement(
      InfoElement<T> infoElement, NetFlowEntry netflowEntry) {
    // The version comes from the record's template, whereas getSampleRate reads it from the data
    // record itself.
    FlowVersion flowVersion = netflowEntry.getDataRecord()
        .getTemplate().getFlowVersion();
    return SnmpInfoElements.getInfoElement(flowVersion, infoElement);
  }

  /**
   * Finds the sampling interval for an entry by matching its sampler id against option records in
   * the options map. Returns 1 when there is no sampler id, no map, no matching record, or a read
   * fails.
   */
  private static int getSampleRate(
          NetFlowEntry netflowEntry, FlexFlowOptionsMapper flowSamplerMap) {
    // Starting at 1 makes the bit-rate multiplication a no-op when no sampler applies.
    int sampleRate = 1;

    try {
      // IPFIX records carry the sampler id under the SnmpInfoElements element; every other version
      // uses the SnmpInfoElementsV9 element.
      FlowVersion flowVersion = netflowEntry.getDataRecord().getFlowVersion();
      UnsignedLong sampleId =
          flowVersion == FlowVersion.IPFIX
              ? netflowEntry
                  .getDataRecord()
                  .readFieldValueOrNull(SnmpInfoElements.FLOW_SAMPLER_ID)
              : netflowEntry
                  .getDataRecord()
                  .readFieldValueOrNull(SnmpInfoElementsV9.FLOW_SAMPLER_ID);
      // Without both a sampler id and a map there is nothing to match, so the default of 1 is
      // returned.
      if (sampleId != null && flowSamplerMap != null) {

        // Only values of type FlexFlowEntryFlowRecordImpl are examined; any other option type is
        // skipped.
        for (Object optionsValue : flowSamplerMap.getOptionsMap().values()) {
          if (optionsValue instanceof FlexFlowEntryFlowRecordImpl) {
            FlexFlowEntryFlowRecordImpl entry = (FlexFlowEntryFlowRecordImpl) optionsValue;
            DataRecord dr = entry.getDataRecord();
            UnsignedLong mapSamplerId =
                dr.getFlowVersion() == FlowVersion.IPFIX
                    ? dr.readFieldValueOrNull(SnmpInfoElements.FLOW_SAMPLER_ID)
                    : dr.readFieldValueOrNull(SnmpInfoElementsV9.FLOW_SAMPLER_ID);
            // The first record with an equal sampler id decides the rate, and the break stops the
            // scan. For example, a flow with sampler id 3 and an option record for id 3 with
            // interval 100 returns 100.
            if (mapSamplerId != null && mapSamplerId.equals(sampleId)) {
              if (dr.getFlowVersion() == FlowVersion.IPFIX) {
                sampleRate =
                    dr.readFieldValueOrNull(SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL)
                        .intValue();
              } else {
                sampleRate =
                    dr.readFieldValueOrNull(SnmpInfoElementsV9.FLOW_SAMPLER_RANDOM_INTERVAL)
                        .intValue();
              }
              break;
            }
          }
        }
      }
    } catch (InvalidDataException e) {
      // A read failure is logged and swallowed, so the caller gets 1, or the interval if it had
      // already been read, and bit rates are not scaled further.
      LOGGER.error("Unable to read flow sample id field", e);
    }
    return sampleRate;
  }

  /**
   * Joins the distinct application names into one display string for the aggregated result.
   */
  private static String createMultipleApplicationString(Collection<String> applications) {
    ValidationUtils.checkNull(applications);

    // Returning null rather than an empty string keeps the application key consistent with the
    // builders, which also store null when no name is known.
    if (applications.isEmpty()) {
      return null;
    }

    // Names are sorted case-insensitively before joining. For example, {"ssh", "DNS", "http"}
    // gives "DNS, http, ssh".
    return applications
        .stream()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .collect(Collectors.joining(", "));
  }
}
