package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Definitions here reference one another, and static finals are initialised in textual order. A
 * definition must stay below every field it uses, or it will read null during class
 * initialisation.
 */
public final class DataRecordFieldExtractorDefinitions {

    // 0xFFFFFFFF marks an invalid 32-bit counter value
    public static final PortableFieldExtractorDefinition<Long, Boolean> VALID_NF_PACKET_VALUE_FILTER
            = PortableFieldExtractorDefinition.isNotEqual(4294967295L);

    // ART extractors - sums and number of samples
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Priority order matters: the long-lived client sample count is used first, and the
     * new-connection counters are used only when it is absent. Reordering changes the divisor of
     * the client delay average built from this.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Same fallback chain as the server and client variants. It starts from the combined
     * long-lived sample count and ends at the plain new-connection count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Converts the left element of the pair from microseconds to nanoseconds and leaves the right
     * element unchanged. For example, (1500, 3) becomes (1500000, 3). The intersection cast makes
     * the lambda itself Serializable, which a plain lambda would not be.
     */
    public static final PortableFieldExtractorDefinition<ImmutablePair<Long, Long>, ImmutablePair<Long, Long>> ADJUST_AVC_TIME_SUM_COUNT_PAIR = PortableFieldExtractorDefinition
            .extractOrNull(
                    (SerializableFunction<ImmutablePair<Long, Long>, ImmutablePair<Long, Long>> & Serializable) pair -> pair.mapLeft(TimeUnit.MICROSECONDS::toNanos),
                    FunctionIdentities.ADJUST_AVC_TIME_SUM_COUNT_PAIR
            );

    /**
     * The non-long-lived client sum takes precedence over the long-lived one. The 0xFFFFFFFF
     * filter runs after the unsigned conversion, so it compares against the unsigned value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_SUM = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM),
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_SUM)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Unlike the sum, the max has no long-lived fallback. A record without this element yields
     * nothing here.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * This reads only the long-lived sample count, without the new-connection fallback used by the
     * SAMPLES_OR_NEW_CONNECTIONS definitions above.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Server sum with the same precedence as the client sum: the non-long-lived element comes
     * first and the long-lived element is the fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_SUM = PortableFieldExtractorDefinition
            .firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM),
                    extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_SUM)
            ).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Like the client max, this has no long-lived fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Long-lived server sample count only, with no new-connection fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Written with orElse rather than firstSuccessful, but it still prefers the plain network sum
     * over the long-lived one.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NETWORK_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_NETWORK_TIME_SUM)
            .orElse(extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_SUM))
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Network max has no long-lived fallback either.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NETWORK_TIME_MAX = extractInfoElement(SnmpInfoElements.ART_NETWORK_TIME_MAX)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Long-lived network sample count only, with no new-connection fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES = extractInfoElement(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * The total response time sum is extracted on its own. No calculated average in this class
     * uses it.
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
     * This count is the divisor for the calculated application delay below. Changing its source
     * changes that average.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_NUM_RESPONSES_COUNT_DELTA = extractInfoElement(SnmpInfoElements.ART_COUNT_RESPONSES)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * The transaction time sum and the transaction count below are exposed separately. No average
     * is derived from them here.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_TOTAL_TRANSACTION_TIME_SUM = extractInfoElement(SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_TRANSACTIONS = extractInfoElement(SnmpInfoElements.ART_COUNT_TRANSACTIONS)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * Retransmission count passes through the same unsigned conversion and invalid-value filter as
     * the other ART counters.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_RETRANSMISSIONS = extractInfoElement(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG)
            .filterAccept(VALID_NF_PACKET_VALUE_FILTER);

    /**
     * These counters go through the unsigned-long conversion and are not passed through
     * VALID_NF_PACKET_VALUE_FILTER. A value of 0xFFFFFFFF is therefore kept as a normal count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_CONNECTION_LOST = extractInfoElement(SnmpInfoElements.LIVEACTION_CONNECTION_LOST)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * Same unsigned-long handling as the connection-lost counter, with no invalid-value filter.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_CONNECTION_REFUSED = extractInfoElement(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * Same unsigned-long handling, with no invalid-value filter.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_ZERO_WINDOW = extractInfoElement(SnmpInfoElements.LIVEACTION_ZERO_WINDOW)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * Same unsigned-long handling, with no invalid-value filter.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_LIVEACTION_LOW_WINDOW = extractInfoElement(SnmpInfoElements.LIVEACTION_LOW_WINDOW)
            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

    /**
     * Calculated application delay, derived from the server response time sum and the response
     * count. Both inputs have already had 0xFFFFFFFF values filtered out.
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
     * Calculated server network delay. Its divisor is the sample count, or the new-connection
     * count when samples are absent. The sum itself prefers the non-long-lived element.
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
     * Client counterpart of the server calculation above, with the same divisor fallback chain.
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
     * Same inputs as the double variant below, exposed as a float.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Float> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricFloat(AVC_ART_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    /**
     * The average network delay uses the combined network sum and the network
     * samples-or-new-connections count.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.extractAverageAvcMetricDouble(AVC_ART_NETWORK_TIME_SUM
            , AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS);
    /**
     * Built on the double average and then converted by the truncating double-to-long step, so any
     * fractional part does not come from rounding here.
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

}
