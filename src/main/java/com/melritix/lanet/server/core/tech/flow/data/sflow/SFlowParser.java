package com.melritix.lanet.server.core.tech.flow.data.sflow;

import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.EthernetType;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.IpfixPacketBuilder;

import java.nio.BufferUnderflowException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * sflow packet parser. this class parses sflow packets and converts them
 * into ipfix packets.
 */
public final class SFlowParser {

    private static final Logger LOGGER = LogManager.getLogger();

    //
    // to avoid flooding the log with warnings, some log messages can be throttled
    //
    private static final boolean THROTTLE_LOGGING = true;
    private static final long THROTTLED_LOGGING_INTERVAL = 300000L;

    /**
     * Per-record warnings go through this throttled logger so a bad exporter cannot flood the log.
     * Whole-packet failures use LOGGER directly.
     */
    private static final MsgLogger WARN_MSG_LOGGER = createMsgLogger(Level.WARN, "%s");

    // Address Types
    private static final int IPV4_ADDRESS = 1;
    private static final int IPV6_ADDRESS = 2;

    // SFlow V5 Sample types
    private static final int V5_FLOW_SAMPLE = 1;
    private static final int V5_COUNTER_SAMPLE = 2;

    // SFlow V5 expanded Sample types
    private static final int V5_FLOW_SAMPLE_EXTENDED = 3;
    private static final int V5_COUNTER_SAMPLE_EXTENDED = 4;

    // SFlow V2/V4 Sample types
    private static final int FLOW_SAMPLE = 1;
    private static final int COUNTER_SAMPLE = 2;

    // Interface Formats
    private static final int SINGLE_INTERFACE_FORMAT = 0;
    private static final int DROPPED_FORMAT = 1;
    private static final int MULTI_INTERFACE_FORMAT = 2;
    private static final int UNKNOWN_FORMAT = 3;

    // Flow Record Types
    private static final int FLOW_HEADER = 1;
    private static final int FLOW_ETHERNET = 2;
    private static final int FLOW_IPV4 = 3;
    private static final int FLOW_IPV6 = 4;
    private static final int FLOW_EXT_SWITCH = 1001;
    private static final int FLOW_EXT_ROUTER = 1002;
    private static final int FLOW_EXT_GATEWAY = 1003;
    private static final int FLOW_EXT_USER = 1004;
    private static final int FLOW_EXT_URL = 1005;
    private static final int FLOW_EXT_MPLS = 1006;
    private static final int FLOW_EXT_NAT = 1007;
    private static final int FLOW_EXT_MPLS_TUNNEL = 1008;
    private static final int FLOW_EXT_MPLS_VC = 1009;
    private static final int FLOW_EXT_MPLS_FTN = 1010;
    private static final int FLOW_EXT_MPLS_LDP_FEC = 1011;
    private static final int FLOW_EXT_VLAN_TUNNEL = 1012;
    private static final int FLOW_EXT_80211_PAYLOAD = 1013;
    private static final int FLOW_EXT_80211_RX = 1014;
    private static final int FLOW_EXT_80211_TX = 1015;
    private static final int FLOW_EXT_AGGREGATION = 1016;

    // Counter Record Types
    private static final int V5_COUNTER_GENERIC = 1;
    private static final int V5_COUNTER_ETHERNET = 2;
    private static final int V5_COUNTER_TOKENRING = 3;
    private static final int V5_COUNTER_VG = 4;
    private static final int V5_COUNTER_VLAN = 5;
    private static final int V5_COUNTER_80211 = 6;
    private static final int V5_COUNTER_PROCESSOR = 1001;
    private static final int V5_COUNTER_RADIO = 1002;

    // V2/V4 Counter Record Types
    private static final int COUNTER_GENERIC = 1;
    private static final int COUNTER_ETHERNET = 2;
    private static final int COUNTER_TOKENRING = 3;
    private static final int COUNTER_FDDI = 4;
    private static final int COUNTER_VG = 5;
    private static final int COUNTER_WAN = 6;
    private static final int COUNTER_VLAN = 7;

    // Packet Headers Protocols
    private static final int HEADER_ETHERNET = 1;
    private static final int HEADER_TOKENBUS = 2;
    private static final int HEADER_TOKENRING = 3;
    private static final int HEADER_FDDI = 4;
    private static final int HEADER_FRAME_RELAY = 5;
    private static final int HEADER_X25 = 6;
    private static final int HEADER_PPP = 7;
    private static final int HEADER_SMDS = 8;
    private static final int HEADER_AAL5 = 9;
    private static final int HEADER_AAL5_IP = 10;
    private static final int HEADER_IPV4 = 11;
    private static final int HEADER_IPV6 = 12;
    private static final int HEADER_MPLS = 13;
    private static final int HEADER_POS = 14;
    private static final int HEADER_80211MAC = 15;
    private static final int HEADER_80211AMPDU = 16;
    private static final int HEADER_80211AMPSDU_SUBFRAME = 17;

    // Sub Packet Header Types
    private static final int PACKETTYPE_HEADER = 1;
    private static final int PACKETTYPE_IPV4 = 2;
    private static final int PACKETTYPE_IPV6 = 3;

    // V2/V4 Extended Data Types
    private static final int EXTENDED_SWITCH = 1;
    private static final int EXTENDED_ROUTER = 2;
    private static final int EXTENDED_GATEWAY = 3;
    private static final int EXTENDED_USER = 4;
    private static final int EXTENDED_URL = 5;

    /**
     * map of all ie's required for a sampler options record
     */
    private static final Map<InfoElementId, InfoElement<?>> SAMPLER_INFO_ELEMENT_MAP = createInfoElementMap(
            SnmpInfoElements.FLOW_SAMPLER_ID,
            SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL
    );

    private static final BareTemplate SAMPLER_BARE_TEMPLATE;

    static {
        BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.IPFIX, true);
        builder.addFieldWithMaxLength(SnmpInfoElements.FLOW_SAMPLER_ID, true);
        builder.addFieldWithMaxLength(SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL);
        SAMPLER_BARE_TEMPLATE = builder.build();
    }

    /**
     * map of all information elements used by this class and the corresponding
     * InfoElement object. this map is being used for creating BareTemplates and
     * for building the ipfix data records
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENT_MAP = createInfoElementMap(
            SnmpInfoElements.FLOW_START_SECONDS,
            SnmpInfoElements.FLOW_END_SECONDS,
            SnmpInfoElements.FLOW_SAMPLER_ID,
            SnmpInfoElements.IPV4_SRC_ADDR,
            SnmpInfoElements.IPV4_DST_ADDR,
            SnmpInfoElements.DIRECTION,
            SnmpInfoElements.IPV4_NEXT_HOP,
            SnmpInfoElements.IPV6_SRC_ADDR,
            SnmpInfoElements.IPV6_DST_ADDR,
            SnmpInfoElements.IPV6_NEXT_HOP,
            SnmpInfoElements.INTERFACE_INDEX,
            SnmpInfoElements.OUTPUT_SNMP,
            SnmpInfoElements.OUT_BYTES,
            SnmpInfoElements.L4_SRC_PORT,
            SnmpInfoElements.L4_DST_PORT,
            SnmpInfoElements.IN_SRC_MAC,
            SnmpInfoElements.OUT_DST_MAC,
            SnmpInfoElements.SRC_VLAN,
            SnmpInfoElements.DST_VLAN,
            SnmpInfoElements.TCP_FLAGS,
            SnmpInfoElements.PROTOCOL,
            SnmpInfoElements.DST_TOS,
            SnmpInfoElements.IP_TTL,
            SnmpInfoElements.SRC_MASK,
            SnmpInfoElements.DST_MASK
    );

    private int nextTemplateId = 256;
    /**
     * used to map template IDs to information element ID sets.
     * <p>
     * when the set of information elements in a template changes, the
     * templateMap must be updated
     */
    private final Map<Integer, Set<InfoElementId>> templateIdInfoElementIdsMap = new HashMap<>();
    /**
     * maps template content to actual templates
     * <p>
     * when the set of information elements in a template changes, the
     * templateIdInfoElementIdsMap must be updated
     */
    private final Map<Set<InfoElementId>, Template> templateMap = new HashMap<>();
    /**
     * Sampler ids whose options record was already sent. It is kept for the life of the parser.
     */
    private final Set<UnsignedLong> samplerIds = new HashSet<>();

    /**
     * parses and converts the given sflow data.
     *
     * @param sflowData buffer containing raw sflow data
     * @return ipfix data converted from the given sflow data
     */
    public List<ImmutableByteBuffer> convert(ImmutableByteBuffer sflowData) {
        if (sflowData == null) {
            throw new IllegalArgumentException("sflowData is null");
        }

        // Any failure discards the whole datagram, including flows already added to this packet's
        // writer, and returns an empty list.
        try {
            return convertImpl(sflowData);
        } catch (BufferUnderflowException bue) {
            LOGGER.warn("failed to parse sflow packet: packet data too short");
        } catch (InvalidDataException ide) {
            LOGGER.warn("failed to parse sflow packet: invalid data (" + ide.getMessage() + ")");
        } catch (NotImplementedException nie) {
            LOGGER.warn("failed to parse sflow packet: not supported (" + nie.getMessage() + ")");
        } catch (Exception e) {
            LOGGER.warn("unexpected error parsing sflow packet", e);
        }

        return Collections.emptyList();
    }

    /**
     * parses and converts the given sflow data.
     *
     * @param sflowData buffer containing raw sflow data
     * @return ipfix data converted from the given sflow data
     * @throws InvalidDataException if the sflow data is invalid
     */
    private List<ImmutableByteBuffer> convertImpl(ImmutableByteBuffer sflowData) throws InvalidDataException {
        if (sflowData == null) {
            throw new IllegalArgumentException("sflowData is null");
        }

        //
        // read time at the beginning of this sflow packet, so all ipfix records
        // within the packet have the same time
        //
        long now = System.currentTimeMillis();

        CursorByteBuffer buffer = sflowData.cursor();
        SFlowContext context = new SFlowContext(buffer);

        long version = buffer.getUnsignedInt();
        if (version != 2L && version != 4L && version != 5L) {
            String message;

            // Read the first 16 bits without moving the cursor. NetFlow and IPFIX headers begin
            // with a 16-bit version number, so a misrouted packet can be named in the error.
            switch (buffer.getUnsignedShort(0)) {
                case 1:
                case 5:
                case 7:
                case 9:
                    message = String.format("unrecognized sflow version: %s (packet appears to be netflow v%s)",
                            version, buffer.getUnsignedShort(0)
                    );
                    break;

                case 10:
                    message = String.format("unrecognized sflow version: %s (packet appears to be ipfix)",
                            version
                    );
                    break;

                default:
                    message = "unrecognized sflow version: " + version;
                    break;
            }

            throw new InvalidDataException(message);
        }
        // Set the version before anything else is parsed. parseFlowHeader and
        // parseExtendedGatewaySample read different layouts depending on it.
        context.setVersion((int) version);

        @SuppressWarnings("unused")
        IpAddress sflowAddress = parseSflowAddress(context);

        // Only v5 datagrams carry a sub-agent id.
        if (version >= 5L) {
            buffer.getUnsignedInt(); // sub agent ID
        }

        buffer.getInt(); // sequence number of this datagram
        UnsignedInteger uptimeMillis = new UnsignedInteger(buffer.getInt()); // uptime
        // writeCurrentFlow drops every flow while the uptime is unset, so it must be stored before
        // the sample loop.
        context.setUptime(uptimeMillis);

        IpfixPacketWriter writer = new IpfixPacketWriter();
        context.setWriter(writer);

        int samples = (int) buffer.getUnsignedInt();

        int flowCount = 0;
        int counterCount = 0;

        for (int i = 0; i < samples; i++) {
            int sampleType = (int) buffer.getUnsignedInt();

            if (version >= 5L) {
                switch (sampleType) {
                    case V5_FLOW_SAMPLE:
                        parseFlowSample(context, false);
                        writeCurrentFlow(context, now);
                        flowCount++;
                        break;

                    case V5_COUNTER_SAMPLE:
                        parseCounterSample(context, false);
                        counterCount++;
                        break;

                    case V5_FLOW_SAMPLE_EXTENDED:
                        parseFlowSample(context, true);
                        writeCurrentFlow(context, now);
                        flowCount++;
                        break;

                    case V5_COUNTER_SAMPLE_EXTENDED:
                        parseCounterSample(context, true);
                        counterCount++;
                        break;
                    default:
                        // skipping instead of throwing an exception
                        WARN_MSG_LOGGER.log(String.format("skipping unknown sample type: %s", sampleType));

                        // skip unrecognized sample:
                        int length = checkedLength(buffer, buffer.getUnsignedInt());
                        buffer.advance(length);
                }
            } else {
                switch (sampleType) {
                    case FLOW_SAMPLE:
                        parseV24FlowSample(context);
                        writeCurrentFlow(context, now);
                        flowCount++;
                        break;

                    case COUNTER_SAMPLE:
                        parseV24CounterSample(context);
                        counterCount++;
                        break;

                    default:
                        // The v2/v4 layout read here has no sample length, so an unknown type
                        // leaves no way to find the next sample.
                        throw new InvalidDataException("Unknown sample type for sflow v" + version + ": " + sampleType);
                }
            }
        }

        // Counter samples produce no records. A packet of only counter samples, or of flows that
        // were all skipped, returns an empty list.
        if (writer.getRecordCount() == 0) {
            return Collections.emptyList();
        }

        return writer.finish();
    }

    /**
     * if the current flow is populated, writes it as an ipfix record to
     * the context's writer.
     *
     * @param context
     */
    private void writeCurrentFlow(SFlowContext context, long time) {
        // A sample whose parsing left no flow produces nothing.
        if (context.getCurrentFlow() == null) {
            return;
        }

        if (context.getUptime() == null) {
            return;
        }

        try {
            context.getWriter().addFlowRecord(context.getCurrentFlow(), time);
        } catch (Exception e) {
            WARN_MSG_LOGGER.log(String.format("failed to write current flow record: %s", e.getMessage()));
        } finally {
            // Clear the flow even when writing fails, so the next sample never inherits this one's
            // fields.
            context.setCurrentFlow(null);
        }
    }

    /**
     * parses an sflowIpAddress
     *
     * @param context
     */
    private static IpAddress parseSflowAddress(SFlowContext context) throws InvalidDataException {
        IpAddress ipAddress;
        CursorByteBuffer buffer = context.getBuffer();

        int version = (int) buffer.getUnsignedInt();
        switch (version) {
            case IPV4_ADDRESS:
                ipAddress = new Ipv4Address((int) buffer.getUnsignedInt());
                break;

            case IPV6_ADDRESS:
                byte[] address = new byte[16];
                buffer.get(address);
                ipAddress = new Ipv6Address(address);
                break;

            default:
                throw new InvalidDataException("invalid address type: " + version);
        }

        return ipAddress;
    }

    /**
     * parses a flow_sample and it's subclasses.
     *
     * @param context
     */
    private static void parseFlowSample(SFlowContext context, boolean extended) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        // Each sample starts a new record, so no fields carry over from the previous one.
        context.setCurrentFlow(new SFlowRecord());

        // The sample length is read and discarded. The end of the sample is reached by walking its
        // records.
        buffer.getUnsignedInt(); // sample length
        buffer.getUnsignedInt(); // sequence number

        long dataSourceClass;
        long dataSourceIndex;
        if (extended) {
            dataSourceClass = buffer.getUnsignedInt(); // ds class
            dataSourceIndex = buffer.getUnsignedInt(); // ds index
        } else {
            long dataSource = buffer.getUnsignedInt(); // data source id (ds class 8 bits; ds index 24 bits)
            // Top 8 bits are the source class and low 24 bits the index. Example: 0x00000005 gives
            // class 0, index 5, and only class 0 sets the data-source interface.
            dataSourceClass = dataSource >> 24;
            dataSourceIndex = dataSource & 0xffffffL;
        }

        if (dataSourceClass == 0L) {
            context.getCurrentFlow().setDataSourceInt(new UnsignedInteger((int) dataSourceIndex));
        }

        // Read as a signed int and wrapped as unsigned, so rates above 2^31-1 keep their value.
        UnsignedInteger meanSkipCount = new UnsignedInteger(buffer.getInt()); // sample rate
        context.getCurrentFlow().setMeanSkipCount(meanSkipCount);

        buffer.getUnsignedInt(); // sample pool

        buffer.getUnsignedInt(); // dropped packets

        int inputPortFormat;
        UnsignedInteger inputPort;
        int outputPortFormat;
        UnsignedInteger outputPort;
        if (extended) {
            inputPortFormat = (int) buffer.getUnsignedInt(); // input format
            inputPort = new UnsignedInteger(buffer.getInt()); // input value/index
            outputPortFormat = (int) buffer.getUnsignedInt(); // output format
            outputPort = new UnsignedInteger(buffer.getInt()); // output value/index
        } else {
            long input = buffer.getUnsignedInt(); // input (format 2 bits; value 30 bits)
            // Top 2 bits are the interface format and low 30 bits the value. Example: 0x80000003
            // gives format 2 (multiple) with value 3, and 0x40000000 gives format 1 (dropped).
            inputPortFormat = (int) (input >> 30);
            inputPort = new UnsignedInteger((int) (input & 0x3fffffffL));
            long output = buffer.getUnsignedInt(); // output (format 2 bits; value 30 bits)
            outputPortFormat = (int) (output >> 30);
            outputPort = new UnsignedInteger((int) (output & 0x3fffffffL));
        }

        // An input in dropped or multiple format throws InvalidDataException, which is not caught
        // here. convert() then discards the whole packet, not just this sample.
        switch (inputPortFormat) {
            case SINGLE_INTERFACE_FORMAT:
                context.getCurrentFlow().setSrcInt(inputPort);
                break;

            case DROPPED_FORMAT:
                throw new InvalidDataException("dropped interface format is not valid for input interface");

            case MULTI_INTERFACE_FORMAT:
                throw new InvalidDataException("multiple interface format is not valid for input interface");

            case UNKNOWN_FORMAT:
                // interface unknown
                break;

            default:
                throw new InvalidDataException("invalid interface format for input interface: " + inputPortFormat);
        }

        // On output, a dropped packet sets the dropped flag, several interfaces are reported as
        // interface 0, and an unknown format leaves the destination interface unset.
        switch (outputPortFormat) {
            case SINGLE_INTERFACE_FORMAT:
                context.getCurrentFlow().setDstInt(outputPort);
                break;

            case DROPPED_FORMAT:
                context.getCurrentFlow().setDropped(true);
                break;

            case MULTI_INTERFACE_FORMAT:
                context.getCurrentFlow().setDstInt(UnsignedInteger.ZERO);
                break;

            case UNKNOWN_FORMAT:
                // interface unknown
                break;

            default:
                throw new InvalidDataException("invalid interface format for output interface: " + outputPortFormat);
        }

        int numElements = (int) buffer.getUnsignedInt(); // number of flow record elements
        for (int i = 0; i < numElements; i++) {
            // parse the flow_record
            int format = (int) buffer.getUnsignedInt();
            // The declared length must fit in the remaining data. If it does not,
            // BufferUnderflowException leaves this loop and convert() drops the whole packet,
            // because the record end could not be trusted.
            int length = checkedLength(buffer, buffer.getUnsignedInt());
            int startingPosition = buffer.position();

            try {
                switch (format) {
                    case FLOW_HEADER:
                        parseFlowHeader(context);
                        break;

                    case FLOW_ETHERNET:
                        parseFlowEthernet(context);
                        break;

                    case FLOW_IPV4:
                        parseFlowSampleIpv4(context);
                        break;

                    case FLOW_IPV6:
                        parseFlowSampleIpv6(context);
                        break;

                    case FLOW_EXT_SWITCH:
                        parseExtendedSwitchSample(context);
                        break;

                    case FLOW_EXT_ROUTER:
                        parseExtendedRouterSample(context);
                        break;

                    case FLOW_EXT_GATEWAY:
                        parseExtendedGatewaySample(context);
                        break;

                    case FLOW_EXT_USER:
                        parseExtendedUserSample(context);
                        break;

                    case FLOW_EXT_URL:
                        parseExtendedUrlSample(context);
                        break;

                    case FLOW_EXT_MPLS:
                        parseExtendedMplsSample(context);
                        break;

                    case FLOW_EXT_NAT:
                        parseExtendedNatSample(context);
                        break;

                    case FLOW_EXT_MPLS_TUNNEL:
                        parseExtendedMplsTunnelSample(context);
                        break;

                    case FLOW_EXT_MPLS_VC:
                        parseExtendedMplsVcSample(context);
                        break;

                    case FLOW_EXT_MPLS_FTN:
                        parseExtendedMplsFtnSample(context);
                        break;

                    case FLOW_EXT_MPLS_LDP_FEC:
                        parseExtendedMplsLdpFecSample(context);
                        break;

                    case FLOW_EXT_VLAN_TUNNEL:
                        parseExtendedVlanTunnelSample(context);
                        break;

                    default:
                        WARN_MSG_LOGGER.log("skipping flow record data with unknown format: " + format);
                        break;
                }
            } catch (Exception e) {
                WARN_MSG_LOGGER.log(String.format("failed to parse flow record data with format %s (%s)",
                        format,
                        e.getMessage()
                ));
            }

            // Jump to the record's declared end whatever the parser above consumed or whether it
            // threw. This keeps the cursor on record boundaries when a parser reads too little,
            // reads too much, or the format is unknown. Example: a record of length 40 that starts
            // at 200 always leaves the cursor at 240.
            buffer.position(startingPosition + length);
        }
    }

    /**
     * parses a flow record header and it's subclasses.
     *
     * @param context
     */
    private static void parseFlowHeader(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        int protocol = (int) buffer.getUnsignedInt();

        long sampledPacketSize = buffer.getUnsignedInt();
        context.getCurrentFlow().setSampledPacketSize(sampledPacketSize);

        // sFlow v2/v4 has no stripped count
        if (context.getVersion() >= 5) {
            long strippedCount = buffer.getUnsignedInt();
            context.getCurrentFlow().setStrippedCount(strippedCount);
        }

        long headerLength = buffer.getUnsignedInt();
        // Record where the sampled header begins before the sub-parsers run. parseHeaderEthernet
        // measures offsetToIp from this index.
        context.setStartHeaderIndex(buffer.position());
        // parse the sub-packet header:
        SFlowContext savedContext = context.withNewCursor();

        try {
            switch (protocol) {
                case HEADER_ETHERNET:
                    parseHeaderEthernet(savedContext);
                    break;

                case HEADER_IPV4:
                    parseHeaderIpv4(savedContext);
                    break;

                case HEADER_IPV6:
                case HEADER_80211MAC:
                case HEADER_TOKENBUS:
                case HEADER_TOKENRING:
                case HEADER_FDDI:
                case HEADER_FRAME_RELAY:
                case HEADER_X25:
                case HEADER_PPP:
                case HEADER_SMDS:
                case HEADER_AAL5:
                case HEADER_AAL5_IP:
                case HEADER_MPLS:
                case HEADER_POS:
                case HEADER_80211AMPDU:
                case HEADER_80211AMPSDU_SUBFRAME:
                    // no parser for this packet type:
                    WARN_MSG_LOGGER.log("no parser for protocol: " + protocol);
                    break;

                default:
                    WARN_MSG_LOGGER.log("ignoring protocol header for unknown protocol: " + protocol);
                    break;
            }
        } catch (Exception e) {
            WARN_MSG_LOGGER.log(String.format("failed to parse flow record header with type %s (%s)",
                    protocol,
                    e.getMessage()
            ));
        }

        // Skip the raw header on the outer cursor, rounded up to 4 bytes. Example: a header length
        // of 61 skips 64 bytes.
        advanceByWords(buffer, (int) headerLength);
    }

    private static void parseFlowEthernet(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        buffer.getUnsignedInt();

        MacAddress srcMac = new MacAddress(parseSixBytesToLong(buffer));
        context.getCurrentFlow().setSrcMac(srcMac);

        // Each MAC takes 6 bytes and is padded to 8 for 4-byte alignment.
        buffer.advance(2); // skip source mac padding

        MacAddress dstMac = new MacAddress(parseSixBytesToLong(buffer));
        context.getCurrentFlow().setDstMac(dstMac);

        buffer.advance(2); // skip destination mac padding

        buffer.getUnsignedInt(); // packet type
    }

    private static void parseFlowSampleIpv4(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        int startingIndex = buffer.position();
        long packetLength = buffer.getUnsignedInt();
        context.getCurrentFlow().setSampledPacketSize(packetLength);
        // An IPv4 flow record has no link-layer header, so the IP data starts at offset 0.
        context.getCurrentFlow().setOffsetToIp(0L);

        // Each field takes a full 32-bit word; the cast keeps the low 8 or 16 bits.
        UnsignedByte protocol = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setProtocol(protocol);

        Ipv4Address sourceAddr = new Ipv4Address((int) buffer.getUnsignedInt());
        context.getCurrentFlow().setSrcAddr(sourceAddr);

        Ipv4Address destAddr = new Ipv4Address((int) buffer.getUnsignedInt());
        context.getCurrentFlow().setDstAddr(destAddr);

        UnsignedShort sourcePort = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setSrcPort(sourcePort);

        UnsignedShort destPort = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setDstPort(destPort);

        UnsignedByte tcpFlags = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setTcpFlags(tcpFlags);

        UnsignedByte tos = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setTos(tos);

        // The fixed IPv4 record is 32 bytes, eight 4-byte words. Repositioning makes exactly that
        // much consumed.
        buffer.position(startingIndex + 32);
    }

    private static void parseFlowSampleIpv6(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        int startingIndex = buffer.position();
        long packetLength = buffer.getUnsignedInt();
        context.getCurrentFlow().setSampledPacketSize(packetLength);

        UnsignedByte protocol = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setProtocol(protocol);

        byte[] address = new byte[16];
        buffer.get(address);
        context.getCurrentFlow().setSrcAddr(new Ipv6Address(address));

        buffer.get(address);
        context.getCurrentFlow().setDstAddr(new Ipv6Address(address));

        UnsignedShort srcPort = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setSrcPort(srcPort);

        UnsignedShort dstPort = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setDstPort(dstPort);

        UnsignedByte tcpFlags = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setTcpFlags(tcpFlags);

        UnsignedByte tos = new UnsignedByte((byte) buffer.getInt());
        context.getCurrentFlow().setTos(tos);

        // The fixed IPv6 record is 56 bytes: six 4-byte words plus two 16-byte addresses.
        buffer.position(startingIndex + 56);
    }

    /**
     * parses an ieee 802.3 header and it's subclasses.
     *
     * @param context
     */
    private static void parseHeaderEthernet(SFlowContext context) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        MacAddress dstMac = new MacAddress(parseSixBytesToLong(buffer));
        context.getCurrentFlow().setDstMac(dstMac);

        MacAddress srcMac = new MacAddress(parseSixBytesToLong(buffer));
        context.getCurrentFlow().setSrcMac(srcMac);

        boolean processVlan = false;
        // Repeat while VLAN or Q-in-Q tags are stacked. Each pass reads a type, and for a tag also
        // its 2-byte TCI, so the next pass reads the inner type. Example: 0x8100, TCI, then 0x0800
        // reaches the IPv4 parser.
        do {
            int typeLen = buffer.getUnsignedShort();
            // A type the EthernetType validator rejects ends header parsing. The MAC addresses
            // already set on the flow are kept.
            if (!EthernetType.getValueValidator().validate(typeLen)) {
                WARN_MSG_LOGGER.log("skipping unsupported 802.3 frame type");
                return;
            }

            processVlan = false;

            EthernetType type = new EthernetType(typeLen);
            if (type.getStandardType() == null) {
                // for now, ignore custom ethernet protocols
                WARN_MSG_LOGGER.log(String.format("ignoring non-standard ethernet protocol: 0x%x", type.getValue()));
                return;
            }

            switch (type.getStandardType()) {
                case VLAN:
                case Q_IN_Q:
                case Q_IN_Q2:
                case Q_IN_Q3:
                    processVlan = true;
                    buffer.getUnsignedShort(); /// 802.1Q vlan tag
                    break;

                case IPV4:
                    // The offset runs from the sampled header start to the first IP byte. Example:
                    // an untagged frame gives 14 (two MACs plus the type), and one VLAN tag gives
                    // 18.
                    context.getCurrentFlow().setOffsetToIp((long) (buffer.position() - context.getStartHeaderIndex()));
                    parseHeaderIpv4(context);
                    break;

                case ARP:
                    // no parser for arp
                    break;

                default:
                    WARN_MSG_LOGGER.log(String.format("ignoring unsupported ethernet protocol: %s (0x%x)",
                            type.getDisplayName(),
                            type.getValue()
                    ));
                    break;
            }
        } while (processVlan);
    }

    private static void parseHeaderIpv4(SFlowContext context) {
        // Take the copy before reading any IP field, so the layer-4 skip below is measured from
        // the first byte of the IP header.
        SFlowContext savedContext = context.withNewCursor();

        CursorByteBuffer buffer = context.getBuffer();

        byte versionHeader = buffer.getByte(); // version/header length
        int headerLen = versionHeader & 0x0f;

        UnsignedByte tos = new UnsignedByte(buffer.getByte()); // ip tos
        context.getCurrentFlow().setTos(tos);

        buffer.getUnsignedShort(); // length of ip packet

        buffer.getUnsignedShort(); // id

        // Keep the low 13 bits, which hold the fragment offset, and drop the flag bits. Only a
        // packet at offset 0 carries the layer-4 header, so later fragments get no ports or flags.
        int fragOffset = buffer.getUnsignedShort() & 0x1fff; // fragment offset

        UnsignedByte ttl = new UnsignedByte(buffer.getByte()); // ttl
        context.getCurrentFlow().setTtl(ttl);

        UnsignedByte protocol = new UnsignedByte(buffer.getByte()); // ip protocol
        context.getCurrentFlow().setProtocol(protocol);

        buffer.getUnsignedShort(); // checksum

        Ipv4Address srcAddr = new Ipv4Address((int) buffer.getUnsignedInt()); // src ip address
        context.getCurrentFlow().setSrcAddr(srcAddr);

        Ipv4Address dstAddr = new Ipv4Address((int) buffer.getUnsignedInt()); // dst ip address
        context.getCurrentFlow().setDstAddr(dstAddr);

        // parse layer 4 header only if not a fragment:
        if (fragOffset == 0) {
            // Only protocols known to StandardIpProtocol get their layer-4 header parsed.
            StandardIpProtocol standardProtocol = StandardIpProtocol.getEnumOrNullForValue(protocol.toSigned());
            if (standardProtocol != null) {
                // The IHL nibble counts 4-byte words, options included. Example: IHL 5 gives 20
                // bytes and IHL 6 gives 24.
                savedContext.getBuffer().advance(headerLen * 4);
                parseIpLayer4(savedContext, standardProtocol);
            }
        }
    }

    private static void parseHeaderIpv6(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        int firstWord = (int) buffer.getUnsignedInt(); // version/class/label
        int version = (firstWord >> 28) & 0x0f;
        int trafficClass = (firstWord >> 20) & 0xff;
        int flowLabel = firstWord & 0x000fffff;
        buffer.getUnsignedShort(); // length
        buffer.getByte(); // next header
        buffer.getByte(); // hop limit

        byte[] address = new byte[16];
        buffer.get(address);
        context.getCurrentFlow().setSrcAddr(new Ipv6Address(address));

        buffer.get(address);
        context.getCurrentFlow().setDstAddr(new Ipv6Address(address));
    }

    /**
     * parses the layer 4 header of an ip packet.
     *
     * @param context
     */
    private static void parseIpLayer4(SFlowContext context, StandardIpProtocol protocol) {
        CursorByteBuffer buffer = context.getBuffer();

        // At least 8 bytes are needed for the port fields. A TCP header read past the end throws,
        // and the catch in parseFlowHeader absorbs it, keeping the ports already set.
        if (buffer.length() - buffer.position() < 8) {
            // not enough room for port numbers:
            return;
        }

        switch (protocol) {
            case ICMP:
                parseIcmpHeader(context);
                break;

            case TCP:
                parseTcpHeader(context);
                break;

            case UDP:
                parseUdpHeader(context);
                break;

            default:
                break;
        }
    }

    private static void parseIcmpHeader(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        byte type = buffer.getByte(); // type
        // The ICMP type goes in the destination port field.
        context.getCurrentFlow().setDstPort(new UnsignedShort((short) type));
    }

    private static void parseTcpHeader(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        UnsignedShort sourcePort = new UnsignedShort(buffer.getShort());
        context.getCurrentFlow().setSrcPort(sourcePort);

        UnsignedShort destPort = new UnsignedShort(buffer.getShort());
        context.getCurrentFlow().setDstPort(destPort);

        buffer.getUnsignedInt(); // sequence number

        buffer.getUnsignedInt(); // acknowledgement number

        int dataOffset = (buffer.getByte() >> 4) * 4; // data offset

        UnsignedByte flags = new UnsignedByte(buffer.getByte());
        context.getCurrentFlow().setTcpFlags(flags);

        buffer.getUnsignedShort(); // tcp window

        buffer.getUnsignedShort(); // tcp checksum

        buffer.getUnsignedShort(); // tcp urgent pointer
    }

    private static void parseUdpHeader(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        UnsignedShort sourcePort = new UnsignedShort(buffer.getShort());
        context.getCurrentFlow().setSrcPort(sourcePort);

        UnsignedShort destPort = new UnsignedShort(buffer.getShort());
        context.getCurrentFlow().setDstPort(destPort);

        int length = buffer.getUnsignedShort();
        context.getCurrentFlow().setUdpLength(length);

        buffer.getUnsignedShort(); // checksum
    }

    /**
     * parses generic counter samples.
     *
     * @param context
     */
    private static void parseGenericCounterSample(SFlowContext context) {
        // Skip a fixed-size block without reading it. The size must match the layout, because the
        // v5 counter loop does not reposition by record length for known types.
        context.getBuffer().advance(88);
    }

    /**
     * parses ethernet counter samples.
     *
     * @param context
     */
    private static void parseEthernetCounterSample(SFlowContext context) {
        context.getBuffer().advance(52);
    }

    /**
     * parses tokenring counter samples.
     *
     * @param context
     */
    private static void parseTokenRingCounterSample(SFlowContext context) {
        context.getBuffer().advance(72);
    }

    /**
     * parses 100baseVG counter samples.
     *
     * @param context
     */
    private static void parseVGCounterSample(SFlowContext context) {
        context.getBuffer().advance(80);
    }

    /**
     * parses vlan counter samples.
     *
     * @param context
     */
    private static void parseVlanCounterSample(SFlowContext context) {
        context.getBuffer().advance(28);
    }

    /**
     * parses processor counter samples.
     *
     * @param context
     */
    private static void parseProcessorCounterSample(SFlowContext context) {
        context.getBuffer().advance(28);
    }

    private static void parseExtendedSwitchSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        // The VLAN field takes a full word; only the low 16 bits are kept.
        UnsignedShort srcVlan = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setSrcVlan(srcVlan);

        buffer.getUnsignedInt(); // source priority

        UnsignedShort dstVlan = new UnsignedShort((short) buffer.getInt());
        context.getCurrentFlow().setDstVlan(dstVlan);

        buffer.getUnsignedInt(); // destination priority
    }

    private static void parseExtendedRouterSample(SFlowContext context) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        // The router record holds the next hop, then the source and destination prefix masks.
        context.getCurrentFlow().setNextHop(parseSflowAddress(context));

        context.getCurrentFlow().setSrcMask(new UnsignedByte((byte) buffer.getInt()));

        context.getCurrentFlow().setDstMask(new UnsignedByte((byte) buffer.getInt()));
    }

    private static void parseExtendedGatewaySample(SFlowContext context) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        // v2 gateway data has no next-hop address. It holds 12 bytes of AS information, then one
        // AS path given as a count of 4-byte entries. Example: a count of 3 skips 12 bytes.
        if (context.getVersion() == 2) {
            buffer.advance(12);

            long dstASPathLength = buffer.getUnsignedInt();
            // The count is multiplied as a long before the range check, so a large count is
            // rejected instead of overflowing.
            buffer.advance(checkedLength(buffer, dstASPathLength * 4L));

            return;
        }

        parseSflowAddress(context); // nexthop

        buffer.advance(12); // AS information

        long segments = buffer.getUnsignedInt();
        // Each segment is a type word, a count, and that many 4-byte AS numbers, read one at a
        // time so short data throws.
        for (int i = 0; i < segments; i++) {
            buffer.getUnsignedInt(); // as path segment type
            long segmentLength = buffer.getUnsignedInt();
            for (int j = 0; j < segmentLength; j++) {
                buffer.getUnsignedInt(); // as path segment value
            }
        }

        long communityLength = buffer.getUnsignedInt(); // communities
        buffer.advance(checkedLength(buffer, communityLength * 4L));

        buffer.getUnsignedInt(); // localPref
    }

    private static void parseExtendedUserSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long string1Length = buffer.getUnsignedInt();
        // Strings are padded to 4 bytes. Example: length 5 skips 8 bytes.
        advanceByWords(buffer, (int) string1Length);

        long string2Length = buffer.getUnsignedInt();
        advanceByWords(buffer, (int) string2Length);
    }

    private static void parseExtendedUrlSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        buffer.getUnsignedInt();

        long stringLength = buffer.getUnsignedInt();
        buffer.advance(checkedLength(buffer, stringLength));
    }

    private static void parseMplsLabelStack(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long length = buffer.getUnsignedInt();
        // A label stack is a count of 4-byte labels. Example: 3 labels skip 12 bytes.
        buffer.advance(checkedLength(buffer, length * 4L));
    }

    private static void parseExtendedMplsSample(SFlowContext context) throws InvalidDataException {
        parseSflowAddress(context);

        // Two label stacks follow the next-hop address.
        parseMplsLabelStack(context);
        parseMplsLabelStack(context);
    }

    private static void parseExtendedNatSample(SFlowContext context) throws InvalidDataException {
        parseSflowAddress(context); // src address
        parseSflowAddress(context); // dst address
    }

    private static void parseExtendedMplsTunnelSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long string1Length = buffer.getUnsignedInt();
        advanceByWords(buffer, (int) string1Length);

        buffer.getUnsignedInt(); // tunnel id
        buffer.getUnsignedInt(); // tunnel cos
    }

    private static void parseExtendedMplsVcSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long string1Length = buffer.getUnsignedInt();
        advanceByWords(buffer, (int) string1Length);

        buffer.getUnsignedInt(); // vc instance
        buffer.getUnsignedInt(); // vc label cos
    }

    private static void parseExtendedMplsFtnSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long string1Length = buffer.getUnsignedInt();
        advanceByWords(buffer, (int) string1Length);

        buffer.getUnsignedInt(); // ftn mask
    }

    private static void parseExtendedMplsLdpFecSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        buffer.getUnsignedInt(); // fec address prefix length
    }

    private static void parseExtendedVlanTunnelSample(SFlowContext context) {
        CursorByteBuffer buffer = context.getBuffer();

        long stackLength = buffer.getUnsignedInt();
        buffer.advance(checkedLength(buffer, stackLength * 4L));
    }

    /**
     * parses a counter_sample and it's subclasses.
     *
     * @param context
     */
    private static void parseCounterSample(SFlowContext context, boolean extended) {
        CursorByteBuffer buffer = context.getBuffer();

        buffer.getUnsignedInt();

        buffer.getUnsignedInt();

        if (extended) {
            buffer.getUnsignedInt(); // ds class

            buffer.getUnsignedInt(); // ds index
        } else {
            long dataSource = buffer.getUnsignedInt(); // data source id

            long dataSourceClass = dataSource >> 24;
            long dataSourceIndex = dataSource & 0xFFFFFF;
        }

        long numElements = buffer.getUnsignedInt(); // number of counter records

        for (int i = 0; i < numElements; i++) {
            // parse the counter_record
            int type = (int) buffer.getUnsignedInt();
            // The length is used only to skip unknown counter types.
            long length = buffer.getUnsignedInt();

            switch (type) {
                case V5_COUNTER_GENERIC:
                    parseGenericCounterSample(context);
                    break;

                case V5_COUNTER_ETHERNET:
                    parseEthernetCounterSample(context);
                    break;

                case V5_COUNTER_TOKENRING:
                    parseTokenRingCounterSample(context);
                    break;

                case V5_COUNTER_VG:
                    parseVGCounterSample(context);
                    break;

                case V5_COUNTER_VLAN:
                    parseVlanCounterSample(context);
                    break;

                case V5_COUNTER_PROCESSOR:
                    parseProcessorCounterSample(context);
                    break;

                default:
                    WARN_MSG_LOGGER.log("skipping unknown counter type: " + type);
                    context.getBuffer().advance(checkedLength(context.getBuffer(), length));
                    break;
            }
        }
    }

    private static void parseV24FlowSample(SFlowContext context) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        context.setCurrentFlow(new SFlowRecord());

        // sample_sequence_number
        buffer.getUnsignedInt();

        long dataSource = buffer.getUnsignedInt(); // data source id

        long dataSourceClass = dataSource >> 24;
        long dataSourceIndex = dataSource & 0xFFFFFF;

        UnsignedInteger meanSkipCount = new UnsignedInteger(buffer.getInt()); // sample rate
        context.getCurrentFlow().setMeanSkipCount(meanSkipCount);

        // sample_pool
        buffer.getUnsignedInt();

        // drops
        buffer.getUnsignedInt();

        UnsignedInteger inputPort = new UnsignedInteger(buffer.getInt()); // input interface index
        context.getCurrentFlow().setSrcInt(inputPort);

        long outputPort = buffer.getUnsignedInt(); // output interface index
        // The high bit flags a dropped packet. Only outputs without it set the destination
        // interface.
        if ((outputPort & 0x80000000L) != 0L) {
            // TODO: handle dropped flows
            int i = (int) (outputPort & 0x7fffffffL);
        } else {
            context.getCurrentFlow().setDstInt(new UnsignedInteger((int) outputPort));
        }

        int dataType = (int) buffer.getUnsignedInt(); // flow information type

        // A v2/v4 flow sample carries exactly one packet-information block before its extended
        // data. An unknown type cannot be skipped, so the whole packet is rejected.
        switch (dataType) {
            case PACKETTYPE_HEADER:
                parseFlowHeader(context);
                break;

            case PACKETTYPE_IPV4:
                parseFlowSampleIpv4(context);
                break;

            case PACKETTYPE_IPV6:
                parseFlowSampleIpv6(context);
                break;

            default:
                throw new InvalidDataException("unknown sflow v2/v4 packet information type: " + dataType);
        }

        int numExtendedFields = (int) buffer.getUnsignedInt(); // number of flow record elements

        // Unlike the v5 loop in parseFlowSample, these extended records carry no length and the
        // cursor is not repositioned afterwards. Each parser here must consume exactly its
        // record's bytes, or every later field in the datagram is misread.
        for (int i = 0; i < numExtendedFields; i++) {
            // parse the extended types
            int extendedTag = (int) buffer.getUnsignedInt(); // extended data tag

            switch (extendedTag) {
                case EXTENDED_SWITCH:
                    parseExtendedSwitchSample(context);
                    break;

                case EXTENDED_ROUTER:
                    parseExtendedRouterSample(context);
                    break;

                case EXTENDED_GATEWAY:
                    parseExtendedGatewaySample(context);
                    break;

                case EXTENDED_USER:
                    parseExtendedUserSample(context);
                    break;

                case EXTENDED_URL:
                    parseExtendedUrlSample(context);
                    break;

                default:
                    throw new InvalidDataException("unknown sflow v2/v4 extended data type: " + extendedTag);
            }
        }
    }

    private static void parseV24CounterSample(SFlowContext context) throws InvalidDataException {
        CursorByteBuffer buffer = context.getBuffer();

        // sample_sequence_number
        buffer.getUnsignedInt();

        long samplerId = buffer.getUnsignedInt();
        int dsClass = (int) (samplerId >> 24) & 0xFF;
        int dsIndex = (int) (samplerId & 0xFFFFFF);

        buffer.getUnsignedInt(); // sampling interval

        int blockVersion = (int) buffer.getUnsignedInt(); // counter version

        // all counter versions except vlan start with the generic counters
        switch (blockVersion) {
            case COUNTER_GENERIC:
            case COUNTER_ETHERNET:
            case COUNTER_TOKENRING:
            case COUNTER_FDDI:
            case COUNTER_VG:
            case COUNTER_WAN:
                parseGenericCounterSample(context);
                break;

            case COUNTER_VLAN:
                break;

            default:
                throw new InvalidDataException("unknown sflow v2/v4 counters version: " + blockVersion);
        }

        switch (blockVersion) {
            case COUNTER_GENERIC:
            case COUNTER_FDDI:
            case COUNTER_WAN:
                // no further counters for these types:
                break;

            case COUNTER_ETHERNET:
                parseEthernetCounterSample(context);
                break;

            case COUNTER_TOKENRING:
                parseTokenRingCounterSample(context);
                break;

            case COUNTER_VG:
                parseVGCounterSample(context);
                break;

            case COUNTER_VLAN:
                parseVlanCounterSample(context);
                break;

            default:
                throw new InvalidDataException("unknown sflow v2/v4 counters version: " + blockVersion);
        }
    }

    /**
     * Six bytes are read big-endian as a 2-byte high part and a 4-byte low part. Example:
     * 00:11:22:33:44:55 gives 0x0011 and 0x22334455, combined as 0x001122334455.
     */
    private static long parseSixBytesToLong(CursorByteBuffer buffer) {
        long high = buffer.getUnsignedShort();
        long low = buffer.getUnsignedInt();
        return (high << 32) | low;
    }

    private static void advanceByWords(CursorByteBuffer buffer, int bytes) {
        checkedLength(buffer, bytes);
        // Round up to a multiple of 4. Example: 5 gives 8, 8 stays 8, and 0 gives 0.
        buffer.advance(((bytes + 3) / 4) * 4);
    }

    /**
     * returns the given length as an int if it is not negative and fits
     * into the remaining data of the buffer
     */
    private static int checkedLength(CursorByteBuffer buffer, long length) {
        // Compare as longs, so unsigned 32-bit lengths up to 4294967295 cannot wrap. Any length
        // that is too large throws BufferUnderflowException, which convert() logs as too-short
        // data.
        if (length < 0L || length > (long) buffer.length() - buffer.position()) {
            throw new BufferUnderflowException();
        }
        return (int) length;
    }

    /**
     * packet writer used to batch the write of multiple flow records to an ipfix
     * packet
     */
    final class IpfixPacketWriter {

        /**
         * Every template and record uses source id 0.
         */
        private static final int SOURCE_ID = 0;

        private final IpfixPacketBuilder packetBuilder;
        private int recordCount;

        public IpfixPacketWriter() throws InvalidDataException {
            packetBuilder = new IpfixPacketBuilder(SOURCE_ID);
        }

        public int getRecordCount() {
            return recordCount;
        }

        public void addFlowRecord(SFlowRecord flow, long time) {
            // Truncate to whole seconds. Example: 1500 ms becomes 1.
            UnsignedInteger timeSeconds = new UnsignedInteger((int) (time / 1000L));

            Map<InfoElementId, Object> fields = new LinkedHashMap<>();
            fields.put(SnmpInfoElements.FLOW_START_SECONDS.getId(), timeSeconds);
            fields.put(SnmpInfoElements.FLOW_END_SECONDS.getId(), timeSeconds);

            if (flow.getMeanSkipCount() != null) {
                // The sampler id is the sampling rate itself, so every flow sampled at the same
                // rate shares one sampler. Example: rate 512 gives sampler id 512.
                fields.put(SnmpInfoElements.FLOW_SAMPLER_ID.getId(), new UnsignedLong(flow.getMeanSkipCount().longValue()));
            }

            if (flow.getSrcAddr() != null) {
                putAddressField(fields, flow.getSrcAddr(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV6_SRC_ADDR.getId());
            }

            if (flow.getDstAddr() != null) {
                putAddressField(fields, flow.getDstAddr(), SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.IPV6_DST_ADDR.getId());
            }

            if (flow.getDirection() != null) {
                fields.put(SnmpInfoElements.DIRECTION.getId(), flow.getDirection());
            }

            if (flow.getNextHop() != null) {
                putAddressField(fields, flow.getNextHop(), SnmpInfoElements.IPV4_NEXT_HOP.getId(), SnmpInfoElements.IPV6_NEXT_HOP.getId());
            }

            if (flow.getSrcInt() != null) {
                fields.put(SnmpInfoElements.INTERFACE_INDEX.getId(), flow.getSrcInt());
            }

            if (flow.getDstInt() != null) {
                fields.put(SnmpInfoElements.OUTPUT_SNMP.getId(), flow.getDstInt());
            }

            if (flow.getOutBytes() != null) {
                fields.put(SnmpInfoElements.OUT_BYTES.getId(), flow.getOutBytes());
            }

            if (flow.getSrcPort() != null) {
                fields.put(SnmpInfoElements.L4_SRC_PORT.getId(), flow.getSrcPort());
            }

            if (flow.getDstPort() != null) {
                fields.put(SnmpInfoElements.L4_DST_PORT.getId(), flow.getDstPort());
            }

            if (flow.getProtocol() != null) {
                fields.put(SnmpInfoElements.PROTOCOL.getId(), flow.getProtocol());
            }

            if (flow.getSrcMask() != null) {
                fields.put(SnmpInfoElements.SRC_MASK.getId(), flow.getSrcMask());
            }

            if (flow.getDstMask() != null) {
                fields.put(SnmpInfoElements.DST_MASK.getId(), flow.getDstMask());
            }

            if (flow.getSrcMac() != null) {
                fields.put(SnmpInfoElements.IN_SRC_MAC.getId(), flow.getSrcMac());
            }

            if (flow.getDstMac() != null) {
                fields.put(SnmpInfoElements.OUT_DST_MAC.getId(), flow.getDstMac());
            }

            if (flow.getSrcVlan() != null) {
                fields.put(SnmpInfoElements.SRC_VLAN.getId(), flow.getSrcVlan());
            }

            if (flow.getDstVlan() != null) {
                fields.put(SnmpInfoElements.DST_VLAN.getId(), flow.getDstVlan());
            }

            if (flow.getTos() != null) {
                fields.put(SnmpInfoElements.DST_TOS.getId(), flow.getTos());
            }

            if (flow.getTcpFlags() != null) {
                fields.put(SnmpInfoElements.TCP_FLAGS.getId(), flow.getTcpFlags());
            }

            if (flow.getTtl() != null) {
                fields.put(SnmpInfoElements.IP_TTL.getId(), flow.getTtl());
            }

            // The start and end timestamps are always present, so a size of 2 or less means
            // nothing was taken from the sample.
            if (fields.size() <= 2) {
                WARN_MSG_LOGGER.log("skipping flow with no extracted fields");
                return;
            }

            try {
                // The key set is a view of a LinkedHashMap, so insertion order above fixes the
                // template's field order. Set equality ignores order, and this method always
                // inserts ids in the same sequence, so an equal set always means the same layout.
                // The fields map must not change after this line, because its key set becomes a
                // templateMap key.
                Set<InfoElementId> infoElementIds = fields.keySet();
                Template template = createOrReuseTemplate(
                        () -> createBareTemplate(infoElementIds),
                        infoElementIds
                );

                DataRecordBuilder record = new DataRecordBuilder(template, INFO_ELEMENT_MAP, true);
                for (Map.Entry<InfoElementId, Object> entry : fields.entrySet()) {
                    record.addFieldValue(entry.getKey(), entry.getValue());
                }

                packetBuilder.add(record.buildStruct());

                // flow sampler handling:
                if (flow.getMeanSkipCount() != null) {
                    UnsignedLong samplerId = (UnsignedLong) fields.get(SnmpInfoElements.FLOW_SAMPLER_ID.getId());

                    // Send the sampler options record only the first time a sampler id is seen by
                    // this parser instance. Later packets carry only the data records.
                    if (!samplerIds.contains(samplerId)) {
                        Set<InfoElementId> optionsInfoElementIds = SAMPLER_INFO_ELEMENT_MAP.keySet();
                        Template optionsTemplate = createOrReuseTemplate(
                                () -> SAMPLER_BARE_TEMPLATE,
                                optionsInfoElementIds
                        );

                        DataRecordBuilder optionsRecord = new DataRecordBuilder(
                                optionsTemplate, SAMPLER_INFO_ELEMENT_MAP, true);

                        optionsRecord.addFieldValue(SnmpInfoElements.FLOW_SAMPLER_ID.getId(), samplerId);
                        optionsRecord.addFieldValue(SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL.getId(), flow.getMeanSkipCount());

                        packetBuilder.add(optionsRecord.buildStruct());
                        // Mark the id as sent only after its record was added. If building it
                        // throws, the next flow with this rate tries again.
                        samplerIds.add(samplerId);
                    }
                }

                recordCount++;
            } catch (InvalidDataException ide) {
                WARN_MSG_LOGGER.log("failed to construct ipfix template or data record: " + ide.getMessage());
            }
        }

        private Template createOrReuseTemplate(Supplier<BareTemplate> templateSupplier,
                                               Set<InfoElementId> infoElementIds) {
            // Templates outlive the packet because templateMap belongs to the parser. A new
            // template is added to the current packet before any data record that uses it.
            Template template = templateMap.get(infoElementIds);
            if (template == null) {
                int templateId = nextTemplateId();

                template = new Template(templateId, SOURCE_ID, templateSupplier.get());
                packetBuilder.add(template);

                // Ids wrap after 65535, so an id can be handed out again. The set that last held
                // this id is removed from templateMap, so it is never reused under an id that now
                // means a different layout.
                Set<InfoElementId> lastInfoElementIds =
                        templateIdInfoElementIdsMap.put(templateId, infoElementIds);

                if (lastInfoElementIds != null) {
                    // remove old entry in templateMap:
                    templateMap.remove(lastInfoElementIds);
                }
                templateMap.put(infoElementIds, template);
            }
            return template;
        }

        private void putAddressField(Map<InfoElementId, Object> fields,
                                     IpAddress address,
                                     InfoElementId ipv4iei,
                                     InfoElementId ipv6iei) {

            switch (address.getVersion()) {
                case IPV4:
                    fields.put(ipv4iei, (Ipv4Address) address);
                    break;

                case IPV6:
                    // An IPv4-compatible IPv6 address is written to both the IPv4 and the IPv6
                    // field.
                    if (address.isIpv4Compatible()) {
                        fields.put(ipv4iei, address.getIpv4Address());
                    }
                    fields.put(ipv6iei, (Ipv6Address) address);
                    break;

                default:
            }
        }

        public List<ImmutableByteBuffer> finish() {
            return packetBuilder.getPackets();
        }

    } // end of packet writer class

    /**
     * Hands out ids from 256 to 65535 in a cycle; ids below 256 are reserved in IPFIX. Example:
     * after 65535 the next id is 256.
     */
    private int nextTemplateId() {
        int id = nextTemplateId;

        int next = id + 1;
        if (next > 65535) {
            next = 256;
        }
        nextTemplateId = next;

        return id;
    }

    private static Map<InfoElementId, InfoElement<?>> createInfoElementMap(InfoElement<?>... infoElements) {
        Map<InfoElementId, InfoElement<?>> infoElementMap = new HashMap<>();

        for (InfoElement<?> infoElement : infoElements) {
            infoElementMap.put(infoElement.getId(), infoElement);
        }

        return infoElementMap;
    }

    /**
     * creates the sampler options template with the given template id
     */
    private static Template createSamplerOptionsTemplate(int templateId) {
        return new Template(templateId, IpfixPacketWriter.SOURCE_ID, SAMPLER_BARE_TEMPLATE);
    }

    /**
     * creates a bare template with the specified info elements
     */
    private static BareTemplate createBareTemplate(Set<InfoElementId> infoElements) {
        BareTemplate.Builder builder = new BareTemplate.Builder(FlowVersion.IPFIX);

        for (InfoElementId infoElementId : infoElements) {
            InfoElement<?> ie = INFO_ELEMENT_MAP.get(infoElementId);
            if (ie == null) {
                // Every id put into the fields map must be listed in INFO_ELEMENT_MAP. The
                // RuntimeException is not caught in addFlowRecord; writeCurrentFlow logs it and
                // drops the flow.
                throw new RuntimeException("info element map has no entry for " + infoElementId);
            }

            builder.addFieldWithMaxLength(ie);
        }

        return builder.build();
    }

    private static MsgLogger createMsgLogger(Level level, String msgPattern) {
        // Throttled with an interval of 300000 ms, which is five minutes.
        return Log4jMsgLoggers.createThrottled(LOGGER, level, msgPattern, THROTTLED_LOGGING_INTERVAL);
    }

}
