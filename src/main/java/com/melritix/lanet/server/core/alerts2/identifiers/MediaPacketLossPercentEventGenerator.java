/*
 * Builds packet-loss-percentage events from flow data records for the MEDIA_PACKET_LOSS_PERCENT
 * alert type. The generator passes its superclass a template filter, an event creator, a cache
 * that favours the higher loss, and an asynchronous time-over-threshold processor that wraps
 * MediaPacketLossAlertProcessor. The creator reads each flow record into an immutable
 * MediaPacketLossPercentEvent. The event holds the loss, the threshold verdict, DSCP, five-tuple
 * and record time. Each event keeps its DataRecord until withApplicationNameAndWithoutDataRecord
 * replaces it with a derived application name.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.MediaPacketLossAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class MediaPacketLossPercentEventGenerator extends FlowAlertingEventGenerator<MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent> {

    /**
     * Requires the fraction-lost element together with the DSCP and five-tuple fields that apply
     * extracts, combined through AndTemplateFilter.
     */
    private static final TemplateFilter TEMPLATE_FILTER = new AndTemplateFilter(
        new RequiredInfoElementIdsFilter(SnmpInfoElements.FRACTION_LOST.getId()),
        SharedTemplateFilters.DSCP_REQUIRED_FILTER,
        SharedTemplateFilters.FIVE_TUPLE_REQUIRED_FILTER
    );

    /**
     * packetLossPercentThreshold is a whole-number percentage. It is evaluated against the float
     * loss and stored in each event as userThreshold. MediaPacketLossConfigValidator checks
     * configured values against 0 and 100. timeOverMinutes and the name service reach only the
     * asynchronous processor.
     */
    public MediaPacketLossPercentEventGenerator(
        UUID identifierId, DefaultAlertLabel severity, int packetLossPercentThreshold, ExporterPacketErrorHandler errorHandler, Integer timeOverMinutes,
        ApplicationNameExtractionService applicationNameExtractionService) {
        super(identifierId, AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT, severity,
            new MediaPacketLossPercentAlertingEventCache(), TEMPLATE_FILTER,
            new MediaPacketLossPercentEventCreator(packetLossPercentThreshold),
            errorHandler,
            AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new MediaPacketLossAlertProcessor(), timeOverMinutes, applicationNameExtractionService)
        );
    }

    /**
     * Turns a record and device serial into an event, or into null when no event applies. The
     * threshold is fixed per instance.
     */
    static class MediaPacketLossPercentEventCreator implements BiFunction<DataRecord, DeviceSerial, MediaPacketLossPercentEvent> {
        private final int threshold;

        MediaPacketLossPercentEventCreator(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public MediaPacketLossPercentEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
            // Both arguments must be non-null, so a missing serial fails here instead of producing
            // an event with no device.
            ValidationUtils.checkNull(dataRecord);
            ValidationUtils.checkNull(deviceSerial);

            if (dataRecord.isFlowRecord()) {
                // A null result means the record gave no loss value and no event results.
                // Otherwise a value such as 3.0 is evaluated against the whole-number threshold,
                // for example 2.
                Float packetLossRate = DataRecordExtractors.PACKET_LOSS_PERCENT.extract(dataRecord);
                if (packetLossRate != null) {
                    Dscp dscp = DataRecordExtractors.DSCP.extract(dataRecord);
                    ThresholdEvaluationResult evaluationResult = LabeledAlertThreshold.evaluateThreshold(threshold, packetLossRate);
                    EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
                    Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);
                    // Every new event gets the literal "unknown".
                    // withApplicationNameAndWithoutDataRecord is where a name is derived from the
                    // data record stored below.
                    String applicationName = "unknown";

                    MediaPacketLossPercentEvent mediaPacketLossPercentEvent = new MediaPacketLossPercentEvent(deviceSerial, dscp, packetLossRate, evaluationResult, fiveTuple, flowRecordTime, applicationName, dataRecord, threshold);

                    return mediaPacketLossPercentEvent;
                }
            }
            // Null covers both non-flow records and flow records with no loss value.
            return null;
        }
    }

    /**
     * Immutable payload for one loss reading. The BsonProperty names are the stored field names,
     * so renaming one stops documents written under the old name from mapping.
     */
    @Immutable
    public static class MediaPacketLossPercentEvent implements DeviceEventPayload, FlowEventPayload {

        private final DeviceSerial deviceSerial;
        private final Dscp dscp;
        private final float packetLossPercent;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final EventGeneratedFiveTuple fiveTuple;
        private final Long flowRecordTime;
        private final String applicationName;
        private final DataRecord dataRecord;
        private final int userThreshold;

        /**
         * packetLossPercent is a boxed Float unboxed into a float field, so passing null throws
         * NullPointerException.
         */
        @BsonCreator
        public MediaPacketLossPercentEvent(
            @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
            @BsonProperty("dscp") Dscp dscp,
            @BsonProperty("packetLossPercent") Float packetLossPercent,
            @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
            @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
            @BsonProperty("flowRecordTime") Long flowRecordTime,
            @BsonProperty("applicationName") String applicationName,
            @BsonProperty("dataRecord") DataRecord dataRecord,
            @BsonProperty("userThreshold") int userThreshold) {
            this.deviceSerial = deviceSerial;
            this.dscp = dscp;
            this.packetLossPercent = packetLossPercent;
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
         * "%.2f %%" prints a loss of 3.0 as "3.00 %"; in Java format strings the doubled percent
         * sign yields a literal percent.
         */
        @DisplayField(name = "Packet Loss", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public float getPacketLossPercent() {
            return packetLossPercent;
        }

        /**
         * "%d %%" prints a threshold of 5 as "5 %".
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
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

        @DisplayField(name = "Application", show = DisplayField.Show.LATEST)
        public String getApplicationName() {
            return applicationName;
        }

        public DataRecord getDataRecord() {
            return dataRecord;
        }

        /**
         * Returns a copy with the application name derived from the held record and no record. If
         * the record is already null, the event itself is returned. The service is checked for
         * null before that branch.
         */
        @Override
        public MediaPacketLossPercentEvent withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
            ValidationUtils.checkNull(applicationNameExtractionService);
            if (dataRecord != null) {
                return new MediaPacketLossPercentEvent(deviceSerial, dscp, packetLossPercent, thresholdEvaluationResult, fiveTuple, flowRecordTime, applicationNameExtractionService.extractApplicationName(dataRecord), null, userThreshold);
            }
            return this;
        }

        /**
         * Every field takes part, including dataRecord, so an event never equals its copy made by
         * withApplicationNameAndWithoutDataRecord. Float.compare counts NaN as equal to itself and
         * 0.0 as unequal to -0.0, which is consistent with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MediaPacketLossPercentEvent)) {
                return false;
            }
            MediaPacketLossPercentEvent that = (MediaPacketLossPercentEvent) o;
            return Float.compare(that.packetLossPercent, packetLossPercent) == 0 &&
                   Objects.equals(deviceSerial, that.deviceSerial) &&
                   Objects.equals(dscp, that.dscp) &&
                   Objects.equals(thresholdEvaluationResult, that.thresholdEvaluationResult) &&
                   Objects.equals(fiveTuple, that.fiveTuple) &&
                   Objects.equals(flowRecordTime, that.flowRecordTime) &&
                   Objects.equals(applicationName, that.applicationName) &&
                   Objects.equals(dataRecord, that.dataRecord) &&
                   userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, dscp, packetLossPercent, thresholdEvaluationResult, fiveTuple, flowRecordTime, applicationName, dataRecord, userThreshold);
        }

        @Override
        public String toString() {
            return "MediaPacketLossPercentEvent{" +
                   "deviceSerial=" + deviceSerial +
                   ",dscp=" + dscp +
                   ",packetLossPercent=" + packetLossPercent +
                   ",thresholdEvaluationResult=" + thresholdEvaluationResult +
                   ",fiveTuple=" + fiveTuple +
                   ", flowRecordTime=" + flowRecordTime +
                   ", applicationName='" + applicationName +
                   ", dataRecord=" + dataRecord +
                   ", userThreshold=" + userThreshold +
                   '}';
        }
    }
}
