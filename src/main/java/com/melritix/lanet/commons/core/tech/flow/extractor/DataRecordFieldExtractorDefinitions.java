package com.melritix.lanet.commons.core.tech.flow.extractor;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.Algorithms;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.Layer2OverlayNetworkEncapsulationTypes;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.site.resolver.ChainedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SpecialSiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.vrf.VxxIdType;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.Pfrv3FieldsToLaSemanticsMapper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.extractValue;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.findFirst;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.firstSuccessful;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.ifThen;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.isEqual;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.pair;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.HOSTNAME_TO_APPLICATION_NAME;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.HTTP_HOST_BYTES_TO_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.INTEGER_TO_UNSIGNED_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.IS_NOT_BLANK_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.IS_NOT_EMPTY_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.STRING_TO_LOWERCASE;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_UNSIGNED_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_INTEGER_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER;

/**
 * Field extractor definitions that map data records to typed values such as exporter,
 * flow version, times, counters and rates.
 */
public final class DataRecordFieldExtractorDefinitions {

    /**
     * Used only by isDevicePollSuccessful, to log a poll-error field that cannot be read from the
     * record.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Protocol-version values that PROTOCOL_VERSION_TO_CASE_INDEXES turns into switchOn case
     * indexes: 4 selects the first, IPv4, alternative and 6 the second, IPv6, one.
     */
    private static final int IP_PROTOCOL_V4 = 4;
    private static final int IP_PROTOCOL_V6 = 6;

    /**
     * Subtracts the first element of the pair from the second, so (5000, 8000) gives 3000.
     * FLOW_DURATION_MILLIS applies it to (start, end) pairs, so an end earlier than the start
     * comes out as a negative duration.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, Long> LONG_PAIR_SECOND_MINUS_FIRST = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutablePair<Long, Long>, Long> & Serializable) (value) -> secondMinusFirst(value)),
            FunctionIdentities.LONG_PAIR_SECOND_MINUS_FIRST);

    /**
     * Reads the exporter id held by the record itself rather than an info element. DEVICE_SERIAL
     * goes through EXPORTER_ID_FROM_ANY, but the site-name and WAN definitions near the end start
     * from this record-only id.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_RECORD = PortableFieldExtractorDefinition.extractOrNull(
            DataRecord::getExporterId,
            FunctionIdentities.DATA_RECORD_GET_EXPORTER_ID,
            false);

    public static final PortableFieldExtractorDefinition<DataRecord, String> EXPORTER_ID_FROM_RECORD_AS_STRING = EXPORTER_ID_FROM_RECORD
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> EXPORTER_ID_FROM_RECORD_AS_BYTES = EXPORTER_ID_FROM_RECORD
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_BYTES);

    /**
     * Exporter id carried as an info element in the record body, as raw bytes;
     * EXPORTER_ID_FROM_FIELD decodes those bytes with BYTE_BUFFER_TO_EXPORTER_ID.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> EXPORTER_ID_FROM_FIELD_AS_BYTES = extractInfoElement(SnmpInfoElements.EXPORTER_ID);

    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_FIELD =
            EXPORTER_ID_FROM_FIELD_AS_BYTES
                    .andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_EXPORTER_ID);

    /**
     * Prefers the exporter id exported as a field and falls back to the record's own id. A record
     * carrying the field therefore uses the field value, even when the record's own id differs.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_ANY =
            PortableFieldExtractorDefinition.firstSuccessful(EXPORTER_ID_FROM_FIELD, EXPORTER_ID_FROM_RECORD);

    /**
     * Device serial derived from whichever exporter id EXPORTER_ID_FROM_ANY chose; the
     * interface-info lookups and the exporter site name key on it.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DeviceSerial> DEVICE_SERIAL = EXPORTER_ID_FROM_ANY
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL);

    /**
     * Flow version read from the record header. FIRST_SWITCHED_MILLIS and LAST_SWITCHED_MILLIS
     * branch on whether it is IPFIX, and hasInfoElement uses the same test per record.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, FlowVersion> FLOW_VERSION = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, FlowVersion> & Serializable) (value) -> getFlowVersion(value)),
            FunctionIdentities.DATA_RECORD_GET_FLOW_VERSION,
            false);

    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_VERSION_STRING = FLOW_VERSION
            .andThen(GeneralFieldExtractorDefinitions.OBJECT_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_VERSION_LABEL = FLOW_VERSION
            .andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    /**
     * Record time in milliseconds. It is the base for the NetFlow switched-time conversion and the
     * last fallback for flow start and end times.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> TIME_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, Long> & Serializable) (value) -> getTimeMillis(value)),
            FunctionIdentities.DATA_RECORD_GET_TIME_MILLIS,
            false);

    /**
     * Converts the record time to a day count through TIME_MILLIS_TO_TIME_DAYS.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> TIME_DAYS = TIME_MILLIS
            .andThen(GeneralFieldExtractorDefinitions.TIME_MILLIS_TO_TIME_DAYS);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> SYSTEM_TIME_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, Long> & Serializable) (value) -> getSystemTimeMillis(value)),
            FunctionIdentities.DATA_RECORD_GET_SYSTEM_TIME_MILLIS,
            false);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> SYSTEM_UPTIME_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, Long> & Serializable) (value) -> getSystemUptimeMillis(value)),
            FunctionIdentities.DATA_RECORD_GET_SYSTEM_UPTIME_MILLIS,
            false);

    /**
     * First-switched value as exported, widened from an unsigned 32-bit element to long.
     * FIRST_SWITCHED_MILLIS treats it as relative and converts it before use as an absolute time,
     * and the same holds for the last-switched value below.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, Long> FIRST_SWITCHED_MILLIS_RELATIVE = extractInfoElement(SnmpInfoElements.FIRST_SWITCHED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    private static final PortableFieldExtractorDefinition<DataRecord, Long> LAST_SWITCHED_MILLIS_RELATIVE = extractInfoElement(SnmpInfoElements.LAST_SWITCHED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    /**
     * True only when the flow version is IPFIX; every other version takes the NetFlow branch of
     * the switched-time definitions.
     */
    private static final PortableFieldExtractorDefinition<FlowVersion, Boolean> IS_FLOW_VERSION_IPFIX = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<FlowVersion, Boolean> & Serializable) (value) -> isIpfix(value)),
            FunctionIdentities.IS_FLOW_VERSION_IPFIX,
            false);

    /**
     * IPFIX first-switched time: system time minus the span between last and first switched. With
     * system time 1,000,000, first 5,000 and last 8,000 it gives 1,000,000 - 3,000 = 997,000.
     */
    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> firstMinusDiffOfThirdAndSecond(value)),
            FunctionIdentities.CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS);

    /**
     * NetFlow first-switched time: the relative first-switched value plus the offset between
     * record time and system uptime. With first 5,000, time 1,700,000 and uptime 10,000 it gives
     * 5,000 + 1,690,000 = 1,695,000.
     */
    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> firstPlusSecondMinusThird(value)),
            FunctionIdentities.CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS);

    /**
     * Same arithmetic as the NetFlow first-switched calculation, applied to the relative
     * last-switched value, with its own helper and identity.
     */
    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> firstPlusSecondMinusThirdSecondVariant(value)),
            FunctionIdentities.CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS);

    /**
     * For IPFIX records, builds the triple (system time, relative first, relative last) and
     * back-dates system time by the flow span. Other versions convert the relative first-switched
     * value using record time and uptime. If that triple cannot be computed, they fall back to the
     * raw relative value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FIRST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.ifThenElse(
            FLOW_VERSION.andThen(IS_FLOW_VERSION_IPFIX),

            PortableFieldExtractorDefinition.triple(
                    SYSTEM_TIME_MILLIS,
                    FIRST_SWITCHED_MILLIS_RELATIVE,
                    LAST_SWITCHED_MILLIS_RELATIVE)
                    .andThen(CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS),

            PortableFieldExtractorDefinition.firstSuccessful(
                    PortableFieldExtractorDefinition.triple(
                            FIRST_SWITCHED_MILLIS_RELATIVE,
                            TIME_MILLIS,
                            SYSTEM_UPTIME_MILLIS)
                            .andThen(CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS),

                    FIRST_SWITCHED_MILLIS_RELATIVE));

    /**
     * Mirrors FIRST_SWITCHED_MILLIS. For IPFIX it takes only the first element of the triple, the
     * record's system time, so the last-switched time equals system time and the first-switched
     * result lies one flow span before it. Otherwise the relative last-switched value is shifted
     * by record time minus uptime, with the raw relative value as fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> LAST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.ifThenElse(
            FLOW_VERSION.andThen(IS_FLOW_VERSION_IPFIX),

            PortableFieldExtractorDefinition.triple(
                    SYSTEM_TIME_MILLIS,
                    FIRST_SWITCHED_MILLIS_RELATIVE,
                    LAST_SWITCHED_MILLIS_RELATIVE)
                    .andThen(GeneralFieldExtractorDefinitions.tripleGetFirst()),

            PortableFieldExtractorDefinition.firstSuccessful(
                    PortableFieldExtractorDefinition.triple(
                            LAST_SWITCHED_MILLIS_RELATIVE,
                            TIME_MILLIS,
                            SYSTEM_UPTIME_MILLIS)
                            .andThen(CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS),

                    LAST_SWITCHED_MILLIS_RELATIVE));

    /**
     * Start-time sources in order: the switched-time derivation, the millisecond create-time
     * element narrowed to long, the start-seconds element scaled by 1000 (1,700,000,000 s becomes
     * 1,700,000,000,000 ms), and finally the record time.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_START_TIME_MILLIS = PortableFieldExtractorDefinition.firstSuccessful(
            FIRST_SWITCHED_MILLIS,

            extractInfoElement(SnmpInfoElements.NF_F_FLOW_CREATE_TIME_MSEC)
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED),

            extractInfoElement(SnmpInfoElements.FLOW_START_SECONDS)
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
                    .andThen(GeneralFieldExtractorDefinitions.multiply(1_000L)),

            TIME_MILLIS);

    /**
     * End time uses the same order of sources as the start time, with the end elements. When
     * neither side has flow timing, both fall back to the record time and so hold the same value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_END_TIME_MILLIS = PortableFieldExtractorDefinition.firstSuccessful(
            LAST_SWITCHED_MILLIS,

            extractInfoElement(SnmpInfoElements.NF_F_FLOW_END_TIME_MSEC)
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED),

            extractInfoElement(SnmpInfoElements.FLOW_END_SECONDS)
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
                    .andThen(GeneralFieldExtractorDefinitions.multiply(1_000L)),

            TIME_MILLIS);

    /**
     * Duration sources in order: the exported duration element, then end minus start of the
     * relative switched pair, then end minus start of the absolute times. Because the relative
     * pair is tried first, relative values of 5,000 and 8,000 give 3,000 ms, whatever the absolute
     * times were derived from.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_DURATION_MILLIS = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.LIVEACTION_FLOW_DURATION),
            PortableFieldExtractorDefinition.firstSuccessful(
                    PortableFieldExtractorDefinition.pair(
                            FIRST_SWITCHED_MILLIS_RELATIVE,
                            LAST_SWITCHED_MILLIS_RELATIVE),
                    PortableFieldExtractorDefinition.pair(
                            FLOW_START_TIME_MILLIS,
                            FLOW_END_TIME_MILLIS))
                    .andThen(LONG_PAIR_SECOND_MINUS_FIRST));

    /**
     * Converts the millisecond duration to seconds with the shared divide step.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_DURATION_SECONDS =
            FLOW_DURATION_MILLIS.andThen(GeneralFieldExtractorDefinitions.divide(1_000L));

    /**
     * Client and server addresses from the AVC elements. SOURCE_IP_ADDRESS and DEST_IP_ADDRESS use
     * them only as their last fallback, while the server address also drives the port choice and
     * SERVER_IP_ADDRESS.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS);

    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_SERVER_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> AVC_SERVER_TRANSPORT_PORT = extractInfoElement(SnmpInfoElements.SERVER_TRANSPORT_PORT);

    /**
     * Server port widened from unsigned short to int, so ports above 32767 stay positive in the
     * signed form.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> AVC_SERVER_TRANSPORT_PORT_SIGNED =
            AVC_SERVER_TRANSPORT_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);

    /**
     * Sampler id narrowed from unsigned long to signed long; the two interval definitions below
     * narrow unsigned 32-bit values to int the same way.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_SAMPLER_ID = extractInfoElement(SnmpInfoElements.FLOW_SAMPLER_ID)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Integer> FLOW_SAMPLER_RANDOM_INTERVAL = extractInfoElement(SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Integer> SAMPLING_INTERVAL = extractInfoElement(SnmpInfoElements.SAMPLING_INTERVAL)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

    /**
     * Packet counters in each direction as unsigned 64-bit values; PACKETS and the signed variants
     * below build on them.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_PACKETS = extractInfoElement(SnmpInfoElements.IN_PKTS);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> OUT_PACKETS = extractInfoElement(SnmpInfoElements.OUT_PKTS);

    /**
     * Takes the outgoing counter when present, otherwise the incoming one, so a record carrying
     * both reports the outgoing count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> PACKETS = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_PACKETS,
            IN_PACKETS);

    /**
     * Signed variants narrow the unsigned counters to long for arithmetic;
     * PACKETS_SIGNED_TRUNCATED keeps the same out-then-in order as PACKETS.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_PACKETS_SIGNED_TRUNCATED = IN_PACKETS
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_PACKETS_SIGNED_TRUNCATED = OUT_PACKETS
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> PACKETS_SIGNED_TRUNCATED = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_PACKETS_SIGNED_TRUNCATED,
            IN_PACKETS_SIGNED_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_BYTES = extractInfoElement(SnmpInfoElements.IN_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> OUT_BYTES = extractInfoElement(SnmpInfoElements.OUT_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_PERMANENT_BYTES = extractInfoElement(SnmpInfoElements.IN_PERMANENT_BYTES);

    /**
     * Outgoing bytes first, then incoming bytes, then the permanent-bytes counter.
     * BYTES_SIGNED_TRUNCATED repeats this order on the narrowed values and feeds the bit rates.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> BYTES = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_BYTES,
            IN_BYTES,
            IN_PERMANENT_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_BYTES_SIGNED_TRUNCATED = IN_BYTES
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_BYTES_SIGNED_TRUNCATED = OUT_BYTES
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_PERMANENT_BYTES_SIGNED_TRUNCATED = IN_PERMANENT_BYTES
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> BYTES_SIGNED_TRUNCATED = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_BYTES_SIGNED_TRUNCATED,
            IN_BYTES_SIGNED_TRUNCATED,
            IN_PERMANENT_BYTES_SIGNED_TRUNCATED);

    /**
     * Wraps computeBitRate, applied to (bytes, duration in milliseconds); a duration of zero or
     * less gives 0 instead of a division.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, Float> CALCULATE_BIT_RATE_PER_MILLI =
            PortableFieldExtractorDefinition.extractOrNull(
                    ((SerializableFunction<ImmutablePair<Long, Long>, Float> & Serializable) (value) -> computeBitRate(value)),
                    FunctionIdentities.CALCULATE_BIT_RATE_PER_MILLI);

    // A zero duration is replaced by one second to avoid dividing by zero
    public static final PortableFieldExtractorDefinition<DataRecord, Float> BIT_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
            BYTES_SIGNED_TRUNCATED,
            FLOW_DURATION_MILLIS
                    .filterRejectValue(0L)
                    .orElseValue(1000L)
    )
            .andThen(CALCULATE_BIT_RATE_PER_MILLI);
	/**
	 * Scales the per-millisecond bit rate by 1000 to a per-second rate.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> BIT_RATE_PER_SECOND = DataRecordFieldExtractorDefinitions.BIT_RATE_PER_MILLI.andThen(GeneralFieldExtractorDefinitions.multiply(1000.0f));
    // A missing or zero flow duration is treated as one second
    public static final PortableFieldExtractorDefinition<DataRecord, Float> IN_BIT_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
            IN_BYTES_SIGNED_TRUNCATED,
            DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS.filterRejectValue(0L).orElseValue(1000L))
            .andThen(DataRecordFieldExtractorDefinitions.CALCULATE_BIT_RATE_PER_MILLI);
    // Pair of (packets, flow duration in milliseconds)
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long,Long>,Double> CALCULATE_PACKET_RATE_PER_MILLI = PortableFieldExtractorDefinition.extractOrNull(
            pair -> pair.getFirst().doubleValue() / pair.getSecond(),
            FunctionIdentities.CALCULATE_PACKET_RATE_PER_MILLI);

    /**
     * Pairs packets with the raw duration. Unlike the bit rate, a zero duration is not replaced
     * here, and because the division is done in double it gives an infinite or NaN value rather
     * than throwing.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, Double> PACKET_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
              DataRecordFieldExtractorDefinitions.PACKETS_SIGNED_TRUNCATED,
              DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS)
            .andThen(CALCULATE_PACKET_RATE_PER_MILLI);
	/**
	 * Per-second packet rate, the per-millisecond rate times 1000: 50 packets over 2,000 ms gives
	 * 0.025 * 1000 = 25.0.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PACKET_RATE_PER_SECOND = PACKET_RATE_PER_MILLI.andThen(GeneralFieldExtractorDefinitions.multiply(1000.0));
    /**
     * IP version element with its unsigned byte reinterpreted as signed; it chooses between the
     * IPv4 and IPv6 address elements for both source and destination.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> PROTOCOL_VERSION = extractInfoElement(SnmpInfoElements.IP_PROTOCOL_VERSION).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> WIRELESS_CLIENT_MAC = extractInfoElement(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> WIRELESS_AP_MAC = extractInfoElement(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS);
    /**
     * SSID text with surrounding spaces trimmed. extractWirelessSsidOrMappedSsid falls back to
     * mapping WLAN_SSID_ID when this value is absent.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> WIRELESS_SSID = extractInfoElement(SnmpInfoElements.WIRELESS_SSID).andThen(GeneralFieldExtractorDefinitions.TRIM_SPACES);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> WLAN_SSID_ID = extractInfoElement(SnmpInfoElements.WLAN_SSID_ID);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_SRC_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_SRC_ADDR);
	/**
	 * Source address carried as a single variable-length element and decoded to an IPv4 or IPv6
	 * address by BYTE_BUFFER_TO_IP_ADDRESS; SOURCE_IP_ADDRESS tries it before the version-specific
	 * elements.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS_ELEMENT_IP = SOURCE_IP_ADDRESS_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
	/**
	 * Typed address views: the version-specific element first, otherwise the combined element cast
	 * to the requested address class.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(SOURCE_IPV4_ADDRESS, SOURCE_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv4Address.class)));
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(SOURCE_IPV6_ADDRESS, SOURCE_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv6Address.class)));
    // Maps IP version 4 to case 0 and IP version 6 to case 1
    private static final PortableFieldExtractorDefinition<Byte, Integer> PROTOCOL_VERSION_TO_CASE_INDEXES = PortableFieldExtractorDefinition.extractOrNull((protocolVersion) -> {
                if (protocolVersion == IP_PROTOCOL_V4) {
                    return 0;
                }
                if (protocolVersion == IP_PROTOCOL_V6) {
                    return 1;
                }
                // Any other protocol version gives no case index.
                return null;
            }, FunctionIdentities.PROTOCOL_VERSION_TO_CASE_INDEXES);
    /**
     * Picks the IPv4 or IPv6 source element according to the record's IP version, so a record
     * carrying both address elements uses the one matching its version.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS_FOR_PROTOCOL_VERSION = PortableFieldExtractorDefinition.switchOn(PROTOCOL_VERSION.andThen(PROTOCOL_VERSION_TO_CASE_INDEXES), SOURCE_IPV4_ADDRESS, SOURCE_IPV6_ADDRESS);
    /**
     * Source-address candidates in order: the combined element, the version-selected element,
     * IPv4, IPv6, then the AVC client address. The plain IPv4 and IPv6 alternatives cover records
     * that have no version element.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(
            SOURCE_IP_ADDRESS_ELEMENT_IP,
            SOURCE_IP_ADDRESS_FOR_PROTOCOL_VERSION,
            SOURCE_IPV4_ADDRESS,
            SOURCE_IPV6_ADDRESS,
            AVC_IPV4_CLIENT_ADDRESS);
    /**
     * Display text and byte-buffer form of the chosen source address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> SOURCE_IP_ADDRESS_STRING = SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_BYTE_BUFFER = SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_BYTE_BUFFER);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_SITE_ID = extractInfoElement(SnmpInfoElements.SOURCE_SITE_ID);
    /**
     * Prefers the exported source site id, widened to IpAddress so that it shares a type with the
     * address, and otherwise uses the source address. SOURCE_SITE_NAME resolves a site from this
     * value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_SITE_ID_OR_IP_ADDRESS = PortableFieldExtractorDefinition.widenExtractedType(SOURCE_SITE_ID, IpAddress.class).orElse(SOURCE_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_DST_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_DST_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> DESTINATION_IP_ADDRESS_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DESTINATION_IP_ADDRESS_ELEMENT_IP = DESTINATION_IP_ADDRESS_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(DEST_IPV4_ADDRESS, DESTINATION_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv4Address.class)));
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(DEST_IPV6_ADDRESS, DESTINATION_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv6Address.class)));
	private static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_IP_ADDRESS_FOR_PROTOCOL_VERSION = PortableFieldExtractorDefinition.switchOn(PROTOCOL_VERSION.andThen(PROTOCOL_VERSION_TO_CASE_INDEXES), DEST_IPV4_ADDRESS, DEST_IPV6_ADDRESS);
    /**
     * Destination counterpart of SOURCE_IP_ADDRESS with the same order of candidates, ending with
     * the AVC server address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(DESTINATION_IP_ADDRESS_ELEMENT_IP, DEST_IP_ADDRESS_FOR_PROTOCOL_VERSION, DEST_IPV4_ADDRESS, DEST_IPV6_ADDRESS, AVC_IPV4_SERVER_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_SITE_ID = extractInfoElement(SnmpInfoElements.DESTINATION_SITE_ID);
    /**
     * Destination site id if exported, otherwise the destination address; DEST_SITE_NAME resolves
     * a site from it together with the IPv4 next hop.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_SITE_ID_OR_IP_ADDRESS = PortableFieldExtractorDefinition.widenExtractedType(DEST_SITE_ID, IpAddress.class).orElse(DEST_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> IPV4_ADDRESS_COMBINED_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> IP_ADDRESS_COMBINED_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> IP_ADDRESS_COMBINED_ELEMENT_IP = IP_ADDRESS_COMBINED_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
    /**
     * A single address for the record: the combined element first, then the chosen source address,
     * then the chosen destination address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> IP_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(IP_ADDRESS_COMBINED_ELEMENT_IP, SOURCE_IP_ADDRESS,  DEST_IP_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DEST_IP_ADDRESS_STRING = DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> DEST_IP_ADDRESS_BYTE_BUFFER = DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_BYTE_BUFFER);
    /**
     * True when the chosen source address equals AVC_IPV4_SERVER_ADDRESS; SOURCE_PORT uses it to
     * decide whether to borrow the AVC server port.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS = PortableFieldExtractorDefinition.pair(SOURCE_IP_ADDRESS, AVC_IPV4_SERVER_ADDRESS).andThen(GeneralFieldExtractorDefinitions.IS_PAIR_EQUAL);
    /**
     * Uses the layer-4 source port when exported. Otherwise, and only when the source address is
     * the AVC server address, the AVC server port stands in.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> SOURCE_PORT = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.L4_SRC_PORT), PortableFieldExtractorDefinition.ifThen(IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS, AVC_SERVER_TRANSPORT_PORT));
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS = PortableFieldExtractorDefinition.pair(DEST_IP_ADDRESS, AVC_IPV4_SERVER_ADDRESS).andThen(GeneralFieldExtractorDefinitions.IS_PAIR_EQUAL);
    /**
     * Same rule for the destination: the exported port, or the AVC server port when the
     * destination address equals the AVC server address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> DEST_PORT = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.L4_DST_PORT), PortableFieldExtractorDefinition.ifThen(IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS, AVC_SERVER_TRANSPORT_PORT));
	public static final PortableFieldExtractorDefinition<DataRecord, Integer> SOURCE_PORT_SIGNED = SOURCE_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);
	public static final PortableFieldExtractorDefinition<DataRecord, Integer> DEST_PORT_SIGNED = DEST_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);
	/**
	 * Ingress source MAC first, then the egress one; DEST_MAC_ADDRESS on the next line follows the
	 * same order.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> SOURCE_MAC_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.IN_SRC_MAC), extractInfoElement(SnmpInfoElements.OUT_SRC_MAC));
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> DEST_MAC_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.IN_DST_MAC), extractInfoElement(SnmpInfoElements.OUT_DST_MAC));
    public static final PortableFieldExtractorDefinition<DataRecord, String> SOURCE_MAC_ADDRESS_STRING = SOURCE_MAC_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DEST_MAC_ADDRESS_STRING = DEST_MAC_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_NEXT_HOP);
	/**
	 * Substitutes the invalid next-hop placeholder when no IPv4 next hop is exported.
	 * NEXT_HOP_SITE_NAME rejects this same placeholder before resolving a site.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS_OR_INVALID_VALUE = NEXT_HOP_IPV4_ADDRESS.orElseValue(NFResources.INVALID_NEXT_HOP_IPV4_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> NEXT_HOP_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_NEXT_HOP);
    /**
     * IPv4 next hop first, then IPv6.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> NEXT_HOP_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(NEXT_HOP_IPV4_ADDRESS, NEXT_HOP_IPV6_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, String> NEXT_HOP_IP_ADDRESS_STRING = NEXT_HOP_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    /**
     * TCP flags byte reinterpreted as signed so it fits a Java byte; TcpFlagsValue and its label
     * are built from it.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> TCP_FLAGS
            = extractInfoElement(SnmpInfoElements.TCP_FLAGS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    /**
     * Wraps the flags byte in a TcpFlagsValue.
     */
    private static final PortableFieldExtractorDefinition<Byte, TcpFlagsValue> TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE
            = PortableFieldExtractorDefinition.extractOrNull((Byte b) -> new TcpFlagsValue(b.byteValue()), FunctionIdentities.TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE);
    public static final PortableFieldExtractorDefinition<DataRecord, TcpFlagsValue> TCP_FLAGS_VALUE
            = TCP_FLAGS.andThen(TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE);
    public static final PortableFieldExtractorDefinition<DataRecord, String> TCP_FLAGS_LABEL
            = TCP_FLAGS_VALUE.andThen(GeneralFieldExtractorDefinitions.OBJECT_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED
            = extractInfoElement(SnmpInfoElements.DIRECTION);
    /**
     * Standard direction element, with the invalid placeholder substituted when it is missing.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED_OR_INVALID
            = FLOW_DIRECTION_UNSIGNED.orElseValue(NFResources.INVALID_DIRECTION_UNSIGNED_BYTE);
    /**
     * Direction derived from an inbound flag element: a value of 1 becomes the INGRESS flow value
     * and any other value the EGRESS one, giving the same encoding as the standard direction
     * element.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> ZIFTEN_FLOW_DIRECTION_UNSIGNED
            = extractInfoElement(SnmpInfoElements.ZIFTEN_INBOUND)
                    .andThen(
                            PortableFieldExtractorDefinition.ifThenElse(PortableFieldExtractorDefinition.isEqual(new UnsignedByte((byte) 1)),
                                    PortableFieldExtractorDefinition.extractValue(new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue())),
                                    PortableFieldExtractorDefinition.extractValue(new UnsignedByte(NFDataDirection.EGRESS.getFlowDataValue()))));
    /**
     * Standard direction first, then the derived one. The 0xFF rejection applies to whichever
     * value was chosen before widening, so a record whose direction element is 0xFF gets no
     * integer.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> FLOW_DIRECTION_AS_INTEGER
            = PortableFieldExtractorDefinition.firstSuccessful(FLOW_DIRECTION_UNSIGNED, ZIFTEN_FLOW_DIRECTION_UNSIGNED)
                    .filterRejectValue(new UnsignedByte((byte) 0xFF))
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_INTEGER);
    private static final PortableFieldExtractorDefinition<UnsignedByte, NFDataDirection> UNSIGNED_BYTE_TO_NF_DATA_DIRECTION
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte unsignedByteValue) -> toNfDataDirection(unsignedByteValue),
                    FunctionIdentities.UNSIGNED_BYTE_TO_NF_DATA_DIRECTION);
    /**
     * Enum form of the standard direction element only; the inbound-flag fallback is not used
     * here, and the INTERFACE_INDEX, WIRELESS_CLIENT_IP and SERVICE_PROVIDER branches all read
     * this form.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, NFDataDirection> FLOW_DIRECTION
            = FLOW_DIRECTION_UNSIGNED.andThen(UNSIGNED_BYTE_TO_NF_DATA_DIRECTION);
    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_DIRECTION_LABEL
            = FLOW_DIRECTION.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    /**
     * Per-direction TOS bytes reinterpreted as signed; TOS prefers the source one.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> SOURCE_TOS
            = extractInfoElement(SnmpInfoElements.SRC_TOS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DEST_TOS
            = extractInfoElement(SnmpInfoElements.DST_TOS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * IPv6 traffic-class element. TOS shifts it left by two bits, treating it as a DSCP value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS
            = extractInfoElement(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
    private static final PortableFieldExtractorDefinition<DataRecord, Byte> DSCP_IPV6_TRAFFIC_CLASS_BYTE
            = DSCP_IPV6_TRAFFIC_CLASS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * Built at runtime from the DSCP-to-group map fetched under DSCP_TO_APP_GROUP_NAME_SID; the
     * lookup itself is a map get keyed by the DSCP byte.
     */
    public static final FieldExtractorDefinition<Byte, String> DSCP_TO_APP_GROUP_NAME
            = FieldExtractorDefinition.forFactory(
                    (ServiceMap services) -> buildDscpToAppGroupExtractor(services),
                    FunctionIdentities.DSCP_TO_APP_GROUP_NAME,
                    FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID);
    /**
     * Looks up the traffic-class byte as read, without the TOS shift, and gives unknown when the
     * map has no entry for that byte.
     */
    public static final FieldExtractorDefinition<DataRecord, String> DSCP_IPV6_TRAFFIC_CLASS_AS_APP_GROUP_NAME_OR_UNKNOWN
            = DSCP_IPV6_TRAFFIC_CLASS_BYTE.andThen(DSCP_TO_APP_GROUP_NAME.orElseValue("unknown"));

    /**
     * Converters between TOS and DSCP bit positions; dscpByteToTosByte and tosByteToDscpByte hold
     * the arithmetic.
     */
    private static final PortableFieldExtractorDefinition<Byte, Byte> DSCP_BYTE_TO_TOS_BYTE
            = PortableFieldExtractorDefinition.extractOrNull((Byte dscpValue) -> dscpByteToTosByte(dscpValue), FunctionIdentities.DSCP_BYTE_TO_TOS_BYTE);
    private static final PortableFieldExtractorDefinition<Byte, Byte> TOS_BYTE_TO_DSCP_BYTE
            = PortableFieldExtractorDefinition.extractOrNull((Byte tosValue) -> tosByteToDscpByte(tosValue), FunctionIdentities.TOS_BYTE_TO_DSCP_BYTE);

    /**
     * TOS candidates in order: source TOS, destination TOS, then the IPv6 traffic class shifted
     * into TOS position, so IPv4 and IPv6 records reach DSCP_VALUE in the same layout.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> TOS
            = PortableFieldExtractorDefinition.firstSuccessful(
                    SOURCE_TOS, DEST_TOS,
                    /* IPv6 */ DSCP_IPV6_TRAFFIC_CLASS_BYTE.andThen(DSCP_BYTE_TO_TOS_BYTE));
    private static final PortableFieldExtractorDefinition<Byte, Dscp> DSCP_VALUE_TO_DSCP
            = PortableFieldExtractorDefinition.extractOrNull((Byte dscpValue) -> toDscp(dscpValue), FunctionIdentities.DSCP_VALUE_TO_DSCP);
    /**
     * DSCP is the upper six bits of the TOS byte: TOS 0xB8, held here as signed -72, becomes 46.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DSCP_VALUE
            = TOS.andThen(TOS_BYTE_TO_DSCP_BYTE);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_UNSIGNED_BYTE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE);
    /**
     * DSCP enum, and its label on the following definition, built from the shifted value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Dscp> DSCP
            = DSCP_VALUE.andThen(DSCP_VALUE_TO_DSCP);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DSCP_LABEL
            = DSCP.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    /**
     * Unsigned DSCP with the invalid placeholder rejected. DSCP_OR_INVALID_VALUE instead
     * substitutes the placeholder when no DSCP exists, so the two differ exactly on missing
     * values.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_UNSIGNED_VALUE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE).filterRejectValue(NFResources.INVALID_UNSIGNED_BYTE);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_OR_INVALID_VALUE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE).orElseValue(NFResources.INVALID_UNSIGNED_BYTE);

    /**
     * Uses the exported client address when present. Otherwise a flow whose direction is EGRESS
     * takes the destination IPv4 address, and any other direction result takes the source IPv4
     * address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> WIRELESS_CLIENT_IP = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.WIRELESS_CLIENT_IP_ADDRESS),
            PortableFieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isEqual(NFDataDirection.EGRESS)),
                    DEST_IPV4_ADDRESS,
                    SOURCE_IPV4_ADDRESS));

    /**
     * Protocol number as one unsigned byte; the signed forms widen it to short and int so that
     * values above 127 stay positive.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> PROTOCOL_VALUE
            = extractInfoElement(SnmpInfoElements.PROTOCOL); // UINT8
    public static final PortableFieldExtractorDefinition<DataRecord, Short> PROTOCOL_VALUE_SIGNED
            = PROTOCOL_VALUE.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_SHORT);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> PROTOCOL_VALUE_INTEGER
            = PROTOCOL_VALUE.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_INTEGER);
    /**
     * IpProtocol wraps any protocol number. STANDARD_PROTOCOL instead maps through
     * StandardIpProtocol.getEnumOrNullForValue.
     */
    private static final PortableFieldExtractorDefinition<UnsignedByte, IpProtocol> PROTOCOL_VALUE_TO_PROTOCOL
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte value) -> toIpProtocol(value), FunctionIdentities.PROTOCOL_VALUE_TO_PROTOCOL);
    private static final PortableFieldExtractorDefinition<UnsignedByte, StandardIpProtocol> PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte value) -> toStandardIpProtocol(value), FunctionIdentities.PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, IpProtocol> PROTOCOL
            = PROTOCOL_VALUE.andThen(PROTOCOL_VALUE_TO_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, StandardIpProtocol> STANDARD_PROTOCOL
            = PROTOCOL_VALUE.andThen(PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, String> STANDARD_PROTOCOL_LABEL
            = STANDARD_PROTOCOL.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    /**
     * Input interface index as unsigned 32-bit; the signed variant widens it to long and the
     * truncated one narrows it to int.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> IN_INTERFACE_INDEX
            = extractInfoElement(SnmpInfoElements.INTERFACE_INDEX);
    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_INTERFACE_INDEX_SIGNED
            = IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> IN_INTERFACE_INDEX_SIGNED_TRUNCATED
            = IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> OUT_INTERFACE_INDEX
            = extractInfoElement(SnmpInfoElements.OUTPUT_SNMP);
    /**
     * Border router address and interface description are the inputs of PFRV3_SERVICE_PROVIDER.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> BORDER_ROUTER_IPV4_ADDRESS
            = extractInfoElement(SnmpInfoElements.IPV4_BR_ADDR);
    public static final PortableFieldExtractorDefinition<DataRecord, String> INTERFACE_DESCRIPTION
            = extractInfoElement(SnmpInfoElements.INTERFACE_DESCRIPTION);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_INTERFACE_INDEX_SIGNED
            = OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> OUT_INTERFACE_INDEX_SIGNED_TRUNCATED
            = OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    /**
     * The combined interface element comes first. When a direction is present, EGRESS picks the
     * output index and any other direction the input index. If that chosen index is missing, the
     * trailing alternatives still try output, then input, which is also the order used when no
     * direction is present.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> INTERFACE_INDEX
            = PortableFieldExtractorDefinition.firstSuccessful(
                    extractInfoElement(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED),
                    PortableFieldExtractorDefinition.ifThen(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isNotNull()),
                            PortableFieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isEqual(NFDataDirection.EGRESS)),
                                    OUT_INTERFACE_INDEX,
                                    IN_INTERFACE_INDEX)),
                    OUT_INTERFACE_INDEX, IN_INTERFACE_INDEX);

    /**
     * AS numbers as unsigned 32-bit, with signed long forms so that values above 2,147,483,647
     * stay positive.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> SOURCE_AS
            = extractInfoElement(SnmpInfoElements.SRC_AS);
    public static final PortableFieldExtractorDefinition<DataRecord, Long> SOURCE_AS_SIGNED
            = SOURCE_AS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> DEST_AS
            = extractInfoElement(SnmpInfoElements.DST_AS);
    public static final PortableFieldExtractorDefinition<DataRecord, Long> DEST_AS_SIGNED
            = DEST_AS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    /**
     * Prefix masks reinterpreted as signed bytes.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> SOURCE_MASK
            = extractInfoElement(SnmpInfoElements.SRC_MASK).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DEST_MASK
            = extractInfoElement(SnmpInfoElements.DST_MASK).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * Drops the value 4294967295, the all-ones 32-bit value, once a counter has been widened to
     * long; the ART counters below pass through it.
     */
    public static final PortableFieldExtractorDefinition<Long, Boolean> VALID_NF_PACKET_VALUE_FILTER
            = PortableFieldExtractorDefinition.isNotEqual(4294967295L);

	/**
	 * Validity check for the 32-bit measurement elements below; isValidMedianetUint lists the
	 * rejected values.
	 */
	private static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_MEDIANET_UINT = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<UnsignedInteger, Boolean>) (value) -> {
		return isValidMedianetUint(value);
	}, FunctionIdentities.IS_VALID_MEDIANET_UINT);
    /**
     * Looser check, used only for the fraction-lost element: it rejects the -1 value but lets
     * 65535 through.
     */
    private static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_MEDIANET_PACKET_lOSS
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedInteger valueUint) -> isValidUnsignedInt(valueUint), FunctionIdentities.IS_VALID_MEDIANET_PACKET_lOSS);
    /**
     * New-connection count from the first of the two new-connection elements present, widened to
     * long and filtered.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_NEW_CONNECTIONS
            = PortableFieldExtractorDefinition.firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS))
                            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG).filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    // ART extractors - sums and number of samples
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Client-side long-lived sample count, falling back to the two new-connection counts in the
     * listed order; it is the divisor of the client network delay average.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Same fallback for the overall network time sample count, the divisor of the network delay
     * averages.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Keeps the left element of the pair and replaces the right element with the count adjusted
     * for that sum. The intersection cast makes the lambda itself Serializable, which a plain
     * lambda would not be.
     */
    public static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, ImmutablePair<Long, Long>> ADJUST_AVC_TIME_SUM_COUNT_PAIR = PortableFieldExtractorDefinition
            .extractOrNull(
                    (SerializableFunction<ImmutablePair<Long, Long>, ImmutablePair<Long, Long>> & Serializable) pair -> adjustAvcTimeSumCount(pair),
                    FunctionIdentities.ADJUST_AVC_TIME_SUM_COUNT_PAIR
            );

    /**
     * Client network time sum from the short-lived element first, then the long-lived one, widened
     * to long with the all-ones value dropped.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_SUM = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM),
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_SUM)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Maximum and sample count read from single elements, with the same widening and filtering.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Server network time sum, with the same short-lived then long-lived order as the client sum.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_SUM = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM),
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_SUM)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Network time sum, with the long-lived element as the alternative when the first element is
     * absent.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NETWORK_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_NETWORK_TIME_SUM)
            .orElse(extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_SUM))
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Response and transaction sums read from single elements; the response sums are the
     * numerators of the application-delay and total-response averages.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_TOTAL_RESPONSE_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_TOTAL_RESPONSE_TIME_SUM)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_RESPONSE_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_RESPONSE_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Number of responses, the divisor of both the application delay and the total response time
     * averages.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NUM_RESPONSES_COUNT_DELTA = extractInfoElement(SnmpInfoElements.ART_COUNT_RESPONSES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_TOTAL_TRANSACTION_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_TRANSACTIONS = extractInfoElement(SnmpInfoElements.ART_COUNT_TRANSACTIONS)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_RETRANSMISSIONS = extractInfoElement(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Connection and window counters narrowed from unsigned 64-bit to signed long, without the
     * all-ones filter that the 32-bit ART counters use.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_CONNECTION_LOST = extractInfoElement(SnmpInfoElements.LIVEACTION_CONNECTION_LOST)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_CONNECTION_REFUSED = extractInfoElement(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_ZERO_WINDOW = extractInfoElement(SnmpInfoElements.LIVEACTION_ZERO_WINDOW)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_LOW_WINDOW = extractInfoElement(SnmpInfoElements.LIVEACTION_LOW_WINDOW)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * Application delay average: server response time sum over response count, adjusted and with
     * NaN rejected by extractAverageAvcMetricDouble.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE = extractAverageAvcMetricDouble(AVC_ART_SERVER_RESPONSE_TIME_SUM
            , AVC_ART_NUM_RESPONSES_COUNT_DELTA);

    // Single ART appsDelay extraction. We use the firstSuccessful to first take the extracted average appsDelay.
    // If it is not there then we fall back to the appsDelay calculated from the ART sum and count
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE),
            AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE
    );
    // Single ART appsDelay extraction, with the fallback inverted so that we get priority on the calculated metric
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_APP_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE,
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE)
    );

    /**
     * Server network delay average: the server sum over the long-lived sample count or, when that
     * count is absent, over the new-connection count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricDouble(AVC_ART_SERVER_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    // Single ART server delay extraction. We use the firstSuccessful to first take the extracted average server delay. If it is not there then we fall back to the calculated server delay
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE),
            AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE
    );
    // Single ART server delay extraction, with the fallback inverted so that we get priority on the calculated metric
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE,
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE)
    );

    /**
     * Client network delay average, built the same way from the client sum and sample count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricDouble(AVC_ART_CLIENT_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    // Single ART client delay extraction. We use the firstSuccessful to first take the extracted average client delay. If it is not there then we fall back to the calculated client delay
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE),
            AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE
    );
    // Single ART client delay extraction, with the fallback inverted so that we get priority on the calculated metric
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE,
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE)
    );

    /**
     * Network delay average in float and double forms from the same sum and count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Float> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricFloat(AVC_ART_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricDouble(AVC_ART_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    /**
     * Long form of the network delay average, narrowed from the double through
     * DOUBLE_TO_LONG_TRUNCATED.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_LONG = AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE.andThen(GeneralFieldExtractorDefinitions.DOUBLE_TO_LONG_TRUNCATED);

    // Single ART delay extraction. We use the firstSuccessful to first take the extracted average delay. If it is not there then we fall back to the calculated delay
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE),
            AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE
    );
    // Single ART delay extraction, with the fallback inverted so that we get priority on the calculated metric
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = PortableFieldExtractorDefinition.firstSuccessful(
            AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE,
            extractInfoElement(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE)
    );

	/**
	 * Total response time average over the response count, as a float.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT = extractAverageAvcMetricFloat(AVC_ART_TOTAL_RESPONSE_TIME_SUM, AVC_ART_NUM_RESPONSES_COUNT_DELTA);

	/**
	 * Deprecated byte counters narrowed to long and filtered like the ART counters; the MACE
	 * definitions below add them to the flow byte counters.
	 */
	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_BYTES_NETWORK = extractInfoElement(SnmpInfoElements.ART_CLIENT_BYTES_NETWORK)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			.filterAccept(VALID_NF_PACKET_VALUE_FILTER);

	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_BYTES_NETWORK = extractInfoElement(SnmpInfoElements.ART_SERVER_BYTES_NETWORK)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			.filterAccept(VALID_NF_PACKET_VALUE_FILTER);

	/**
	 * Client total: incoming flow bytes plus the client network bytes, added by addLong. The
	 * server total pairs outgoing bytes with the server network bytes.
	 */
	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_MACE_CLIENT_BYTES = GeneralFieldExtractorDefinitions
			.addLong(DataRecordFieldExtractorDefinitions.IN_BYTES_SIGNED_TRUNCATED, DataRecordFieldExtractorDefinitions.AVC_ART_CLIENT_BYTES_NETWORK);
	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_MACE_SERVER_BYTES = GeneralFieldExtractorDefinitions
			.addLong(OUT_BYTES_SIGNED_TRUNCATED, DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_BYTES_NETWORK);

	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_BYTES = extractInfoElement(SnmpInfoElements.ART_CLIENT_BYTES)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			.filterAccept(VALID_NF_PACKET_VALUE_FILTER);

	@Deprecated
	public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_BYTES = extractInfoElement(SnmpInfoElements.ART_SERVER_BYTES)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			.filterAccept(VALID_NF_PACKET_VALUE_FILTER);

	/**
	 * Round-trip time and the jitter values must pass isValidMedianetUint before being widened to
	 * long, so the rejected values give no result at all.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> ROUND_TRIP_TIME_MILLIS = extractInfoElement(SnmpInfoElements.ROUND_TRIP_TIME).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MIN_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MIN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MAX_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MAX).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MEAN_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

	/**
	 * Scale between the floating MOS and its long form: 4.12 corresponds to 412.
	 */
	private static final float LIVEWIRE_MOS_MULTIPLIER = 100.0F;

	/**
	 * Floating MOS, kept only when above 0, multiplied by 100 and rounded to a long, so 4.12 gives
	 * 412.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_LONG_DERIVED = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS)
			.filterAccept(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0)
			.andThen(GeneralFieldExtractorDefinitions.multiply(LIVEWIRE_MOS_MULTIPLIER))
			.andThen(GeneralFieldExtractorDefinitions.FLOAT_TO_LONG_ROUNDED);

	/**
	 * Inverse of the derived long: the long MOS element with the all-ones 32-bit value rejected,
	 * converted to float and divided by 100, so 412 gives 4.12.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS_FLOAT = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS_LONG)
			.filterRejectValue(4294967295L)
			.andThen(GeneralFieldExtractorDefinitions.LONG_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(LIVEWIRE_MOS_MULTIPLIER));

	/**
	 * MOS count and long MOS elements are read without filtering; LIVEWIRE_MOS_FLOAT_CALCULATED
	 * averages them.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_COUNT = extractInfoElement(SnmpInfoElements.MOS_COUNT);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_LONG = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS_LONG);

	/**
	 * Average MOS: the summed long MOS over the count, then scaled back by 100. A sum of 1,236
	 * over 3 gives 412.0, then 4.12, and a zero count gives no value through computeAverage.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS_FLOAT_CALCULATED = extractAverageMetric(LIVEWIRE_MOS_LONG, LIVEWIRE_MOS_COUNT)
			.andThen(GeneralFieldExtractorDefinitions.DOUBLE_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(LIVEWIRE_MOS_MULTIPLIER));

	/**
	 * Exported floating MOS first, otherwise the calculated average; the final filter drops zero
	 * or negative results from either source.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_MOS), LIVEWIRE_MOS_FLOAT_CALCULATED)
	.filterAccept(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> LOSS_EVENT_COUNT = extractInfoElement(SnmpInfoElements.LOSS_EVENT_COUNT).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> MEDIA_ENDPOINT_PORT = extractInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_PORT);

	/**
	 * Fraction lost divided by 100, so 250 gives 2.5; only the -1 value is rejected.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> PACKET_LOSS_PERCENT = extractInfoElement(SnmpInfoElements.FRACTION_LOST)
			.filterAccept(IS_VALID_MEDIANET_PACKET_lOSS)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(100.0F));

	/**
	 * Bytes-lost rate scaled the same way, but filtered with the stricter check that also rejects
	 * 65535.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> TRANS_BYTES_LOST_PERCENT = extractInfoElement(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE)
			.filterAccept(IS_VALID_MEDIANET_UINT)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(100.0F));

	/**
	 * RTP SSRC widened to long; RTP_APPLICATION requires it to be non-zero.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> RTP_SSRC = extractInfoElement(SnmpInfoElements.RTP_SSRC).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

	/**
	 * Any error count that passes the positive-data check makes the flow CRITICAL; otherwise any
	 * warning count that passes makes it WARNING; otherwise the status is NORMAL. Error counts are
	 * checked first, so a record with both error and warning counts is CRITICAL.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, FlowStatus> FLOW_STATUS = PortableFieldExtractorDefinition.firstSuccessful(
			PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA),
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA),
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA))
			.andThen(PortableFieldExtractorDefinition.extractValue(FlowStatus.CRITICAL)),
			PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA),
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA),
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA))
			.andThen(PortableFieldExtractorDefinition.extractValue(FlowStatus.WARNING)),
			PortableFieldExtractorDefinition.extractValue(FlowStatus.NORMAL)
			);

	/**
	 * Delay record count: the dedicated count when it passes the positive-data check, otherwise
	 * the exported total-flows count. The jitter, loss and packet-loss counts below follow the
	 * same pattern.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> PFRV3_DELAY_RECORD_COUNT = PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG),
					extractInfoElement(SnmpInfoElements.TOTAL_FLOWS_EXP).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> PFRV3_JITTER_RECORD_COUNT = PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG),
					extractInfoElement(SnmpInfoElements.TOTAL_FLOWS_EXP).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> PFRV3_LOSS_RECORD_COUNT = PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG),
					extractInfoElement(SnmpInfoElements.TOTAL_FLOWS_EXP).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> PFRV3_PKT_LOSS_RECORD_COUNT = PortableFieldExtractorDefinition.firstSuccessful(
					extractInfoElement(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT).filterAccept(GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG),
					extractInfoElement(SnmpInfoElements.TOTAL_FLOWS_EXP).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED)
			);

	/**
	 * One-way delay sum, averaged over the delay record count by PFRV3_DELAY_AVERAGE: a sum of 900
	 * over 3 records gives 300.0.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> ONE_WAY_DELAY = extractInfoElement(SnmpInfoElements.ONE_WAY_DELAY).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_DELAY_AVERAGE = extractAverageMetric(ONE_WAY_DELAY, PFRV3_DELAY_RECORD_COUNT);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> RTP_JITTER_MEAN_INFO_ELEMENT = extractInfoElement(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_JITTER_AVERAGE = extractAverageMetric(RTP_JITTER_MEAN_INFO_ELEMENT, PFRV3_JITTER_RECORD_COUNT);
	/**
	 * Packet loss as a raw long; PACKET_LOSS_PERCENT is the same element divided by 100.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> PACKET_LOSS = extractInfoElement(SnmpInfoElements.FRACTION_LOST).filterAccept(IS_VALID_MEDIANET_PACKET_lOSS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_PKT_LOSS_AVERAGE = extractAverageMetric(PACKET_LOSS, PFRV3_PKT_LOSS_RECORD_COUNT);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> TRANS_BYTES_LOST = extractInfoElement(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_LOSS_AVERAGE = extractAverageMetric(TRANS_BYTES_LOST, PFRV3_LOSS_RECORD_COUNT);
	/**
	 * Combined loss takes the larger of the packet-loss and bytes-lost averages.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_COMBINED_LOSS_AVERAGE = PortableFieldExtractorDefinition.max(PFRV3_PKT_LOSS_AVERAGE, PFRV3_LOSS_AVERAGE);

	/**
	 * Unreachable when the VENDOR4 buffer decodes to an integer above 0.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Boolean> PFRV3_UNREACHABLE_FLAG = extractInfoElement(SnmpInfoElements.VENDOR4).andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_INTEGER).andThen(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0);

	/**
	 * Application id as raw bytes; APPLICATION_ID and NBAR_ID_LONG both decode it with
	 * BYTE_BUFFER_TO_LONG, and the engine id and name are taken from the same bytes.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> APPLICATION_ID_BYTES = extractInfoElement(SnmpInfoElements.APPLICATION_ID);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> APPLICATION_ID = APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LONG);

	/**
	 * Every value of the host element, as a list, since one record can carry several and each is
	 * told apart by its leading pattern.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, List<ByteBuffer>> OVERLOADED_HTTP_HOST = extractOverloadedInfoElement(SnmpInfoElements.AVC_HOST);

	/**
	 * Prefix tests that findFirst uses to pick the matching buffer out of the overloaded list.
	 */
	private static final PortableFieldExtractorDefinition<ByteBuffer, Boolean> IS_BYTE_BUFFER_HTTP_HOST = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<ByteBuffer, Boolean>) (buffer) -> {
		return isHttpHostBuffer(buffer);
	}, FunctionIdentities.IS_BYTE_BUFFER_HTTP_HOST);

	private static final PortableFieldExtractorDefinition<ByteBuffer, Boolean> IS_BYTE_BUFFER_SSL_COMMON_NAME = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<ByteBuffer, Boolean>) (buffer) -> {
		return isSslCommonNameBuffer(buffer);
	}, FunctionIdentities.IS_BYTE_BUFFER_SSL_COMMON_NAME);
    /**
     * First buffer in the list that starts with the HTTP host pattern; SSL_COMMON_NAME does the
     * same with the SSL pattern.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> HTTP_HOST =
            OVERLOADED_HTTP_HOST.andThen(findFirst(DataRecordFieldExtractorDefinitions.IS_BYTE_BUFFER_HTTP_HOST));
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SSL_COMMON_NAME =
            OVERLOADED_HTTP_HOST.andThen(findFirst(DataRecordFieldExtractorDefinitions.IS_BYTE_BUFFER_SSL_COMMON_NAME));
    /**
     * HTTP host buffer, or the SSL common name when no HTTP host buffer is found.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> HTTP_HOST_OR_SSL_COMMON_NAME =
            HTTP_HOST.orElse(SSL_COMMON_NAME);
    /**
     * Decoded HTTP host string; its lower-case form and the SSL common-name string follow the same
     * decoding.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_STRING =
            HTTP_HOST.andThen(HTTP_HOST_BYTES_TO_STRING);
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_STRING_LOWERCASE =
            HTTP_HOST_STRING.andThen(STRING_TO_LOWERCASE);
    public static final PortableFieldExtractorDefinition<DataRecord, String> SSL_COMMON_NAME_STRING =
            SSL_COMMON_NAME.andThen(HTTP_HOST_BYTES_TO_STRING);
    /**
     * A blank HTTP host is treated as missing so that the SSL common name is tried, and a blank
     * common name is then rejected as well; the result is either a non-blank string or nothing.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_OR_SSL_COMMON_NAME_STRING =
            HTTP_HOST_STRING.filterAccept(IS_NOT_BLANK_STRING).orElse(SSL_COMMON_NAME_STRING).filterAccept(IS_NOT_BLANK_STRING);
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_OR_SSL_COMMON_NAME_STRING_LOWERCASE =
            HTTP_HOST_OR_SSL_COMMON_NAME_STRING.andThen(STRING_TO_LOWERCASE);

    /* VPN_ID */

    // - VIPTELA_VPN_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> VIPTELA_VPN_ID =
            extractInfoElement(SnmpInfoElements.VIPTELA_VPN_ID)
                    .filterRejectValue(NFResources.INVALID_UNSIGNED_LONG);
    /**
     * VPN id with the invalid placeholder put back when the id is missing or was rejected above.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> VIPTELA_VPN_ID_OR_INVALID_VALUE =
            VIPTELA_VPN_ID.orElseValue(NFResources.INVALID_UNSIGNED_LONG);

    // - VRF_INPUT_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> VRF_INPUT_ID =
            extractInfoElement(SnmpInfoElements.ROUTING_VRF_INPUT)
                    .filterRejectValue(new UnsignedInteger(0));

    // - VRF_SERVICE_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> VRF_SERVICE_ID =
            extractInfoElement(SnmpInfoElements.ROUTING_VRF_SERVICE);

    // - LIVEACTION_VXX_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> LIVEACTION_VXX_ID =
            extractInfoElement(SnmpInfoElements.LIVEACTION_VXX_ID);

    // - VN_ID
    private static final PortableFieldExtractorDefinition<DataRecord, ParsedLayer2SegmentIdField> LAYER2_SEGMENT_ID =
            extractByteBuffer(SnmpInfoElements.LAYER2_SEGMENT_ID)
                    .andThen(BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID);

    /**
     * Accepts only segment ids whose encapsulation type equals the VXLAN value; VN_ID keeps just
     * those.
     */
    private static final PortableFieldExtractorDefinition<ParsedLayer2SegmentIdField, Boolean> PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN =
            PortableFieldExtractorDefinition.<ParsedLayer2SegmentIdField, Boolean>extractOrNull(
                    ((SerializableFunction<ParsedLayer2SegmentIdField, Boolean>&Serializable)field -> isVxlanField(field)),
                    FunctionIdentities.PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN);
    /**
     * Segment identifier of an accepted layer-2 segment field.
     */
    private static final PortableFieldExtractorDefinition<ParsedLayer2SegmentIdField, Integer> PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER =
            PortableFieldExtractorDefinition.extractOrNull(
                    ParsedLayer2SegmentIdField::getSegmentIdentifier,
                    FunctionIdentities.PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER, false);
    /**
     * VN id: the layer-2 segment id parsed from raw bytes, kept only for VXLAN encapsulation.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> VN_ID =
            LAYER2_SEGMENT_ID.filterAccept(PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN)
                    .andThen(PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER);
    /**
     * Timestamp element narrowed to signed long.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> OMNI_CROSS_LAUNCH_TIMESTAMP =
            firstSuccessful(
                    extractInfoElement(SnmpInfoElements.LIVEACTION_TIMESTAMP)
                            .andThen(UNSIGNED_LONG_TO_LONG_TRUNCATED)
            );

    // - COMBINED
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> COMBINED_VXX_ID =
            firstSuccessful(
                    LIVEACTION_VXX_ID,
                    VIPTELA_VPN_ID,
                    VRF_SERVICE_ID.andThen(UNSIGNED_INTEGER_TO_UNSIGNED_LONG),
                    VRF_INPUT_ID.andThen(UNSIGNED_INTEGER_TO_UNSIGNED_LONG),
                    VN_ID.andThen(INTEGER_TO_UNSIGNED_LONG)
            ).filterRejectValue(NFResources.INVALID_UNSIGNED_LONG);

    /**
     * Id and its type from the first source present, in the order VPN id, VRF service, VRF input,
     * VN id, with each value narrowed to int. Unlike COMBINED_VXX_ID, it does not consult the
     * LIVEACTION_VXX_ID element.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ImmutablePair<VxxIdType, Integer>> VXX_ID_AND_TYPE =
            firstSuccessful(
                    pair(
                            extractValue(VxxIdType.VPN_ID),
                            VIPTELA_VPN_ID.andThen(UNSIGNED_LONG_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VRF_SERVICE_ID),
                            VRF_SERVICE_ID.andThen(UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VRF_INPUT_ID),
                            VRF_INPUT_ID.andThen(UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VN_ID),
                            VN_ID
                    )
            );

    /**
     * Combined id, with the invalid placeholder substituted when no source gives one.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> COMBINED_VXX_ID_OR_INVALID_VALUE =
            COMBINED_VXX_ID.orElseValue(NFResources.INVALID_UNSIGNED_LONG);

    // POLL_STATUS
    private static final PortableFieldExtractorDefinition<UnsignedByte, PollingStatus> UNSIGNED_BYTE_TO_POLLING_STATUS =
            PortableFieldExtractorDefinition.<UnsignedByte, PollingStatus>extractOrNull(
                    ((SerializableFunction<UnsignedByte, PollingStatus>&Serializable)value -> toPollingStatus(value)),
                    FunctionIdentities.UNSIGNED_BYTE_TO_POLLING_STATUS);

    /**
     * Poll status element, decoded by PollingStatus.fromByte from its unsigned value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, PollingStatus> DEVICE_POLLING_STATUS_EXTRACTOR =
            extractInfoElement(SnmpInfoElements.LIVEACTION_DEVICE_POLL_STATUS_ENUM)
                    .andThen(UNSIGNED_BYTE_TO_POLLING_STATUS);

    /* APPLICATIONS */

    public static final PortableFieldExtractorDefinition<String, ApplicationSourceType> STRING_TO_APPLICATION_SOURCE_TYPE =
            PortableFieldExtractorDefinition.<String, ApplicationSourceType>extractOrNull(
                    ((SerializableFunction<String, ApplicationSourceType>&Serializable)sourceTypeString -> parseApplicationSourceType(sourceTypeString)),
                    FunctionIdentities.STRING_TO_APPLICATION_SOURCE_TYPE);

    /**
     * Builds a DerivedApplication from a (name, source type) pair; the source type comes from
     * STRING_TO_APPLICATION_SOURCE_TYPE, which parses a constant name.
     */
    public static final PortableFieldExtractorDefinition<ImmutablePair<String, ApplicationSourceType>, DerivedApplication> APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION =
            PortableFieldExtractorDefinition.<ImmutablePair<String, ApplicationSourceType>, DerivedApplication>extractOrNull(
                    ((SerializableFunction<ImmutablePair<String, ApplicationSourceType>, DerivedApplication>&Serializable)pair -> pairToDerivedApplication(pair)),
                    FunctionIdentities.APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION);

    /**
     * Delegates to NetFlowEntryBusinessLogic.isClassified for an application name.
     */
    private static final PortableFieldExtractorDefinition<String, Boolean> IS_APPLICATION_NAME_CLASSIFIED =
            PortableFieldExtractorDefinition.<String, Boolean>extractOrNull(
                    NetFlowEntryBusinessLogic::isClassified,
                    FunctionIdentities.IS_APPLICATION_NAME_CLASSIFIED);

    /**
     * DPI application name with empty names dropped, tagged with the DPI source type.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> VIPTELA_DPI_APPLICATION =
            extractInfoElement(SnmpInfoElements.VIPTELA_DPI_APPLICATION)
                    .filterAccept(IS_NOT_EMPTY_STRING)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.VIPTELA_DPI));

    /**
     * Layer-7 protocol number, and its name on the next definition, read as exported without
     * conversion.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> NPROBE_L7_PROTO =
            extractInfoElement(SnmpInfoElements.NPROBE_L7_PROTO);

    public static final PortableFieldExtractorDefinition<DataRecord, String> NPROBE_L7_PROTO_NAME =
            extractInfoElement(SnmpInfoElements.NPROBE_L7_PROTO_NAME);

    /**
     * Reports SMART_PROBE_DERIVED_APPLICATION only when the source port is exactly 18000 and the
     * destination port exactly 19000; the reverse pair (19000, 18000) does not match.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> SMARTPROBE_APPLICATION =
            pair(SOURCE_PORT_SIGNED, DEST_PORT_SIGNED)
                    .andThen(ifThen(
                            isEqual(new ImmutablePair<>(18000, 19000)),
                            extractValue(NetFlowEntryBusinessLogic.SMART_PROBE_DERIVED_APPLICATION)));

    /**
     * Application name element as exported.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> APPLICATION_NAME =
            extractInfoElement(SnmpInfoElements.APPLICATION_NAME);

    /**
     * HTTP host mapped to an application name and tagged DYNAMIC_CUSTOM; an empty mapped name is
     * dropped by applicationNameToDerivedApplication.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> HTTP_HOSTNAME_APPLICATION =
            HTTP_HOST_STRING
                    .andThen(HOSTNAME_TO_APPLICATION_NAME)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.DYNAMIC_CUSTOM));

    /**
     * Same mapping applied to the SSL common name.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> SSL_COMMON_NAME_APPLICATION =
            SSL_COMMON_NAME_STRING
                    .andThen(HOSTNAME_TO_APPLICATION_NAME)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.DYNAMIC_CUSTOM));

    /* SNMP Polling */

    // Successful polling statuses are SUCCESS and SUCCESS_ERRORS
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> DEVICE_POLL_WAS_SUCCESSFUL =
            PortableFieldExtractorDefinition.<DataRecord, Boolean>extractOrNull(
                    ((SerializableFunction<DataRecord, Boolean>&Serializable)datarecord -> isDevicePollSuccessful(datarecord)),
                    FunctionIdentities.DEVICE_POLL_WAS_SUCCESSFUL);

    // Derived field definitions

    // Server IP address.
    // -> server_ip_address = avc_fnf_collector_ipv4_address, dst_ip_address if http_host is present, or src_ip_address if ssl_common_name is present, or null
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SERVER_IP_ADDRESS =
            firstSuccessful(
                    AVC_IPV4_SERVER_ADDRESS,
                    ifThen(HTTP_HOST_STRING.andThen(IS_NOT_EMPTY_STRING), DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS),
                    ifThen(SSL_COMMON_NAME_STRING.andThen(IS_NOT_EMPTY_STRING), DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS)
            );

    // Server IP address & port.
    // -> server_ip_address_port = (avc_fnf_collector_ipv4_address, avc_fnf_collector_transport_port) or (dst_ip_address, dst_port) if http_host is present, or (src_ip_address, src_port) if ssl_common_name is present, or null
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> SERVER_PORT =
            firstSuccessful(
                    AVC_SERVER_TRANSPORT_PORT_SIGNED,
                    ifThen(HTTP_HOST_STRING.andThen(IS_NOT_EMPTY_STRING), DEST_PORT_SIGNED),
                    ifThen(SSL_COMMON_NAME_STRING.andThen(IS_NOT_EMPTY_STRING), SOURCE_PORT_SIGNED)
            );

    /**
     * Joins an address and a port into an IpAddressPort; the endpoint definitions below supply the
     * pair.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort> IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT =
            PortableFieldExtractorDefinition.<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort>extractOrNull(
                    ((SerializableFunction<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort>&Serializable)addressPort -> toIpAddressPort(addressPort)),
                    FunctionIdentities.IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Address and port are chosen by parallel but separate rules. A record with the AVC server
     * address but no AVC server port therefore pairs that address with whichever port the next
     * rule picks.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> SERVER_IP_ADDRESS_PORT =
            pair( SERVER_IP_ADDRESS, SERVER_PORT )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Endpoint built from the AVC server address and AVC server port only.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> AVC_SERVER_IP_ADDRESS_PORT =
            pair( AVC_IPV4_SERVER_ADDRESS, AVC_SERVER_TRANSPORT_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Source and destination endpoints pair each chosen address with the port chosen for the same
     * side.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> SOURCE_IP_ADDRESS_PORT =
            pair( DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS, SOURCE_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> DEST_IP_ADDRESS_PORT =
            pair( DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS, DEST_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    // Misc
    public static final PortableFieldExtractorDefinition<DataRecord, Long> NBAR_ID_LONG =
            APPLICATION_ID_BYTES.andThen(BYTE_BUFFER_TO_LONG);

   /**
    * Engine id taken from the application id bytes by NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID; RTP
    * detection requires it to be 0.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Byte> NBAR_ID_ENGINE_ID =
      APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_BYTE_ARRAY)
         .andThen(GeneralFieldExtractorDefinitions.NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID);

   /**
    * Application id bytes turned into a name string and tagged with its source type.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> NBAR_ID_APPLICATION =
      APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_BYTE_ARRAY)
         .andThen(GeneralFieldExtractorDefinitions.NBAR_ID_TO_STRING)
         .andThen(applicationNameToDerivedApplication(ApplicationSourceType.NBAR));

   /**
    * Tests the (engine id, SSRC) pair with isRtpByEngineIdAndSsrc.
    */
   private static final PortableFieldExtractorDefinition<ImmutablePair<Byte, Long>, Boolean> IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC =
      PortableFieldExtractorDefinition.extractOrNull(input -> isRtpByEngineIdAndSsrc(input),
         FunctionIdentities.IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC);

   // An RTP flow is reported as the RTP NBAR application, detected from the NBAR engine id and the RTP SSRC
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> RTP_APPLICATION =
      PortableFieldExtractorDefinition.pair(NBAR_ID_ENGINE_ID, RTP_SSRC)
         .filterAccept(IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC).andThenValue(NetFlowEntryBusinessLogic.RTP_NBAR_DERIVED_APPLICATION);

   /**
    * The RTP check takes priority over the name derived from the application id.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> NBAR_ID_APPLICATION_WITH_RTP_CHECK =
      PortableFieldExtractorDefinition.firstSuccessful(RTP_APPLICATION, NBAR_ID_APPLICATION);

   /**
    * DPI application id narrowed to int.
    */
   public static final PortableFieldExtractorDefinition<DataRecord, Integer> DPI_APP_ID =
      extractInfoElement(SnmpInfoElements.VIPTELA_DPI_APP_ID).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

   /**
    * Country resolved from the chosen source address. The OR_UNKNOWN form uses
    * IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN, and only that form feeds the encoded country code.
    */
   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> SOURCE_COUNTRY =
      SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> SOURCE_COUNTRY_OR_UNKNOWN =
      SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN);

   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_COUNTRY_CODE =
      SOURCE_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE);

   /**
    * The encoded code comes from the OR_UNKNOWN country, while the plain code and name come from
    * the plain country; the destination definitions below follow the same split.
    */
   public static final FieldExtractorDefinition<DataRecord, UnsignedInteger> SOURCE_COUNTRY_CODE_ENCODED_OR_UNKNOWN =
      SOURCE_COUNTRY_OR_UNKNOWN.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE_ENCODED);

   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_COUNTRY_NAME =
      SOURCE_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_NAME);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> DEST_COUNTRY =
      DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY);

   public static final FieldExtractorDefinition<DataRecord, LiveActionCountry> DEST_COUNTRY_OR_UNKNOWN =
      DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN);

   public static final FieldExtractorDefinition<DataRecord, String> DEST_COUNTRY_CODE =
      DEST_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE);

   public static final FieldExtractorDefinition<DataRecord, UnsignedInteger> DEST_COUNTRY_CODE_ENCODED_OR_UNKNOWN =
      DEST_COUNTRY_OR_UNKNOWN.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE_ENCODED);

   public static final FieldExtractorDefinition<DataRecord, String> DEST_COUNTRY_NAME =
      DEST_COUNTRY.andThen(GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_NAME);

   /**
    * Built at runtime from the ServiceMap passed to the factory, looked up under
    * INTERFACE_INFO_LOOKUP_SID.
    */
   private static final FieldExtractorDefinition<ImmutablePair<DeviceSerial, Long>, InterfaceInfo> DEVICE_INTERFACE_TO_INTERFACE_INFO =
      FieldExtractorDefinition.forFactory(input -> buildInterfaceInfoExtractor(input),
         FunctionIdentities.DEVICE_INTERFACE_TO_INTERFACE_INFO, FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID);

   /**
    * Name and abbreviation getters, applied to the InterfaceInfo returned by the lookup service.
    */
   private static final PortableFieldExtractorDefinition<InterfaceInfo, String> INTERFACE_INFO_TO_INTERFACE_NAME =
      PortableFieldExtractorDefinition.extractOrNull(InterfaceInfo::getInterfaceName, FunctionIdentities.INTERFACE_INFO_TO_INTERFACE_NAME,
         false);

   private static final PortableFieldExtractorDefinition<InterfaceInfo, String> INTERFACE_INFO_TO_INTERFACE_ABBREVIATION =
      PortableFieldExtractorDefinition.extractOrNull(InterfaceInfo::getInterfaceAbbreviation,
         FunctionIdentities.INTERFACE_INFO_TO_INTERFACE_ABBREVIATION, false);

   /**
    * Looks up interface info by (device serial, input index widened to long);
    * buildInterfaceInfoExtractor narrows the index back to int for the service.
    */
   public static final FieldExtractorDefinition<DataRecord, InterfaceInfo> IN_INTERFACE_INFO =
      FieldExtractorDefinition.pair(DEVICE_SERIAL, IN_INTERFACE_INDEX_SIGNED).andThen(DEVICE_INTERFACE_TO_INTERFACE_INFO);

   public static final FieldExtractorDefinition<DataRecord, String> IN_INTERFACE_NAME =
      IN_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_NAME);

   public static final FieldExtractorDefinition<DataRecord, String> IN_INTERFACE_ABBREVIATION =
      IN_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_ABBREVIATION);

   public static final FieldExtractorDefinition<DataRecord, InterfaceInfo> OUT_INTERFACE_INFO =
      FieldExtractorDefinition.pair(DEVICE_SERIAL, OUT_INTERFACE_INDEX_SIGNED).andThen(DEVICE_INTERFACE_TO_INTERFACE_INFO);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_INTERFACE_NAME =
      OUT_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_NAME);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_INTERFACE_ABBREVIATION =
      OUT_INTERFACE_INFO.andThen(INTERFACE_INFO_TO_INTERFACE_ABBREVIATION);

   /**
    * Service provider from (interface name, device serial). The name itself comes from the
    * interface-info lookup, so these definitions need that service too.
    */
   public static final FieldExtractorDefinition<DataRecord, String> IN_SERVICE_PROVIDER =
      FieldExtractorDefinition.pair(IN_INTERFACE_NAME, DEVICE_SERIAL).andThen(GeneralFieldExtractorDefinitions.INTERFACE_TO_SERVICE_PROVIDER);

   public static final FieldExtractorDefinition<DataRecord, String> OUT_SERVICE_PROVIDER =
      FieldExtractorDefinition.pair(OUT_INTERFACE_NAME, DEVICE_SERIAL).andThen(GeneralFieldExtractorDefinitions.INTERFACE_TO_SERVICE_PROVIDER);

   // Exported service provider first; otherwise resolved from the interface matching the flow direction
   public static final FieldExtractorDefinition<DataRecord, String> SERVICE_PROVIDER =
      FieldExtractorDefinition.firstSuccessful(
         extractInfoElement(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER),
         FieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(FieldExtractorDefinition.isNull()),
            FieldExtractorDefinition.firstSuccessful(OUT_SERVICE_PROVIDER, IN_SERVICE_PROVIDER),
            FieldExtractorDefinition
               .ifThenElse(FLOW_DIRECTION.andThen(FieldExtractorDefinition.isEqual(NFDataDirection.INGRESS)),
                  IN_SERVICE_PROVIDER,
                  OUT_SERVICE_PROVIDER)))
         .orElseValue("Unknown");

   /**
    * Built from the mapper service; resolves a provider from (output index, border router
    * address).
    */
   private static final FieldExtractorDefinition<ImmutablePair<UnsignedInteger, Ipv4Address>, String> OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER =
      FieldExtractorDefinition.forFactory(
         input -> buildServiceProviderExtractor(input),
         FunctionIdentities.OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER,
         FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);

   /**
    * Uses the mapper result when it gives one. Otherwise, and only when the output index is 0, it
    * uses the trimmed interface description, with an empty description rejected.
    */
   public static final FieldExtractorDefinition<DataRecord, String> PFRV3_SERVICE_PROVIDER =
      PortableFieldExtractorDefinition.pair(OUT_INTERFACE_INDEX, BORDER_ROUTER_IPV4_ADDRESS)
         .andThen(OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER).orElse(
            PortableFieldExtractorDefinition.ifThen(
               OUT_INTERFACE_INDEX.andThen(PortableFieldExtractorDefinition.isEqual(UnsignedInteger.ZERO)),
               INTERFACE_DESCRIPTION.andThen(GeneralFieldExtractorDefinitions.TRIM_SPACES).filterRejectValue("")));

   /**
    * Site name resolved from the record's own exporter id by the mapper service.
    */
   private static final FieldExtractorDefinition<ExporterId, String> EXPORTER_ID_TO_SITE_NAME = FieldExtractorDefinition.forFactory(
      input -> buildSiteExtractorFromMapper(input), FunctionIdentities.EXPORTER_ID_TO_SITE_NAME,
      FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);

   public static final FieldExtractorDefinition<DataRecord, String> EXPORTER_ID_FROM_RECORD_AS_SITE_NAME =
      EXPORTER_ID_FROM_RECORD.andThen(EXPORTER_ID_TO_SITE_NAME);

   /**
    * Source site lookups: the first asks the registered SiteResolver directly, while the second
    * chains it with a SpecialSiteResolver.
    */
   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, DeviceSerial>, String> SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME =
      FieldExtractorDefinition.forFactory(input -> buildSourceSiteNameExtractor(input),
         FunctionIdentities.SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, DeviceSerial>, String> SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition.forFactory(input -> buildSourceSiteNameExtractorWithSpecialResolver(input),
         FunctionIdentities.SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   /**
    * Destination site lookups from (address, next hop), again plain and chained.
    */
   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, Ipv4Address>, String> DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME =
      FieldExtractorDefinition.forFactory(input -> buildDestSiteNameExtractor(input),
         FunctionIdentities.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   private static final FieldExtractorDefinition<ImmutablePair<Ipv4Address, Ipv4Address>, String>
   DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition.forFactory(input -> buildDestSiteNameExtractorWithSpecialResolver(input),
         FunctionIdentities.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME, FieldExtractorSids.SITE_RESOLVER_SID);

   /**
    * Pairs the source site id or address, converted to IPv4, with the serial from the record's own
    * exporter id, then resolves the site name.
    */
   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_SITE_NAME =
      FieldExtractorDefinition
         .pairRO(SOURCE_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS),
            EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL))
         .andThen(SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME);

   /**
    * Same pairing through the chained resolver, falling back to Unknown when nothing resolves.
    */
   public static final FieldExtractorDefinition<DataRecord, String> SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN =
      FieldExtractorDefinition
         .pairRO(SOURCE_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS),
            EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL))
         .andThen(SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN).orElseValue("Unknown");

    private DataRecordFieldExtractorDefinitions() {}
    /**
     * Pairs the destination site id or address, as IPv4, with the IPv4 next hop and resolves
     * through the site resolver.
     */
    public static final FieldExtractorDefinition<DataRecord, String> DEST_SITE_NAME = FieldExtractorDefinition.pairRO(DataRecordFieldExtractorDefinitions.DEST_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS).andThen(DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME);
    /**
     * Chained-resolver form of DEST_SITE_NAME, falling back to Unknown.
     */
    public static final FieldExtractorDefinition<DataRecord, String> DEST_SITE_NAME_OR_INTERNET_UNKNOWN = FieldExtractorDefinition.pairRO(DataRecordFieldExtractorDefinitions.DEST_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS).andThen(DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME_OR_INTERNET_UNKNOWN).orElseValue("Unknown");
    /**
     * Site lookups backed by the WAN service: by device serial here, and by WAN interface address
     * on the next definition.
     */
    private static final FieldExtractorDefinition<DeviceSerial, String> DEVICE_SERIAL_TO_SITE_NAME = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) services -> deviceSerialToSiteNameExtractor((ServiceMap) services),
            FunctionIdentities.DEVICE_SERIAL_TO_SITE_NAME, FieldExtractorSids.WAN_SERVICE_SID);
    private static final FieldExtractorDefinition<Ipv4Address, String> WAN_INTERFACE_ADDRESS_TO_SITE_NAME = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) services -> wanInterfaceAddressToSiteNameExtractor((ServiceMap) services),
            FunctionIdentities.WAN_INTERFACE_ADDRESS_TO_SITE_NAME, FieldExtractorSids.WAN_SERVICE_SID);

    /**
     * Exported exporter site first, otherwise the WAN service's site for the device serial,
     * otherwise Unknown.
     */
    public static final FieldExtractorDefinition<DataRecord, String> EXPORTER_SITE_NAME = FieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_EXPORTER_SITE), DataRecordFieldExtractorDefinitions.DEVICE_SERIAL.andThen(DEVICE_SERIAL_TO_SITE_NAME)).orElseValue("Unknown");
    /**
     * Exported next-hop site first. Otherwise the next hop, with the invalid placeholder rejected,
     * is resolved as a WAN interface address; failing that, Unknown.
     */
    public static final FieldExtractorDefinition<DataRecord, String> NEXT_HOP_SITE_NAME = FieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS.filterRejectValue(NFResources.INVALID_NEXT_HOP_IPV4_ADDRESS).andThen(WAN_INTERFACE_ADDRESS_TO_SITE_NAME)).orElseValue("Unknown");
    /**
     * WAN test for a (device serial, int interface index) pair, built from the WAN interface
     * resolver.
     */
    private static final FieldExtractorDefinition<ImmutablePair<DeviceSerial, Integer>, Boolean> IS_DEVICE_INTERFACE_WAN = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) services -> isWanInterfaceExtractor((ServiceMap) services),
            FunctionIdentities.DEVICE_INTERFACE_TO_INTERFACE_INFO, FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID);
    /**
     * Input and output WAN tests, using the serial from the record's own exporter id and the
     * int-narrowed interface index.
     */
    public static final FieldExtractorDefinition<DataRecord, Boolean> IS_IN_INTERFACE_WAN = FieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL), DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX_SIGNED_TRUNCATED).andThen(DataRecordFieldExtractorDefinitions.IS_DEVICE_INTERFACE_WAN);
    public static final FieldExtractorDefinition<DataRecord, Boolean> IS_OUT_INTERFACE_WAN = FieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL), DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX_SIGNED_TRUNCATED).andThen(IS_DEVICE_INTERFACE_WAN);

    /**
     * Builds a definition bound to one options query result; the per-exporter mapping is taken
     * from that result when this method runs, not at extraction time.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> extractWirelessSsidOrMappedSsid(FlowOptionsDevicesQueryResult flowOptionsQueryResult) {
        ValidationUtils.checkNull(flowOptionsQueryResult);

        PortableFieldExtractorDefinition<ImmutablePair<ExporterId, UnsignedShort>, String> extractSsidFromSsidId = extractSsidFromMappedSsidId(flowOptionsQueryResult);

        // Prefer the SSID carried in the record, otherwise map the SSID id through the exporter's options
        return DataRecordFieldExtractorDefinitions.WIRELESS_SSID.orElse(PortableFieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD, DataRecordFieldExtractorDefinitions.WLAN_SSID_ID).andThen(extractSsidFromSsidId));
    }

    /**
     * Resolves the SSID-id-to-SSID options type, takes each exporter's entries for it from the
     * query result and returns a lookup over them; when no exporter has entries it returns
     * extractNull.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<ExporterId, UnsignedShort>, String> extractSsidFromMappedSsidId(FlowOptionsDevicesQueryResult flowOptionsQueryResult) {
        ValidationUtils.checkNull(flowOptionsQueryResult);

        // The options type is looked up by its display name, so this string must match the name
        // registered with FlowOptionsTypeManager.
        FlowOptionsType<String> flowOptionsType = FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowOptionsType("Wireless SSID ID to SSID");

        ImmutableMap<ExporterId, ImmutableMap<Object, NetFlowEntry>> devicesOptionsTypesMap = flowOptionsQueryResult.getExporterIdSingleOptionTypeMap(flowOptionsType);

        if (!devicesOptionsTypesMap.isEmpty()) {
            // The lambda captures the map and the options type, and lookupSsid does the per-record
            // lookup.
            return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) pair -> lookupSsid(devicesOptionsTypesMap, flowOptionsType, (ImmutablePair) pair), FunctionIdentities.SSID_FROM_MAPPED_SSID_ID);
        } else {
            return PortableFieldExtractorDefinition.extractNull();
        }
    }

    /**
     * Builds an input-index definition that may replace the exported index using per-device maps.
     * The lambda captures the maps themselves, so later changes to them are seen by the
     * definition.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> extractAdjustedInputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap, final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerialToIpAddressesMap);

        // Feeds the triple (input index, source IPv4, device serial) to adjustInputInterfaceIndex.
        return PortableFieldExtractorDefinition.tripleROO(DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX, DataRecordFieldExtractorDefinitions.SOURCE_IPV4_ADDRESS, DataRecordFieldExtractorDefinitions.DEVICE_SERIAL).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) triple -> adjustInputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap, (ImmutableTriple) triple), FunctionIdentities.GET_ADJUSTED_INPUT_INTERFACE_INDEX));
    }

    /**
     * Output counterpart, which uses the destination IPv4 address to adjust the output index.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> extractAdjustedOutputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap, final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerialToIpAddressesMap);

        return PortableFieldExtractorDefinition.tripleROO(DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX, DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS, DataRecordFieldExtractorDefinitions.DEVICE_SERIAL).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) triple -> adjustOutputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap, (ImmutableTriple) triple), FunctionIdentities.GET_ADJUSTED_OUTPUT_INTERFACE_INDEX));
    }

    /**
     * Average of an AVC sum over its count; NaN results are rejected.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Float> extractAverageAvcMetricFloat(final PortableFieldExtractorDefinition<DataRecord, Long> avcSumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);

        // The count is adjusted by adjustAvcTimeSumCount before dividing. The division helper
        // signals an impossible average with NaN, and the final filter drops it.
        return PortableFieldExtractorDefinition.pair(avcSumMetricExtractor, avcCountFieldExtractor).andThen(ADJUST_AVC_TIME_SUM_COUNT_PAIR).andThen(GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN).filterRejectValue(Float.NaN);
    }

    /**
     * Average of an AVC sum over its count; NaN results are rejected.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Double> extractAverageAvcMetricDouble(final PortableFieldExtractorDefinition<DataRecord, Long> avcSumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);

        return PortableFieldExtractorDefinition.pair(avcSumMetricExtractor, avcCountFieldExtractor).andThen(ADJUST_AVC_TIME_SUM_COUNT_PAIR).andThen(GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN).filterRejectValue(Double.NaN);
    }

    /**
     * General average of a sum over a count of any Number type, computed by computeAverage: 900
     * over 3 gives 300.0.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Double> extractAverageMetric(final PortableFieldExtractorDefinition<DataRecord, ? extends Number> sumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, ? extends Number> countFieldExtractor) {
        ValidationUtils.checkAllNull(sumMetricExtractor, countFieldExtractor);

        return PortableFieldExtractorDefinition.pair(sumMetricExtractor, countFieldExtractor).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) metricPair -> computeAverage((ImmutablePair) metricPair), FunctionIdentities.EXTRACT_AVERAGE_METRIC));
    }

    /**
     * Builds a presence test for an element that checks the IPFIX or NetFlow v9 variant according
     * to each record's flow version.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Boolean> hasInfoElement(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);

        // Both variants are resolved once here, outside the lambda, so each record costs only a
        // version test and an id check.
        InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement);
        InfoElement<?> netflowInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement);

        // The identity list holds the shared identity and the element itself.
        return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) record -> hasInfoElementForVersion(ipfixInfoElement, netflowInfoElement, (DataRecord) record), Arrays.asList(FunctionIdentities.DATA_RECORD_HAS_INFO_ELEMENT, infoElement));
    }

    /**
     * Name-to-application converter for one source type; prefilterAccept drops empty names before
     * the conversion runs.
     */
    public static PortableFieldExtractorDefinition<String, DerivedApplication> applicationNameToDerivedApplication(ApplicationSourceType applicationSourceType) {
        ValidationUtils.checkNull(applicationSourceType);

        return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) name -> toDerivedApplication(applicationSourceType, (String) name), Arrays.asList(FunctionIdentities.APPLICATION_NAME_TO_DERIVED_APPLICATION, applicationSourceType)).prefilterAccept(GeneralFieldExtractorDefinitions.IS_NOT_EMPTY_STRING);
    }

    /**
     * Core leaf builder: wraps a DataRecordInfoElementExtractor for the element and declares the
     * NetFlow and IPFIX element ids it reads, using a null id for a version that has no variant.
     */
    public static <T> PortableFieldExtractorDefinition<DataRecord, T> extractInfoElement(final InfoElement<T> infoElement) {
        ValidationUtils.checkNull(infoElement);

        final DataRecordInfoElementExtractor<T> extractor = new DataRecordInfoElementExtractor<>(infoElement);
        final InfoElement<T> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<T> ipfixInfoElement = extractor.getIpfixInfoElement();

        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    /**
     * Same construction, but the extractor returns the element's raw bytes, for elements decoded
     * later such as the layer-2 segment id.
     */
    public static PortableFieldExtractorDefinition<DataRecord, ImmutableByteBuffer> extractByteBuffer(final InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);

        final DataRecordInfoElementByteBufferExtractor extractor = new DataRecordInfoElementByteBufferExtractor(infoElement);
        final InfoElement<?> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<?> ipfixInfoElement = extractor.getIpfixInfoElement();

        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    /**
     * Same construction, but the extractor returns the element's values as a list, which the
     * overloaded host element uses.
     */
    public static <T> PortableFieldExtractorDefinition<DataRecord, List<T>> extractOverloadedInfoElement(final InfoElement<T> infoElement) {
        ValidationUtils.checkNull(infoElement);

        final DataRecordOverloadedInfoElementExtractor<T> extractor = new DataRecordOverloadedInfoElementExtractor<>(infoElement);
        final InfoElement<T> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<T> ipfixInfoElement = extractor.getIpfixInfoElement();

        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    // Builds the WAN-interface check for a (device serial, interface index) pair from the resolver service
    private static Extractor isWanInterfaceExtractor(ServiceMap services) {
        // The resolver is fetched once per build and captured; each evaluation passes the serial
        // and the int index.
        WanInterfaceResolver resolver = services.get(FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID);
        return Extractor.extractOrNull((ImmutablePair<DeviceSerial, Integer> serialIfIndex) -> resolver.isWanInterface(serialIfIndex.getFirst(),
                serialIfIndex.getSecond()));
    }

    // Builds the WAN interface address to site name lookup from the WAN service
    private static Extractor wanInterfaceAddressToSiteNameExtractor(ServiceMap services) {
        // Captures the WAN service and resolves a site from a WAN interface address.
        WanService wanService = services.get(FieldExtractorSids.WAN_SERVICE_SID);
        return Extractor.extractOrNull(wanService::getSiteNameFromWanInterfaceIp);
    }

    // Builds the device serial to site name lookup from the WAN service
    private static Extractor deviceSerialToSiteNameExtractor(ServiceMap services) {
        WanService wanService = services.get(FieldExtractorSids.WAN_SERVICE_SID);
        return Extractor.extractOrNull(wanService::getSiteNameForDevice);
    }

    /**
     * Tags passed with each custom function as its identity. hasInfoElement and
     * applicationNameToDerivedApplication put a tag in a list together with their argument.
     */
    private enum FunctionIdentities {
        LONG_PAIR_SECOND_MINUS_FIRST,
        FLOAT_PAIR_FIRST_DIVIDED_BY_SECOND,
        DATA_RECORD_GET_EXPORTER_ID,
        DATA_RECORD_GET_FLOW_VERSION,
        DATA_RECORD_GET_TIME_MILLIS,
        DATA_RECORD_GET_SYSTEM_TIME_MILLIS,
        DATA_RECORD_GET_SYSTEM_UPTIME_MILLIS,
        IS_FLOW_VERSION_IPFIX,
        CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS,
        CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS,
        CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS,
        CALCULATE_BIT_RATE_PER_MILLI,
        CALCULATE_PACKET_RATE_PER_MILLI,
        PROTOCOL_VERSION_TO_CASE_INDEXES,
        SWITCH_DEST_ADDRESS_BY_PROTOCOL_VERSION,
        TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE,
        UNSIGNED_BYTE_TO_NF_DATA_DIRECTION,
        DSCP_TO_APP_GROUP_NAME,
        DSCP_BYTE_TO_TOS_BYTE,
        TOS_BYTE_TO_DSCP_BYTE,
        DSCP_VALUE_TO_DSCP,
        PROTOCOL_VALUE_TO_PROTOCOL,
        PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL,
        IS_VALID_MEDIANET_UINT,
        IS_VALID_MEDIANET_PACKET_lOSS,
        UNSIGNED_BYTE_TO_POLLING_STATUS,
        DATA_RECORD_HAS_INFO_ELEMENT,
        GET_ADJUSTED_INPUT_INTERFACE_INDEX,
        GET_ADJUSTED_OUTPUT_INTERFACE_INDEX,
        ADJUST_AVC_TIME_SUM_COUNT_PAIR,
        IS_BYTE_BUFFER_HTTP_HOST,
        EXTRACT_AVERAGE_METRIC,
        IS_BYTE_BUFFER_SSL_COMMON_NAME,
        PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN,
        PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER,
        STRING_TO_APPLICATION_SOURCE_TYPE,
        APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION,
        APPLICATION_NAME_TO_DERIVED_APPLICATION,
        IS_APPLICATION_NAME_CLASSIFIED,
        DEVICE_POLL_WAS_SUCCESSFUL,
        IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT,
        IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC,
        DEVICE_INTERFACE_TO_INTERFACE_INFO,
        INTERFACE_INFO_TO_INTERFACE_NAME,
        INTERFACE_INFO_TO_INTERFACE_ABBREVIATION,
        OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER,
        EXPORTER_ID_TO_SITE_NAME,
        SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME,
        DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME,
        DEVICE_SERIAL_TO_SITE_NAME,
        WAN_INTERFACE_ADDRESS_TO_SITE_NAME,
        SSID_FROM_MAPPED_SSID_ID,
        IS_VALID_LONG
    }

    /**
     * Chains the registered resolver with a SpecialSiteResolver, then resolves the destination
     * site from (address, next hop).
     */
    private static Extractor buildDestSiteNameExtractorWithSpecialResolver(ServiceMap services) {
        SiteResolver originalSiteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        SiteResolver siteResolver = new ChainedSiteResolver(originalSiteResolver, new SpecialSiteResolver());
        return Extractor.extractOrNull((ImmutablePair addressNextHop) ->
                siteResolver.resolveDestSiteName((Ipv4Address) addressNextHop.getFirst(),
                        (Ipv4Address) addressNextHop.getSecond()));
    }

    /**
     * Plain destination lookup using the registered resolver as is.
     */
    private static Extractor buildDestSiteNameExtractor(ServiceMap services) {
        SiteResolver siteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        return Extractor.extractOrNull((ImmutablePair addressNextHop) ->
                siteResolver.resolveDestSiteName((Ipv4Address) addressNextHop.getFirst(),
                (Ipv4Address) addressNextHop.getSecond()));
    }

    /**
     * Source counterpart: the chained resolver, resolving from (address, device serial).
     */
    private static Extractor buildSourceSiteNameExtractorWithSpecialResolver(ServiceMap services) {
        SiteResolver originalSiteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        SiteResolver siteResolver = new ChainedSiteResolver(originalSiteResolver, new SpecialSiteResolver());
        return Extractor.extractOrNull((ImmutablePair addressSerial) ->
                siteResolver.resolveSourceSiteName((Ipv4Address) addressSerial.getFirst(),
                        (DeviceSerial) addressSerial.getSecond()));
    }

    /**
     * Plain source lookup using the registered resolver as is.
     */
    private static Extractor buildSourceSiteNameExtractor(ServiceMap services) {
        SiteResolver siteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        return Extractor.extractOrNull((ImmutablePair addressSerial) ->
                siteResolver.resolveSourceSiteName((Ipv4Address) addressSerial.getFirst(),
                (DeviceSerial) addressSerial.getSecond()));
    }

    /**
     * Delegates the exporter-id-to-site lookup to the mapper service.
     */
    private static Extractor buildSiteExtractorFromMapper(ServiceMap services) {
        Pfrv3FieldsToLaSemanticsMapper mapper = services.get(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);
        return Extractor.extractOrNull(mapper::resolveSite);
    }

    /**
     * Unpacks (output index, border router address) for the mapper's provider lookup.
     */
    private static Extractor buildServiceProviderExtractor(ServiceMap services) {
        Pfrv3FieldsToLaSemanticsMapper mapper = services.get(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);
        return Extractor.extractOrNull((ImmutablePair interfaceAddress) ->
                mapper.resolveServiceProvider((UnsignedInteger) interfaceAddress.getFirst(),
                        (Ipv4Address) interfaceAddress.getSecond()));
    }

    private static Extractor buildInterfaceInfoExtractor(ServiceMap services) {
        InterfaceInfoLookup interfaceInfoLookup = services.get(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID);
        // The Long index is narrowed to int for the lookup, so indexes above 2,147,483,647 wrap to
        // negative values.
        return Extractor.extractOrNull((ImmutablePair pair) ->
                interfaceInfoLookup.lookup((DeviceSerial) pair.getFirst(), (int) ((Long) pair.getSecond()).longValue()));
    }

    /**
     * RTP when the engine id is 0 and the SSRC is non-zero: (0, 12345) is RTP, while (0, 0) and
     * (3, 12345) are not.
     */
    private static Boolean isRtpByEngineIdAndSsrc(ImmutablePair engineIdSsrc) {
        return (((Byte) engineIdSsrc.getFirst()) == 0x00) && ((Long) engineIdSsrc.getSecond()) != 0L;
    }

    /**
     * Builds an endpoint from the pair's address and port.
     */
    private static IpAddressPort toIpAddressPort(ImmutablePair addressPort) {
        return new IpAddressPort((IpAddress) addressPort.getFirst(), (Integer) addressPort.getSecond());
    }

    /**
     * Gives null when the record carries none of the CPU, poll-error or memory elements, so
     * records without poll data get no answer. Otherwise the poll succeeded unless its error
     * equals the device-down code.
     */
    private static Boolean isDevicePollSuccessful(DataRecord datarecord) {
        if (!datarecord.hasInfoElementId(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId())
                && !datarecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())
                && !datarecord.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId())) {
            return null;
        }
        try {
            Integer value = datarecord.readFieldValueOrNull(SnmpInfoElements.DEVICE_POLL_ERROR);
            // A missing poll error counts as success, so a record with only the CPU element gives
            // true.
            return (value == null || value != SnmpPollErrorCode.DEVICE_DOWN_ERROR.getValue());
        } catch (InvalidDataException e) {
            // An unreadable poll-error value is logged and gives null instead of failing the
            // extraction.
            LOGGER.error("Unable to get int value from device availability data record", e);
        }
        return null;
    }

    private static DerivedApplication toDerivedApplication(ApplicationSourceType applicationSourceType, String name) {
        return new DerivedApplication(name, applicationSourceType);
    }

    private static DerivedApplication pairToDerivedApplication(ImmutablePair pair) {
        return new DerivedApplication((String) pair.getFirst(), (ApplicationSourceType) pair.getSecond());
    }

    /**
     * Resolves the source type by its constant name.
     */
    private static ApplicationSourceType parseApplicationSourceType(String sourceTypeString) {
        try {
            // valueOf needs the exact constant name, case included; an unknown name lands in the
            // catch and gives null.
            return ApplicationSourceType.valueOf(sourceTypeString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Any flow version other than IPFIX uses the NetFlow v9 variant, and a missing variant gives
     * false.
     */
    private static Boolean hasInfoElementForVersion(InfoElement ipfixInfoElement, InfoElement netflowInfoElement, DataRecord record) {
        InfoElement<?> ie = (record.getFlowVersion() == FlowVersion.IPFIX) ? ipfixInfoElement : netflowInfoElement;
        return (ie != null) && record.hasInfoElementId(ie.getId());
    }

    private static PollingStatus toPollingStatus(UnsignedByte value) {
        return PollingStatus.fromByte(value.getUnsignedValue());
    }

    private static Boolean isVxlanField(ParsedLayer2SegmentIdField field) {
        return field.getEncapsulationType() == Layer2OverlayNetworkEncapsulationTypes.VXLAN.getValue();
    }

    /**
     * True when the buffer begins with the SSL common-name pattern.
     */
    private static Boolean isSslCommonNameBuffer(ByteBuffer buffer) {
        return buffer.startsWith(NetFlowEntryBusinessLogic.SSL_COMMON_NAME_PATTERN);
    }

    /**
     * True when the buffer begins with the HTTP host pattern.
     */
    private static Boolean isHttpHostBuffer(ByteBuffer buffer) {
        return buffer.startsWith(NetFlowEntryBusinessLogic.HTTP_HOST_PATTERN);
    }

    /**
     * Compute metric/count to find average value.
     *
     * Null is returned if the metric or the count is missing, or if the count is 0.
     *
     * @return the average value, or null if it can't be computed
     */
    private static Double computeAverage(ImmutablePair metricPair) {
        final Number metric = (Number) metricPair.getFirst();
        final Number countField = (Number) metricPair.getSecond();

        // Metric 900 and count 3 give 300.0; a count of 0 stops here, before the division.
        if (metric != null && countField != null && countField.longValue() != 0) {
            return metric.doubleValue() / countField.doubleValue();
        }
        return null;
    }

    /**
     * Replaces the count with NFUtils.adjustAvcCount(sum, count) when both values are present.
     */
    private static ImmutablePair adjustAvcTimeSumCount(ImmutablePair pair) {
        final Long first;
        final Long second;
        if ((first = (Long) pair.getFirst()) != null) {
            if ((second = (Long) pair.getSecond()) != null) {
                final long count = NFUtils.adjustAvcCount(first, second);
                return new ImmutablePair(first, count);
            }
        }
        // A pair with a missing element is returned unchanged, so the division step that follows
        // still sees the gap.
        return pair;
    }

    /**
     * Rejects the -1 and 65535 values and lets all others pass.
     */
    private static Boolean isValidMedianetUint(UnsignedInteger value) {
        return value.getUnsignedValue() != -1 && value.getUnsignedValue() != 65535;
    }

    /**
     * Rejects only the -1 value.
     */
    private static Boolean isValidUnsignedInt(UnsignedInteger value) {
        return value.getUnsignedValue() != -1;
    }

    /**
     * Swaps the exported output index for the one InterfaceInfoHelper derives from the destination
     * address, when the address, the serial and both per-device maps are present; otherwise the
     * exported index is returned as is.
     */
    private static UnsignedInteger adjustOutputInterfaceIndex(Map deviceSerialToInterfaceInfoMap,
                                                              Map deviceSerialToIpAddressesMap,
                                                              ImmutableTriple triple) {
        final UnsignedInteger originalIndex = (UnsignedInteger) triple.getFirst();
        final Ipv4Address destIp = (Ipv4Address) triple.getSecond();
        final DeviceSerial deviceSerial = (DeviceSerial) triple.getThird();
        if (destIp != null && deviceSerial != null) {
            final OpenIntObjectHashMap interfaceInfoMap = (OpenIntObjectHashMap) deviceSerialToInterfaceInfoMap.get(deviceSerial);
            if (interfaceInfoMap != null) {
                final OpenIntIntHashMap interfaceIpAddresses = (OpenIntIntHashMap) deviceSerialToIpAddressesMap.get(deviceSerial);
                if (interfaceIpAddresses != null) {
                    // The helper receives the exported index, the device's address and
                    // interface-info maps, and the address as an int.
                    final int adjustedIndex = InterfaceInfoHelper.getInterfaceIndex(
                            originalIndex.getUnsignedValue(), interfaceIpAddresses, interfaceInfoMap, destIp.getValue()
                    );
                    return new UnsignedInteger(adjustedIndex);
                }
            }
        }
        return originalIndex;
    }

    /**
     * Input counterpart, which uses the source address to derive the index.
     */
    private static UnsignedInteger adjustInputInterfaceIndex(Map deviceSerialToInterfaceInfoMap,
                                                             Map deviceSerialToIpAddressesMap,
                                                             ImmutableTriple triple) {
        final UnsignedInteger originalIndex = (UnsignedInteger) triple.getFirst();
        final Ipv4Address sourceIp = (Ipv4Address) triple.getSecond();
        final DeviceSerial deviceSerial = (DeviceSerial) triple.getThird();
        if (sourceIp != null && deviceSerial != null) {
            final OpenIntObjectHashMap interfaceInfoMap = (OpenIntObjectHashMap) deviceSerialToInterfaceInfoMap.get(deviceSerial);
            if (interfaceInfoMap != null) {
                final OpenIntIntHashMap interfaceIpAddresses = (OpenIntIntHashMap) deviceSerialToIpAddressesMap.get(deviceSerial);
                if (interfaceIpAddresses != null) {
                    final int adjustedIndex = InterfaceInfoHelper.getInterfaceIndex(
                            originalIndex.getUnsignedValue(), interfaceIpAddresses, interfaceInfoMap, sourceIp.getValue()
                    );
                    return new UnsignedInteger(adjustedIndex);
                }
            }
        }
        return originalIndex;
    }

    /**
     * Delegates to StandardIpProtocol.getEnumOrNullForValue with the protocol number as an int.
     */
    private static StandardIpProtocol toStandardIpProtocol(UnsignedByte value) {
        return StandardIpProtocol.getEnumOrNullForValue(value.intValue());
    }

    /**
     * Wraps the protocol number in a new IpProtocol.
     */
    private static IpProtocol toIpProtocol(UnsignedByte value) {
        return new IpProtocol(value.intValue());
    }

    private static Dscp toDscp(Byte value) {
        return Dscp.forValue(value);
    }

    private static Byte tosByteToDscpByte(Byte value) {
        // Masks to 0-255 before shifting so a negative byte does not sign-extend: TOS -72 (0xB8)
        // becomes 184 >> 2 = 46, whereas -72 >> 2 would give -18.
        return (byte) ((value & 0xff) >> 2);
    }

    /**
     * Shifts DSCP into the upper six bits: 46 << 2 = 184, stored as byte -72, with bits above the
     * eighth dropped by the cast.
     */
    private static Byte dscpByteToTosByte(Byte value) {
        return (byte) (value << 2);
    }

    private static Extractor buildDscpToAppGroupExtractor(ServiceMap services) {
        // The map is fetched from the services under the DSCP SID and wrapped as a map lookup.
        ImmutableMap<Byte, String> dscpToAppGroup = services.get(FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID);
        return GeneralExtractors.mapGet(dscpToAppGroup);
    }

    /**
     * Maps the unsigned direction value through NFDataDirection.getEnumFromFlowValue.
     */
    private static NFDataDirection toNfDataDirection(UnsignedByte value) {
        return NFDataDirection.getEnumFromFlowValue(value.getUnsignedValue());
    }

    private static Integer protocolVersionToCaseIndex(Byte protocolVersion) {
        switch (protocolVersion) {
            case IP_PROTOCOL_V4:
                return 0;
            case IP_PROTOCOL_V6:
                return 1;
            default:
                return null;
        }
    }

    /**
     * Looks up the exporter's options, then the entry keyed by the SSID id, then the SSID string
     * through the options type's value processor; a missing step gives null.
     */
    private static String lookupSsid(ImmutableMap devicesOptionsTypesMap, FlowOptionsType flowOptionsType,
                                     ImmutablePair pair) {
        ExporterId exporterId = (ExporterId)pair.getFirst();
        final Map<Object, NetFlowEntry> nfEntryMap = (Map<Object, NetFlowEntry>) devicesOptionsTypesMap.get(exporterId);
        if (nfEntryMap != null) {
            UnsignedShort ssidId = (UnsignedShort)pair.getSecond();
            // Keys are FFDefaultShortValue objects, so the id has to be wrapped the same way for
            // the lookup to match.
            final NetFlowEntry nfEntry = nfEntryMap.get(new FFDefaultShortValue(ssidId.getUnsignedValue()));
            if (nfEntry != null) {
                final String ssid = (String) flowOptionsType.getFlowOptionsTypeValueProcessor().getValue(nfEntry);
                if (ssid != null) {
                    // Trimmed like WIRELESS_SSID, which trims the exported SSID.
                    return ssid.trim();
                }
            }
        }
        return null;
    }

    private static Double computePacketRate(ImmutablePair pair) {
        return Algorithms.computePacketRate((Long) pair.getFirst(), (Long) pair.getSecond());
    }

    /**
     * Unboxes bytes and duration; a duration of 0 or less gives 0 without reaching
     * NFUtils.computeBitRate.
     */
    private static Float computeBitRate(ImmutablePair pair) {
        long bytes = (Long) pair.getFirst();
        long duration = (Long) pair.getSecond();
        return duration > 0L ? NFUtils.computeBitRate(bytes, duration) : 0f;
    }

    /**
     * first + (second - third): 5,000 + (1,700,000 - 10,000) = 1,695,000.
     */
    private static Long firstPlusSecondMinusThird(ImmutableTriple t) {
        return (Long) t.getFirst() + ((Long) t.getSecond() - (Long) t.getThird());
    }

    /**
     * Same arithmetic as firstPlusSecondMinusThird, used for the last-switched calculation.
     */
    private static Long firstPlusSecondMinusThirdSecondVariant(ImmutableTriple t) {
        return (Long) t.getFirst() + ((Long) t.getSecond() - (Long) t.getThird());
    }

    /**
     * first - (third - second): 1,000,000 - (8,000 - 5,000) = 997,000.
     */
    private static Long firstMinusDiffOfThirdAndSecond(ImmutableTriple t) {
        return (Long) t.getFirst() - ((Long) t.getThird() - (Long) t.getSecond());
    }

    private static Boolean isIpfix(FlowVersion version) {
        return version == FlowVersion.IPFIX;
    }

    /**
     * Record getters wrapped by the header-time definitions near the top.
     */
    private static Long getSystemUptimeMillis(DataRecord record) {
        return record.getSystemUptimeMillis();
    }

    private static Long getSystemTimeMillis(DataRecord record) {
        return record.getSystemTimeMillis();
    }

    private static Long getTimeMillis(DataRecord record) {
        return record.getTimeMillis();
    }

    private static FlowVersion getFlowVersion(DataRecord record) {
        return record.getFlowVersion();
    }

    /**
     * Unboxes both elements, so the result is end minus start for a (start, end) pair.
     */
    private static Long secondMinusFirst(ImmutablePair pair) {
        return (Long) pair.getSecond() - (Long) pair.getFirst();
    }
}
