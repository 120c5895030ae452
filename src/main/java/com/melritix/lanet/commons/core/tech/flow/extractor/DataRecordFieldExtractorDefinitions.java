package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Field extractor definitions that map data records to typed values such as exporter,
 * flow version, times, counters and rates.
 */
public final class DataRecordFieldExtractorDefinitions {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int IP_PROTOCOL_V4 = 4;
    private static final int IP_PROTOCOL_V6 = 6;

    /**
     * The intersection cast with Serializable makes the lambda serializable, and the
     * FunctionIdentities constant pairs it with a fixed identity. Every extractor built from a
     * lambda in this class follows this pattern.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, Long> LONG_PAIR_SECOND_MINUS_FIRST = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutablePair<Long, Long>, Long> & Serializable) (value) -> longPairSecondMinusFirst(value)),
            FunctionIdentities.LONG_PAIR_SECOND_MINUS_FIRST);

    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_RECORD = PortableFieldExtractorDefinition.extractOrNull(
            DataRecord::getExporterId,
            FunctionIdentities.DATA_RECORD_GET_EXPORTER_ID,
            false);

    public static final PortableFieldExtractorDefinition<DataRecord, String> EXPORTER_ID_FROM_RECORD_AS_STRING = EXPORTER_ID_FROM_RECORD
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> EXPORTER_ID_FROM_RECORD_AS_BYTES = EXPORTER_ID_FROM_RECORD
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> EXPORTER_ID_FROM_FIELD_AS_BYTES = extractInfoElement(SnmpInfoElements.EXPORTER_ID);

    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_FIELD =
            EXPORTER_ID_FROM_FIELD_AS_BYTES
                    .andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_EXPORTER_ID);

    /**
     * The exporter id carried as a field wins over the record's own exporter id. Swapping the
     * order changes which id is reported when both exist.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_ANY =
            PortableFieldExtractorDefinition.firstSuccessful(EXPORTER_ID_FROM_FIELD, EXPORTER_ID_FROM_RECORD);

    /**
     * The device serial inherits the field-first preference of EXPORTER_ID_FROM_ANY.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DeviceSerial> DEVICE_SERIAL = EXPORTER_ID_FROM_ANY
            .andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL);

    /**
     * One flow version extractor feeds the string and label forms and also the IPFIX test that
     * selects how switched times are computed.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, FlowVersion> FLOW_VERSION = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, FlowVersion> & Serializable) (value) -> getFlowVersion(value)),
            FunctionIdentities.DATA_RECORD_GET_FLOW_VERSION,
            false);

    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_VERSION_STRING = FLOW_VERSION
            .andThen(GeneralFieldExtractorDefinitions.OBJECT_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_VERSION_LABEL = FLOW_VERSION
            .andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> TIME_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<DataRecord, Long> & Serializable) (value) -> getTimeMillis(value)),
            FunctionIdentities.DATA_RECORD_GET_TIME_MILLIS,
            false);

    /**
     * Days are derived from TIME_MILLIS, so they are absent whenever the record time is absent.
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
     * Switched times are relative values widened from unsigned integers to long, so no negative
     * values arise from the top bit.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, Long> FIRST_SWITCHED_MILLIS_RELATIVE = extractInfoElement(SnmpInfoElements.FIRST_SWITCHED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    private static final PortableFieldExtractorDefinition<DataRecord, Long> LAST_SWITCHED_MILLIS_RELATIVE = extractInfoElement(SnmpInfoElements.LAST_SWITCHED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    /**
     * This serves as the condition for both switched-time extractors, so its result decides which
     * calculation branch runs.
     */
    private static final PortableFieldExtractorDefinition<FlowVersion, Boolean> IS_FLOW_VERSION_IPFIX = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<FlowVersion, Boolean> & Serializable) (value) -> isFlowVersionIpfix(value)),
            FunctionIdentities.IS_FLOW_VERSION_IPFIX,
            false);

    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> calculateIpfixFirstSwitchedMillis(value)),
            FunctionIdentities.CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS);

    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> calculateNetflowFirstSwitchedMillis(value)),
            FunctionIdentities.CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS);

    private static final PortableFieldExtractorDefinition<ImmutableTriple<Long, Long, Long>, Long> CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS = PortableFieldExtractorDefinition.extractOrNull(
            ((SerializableFunction<ImmutableTriple<Long, Long, Long>, Long> & Serializable) (value) -> calculateNetflowLastSwitchedMillis(value)),
            FunctionIdentities.CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS);

    /**
     * IPFIX records take the first branch, fed system time plus both relative switched times.
     * Other versions try the relative first-switched time with record time and uptime, and fall
     * back to the bare relative value if that fails. The triple order is positional for the
     * calculation, so reordering its members changes the result.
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
     * In the IPFIX branch the result is the first triple element, SYSTEM_TIME_MILLIS, so the two
     * relative times never reach the value. The non-IPFIX branch mirrors FIRST_SWITCHED_MILLIS but
     * starts from the relative last-switched time.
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
     * The start time falls through computed first-switched, then the millisecond create time, then
     * whole seconds scaled to milliseconds, then the record time. For example, 1_700_000_000 s
     * becomes 1_700_000_000_000 ms, well inside long range. TIME_MILLIS is last, so any record
     * with a time yields a start.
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
     * This uses the same fallback order as FLOW_START_TIME_MILLIS but with end fields. Keep both
     * chains aligned so start and end come from matching sources.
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
     * The duration field is used as is when present. Otherwise the relative pair is tried before
     * the absolute pair, and the second value minus the first gives the duration. For example,
     * first 5_000 and last 12_500 give 7_500 ms. Both members of a pair come from the same clock,
     * so they must not be mixed.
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
     * This is integer division, so fractions are dropped: 7_500 ms gives 7 s.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_DURATION_SECONDS =
            FLOW_DURATION_MILLIS.andThen(GeneralFieldExtractorDefinitions.divide(1_000L));

    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS);

    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_SERVER_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> AVC_SERVER_TRANSPORT_PORT = extractInfoElement(SnmpInfoElements.SERVER_TRANSPORT_PORT);

    /**
     * Widening to Integer keeps the full unsigned port range. For example, 65535 stays 65535
     * instead of turning negative as a short would.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> AVC_SERVER_TRANSPORT_PORT_SIGNED =
            AVC_SERVER_TRANSPORT_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);

    /**
     * Unsigned values are narrowed to signed types here, so values beyond the signed range cannot
     * be represented as they are.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> FLOW_SAMPLER_ID = extractInfoElement(SnmpInfoElements.FLOW_SAMPLER_ID)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Integer> FLOW_SAMPLER_RANDOM_INTERVAL = extractInfoElement(SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Integer> SAMPLING_INTERVAL = extractInfoElement(SnmpInfoElements.SAMPLING_INTERVAL)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_PACKETS = extractInfoElement(SnmpInfoElements.IN_PKTS);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> OUT_PACKETS = extractInfoElement(SnmpInfoElements.OUT_PKTS);

    /**
     * Outgoing packets are preferred and incoming packets are used only when the outgoing field
     * yields nothing.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> PACKETS = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_PACKETS,
            IN_PACKETS);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_PACKETS_SIGNED_TRUNCATED = IN_PACKETS
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_PACKETS_SIGNED_TRUNCATED = OUT_PACKETS
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * This keeps the same out-then-in order as PACKETS so the signed and unsigned counts agree.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> PACKETS_SIGNED_TRUNCATED = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_PACKETS_SIGNED_TRUNCATED,
            IN_PACKETS_SIGNED_TRUNCATED);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_BYTES = extractInfoElement(SnmpInfoElements.IN_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> OUT_BYTES = extractInfoElement(SnmpInfoElements.OUT_BYTES);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> IN_PERMANENT_BYTES = extractInfoElement(SnmpInfoElements.IN_PERMANENT_BYTES);

    /**
     * Outgoing bytes come first, then incoming, then permanent incoming bytes.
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

    /**
     * This keeps the same order as BYTES so the signed count matches the unsigned one.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> BYTES_SIGNED_TRUNCATED = PortableFieldExtractorDefinition.firstSuccessful(
            OUT_BYTES_SIGNED_TRUNCATED,
            IN_BYTES_SIGNED_TRUNCATED,
            IN_PERMANENT_BYTES_SIGNED_TRUNCATED);

    /**
     * The pair is positional: bytes first, duration in milliseconds second.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, Float> CALCULATE_BIT_RATE_PER_MILLI =
            PortableFieldExtractorDefinition.extractOrNull(
                    ((SerializableFunction<ImmutablePair<Long, Long>, Float> & Serializable) (value) -> calculateBitRatePerMilli(value)),
                    FunctionIdentities.CALCULATE_BIT_RATE_PER_MILLI);

    // A zero duration is replaced by one second to avoid dividing by zero
    public static final PortableFieldExtractorDefinition<DataRecord, Float> BIT_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
            BYTES_SIGNED_TRUNCATED,
            FLOW_DURATION_MILLIS
                    .filterRejectValue(0L)
                    .orElseValue(1000L)
    )
            .andThen(CALCULATE_BIT_RATE_PER_MILLI);
}
