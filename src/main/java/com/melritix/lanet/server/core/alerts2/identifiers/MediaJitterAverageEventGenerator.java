/*
 * Turns flow data records that carry an interarrival jitter mean, a DSCP and a five-tuple into
 * media-jitter-average alert events. The template filter limits the templates that are handled,
 * and the creator converts microseconds to milliseconds and evaluates the value against the
 * configured threshold. Events start with the placeholder application name "unknown" and carry the
 * original data record. The asynchronous time-over processor is given the application name
 * extraction service, which is what the event's withApplicationNameAndWithoutDataRecord method
 * takes in order to replace the placeholder and drop the record.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.MediaJitterAverageAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class MediaJitterAverageEventGenerator
    extends FlowAlertingEventGenerator<MediaJitterAverageEventGenerator.MediaJitterAverageEvent> {

    /**
     * AndTemplateFilter requires all three: the jitter-mean element, a DSCP, and the five-tuple
     * fields.
     */
    private static final TemplateFilter TEMPLATE_FILTER = new AndTemplateFilter(
        new RequiredInfoElementIdsFilter(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId()),
        SharedTemplateFilters.DSCP_REQUIRED_FILTER,
        SharedTemplateFilters.FIVE_TUPLE_REQUIRED_FILTER);

    public MediaJitterAverageEventGenerator(UUID id,
                                            DefaultAlertLabel severity,
                                            int threshold,
                                            ExporterPacketErrorHandler errorHandler,
                                            Integer timeOverMinutes,
                                            ApplicationNameExtractionService applicationNameExtractionService) {
        // Wires in the replacing cache, which keeps the higher average for a key, and an
        // asynchronous time-over processor built from the same alert processor type and the
        // optional timeOverMinutes.
        super(id,
            AlertIdentifierType.MEDIA_JITTER_AVERAGE,
            severity,
            new MediaJitterAverageAlertingEventCache(),
            TEMPLATE_FILTER, new MediaJitterAverageEventCreator(threshold),
            errorHandler,
            AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new MediaJitterAverageAlertProcessor(), timeOverMinutes,
                applicationNameExtractionService));

    }

    /**
     * Builds one event from one record, or returns null when the record is not a flow record or
     * has no jitter mean.
     */
    static class MediaJitterAverageEventCreator implements BiFunction<DataRecord, DeviceSerial,
        MediaJitterAverageEventGenerator.MediaJitterAverageEvent> {
        private final int threshold;

        MediaJitterAverageEventCreator(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public MediaJitterAverageEventGenerator.MediaJitterAverageEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(dataRecord);

            if (dataRecord.isFlowRecord()) {
                // The raw value is in microseconds and is divided by 1000f into float
                // milliseconds; for example, 2500 becomes 2.5 ms. The configured threshold is then
                // compared in the same unit.
                final Extractor<DataRecord, Float> jitterExtractor = DataRecordExtractors.INTERARRIVAL_JITTER_MEAN_MICRO
                    .andThen(Extractor.forFunction(l -> l / 1000f));

                final Float jitterAverageMillis = jitterExtractor.extract(dataRecord);
                if (jitterAverageMillis != null) {
                    final Dscp dscp = DataRecordExtractors.DSCP.extract(dataRecord);
                    // The result is only stored on the event. An event is built whether or not the
                    // threshold is crossed.
                    final ThresholdEvaluationResult evaluationResult = LabeledAlertThreshold.evaluateThreshold(threshold, jitterAverageMillis);
                    final EventGeneratedFiveTuple flowFiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
                    final Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);
                    // The application name starts as "unknown" and the full data record is kept,
                    // so that the name can be resolved from it later.
                    return new MediaJitterAverageEventGenerator.MediaJitterAverageEvent(deviceSerial, dscp, jitterAverageMillis,
                        evaluationResult, flowFiveTuple, flowRecordTime, "unknown", dataRecord, threshold);
                }
            }
            return null;
        }
    }

    /**
     * The BSON annotations bind each constructor parameter to a stored property name for the
     * codec. The Float jitter parameter is unboxed into a float field, so a null value throws
     * NullPointerException on construction.
     */
    @Immutable
    public static class MediaJitterAverageEvent implements DeviceEventPayload, FlowEventPayload {
        private final DeviceSerial deviceSerial;
        private final Dscp dscp;
        private final float jitterAverageMs;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final EventGeneratedFiveTuple fiveTuple;
        private final Long flowRecordTime;
        private final String applicationName;
        private final DataRecord dataRecord;
        private final int userThreshold;

        @BsonCreator
        public MediaJitterAverageEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                       @BsonProperty("dscp") Dscp dscp,
                                       @BsonProperty("jitterAverageMs") Float jitterAverageMs,
                                       @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                                       @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
                                       @BsonProperty("flowRecordTime") Long flowRecordTime,
                                       @BsonProperty("applicationName") String applicationName,
                                       @BsonProperty("dataRecord") DataRecord dataRecord,
                                       @BsonProperty("userThreshold") int userThreshold) {
            this.deviceSerial = deviceSerial;
            this.dscp = dscp;
            this.jitterAverageMs = jitterAverageMs;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.fiveTuple = fiveTuple;
            this.flowRecordTime = flowRecordTime;
            this.applicationName = applicationName;
            this.dataRecord = dataRecord;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(name = "DSCP", show = DisplayField.Show.LATEST)
        public Dscp getDscp() {
            return dscp;
        }

        /**
         * Shown with two decimals, so 2.5 is displayed as "2.50 ms".
         */
        @DisplayField(name = "Jitter Avg", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public float getJitterAverageMs() {
            return jitterAverageMs;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d ms")
        public int getUserThreshold() {
            return userThreshold;
        }
        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        public EventGeneratedFiveTuple getFiveTuple() {
            return fiveTuple;
        }

        @Override
        public Long getFlowRecordTime() {
            return flowRecordTime;
        }

        @DisplayField(name = "application", show = DisplayField.Show.LATEST)
        public String getApplicationName() {
            return applicationName;
        }

        public DataRecord getDataRecord() {
            return dataRecord;
        }

        /**
         * Returns a copy whose name is resolved from the data record and whose record is null. If
         * the record is already gone, it returns this unchanged, so calling it again changes
         * nothing and keeps the resolved name.
         */
        @Override
        public MediaJitterAverageEvent withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
            ValidationUtils.checkNull(applicationNameExtractionService);

            if (this.dataRecord != null) {
                return new MediaJitterAverageEvent(deviceSerial, dscp, jitterAverageMs, thresholdEvaluationResult, fiveTuple, flowRecordTime,
                    applicationNameExtractionService.extractApplicationName(this.dataRecord), null, userThreshold);
            } else {
                return this;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Because the
            // data record and the application name are compared, an event before and after
            // enrichment is not equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MediaJitterAverageEvent that = (MediaJitterAverageEvent) o;
            return
                Float.compare(that.jitterAverageMs, jitterAverageMs) == 0 &&
                Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(dscp, that.dscp) &&
                Objects.equals(thresholdEvaluationResult, that.thresholdEvaluationResult) &&
                Objects.equals(fiveTuple, that.fiveTuple) &&
                Objects.equals(flowRecordTime, that.flowRecordTime) &&
                Objects.equals(applicationName, that.applicationName) &&
                Objects.equals(dataRecord, that.dataRecord) &&
                Objects.equals(userThreshold, that.userThreshold);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, so equal events hash alike.
            return Objects.hash(deviceSerial, dscp, jitterAverageMs, thresholdEvaluationResult, fiveTuple, flowRecordTime, applicationName, dataRecord, userThreshold);
        }

        @Override
        public String toString() {
            return "MediaJitterMinEvent{" +
                "deviceSerial=" + deviceSerial +
                ", dscp=" + dscp +
                ", jitterAverageMs=" + jitterAverageMs +
                ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                ", fiveTuple=" + fiveTuple +
                ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                ", fiveTuple=" + fiveTuple +
                ", flowRecordTime=" + flowRecordTime +
                ", applicationName='" + applicationName +
                ", dataRecord=" + dataRecord +
                ", userThreshold=" + userThreshold +
                '}';
        }
    }
}
