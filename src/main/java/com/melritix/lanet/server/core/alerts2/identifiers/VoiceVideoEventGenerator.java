/*
 * Builds flow alert events that carry a flow's packet loss and maximum jitter, each paired with
 * its result against a configured threshold. The constructor turns the labeled threshold list into
 * a map keyed by EventProperty and hands it to EventCreator, which reads both limits once. The
 * superclass also gets a template filter, a duplicate-replacing cache keyed by a
 * VoiceVideoAlertProcessor, and no asynchronous processor. An event is emitted only for flow
 * records where loss, jitter, five-tuple and time all extract. It keeps both thresholds so display
 * fields can show them beside the measured values, and it holds the raw record until
 * withApplicationNameAndWithoutDataRecord replaces "unknown" with an extracted name.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.VoiceVideoAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class VoiceVideoEventGenerator extends FlowAlertingEventGenerator<VoiceVideoEventGenerator.VoiceVideoEvent> {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final AlertIdentifierType TYPE = AlertIdentifierType.VOICE_VIDEO;

	/**
	 * All three parts must pass: the template has to carry both the jitter-max and fraction-lost
	 * elements, and also satisfy the shared DSCP and five-tuple filters.
	 */
	private static final TemplateFilter TEMPLATE_FILTER = new AndTemplateFilter(
		new RequiredInfoElementIdsFilter(Arrays.asList(
			SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(),
			SnmpInfoElements.FRACTION_LOST.getId()
		)),
		SharedTemplateFilters.DSCP_REQUIRED_FILTER,
		SharedTemplateFilters.FIVE_TUPLE_REQUIRED_FILTER
	);

	public VoiceVideoEventGenerator(
		UUID identifierId,
		List<LabeledAlertThreshold<?>> thresholdList,
		DefaultAlertLabel severity,
		ResolvedNFDisplayFilter displayFilter,
		CountryLookup countryLookup,
		ExporterPacketErrorHandler errorHandler
	) {
		super(
			identifierId,
			TYPE,
			severity,
			new DuplicateReplacingEventCache<>(new VoiceVideoAlertProcessor().getEventKeyExtractor()),
			TEMPLATE_FILTER,
			new EventCreator(createThresholdMap(thresholdList)),
			displayFilter,
			countryLookup,
			errorHandler,
			null // no async time-over-threshold processor
		);
	}

	/**
	 * Each label is matched to an EventProperty by exact, case-sensitive constant name. For
	 * example, labels PACKET_LOSS, MAX_JITTER and packet_loss map the first two and log and skip
	 * the third. A null label raises NullPointerException and is skipped the same way. A second
	 * threshold for PACKET_LOSS makes the method throw IllegalArgumentException instead.
	 */
	private static Map<EventProperty, LabeledAlertThreshold<?>> createThresholdMap(List<LabeledAlertThreshold<?>> thresholds) {
		checkNull(thresholds);
		ImmutableMapBuilder<EventProperty, LabeledAlertThreshold<?>> mapBuilder = new ImmutableMapBuilder<>();
		for (LabeledAlertThreshold<?> threshold : thresholds) {
			String thresholdLabel = threshold.getEventPropertyLabel();
			EventProperty eventProperty;
			try {
				eventProperty = Enum.valueOf(EventProperty.class, thresholdLabel);
			} catch (IllegalArgumentException | NullPointerException e) {
				LOGGER.warn("Found voice/video threshold with unrecognized label {}. Ignoring...", thresholdLabel);
				continue;
			}

			// A non-null return is taken to mean the property was already mapped by an earlier
			// threshold in the list.
			LabeledAlertThreshold<?> existingKey = mapBuilder.put(eventProperty, threshold);
			if (existingKey != null) {
				throw new IllegalArgumentException("Threshold map cannot contain duplicate event properties");
			}
		}
		return mapBuilder.freeze();
	}

	/**
	 * Holds the two limits as floats, taken from the map once, so every record is judged against
	 * the same values.
	 */
	static class EventCreator implements BiFunction<DataRecord, DeviceSerial, VoiceVideoEvent> {
		private final Float jitterThreshold;
		private final Float packetLossThreshold;

		EventCreator(Map<EventProperty, LabeledAlertThreshold<?>> thresholdMap) {
			checkNull(thresholdMap);
			LabeledAlertThreshold<?> jitterLabeledAlertThreshold = thresholdMap.get(EventProperty.MAX_JITTER);
			LabeledAlertThreshold<?> packetLossLabeledAlertThreshold = thresholdMap.get(EventProperty.PACKET_LOSS);
			// Both properties must be present in the map, because their values are dereferenced
			// right after this check. A list whose labels were all skipped cannot build a creator.
			checkAllNull(jitterLabeledAlertThreshold, packetLossLabeledAlertThreshold);
			Number jitterValue = jitterLabeledAlertThreshold.getValue();
			Number packetLossValue = packetLossLabeledAlertThreshold.getValue();
			checkAllNull(jitterValue, packetLossValue);
			// floatValue accepts whatever Number the threshold holds; for example, Integer 30
			// becomes 30.0f and Double 2.5 becomes 2.5f.
			this.jitterThreshold = jitterValue.floatValue();
			this.packetLossThreshold = packetLossValue.floatValue();
		}

		@Override
		public VoiceVideoEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
			checkAllNull(dataRecord, deviceSerial);

			if (dataRecord.isFlowRecord()) {
				Float packetLoss = DataRecordExtractors.PACKET_LOSS_PERCENT.extract(dataRecord);
				// Jitter arrives in microseconds, is truncated to a long and divided by 1000 to
				// give milliseconds: 12345.6 becomes 12345, then 12.345 ms.
				Float jitterMax = DataRecordExtractors.INTERARRIVAL_JITTER_MAX_MICRO.andThen(Extractor.forFunction(jitterMicro -> jitterMicro.longValue() / 1000.0F)).extract(dataRecord);
				if (packetLoss != null && jitterMax != null) {
					// Five-tuple and time are only extracted once both measurements exist; a
					// missing one of either yields no event.
					EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
					Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);
					if (fiveTuple != null && flowRecordTime != null) {
						// Each measurement is evaluated against its own limit, and both limits are
						// stored in the event so the thresholds shown match those used for this
						// result.
						return new VoiceVideoEvent(
							deviceSerial,
							packetLoss,
							LabeledAlertThreshold.evaluateThreshold(packetLossThreshold, packetLoss),
							jitterMax,
							LabeledAlertThreshold.evaluateThreshold(jitterThreshold, jitterMax),
							fiveTuple,
							flowRecordTime,
							"unknown",
							dataRecord,
							packetLossThreshold,
							jitterThreshold
						);
					}
				}
			}
			// Non-flow records, and flow records missing any required value, produce null, meaning
			// no event.
			return null;
		}
	}

	@Immutable
	@BsonDiscriminator
	public static class VoiceVideoEvent implements DeviceEventPayload, FlowEventPayload {
		private final DeviceSerial deviceSerial;
		private final Float packetLossPercent;
		private final ThresholdEvaluationResult packetLossResult;
		private final Float jitterMaxMillis;
		private final ThresholdEvaluationResult jitterMaxResult;
		private final EventGeneratedFiveTuple fiveTuple;
		private final Long flowRecordTime;
		private final String applicationName;
		private final DataRecord dataRecord;
		private final Float packetLossThreshold;
		private final Float jitterThreshold;

		@BsonCreator
		public VoiceVideoEvent(
			@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
			@BsonProperty("packetLossPercent") Float packetLossPercent,
			@BsonProperty("packetLossResult") ThresholdEvaluationResult packetLossResult,
			@BsonProperty("jitterMaxMillis") Float jitterMaxMillis,
			@BsonProperty("jitterMaxResult") ThresholdEvaluationResult jitterMaxResult,
			@BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
			@BsonProperty("flowRecordTime") Long flowRecordTime,
			@BsonProperty("applicationName") String applicationName,
			@BsonProperty("dataRecord") DataRecord dataRecord,
			@BsonProperty("packetLossThreshold") Float packetLossThreshold,
			@BsonProperty("jitterThreshold") Float jitterThreshold
		) {
			// Application name and record are left out of this check because decoded and stripped
			// events may lack a record. Every other field is validated here.
			checkAllNull(deviceSerial, packetLossPercent, packetLossResult, jitterMaxMillis, jitterMaxResult, fiveTuple, flowRecordTime, packetLossThreshold, jitterThreshold);
			this.deviceSerial = deviceSerial;
			this.packetLossPercent = packetLossPercent;
			this.packetLossResult = packetLossResult;
			this.jitterMaxMillis = jitterMaxMillis;
			this.jitterMaxResult = jitterMaxResult;
			this.fiveTuple = fiveTuple;
			this.flowRecordTime = flowRecordTime;
			this.applicationName = applicationName;
			this.dataRecord = dataRecord;
			this.packetLossThreshold = packetLossThreshold;
			this.jitterThreshold = jitterThreshold;
		}

		/**
		 * The format string shows a value of 1.5 as "1.50 %".
		 */
		public @DisplayField(name = "Packet Loss", show = DisplayField.Show.LATEST) @DisplayFieldStringFormat("%.2f %%") Float getPacketLossPercent() {
			return packetLossPercent;
		}

		public @DisplayField(name = "Packet Loss Threshold", show = DisplayField.Show.LATEST) @DisplayFieldStringFormat("%.2f %%") Float getPacketLossThreshold() {
			return packetLossThreshold;
		}

		public ThresholdEvaluationResult getPacketLossResult() {
			return packetLossResult;
		}

		/**
		 * The format string shows 12.345 as "12.35 ms", after the microsecond-to-millisecond
		 * conversion done in EventCreator.
		 */
		public @DisplayField(name = "Jitter Max", show = DisplayField.Show.LATEST) @DisplayFieldStringFormat("%.2f ms") Float getJitterMaxMillis() {
			return jitterMaxMillis;
		}

		public @DisplayField(name = "Jitter Max Threshold", show = DisplayField.Show.LATEST) @DisplayFieldStringFormat("%.2f ms") Float getJitterThreshold() {
			return jitterThreshold;
		}

		public ThresholdEvaluationResult getJitterMaxResult() {
			return jitterMaxResult;
		}

		@Override
		public DeviceSerial getDeviceSerial() {
			return deviceSerial;
		}

		public EventGeneratedFiveTuple getFiveTuple() {
			return fiveTuple;
		}

		@Override
		public Long getFlowRecordTime() {
			return this.flowRecordTime;
		}

		@DisplayField(name = "Application", show = DisplayField.Show.LATEST)
		public String getApplicationName() {
			return applicationName;
		}

		public DataRecord getDataRecord() {
			return dataRecord;
		}

		@Override
		public VoiceVideoEvent withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
			checkNull(applicationNameExtractionService);
			// The copy keeps every measured value, result, threshold and the flow time, replaces
			// the name, and drops the record. An event without a record is returned unchanged, so
			// the name is extracted at most once.
			if (this.dataRecord != null) {
				return new VoiceVideoEvent(
					this.deviceSerial,
					this.packetLossPercent,
					this.packetLossResult,
					this.jitterMaxMillis,
					this.jitterMaxResult,
					this.fiveTuple,
					this.flowRecordTime,
					applicationNameExtractionService.extractApplicationName(this.dataRecord),
					null,
					this.packetLossThreshold,
					this.jitterThreshold
				);
			}
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			VoiceVideoEvent that = (VoiceVideoEvent) o;
			// The evaluation results are compared by identity, while the record is compared with
			// equals. A record-holding event therefore never equals its stripped copy.
			return Objects.equals(packetLossPercent, that.packetLossPercent) &&
				packetLossResult == that.packetLossResult &&
				Objects.equals(jitterMaxMillis, that.jitterMaxMillis) &&
				jitterMaxResult == that.jitterMaxResult &&
				Objects.equals(deviceSerial, that.deviceSerial) &&
				Objects.equals(fiveTuple, that.fiveTuple) &&
				Objects.equals(flowRecordTime, that.flowRecordTime) &&
				Objects.equals(applicationName, that.applicationName) &&
				Objects.equals(dataRecord, that.dataRecord) &&
				packetLossThreshold.equals(that.packetLossThreshold) &&
				jitterThreshold.equals(that.jitterThreshold);
		}

		@Override
		public int hashCode() {
			return Objects.hash(packetLossPercent, packetLossResult, jitterMaxMillis, jitterMaxResult, deviceSerial, fiveTuple, flowRecordTime, applicationName, dataRecord, packetLossThreshold, jitterThreshold);
		}

		@Override
		public String toString() {
			return "VoiceVideoEvent{" +
				"deviceSerial=" + deviceSerial +
				", packetLossPercent=" + packetLossPercent +
				", packetLossResult=" + packetLossResult +
				", jitterMaxMillis=" + jitterMaxMillis +
				", jitterMaxResult=" + jitterMaxResult +
				", fiveTuple=" + fiveTuple +
				", flowRecordTime=" + flowRecordTime +
				", applicationName=" + applicationName +
				", dataRecord=" + dataRecord +
				", packetLossThreshold=" + packetLossThreshold +
				", jitterThreshold=" + jitterThreshold +
				'}';
		}
	}

	/**
	 * These constant names are the only threshold labels createThresholdMap accepts; EventCreator
	 * needs an entry for both.
	 */
	public enum EventProperty implements EventPropertyEnum {
		PACKET_LOSS,
		MAX_JITTER
	}
}
