/*
 * Reads normalized values out of flow records whose template is either IPFIX or NetFlow v9, and
 * classifies application names. Most getters take the flow version from the record's template,
 * pick the matching element from SnmpInfoElements (IPFIX) or SnmpInfoElementsV9 (any other
 * version), then try candidate elements in a fixed order through readFieldValueOrNull and return
 * the first one present. An InvalidDataException is logged and turned into 0 or null, so callers
 * never see it. Several "OrNull" methods call a raw getter and then pass the value through an FF
 * field wrapper, returning null when the wrapper reports it invalid. The class shares no state
 * beyond constant sets, buffers and a logger, so calls may come in any order.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NFNumberUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetFractionLost;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.ApplicationSourceType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and hold only constants, so callers use the methods directly without
 * creating an instance.
 */
public class NetFlowEntryBusinessLogic
{
    /**
     * Public so other code can compare against the same marker; it is also a member of both name
     * sets below.
     */
    public static final String UNKNOWN_APPLICATION = "unknown";

    private static final String UNCLASSIFIED_APPLICATION = "unclassified";

    /**
     * isClassified looks names up in this set exactly as given, with no case folding, so only
     * these exact lowercase spellings count as unclassified.
     */
    private static final Set<String> NON_CLASSIFIED_APPLICATIONS = CollectionUtils.toImmutableSet(UNKNOWN_APPLICATION, UNCLASSIFIED_APPLICATION);

    /**
     * isReplaceable lowercases its input before looking it up here, so every entry must stay
     * lowercase or it can never match.
     */
    private static final Set<String> REPLACEABLE_APPLICATIONS = CollectionUtils.toImmutableSet("http", "ssl", "binary-over-http", UNKNOWN_APPLICATION, UNCLASSIFIED_APPLICATION);

    // 3, 00, 00, 50, 34, 02
    public static final ByteBuffer HTTP_HOST_PATTERN = ByteBufferUtils.toImmutableByteBuffer(new byte[]{(byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x50, (byte) 0x34, (byte) 0x02});

    // 0D, 00, 01, C5, 34, 01
    public static final ByteBuffer SSL_COMMON_NAME_PATTERN = ByteBufferUtils.toImmutableByteBuffer(new byte[]{(byte) 0x0D, (byte) 0x00, (byte) 0x01, (byte) 0xC5, (byte) 0x34, (byte) 0x01});

    public static final DerivedApplication RTP_NBAR_DERIVED_APPLICATION = new DerivedApplication("rtp", ApplicationSourceType.NBAR);
    public static final DerivedApplication SMART_PROBE_DERIVED_APPLICATION = new DerivedApplication("rtp-audio-smartprobe", ApplicationSourceType.SMART_PROBE);

    /**
     * Shared by every catch block in the class; read failures are logged here and never rethrown.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns false only for the exact strings "unknown" and "unclassified". Because there is no
     * lowercasing, "Unknown" returns true. The name goes to ValidationUtils.checkNull before the
     * lookup.
     */
    public static boolean isClassified(String applicationName)
    {
        ValidationUtils.checkNull(applicationName);
        return !NON_CLASSIFIED_APPLICATIONS.contains(applicationName);
    }

    /**
     * Lowercases before the lookup, so "HTTP" becomes "http" and returns true, while "dns" returns
     * false. The name is passed to ValidationUtils.checkNull first.
     */
    public static boolean isReplaceable(String applicationName)
    {
        ValidationUtils.checkNull(applicationName);
        return REPLACEABLE_APPLICATIONS.contains(applicationName.toLowerCase());
    }

    /**
     * Byte count with fallbacks: OUT_BYTES first, then IN_BYTES, then IN_PERMANENT_BYTES. The
     * first present value wins. The method returns 0 both when none of the three is present and
     * when a read fails, so a caller cannot tell a zero-byte flow from a missing or unreadable
     * field.
     */
    public static long getOutByte(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        // The version test runs once per element. Anything other than IPFIX, including an unknown
        // version, resolves to the v9 element.
        InfoElement<UnsignedLong> outBytes = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUT_BYTES : SnmpInfoElementsV9.OUT_BYTES;
        InfoElement<UnsignedLong> inBytes = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_BYTES : SnmpInfoElementsV9.IN_BYTES;
        InfoElement<UnsignedLong> inPermanentBytes = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
        try
        {
            UnsignedLong outByte = dataRecord.readFieldValueOrNull(outBytes);
            if (outByte != null)
            {
                return outByte.longValue();
            }
            outByte = dataRecord.readFieldValueOrNull(inBytes);
            if (outByte != null)
            {
                return outByte.longValue();
            }
            outByte = dataRecord.readFieldValueOrNull(inPermanentBytes);
            if (outByte == null)
            {
                return 0;
            }
            return outByte.longValue();
        }
        catch (InvalidDataException e1)
        {
            // Logged with an empty message and mapped to 0, the same result as an absent field.
            LOGGER.error("", e1);
            return 0;
        }
    }

    /**
     * Packet count: OUT_PKTS is preferred and IN_PKTS is the fallback. If neither is present, or a
     * read fails, the result is 0.
     */
    public static long getOutPackets(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedLong> outPkts = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUT_PKTS : SnmpInfoElementsV9.OUT_PKTS);
        InfoElement<UnsignedLong> inPkts = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PKTS : SnmpInfoElementsV9.IN_PKTS);
        try
        {
            UnsignedLong outByte = dataRecord.readFieldValueOrNull(outPkts);
            if (outByte != null)
            {
                return outByte.longValue();
            }
            outByte = dataRecord.readFieldValueOrNull(inPkts);
            if (outByte == null)
            {
                return 0;
            }
            return outByte.longValue();
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return 0;
        }
    }

    /**
     * Start time from three candidates in order: FIRST_SWITCHED, then NF_F_FLOW_CREATE_TIME_MSEC,
     * then FLOW_START_SECONDS. Whichever is found is returned as read, with no conversion between
     * them. If none is present, the record's own getTimeMillis is used. A read failure returns 0
     * instead.
     */
    public static long getFirstSwitched(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> firstSwitched = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.FIRST_SWITCHED : SnmpInfoElementsV9.FIRST_SWITCHED);
        InfoElement<UnsignedLong> flowCreateTimeMsec = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.NF_F_FLOW_CREATE_TIME_MSEC : SnmpInfoElementsV9.NF_F_FLOW_CREATE_TIME_MSEC);
        InfoElement<UnsignedInteger> flowStartTimeSecs = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.FLOW_START_SECONDS : SnmpInfoElementsV9.FLOW_START_SECONDS);

        try
        {
            UnsignedInteger readFieldOrNull = dataRecord.readFieldValueOrNull(firstSwitched);
            if (readFieldOrNull != null)
            {
                return readFieldOrNull.longValue();
            }
            // A separate UnsignedLong variable is needed because this element is 64-bit while the
            // other two are 32-bit.
            UnsignedLong longReadFieldOrNull = dataRecord.readFieldValueOrNull(flowCreateTimeMsec);
            if (longReadFieldOrNull != null)
            {
                return longReadFieldOrNull.longValue();
            }
            readFieldOrNull = dataRecord.readFieldValueOrNull(flowStartTimeSecs);
            if (readFieldOrNull != null)
            {
                return readFieldOrNull.longValue();
            }
        }
        catch (InvalidDataException e1)
        {
            // The failure path returns 0 straight away and does not fall through to the record's
            // time.
            LOGGER.error("", e1);
            return 0;
        }

        // Reached only when all three elements are absent and no read threw.
        return dataRecord.getTimeMillis();
    }

    /**
     * End time, mirroring getFirstSwitched: LAST_SWITCHED, then NF_F_FLOW_END_TIME_MSEC, then
     * FLOW_END_SECONDS. The value is returned as read. When all are absent the result is the
     * record's getTimeMillis. A read failure gives 0.
     */
    public static long getLastSwitched(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> lastSwitched = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.LAST_SWITCHED : SnmpInfoElementsV9.LAST_SWITCHED);
        InfoElement<UnsignedLong> flowEndTimeMsec = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.NF_F_FLOW_END_TIME_MSEC : SnmpInfoElementsV9.NF_F_FLOW_END_TIME_MSEC);
        InfoElement<UnsignedInteger> flowEndTimeSecs = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.FLOW_END_SECONDS : SnmpInfoElementsV9.FLOW_END_SECONDS);

        try
        {
            UnsignedInteger readFieldOrNull = dataRecord.readFieldValueOrNull(lastSwitched);
            if (readFieldOrNull != null)
            {
                return readFieldOrNull.longValue();
            }
            UnsignedLong longReadFieldOrNull = dataRecord.readFieldValueOrNull(flowEndTimeMsec);
            if (longReadFieldOrNull != null)
            {
                return longReadFieldOrNull.longValue();
            }
            readFieldOrNull = dataRecord.readFieldValueOrNull(flowEndTimeSecs);
            if (readFieldOrNull != null)
            {
                return readFieldOrNull.longValue();
            }
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return 0;
        }

        // Reached only when none of the three end-time elements is present.
        return dataRecord.getTimeMillis();
    }

    /**
     * TOS byte from DST_TOS, then SRC_TOS, then the IPv6 traffic-class element. Returns null when
     * all are absent or a read fails, which lets getDscp report "no value" rather than zero.
     */
    public static Byte getTos(FlexDataRecord flexDataRecord)
    {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        InfoElement<UnsignedByte> dstTos = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DST_TOS : SnmpInfoElementsV9.DST_TOS;
        InfoElement<UnsignedByte> srcTos = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SRC_TOS : SnmpInfoElementsV9.SRC_TOS;
        InfoElement<UnsignedByte> trafficClass = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS : SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS;
        try
        {
            UnsignedByte tos = flexDataRecord.readFieldValueOrNull(dstTos);
            if (tos != null)
            {
                return tos.byteValue();
            }
            tos = flexDataRecord.readFieldValueOrNull(srcTos);
            if (tos != null)
            {
                return tos.byteValue();
            }
            tos = flexDataRecord.readFieldValueOrNull(trafficClass);
            if (tos == null)
            {
                return null;
            }
            // The traffic-class value is shifted left two bits into TOS position so that getDscp's
            // right shift recovers it. For example, 46 (0x2E) becomes 184 (0xB8), which is stored
            // as the signed byte -72.
            return (byte) (tos.byteValue() << 2);
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Returns the top six bits of the TOS byte from getTos, or null when getTos is null. For
     * example, a TOS byte of -72 (0xB8) gives 46.
     */
    public static Byte getDscp(FlexDataRecord flexDataRecord)
    {
        Byte tosByte = getTos(flexDataRecord);
        if (tosByte != null)
        {
            // Masking first turns the signed byte into 0..255. Without it, -72 >> 2 would
            // sign-extend to -18 instead of 46.
            int tosInt = tosByte & 0xff;
            byte dscp = (byte) (tosInt >> 2);
            return dscp;
        }
        return null;
    }

    /**
     * Reads one site-identifier element for the record's version. The result is null when the
     * element is absent or cannot be read.
     */
    public static Ipv4Address getSourceSiteId(FlexDataRecord flexDataRecord)
    {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        InfoElement<Ipv4Address> sourceInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SOURCE_SITE_ID : SnmpInfoElementsV9.SOURCE_SITE_ID;
        try
        {
            return flexDataRecord.readFieldValueOrNull(sourceInfoElement);
        }
        catch (InvalidDataException invalidDataException)
        {
            LOGGER.error("unable to read dataRecord", invalidDataException);
            return null;
        }
    }

    /**
     * Same as getSourceSiteId but for the destination element, with the same null results.
     */
    public static Ipv4Address getDestinationSiteId(FlexDataRecord flexDataRecord)
    {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        InfoElement<Ipv4Address> dstInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DESTINATION_SITE_ID : SnmpInfoElementsV9.DESTINATION_SITE_ID;
        try
        {
            return flexDataRecord.readFieldValueOrNull(dstInfoElement);
        }
        catch (InvalidDataException invalidDataException)
        {
            LOGGER.error("unable to read dataRecord", invalidDataException);
            return null;
        }
    }

    /**
     * Unlike the IPv4-specific getter below, this delegates to DataRecordExtractors on the wrapped
     * DataRecord and does no element selection here.
     */
    public static IpAddress getSrcIpAddress(FlexDataRecord flexDataRecord)
    {
        return DataRecordExtractors.SOURCE_IP_ADDRESS.extract(flexDataRecord.getDataRecord());
    }

    /**
     * Tries the plain IPv4 source address, then the AVC client address. Null means neither is
     * present or a read failed.
     */
    public static Ipv4Address getSrcIpv4Address(FlexDataRecord flexDataRecord)
    {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        InfoElement<Ipv4Address> ipv4Address = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IPV4_SRC_ADDR : SnmpInfoElementsV9.IPV4_SRC_ADDR;
        InfoElement<Ipv4Address> avcIpv4Address = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS;
        try
        {
            Ipv4Address result = flexDataRecord.readFieldValueOrNull(ipv4Address);
            if (result == null)
            {
                result = flexDataRecord.readFieldValueOrNull(avcIpv4Address);
            }
            return result;
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Tries the plain IPv4 destination address, then the AVC server address. Null means neither is
     * present or a read failed.
     */
    public static Ipv4Address getDstIpv4Address(FlexDataRecord flexDataRecord)
    {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        InfoElement<Ipv4Address> ipv4Address = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IPV4_DST_ADDR : SnmpInfoElementsV9.IPV4_DST_ADDR;
        InfoElement<Ipv4Address> avcIpv4Address = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS;
        try
        {
            Ipv4Address result = flexDataRecord.readFieldValueOrNull(ipv4Address);
            if (result == null)
            {
                result = flexDataRecord.readFieldValueOrNull(avcIpv4Address);
            }
            return result;
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Delegates to DataRecordExtractors on the underlying DataRecord, like getSrcIpAddress.
     */
    public static IpAddress getDstIpAddress(FlexDataRecord flexDataRecord)
    {
        return DataRecordExtractors.DEST_IP_ADDRESS.extract(flexDataRecord.getDataRecord());
    }

    /**
     * Reads the same element whatever the template's flow version, and returns the Ipv4Address
     * through the wider IpAddress type.
     */
    public static IpAddress getCombinedIpV4Address(FlexDataRecord flexDataRecord)
    {
        InfoElement<Ipv4Address> ipv4Address = SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED;
        try
        {
            return flexDataRecord.readFieldValueOrNull(ipv4Address);
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Prefers the IPv4 next hop and falls back to the IPv6 next hop. Both are returned through
     * IpAddress. Null means neither is present or a read failed.
     */
    public static IpAddress getNextHopIpAddress(FlexDataRecord flexDataRecord)
    {

        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        InfoElement<Ipv4Address> ipv4NextHop = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IPV4_NEXT_HOP : SnmpInfoElementsV9.IPV4_NEXT_HOP;
        InfoElement<Ipv6Address> ipv6NextHop = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IPV6_NEXT_HOP : SnmpInfoElementsV9.IPV6_NEXT_HOP;
        try
        {
            IpAddress readFieldOrNull = flexDataRecord.readFieldValueOrNull(ipv4NextHop);
            if (readFieldOrNull != null)
            {
                return readFieldOrNull;
            }
            readFieldOrNull = flexDataRecord.readFieldValueOrNull(ipv6NextHop);
            // Both branches after this test return the same variable, so a missing IPv6 hop simply
            // yields null.
            if (readFieldOrNull == null)
            {
                return null;
            }
            return readFieldOrNull;
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Prefers the ingress source MAC and falls back to the egress one. The address bytes are
     * packed into a long by FFDataHelper.byteArrayToLong. The result is 0 when both are absent or
     * a read fails.
     */
    public static long getSourceMac(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<MacAddress> inSrcMac = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_SRC_MAC : SnmpInfoElementsV9.IN_SRC_MAC);
        InfoElement<MacAddress> outSrcMac = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUT_SRC_MAC : SnmpInfoElementsV9.OUT_SRC_MAC);
        try
        {
            MacAddress macAddress = dataRecord.readFieldValueOrNull(inSrcMac);
            if (macAddress != null)
            {
                return FFDataHelper.byteArrayToLong(macAddress.getByteArray());
            }
            macAddress = dataRecord.readFieldValueOrNull(outSrcMac);
            if (macAddress == null)
            {
                return 0;
            }
            return FFDataHelper.byteArrayToLong(macAddress.getByteArray());
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return 0;
        }
    }

    /**
     * Destination counterpart of getSourceMac, with the same order (ingress, then egress) and the
     * same 0 results.
     */
    public static long getDestinationMac(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<MacAddress> inDstMac = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_DST_MAC : SnmpInfoElementsV9.IN_DST_MAC);
        InfoElement<MacAddress> outDstMac = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUT_DST_MAC : SnmpInfoElementsV9.OUT_DST_MAC);
        try
        {
            MacAddress macAddress = dataRecord.readFieldValueOrNull(inDstMac);
            if (macAddress != null)
            {
                return FFDataHelper.byteArrayToLong(macAddress.getByteArray());
            }
            macAddress = dataRecord.readFieldValueOrNull(outDstMac);
            if (macAddress == null)
            {
                return 0;
            }
            return FFDataHelper.byteArrayToLong(macAddress.getByteArray());
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return 0;
        }
    }

    /**
     * Rejects a null record up front, then reads the port through DataRecordExtractors. The
     * unsigned port is converted with toSigned before wrapping in FFPort. The result is null when
     * there is no port.
     */
    public static FFPort getSrcPort(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedShort port = DataRecordExtractors.SOURCE_PORT.extract(dataRecord.getDataRecord());
        return port != null ? new FFPort(port.toSigned()) : null;
    }

    /**
     * Destination counterpart of getSrcPort, with the same null check, toSigned conversion and
     * null result when absent.
     */
    public static FFPort getDstPort(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedShort port = DataRecordExtractors.DEST_PORT.extract(dataRecord.getDataRecord());
        return port != null ? new FFPort(port.toSigned()) : null;
    }

    /**
     * Resolves the protocol element through SnmpInfoElements.getInfoElement with the flow version,
     * not the IPFIX/v9 ternary used elsewhere. Returns null when the element is absent or
     * unreadable.
     */
    public static FFProtocol getProtocol(FlexDataRecord dataRecord)
    {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedByte> infoElement = SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.PROTOCOL);
        try
        {
            UnsignedByte protocol = dataRecord.readFieldValueOrNull(infoElement);
            if (protocol == null)
            {
                return null;
            }
            return new FFProtocol(protocol.toSigned());
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Reads PACKET_LOSS_COUNT and, only if it is absent, PACKET_LOSS. The raw UnsignedInteger is
     * returned without any validity check. Null means both are absent or a read failed.
     */
    public static UnsignedInteger getPacketLossCount(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.PACKET_LOSS_COUNT : SnmpInfoElementsV9.PACKET_LOSS_COUNT;
        try
        {
            UnsignedInteger lossCountValueFromRecord = dataRecord.readFieldValueOrNull(infoElement);
            if (lossCountValueFromRecord == null)
            {
                // The element variable is reused for the fallback read, so the catch block below
                // covers both reads.
                infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.PACKET_LOSS : SnmpInfoElementsV9.PACKET_LOSS;
                lossCountValueFromRecord = dataRecord.readFieldValueOrNull(infoElement);
            }
            return lossCountValueFromRecord;
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Validated form of getPacketLossCount. The raw count is wrapped in FFMedianetLongValue, and
     * null is returned when the wrapper reports it invalid, as well as when no count exists.
     */
    public static Long getPacketLossCountOrNull(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedInteger packetLossCount = getPacketLossCount(dataRecord);
        if (packetLossCount != null)
        {
            FFMedianetLongValue ffLossCount = new FFMedianetLongValue(packetLossCount.getUnsignedValue());
            if (!ffLossCount.isInvalid())
            {
                return ffLossCount.getObjectValue();
            }
        }
        return null;
    }

    /**
     * Loss rate is read as an unsigned 32-bit element and widened to Long with no validity check.
     * Null means absent or unreadable.
     */
    public static Long getPacketsLostRate(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.TRANS_PKTS_LOST_RATE : SnmpInfoElementsV9.TRANS_PKTS_LOST_RATE;
        try
        {
            UnsignedInteger lossCountValueFromRecord = dataRecord.readFieldValueOrNull(infoElement);
            if (lossCountValueFromRecord == null)
            {
                return null;
            }
            return lossCountValueFromRecord.longValue();
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Validity is checked by building FFMedianetFractionLost from the value's byteValue. If the
     * check passes, the original UnsignedInteger is returned, not the wrapper's value.
     */
    public static UnsignedInteger getFractionLost(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.FRACTION_LOST : SnmpInfoElementsV9.FRACTION_LOST;
        try
        {
            UnsignedInteger fractionLostValueFromRecord = dataRecord.readFieldValueOrNull(infoElement);
            if (fractionLostValueFromRecord == null)
            {
                return null;
            }
            FFMedianetFractionLost ffMedianetFractionLost = new FFMedianetFractionLost(fractionLostValueFromRecord.byteValue());
            if (!ffMedianetFractionLost.isInvalid())
            {
                return fractionLostValueFromRecord;
            }
            return null;
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Wraps a bare DataRecord in FlexDataRecordImpl so that the version-based element choice above
     * applies to it too.
     */
    public static UnsignedInteger getFractionLost(DataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        return getFractionLost(new FlexDataRecordImpl(dataRecord));
    }

    /**
     * Builds a second FFMedianetFractionLost, this time from the full unsigned value, and returns
     * that wrapper's Double. The result is null when getFractionLost gave null or the wrapper
     * reports the value invalid.
     */
    public static Double getFractionLostOrNull(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedInteger packetLossCount = getFractionLost(dataRecord);
        if (packetLossCount != null)
        {
            FFMedianetFractionLost ffLossCount = new FFMedianetFractionLost(packetLossCount.getUnsignedValue());
            if (!ffLossCount.isInvalid())
            {
                return ffLossCount.getObjectValue();
            }
        }
        return null;
    }

    /**
     * Returns the raw mean jitter element. Null means absent or unreadable. Validation happens
     * only in getJitterMeanOrNull.
     */
    public static UnsignedInteger getJitterMean(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERARRIVAL_JITTER_MEAN : SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
        try
        {
            return dataRecord.readFieldValueOrNull(infoElement);
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Converts the raw mean jitter with toSigned before wrapping it in
     * FFMedianetInterarrivalJitter. Returns the wrapper's Double, or null when the value is absent
     * or invalid.
     */
    public static Double getJitterMeanOrNull(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedInteger jitter = getJitterMean(dataRecord);
        if (jitter != null)
        {
            FFMedianetInterarrivalJitter ffJitter = new FFMedianetInterarrivalJitter(jitter.toSigned());
            if (!ffJitter.isInvalid())
            {
                return ffJitter.getObjectValue();
            }
        }
        return null;
    }

    /**
     * Returns the raw maximum jitter element. Null means absent or unreadable.
     */
    public static UnsignedInteger getJitterMax(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElement<UnsignedInteger> infoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERARRIVAL_JITTER_MAX : SnmpInfoElementsV9.INTERARRIVAL_JITTER_MAX;
        try
        {
            return dataRecord.readFieldValueOrNull(infoElement);
        }
        catch (InvalidDataException e1)
        {
            LOGGER.error("", e1);
            return null;
        }
    }

    /**
     * Unlike the mean variant, this passes getUnsignedValue into FFMedianetInterarrivalJitter.
     * Null is returned when the value is absent or the wrapper reports it invalid.
     */
    public static Double getJitterMaxOrNull(FlexDataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        UnsignedInteger jitter = getJitterMax(dataRecord);
        if (jitter != null)
        {
            FFMedianetInterarrivalJitter ffJitter = new FFMedianetInterarrivalJitter(jitter.getUnsignedValue());
            if (!ffJitter.isInvalid())
            {
                return ffJitter.getObjectValue();
            }
        }
        return null;
    }

    /**
     * Takes a plain DataRecord and always uses the SnmpInfoElements elements, with no version
     * switch. The 64-bit used-memory element is preferred over the 32-bit one. The method returns
     * 0L when neither is present and null only when a read fails, so absent and failed are told
     * apart.
     */
    public static Long getMemoryUsedDetails(DataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        try
        {
            UnsignedLong unsignedLong = dataRecord.readFieldValueOrNull(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_64);
            if (unsignedLong != null)
            {
                return unsignedLong.longValue();
            }

            UnsignedInteger unsignedInt = dataRecord.readFieldValueOrNull(SnmpInfoElements.CISCO_MEMORY_POOL_USED);
            if (unsignedInt != null)
            {
                return unsignedInt.longValue();
            }
            return 0L;
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Free-memory counterpart of getMemoryUsedDetails. It prefers the 64-bit element over the
     * 32-bit one, returns 0L when both are absent and returns null on a read failure.
     */
    public static Long getMemoryFreeDetails(DataRecord dataRecord)
    {
        ValidationUtils.checkNull(dataRecord);

        try
        {
            UnsignedLong unsignedLong = dataRecord.readFieldValueOrNull(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64);
            if (unsignedLong != null)
            {
                return unsignedLong.longValue();
            }

            UnsignedInteger unsignedInt = dataRecord.readFieldValueOrNull(SnmpInfoElements.CISCO_MEMORY_POOL_FREE);
            if (unsignedInt != null)
            {
                return unsignedInt.longValue();
            }
            return 0L;
        }
        catch (InvalidDataException e)
        {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Returns the loss ratio in hundredths of a percent. For example, 3 lost out of 200 expected
     * gives 0.015, times 10000 is 150, meaning 1.50%. An expected count of 0 gives 0.
     */
    public static long getFractionLoss(long packetExpectedCount, long packetLossCount)
    {
        boolean isInvalid = NFNumberUtils.isInvalid(packetLossCount);
        // The compound assignment combines both checks, so either input marked invalid by
        // NFNumberUtils produces the marker.
        isInvalid |= NFNumberUtils.isInvalid(packetExpectedCount);
        if (isInvalid)
        {
            // invalid 32-bit marker
            return 4294967295L;
        }

        // The zero guard matters because double division by zero gives Infinity or NaN, not an
        // exception, and Math.round would then return Long.MAX_VALUE or 0.
        double ingressAvgPacketLossPercentage = (packetExpectedCount == 0 ? 0.0 : ((double) packetLossCount / packetExpectedCount));
        // 1. *100 to get percent format (0->100)
        // 2. to keep 2 decimal, multiply by 100 again
        return Math.round(ingressAvgPacketLossPercentage * 100.0 * 100.0);
    }

}
