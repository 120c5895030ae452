package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.io.Serializable;
import java.util.List;

public final class DataRecordFieldExtractorDefinitions {

	/**
	 * The truncating conversion makes the unsigned byte counter usable as a signed Long.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_BYTES_SIGNED_TRUNCATED = IN_BYTES
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_BYTES_SIGNED_TRUNCATED = OUT_BYTES
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);

	/**
	 * Rejects 4294967295, the largest unsigned 32-bit value. It compares a Long, so anything it
	 * filters must already be converted to Long.
	 */
	public static final PortableFieldExtractorDefinition<Long, Boolean> VALID_NF_PACKET_VALUE_FILTER = PortableFieldExtractorDefinition.isNotEqual(4294967295L);

	/**
	 * The intersection cast makes the lambda serializable. The FunctionIdentities key gives the
	 * definition a stable identity alongside the function.
	 */
	private static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_MEDIANET_UINT = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<UnsignedInteger, Boolean>) (value) -> {
		return isValidMedianetUint(value);
	}, FunctionIdentities.IS_VALID_MEDIANET_UINT);

	public static final PortableFieldExtractorDefinition<DataRecord, Float> AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT = extractAverageAvcMetricFloat(AVC_ART_TOTAL_RESPONSE_TIME_SUM, AVC_ART_NUM_RESPONSES_COUNT_DELTA);

	/**
	 * Conversion comes before the filter because VALID_NF_PACKET_VALUE_FILTER takes a Long, not
	 * the raw unsigned value.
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
	 * Both operands are named with the class qualifier, which gets past the compiler's
	 * forward-reference check. So they must stay declared above this field. Moved below it, they
	 * would still be null when this initializer runs.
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
	 * The validity check runs on the raw UnsignedInteger, before widening to long, because
	 * IS_VALID_MEDIANET_UINT is typed on UnsignedInteger.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> ROUND_TRIP_TIME_MILLIS = extractInfoElement(SnmpInfoElements.ROUND_TRIP_TIME).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MIN_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MIN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MAX_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MAX).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> INTERARRIVAL_JITTER_MEAN_MICRO = extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

	/**
	 * Shared by the scale-up and scale-down definitions. Changing it alters both the stored long
	 * form and the float read back from it.
	 */
	private static final float LIVEWIRE_MOS_MULTIPLIER = 100.0F;

	/**
	 * Keeps only a MOS greater than 0, scales it by 100 and rounds it to a long. For example, 4.37
	 * becomes 437.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_LONG_DERIVED = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS)
			.filterAccept(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0)
			.andThen(GeneralFieldExtractorDefinitions.multiply(LIVEWIRE_MOS_MULTIPLIER))
			.andThen(GeneralFieldExtractorDefinitions.FLOAT_TO_LONG_ROUNDED);

	/**
	 * Reverses the ×100 scale after rejecting 4294967295, the largest unsigned 32-bit value. For
	 * example, 437 becomes 4.37F.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS_FLOAT = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS_LONG)
			.filterRejectValue(4294967295L)
			.andThen(GeneralFieldExtractorDefinitions.LONG_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(LIVEWIRE_MOS_MULTIPLIER));

	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_COUNT = extractInfoElement(SnmpInfoElements.MOS_COUNT);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> LIVEWIRE_MOS_LONG = extractInfoElement(SnmpInfoElements.LIVEACTION_MOS_LONG);

	/**
	 * The average from extractAverageMetric is converted to float and divided by the multiplier,
	 * undoing the ×100 scale. For example, an average of 420 becomes 4.2F.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS_FLOAT_CALCULATED = extractAverageMetric(LIVEWIRE_MOS_LONG, LIVEWIRE_MOS_COUNT)
			.andThen(GeneralFieldExtractorDefinitions.DOUBLE_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(LIVEWIRE_MOS_MULTIPLIER));

	/**
	 * Prefers the record's direct MOS element and falls back to the average computed from the
	 * scaled sum and count. Whichever wins must still be greater than 0, so a zero or negative MOS
	 * yields no value.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> LIVEWIRE_MOS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_MOS), LIVEWIRE_MOS_FLOAT_CALCULATED)
	.filterAccept(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0);

	public static final PortableFieldExtractorDefinition<DataRecord, Long> LOSS_EVENT_COUNT = extractInfoElement(SnmpInfoElements.LOSS_EVENT_COUNT).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> MEDIA_ENDPOINT_PORT = extractInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_PORT);

	/**
	 * The raw fraction is divided by 100 after the packet-loss validity check. For example, 250
	 * becomes 2.5F.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> PACKET_LOSS_PERCENT = extractInfoElement(SnmpInfoElements.FRACTION_LOST)
			.filterAccept(IS_VALID_MEDIANET_PACKET_lOSS)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(100.0F));

	/**
	 * Same scaling as PACKET_LOSS_PERCENT, but validated with IS_VALID_MEDIANET_UINT.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> TRANS_BYTES_LOST_PERCENT = extractInfoElement(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE)
			.filterAccept(IS_VALID_MEDIANET_UINT)
			.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_FLOAT)
			.andThen(GeneralFieldExtractorDefinitions.divide(100.0F));

	/**
	 * No validity filter: every unsigned SSRC value is widened to long.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> RTP_SSRC = extractInfoElement(SnmpInfoElements.RTP_SSRC).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

	/**
	 * Checks run in severity order: any error count that is a valid positive value gives CRITICAL
	 * before any warning count is looked at. Only when no error count qualifies is a warning count
	 * tried, and NORMAL is the fallback. Swapping the first two groups would report WARNING for
	 * records that carry both.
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
	 * Prefers the specific PfR delay record count when it is a valid positive value. Otherwise it
	 * falls back to TOTAL_FLOWS_EXP, truncated to a signed long. The jitter, loss and packet-loss
	 * counts below follow the same rule.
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

	public static final PortableFieldExtractorDefinition<DataRecord, Long> ONE_WAY_DELAY = extractInfoElement(SnmpInfoElements.ONE_WAY_DELAY).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	/**
	 * Divides one-way delay by the delay record count, which may be TOTAL_FLOWS_EXP when the
	 * specific count is absent or not valid.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_DELAY_AVERAGE = extractAverageMetric(ONE_WAY_DELAY, PFRV3_DELAY_RECORD_COUNT);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> RTP_JITTER_MEAN_INFO_ELEMENT = extractInfoElement(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_JITTER_AVERAGE = extractAverageMetric(RTP_JITTER_MEAN_INFO_ELEMENT, PFRV3_JITTER_RECORD_COUNT);
	/**
	 * Same validation as PACKET_LOSS_PERCENT, but left unscaled as a long for averaging.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> PACKET_LOSS = extractInfoElement(SnmpInfoElements.FRACTION_LOST).filterAccept(IS_VALID_MEDIANET_PACKET_lOSS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_PKT_LOSS_AVERAGE = extractAverageMetric(PACKET_LOSS, PFRV3_PKT_LOSS_RECORD_COUNT);
	public static final PortableFieldExtractorDefinition<DataRecord, Long> TRANS_BYTES_LOST = extractInfoElement(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE).filterAccept(IS_VALID_MEDIANET_UINT).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_LOSS_AVERAGE = extractAverageMetric(TRANS_BYTES_LOST, PFRV3_LOSS_RECORD_COUNT);
	/**
	 * Takes the larger of the packet-loss average and the transaction-bytes-lost average.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PFRV3_COMBINED_LOSS_AVERAGE = PortableFieldExtractorDefinition.max(PFRV3_PKT_LOSS_AVERAGE, PFRV3_LOSS_AVERAGE);

	/**
	 * Reads VENDOR4 as an integer; the flag is true only when that integer is greater than 0.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Boolean> PFRV3_UNREACHABLE_FLAG = extractInfoElement(SnmpInfoElements.VENDOR4).andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_INTEGER).andThen(GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0);

	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> APPLICATION_ID_BYTES = extractInfoElement(SnmpInfoElements.APPLICATION_ID);
	/**
	 * Same bytes as APPLICATION_ID_BYTES, read as a long.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Long> APPLICATION_ID = APPLICATION_ID_BYTES.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LONG);

	public static final PortableFieldExtractorDefinition<DataRecord, List<ByteBuffer>> OVERLOADED_HTTP_HOST = extractOverloadedInfoElement(SnmpInfoElements.AVC_HOST);

	/**
	 * Wraps isByteBufferHttpHost as a serializable predicate with its own FunctionIdentities key.
	 */
	private static final PortableFieldExtractorDefinition<ByteBuffer, Boolean> IS_BYTE_BUFFER_HTTP_HOST = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<ByteBuffer, Boolean>) (buffer) -> {
		return isByteBufferHttpHost(buffer);
	}, FunctionIdentities.IS_BYTE_BUFFER_HTTP_HOST);

	/**
	 * Wraps isByteBufferSslCommonName the same way.
	 */
	private static final PortableFieldExtractorDefinition<ByteBuffer, Boolean> IS_BYTE_BUFFER_SSL_COMMON_NAME = PortableFieldExtractorDefinition.extractOrNull((Serializable & SerializableFunction<ByteBuffer, Boolean>) (buffer) -> {
		return isByteBufferSslCommonName(buffer);
	}, FunctionIdentities.IS_BYTE_BUFFER_SSL_COMMON_NAME);

}
