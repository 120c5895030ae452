/*
 * Turns flow data records into critical traffic response-time events for a flow alerting
 * generator. The constructor gives the base class four things: a filter that admits only templates
 * carrying the five required info elements, and an EventCreator that yields at most one event per
 * flow record. It also gives a DuplicateReplacingEventCache keyed by a
 * CriticalTrafficResponseTimeAlertProcessor's event key extractor, and an asynchronous
 * time-over-threshold processor built from another such processor, timeOverMinutes and the
 * application name service. Events start with the application name "unknown" and the raw record
 * attached, and withApplicationNameAndWithoutDataRecord later swaps in the extracted name and
 * drops the record.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.CriticalTrafficResponseTimeAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class CriticalTrafficResponseTimeEventGenerator extends FlowAlertingEventGenerator {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.CRIT_TRAFFIC_RESPONSE_TIME;

    /**
     * Info element ids a template must carry: the response-time sum and count, IPv4 source and
     * destination address, and protocol. Being static, the list is shared by every generator of
     * this type.
     */
    private static final List<InfoElementId> REQUIRED_INFOELEMENTS = CollectionUtils.toImmutableList(
            SnmpInfoElements.ART_TOTAL_RESPONSE_TIME_SUM.getId(),
            SnmpInfoElements.ART_COUNT_RESPONSES.getId(),
            SnmpInfoElements.IPV4_SRC_ADDR.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.PROTOCOL.getId()
    );

    /**
     * Built once from the list above and shared by all instances, so changing the list changes
     * which templates every generator of this type accepts.
     */
    private static final TemplateFilter AVC_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(REQUIRED_INFOELEMENTS);

    public CriticalTrafficResponseTimeEventGenerator(UUID identifierId,
                                                     Float threshold,
                                                     DefaultAlertLabel severity,
                                                     ResolvedNFDisplayFilter displayFilter,
                                                     CountryLookup countryLookup,
                                                     ExporterPacketErrorHandler errorHandler,
                                                     Integer timeOverMinutes,
                                                     ApplicationNameExtractionService applicationNameExtractionService) {
        // Two separate CriticalTrafficResponseTimeAlertProcessor instances are created here. One
        // only supplies the cache's event key extractor; the other is wrapped by the
        // time-over-threshold processor together with timeOverMinutes and the application name
        // service.
        super(identifierId,
                TYPE,
                severity,
                new DuplicateReplacingEventCache(
                        new CriticalTrafficResponseTimeAlertProcessor().getEventKeyExtractor()
                ),
                AVC_TEMPLATE_FILTER,
                new EventCreator(threshold),
                displayFilter,
                countryLookup,
                errorHandler,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new CriticalTrafficResponseTimeAlertProcessor(),
                        timeOverMinutes,
                        applicationNameExtractionService
                )
        );
    }

    /**
     * Function the base class applies to a data record and a device serial. It returns null
     * instead of an event whenever the record cannot produce one.
     */
    static class EventCreator implements BiFunction<DataRecord, DeviceSerial, CriticalTrafficResponseTimeEvent> {

        private final Float userThreshold;

        EventCreator(Float threshold) {
            // The threshold is stored once and copied into every event as userThreshold, where it
            // is both evaluated against and displayed.
            ValidationUtils.checkAllNull(threshold);
            this.userThreshold = threshold;
        }

        @Override
        public CriticalTrafficResponseTimeEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
            ValidationUtils.checkAllNull(dataRecord, deviceSerial);

            // Records that are not flow records never yield an event, so none of the extractors
            // below run for them.
            if (!dataRecord.isFlowRecord()) {
                return null;
            }

            // This can be null, as can the five-tuple and timestamp below; all three are tested
            // together before an event is built.
            Float averageResponseTime = DataRecordExtractors.AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT.extract(dataRecord);

            EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);

            Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);

            // All three values must be present or null is returned. Example: with an average of
            // 250.5, a five-tuple, a timestamp and a threshold of 200, the event carries 250.5 and
            // 200 and shows them as "250.50 ms" and "200.00 ms".
            if (averageResponseTime != null && fiveTuple != null && flowRecordTime != null) {
                ThresholdEvaluationResult thresholdResult = LabeledAlertThreshold.evaluateThreshold(
                        this.userThreshold, averageResponseTime);
                // The name starts as "unknown" and the raw record is kept so that
                // withApplicationNameAndWithoutDataRecord can later derive the real name from it.
                return new CriticalTrafficResponseTimeEvent(
                        deviceSerial, averageResponseTime, thresholdResult, fiveTuple, flowRecordTime, "unknown", dataRecord, this.userThreshold
                );
            }

            return null;
        }
    }

    /**
     * Payload built from BSON by the BsonCreator constructor, with each argument bound to its
     * property name. It is shown through its DisplayField getters: average response time,
     * application name and configured threshold, each with its latest value.
     */
    @Immutable
    @BsonDiscriminator
    public static class CriticalTrafficResponseTimeEvent implements DeviceEventPayload, FlowEventPayload {

        private final DeviceSerial deviceSerial;
        /**
         * Primitive float; the constructor unboxes its Float argument only after passing it to the
         * check.
         */
        private final float avgTotalResponseTime;
        private final ThresholdEvaluationResult avgTotalResponseTimeResult;
        private final EventGeneratedFiveTuple fiveTuple;
        private final Long flowRecordTime;
        /**
         * Set to "unknown" by EventCreator and replaced from the record by
         * withApplicationNameAndWithoutDataRecord; it is left out of the constructor check.
         */
        private final String applicationName;
        /**
         * Set while the event still needs its application name, and null after
         * withApplicationNameAndWithoutDataRecord has run.
         */
        private final DataRecord dataRecord;
        private final Float userThreshold;

        @BsonCreator
        public CriticalTrafficResponseTimeEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                                @BsonProperty("avgTotalResponseTime") Float avgTotalResponseTime,
                                                @BsonProperty("avgTotalResponseTimeResult") ThresholdEvaluationResult avgTotalResponeTimeResult,
                                                @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
                                                @BsonProperty("flowRecordTime") Long flowRecordTime,
                                                @BsonProperty("applicationName") String applicationName,
                                                @BsonProperty("dataRecord") DataRecord dataRecord,
                                                @BsonProperty("userThreshold") Float userThreshold) {
            // applicationName and dataRecord are left out of the check, because
            // withApplicationNameAndWithoutDataRecord builds events with a null record.
            ValidationUtils.checkAllNull(deviceSerial, avgTotalResponseTime, avgTotalResponeTimeResult, fiveTuple, flowRecordTime, userThreshold);
            this.deviceSerial = deviceSerial;
            this.avgTotalResponseTime = avgTotalResponseTime;
            this.avgTotalResponseTimeResult = avgTotalResponeTimeResult;
            this.fiveTuple = fiveTuple;
            this.flowRecordTime = flowRecordTime;
            this.applicationName = applicationName;
            this.dataRecord = dataRecord;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return this.deviceSerial;
        }

        @DisplayField(name = "Average Total Response Time", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public float getAvgTotalResponseTime() {
            return this.avgTotalResponseTime;
        }

        public ThresholdEvaluationResult getAvgTotalResponseTimeResult() {
            return avgTotalResponseTimeResult;
        }

        public EventGeneratedFiveTuple getFiveTuple() {
            return this.fiveTuple;
        }

        @Override
        public Long getFlowRecordTime() {
            return this.flowRecordTime;
        }

        @DisplayField(name = "Application", show = DisplayField.Show.LATEST)
        public String getApplicationName() {
            return this.applicationName;
        }

        public DataRecord getDataRecord() {
            return this.dataRecord;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public Float getUserThreshold() {
            return this.userThreshold;
        }

        @Override
        public CriticalTrafficResponseTimeEvent withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
            ValidationUtils.checkNull(applicationNameExtractionService);
            // Once the record is gone the same instance is returned, so repeated calls extract the
            // application name at most once.
            if (this.dataRecord != null) {
                // Copies every field except two: the name, which the service extracts from the
                // record, and the record itself, which becomes null.
                return new CriticalTrafficResponseTimeEvent(
                        this.deviceSerial,
                        this.avgTotalResponseTime,
                        this.avgTotalResponseTimeResult,
                        this.fiveTuple,
                        this.flowRecordTime,
                        applicationNameExtractionService.extractApplicationName(this.dataRecord),
                        null,
                        this.userThreshold
                );
            }
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CriticalTrafficResponseTimeEvent that = (CriticalTrafficResponseTimeEvent) o;
            // Float.compare is used for the primitive average, so two NaN averages count as equal,
            // and the threshold result is compared by identity. The record takes part in equality,
            // so the same event before and after name extraction is not equal.
            return Float.compare(that.avgTotalResponseTime, avgTotalResponseTime) == 0
                   && Objects.equals(deviceSerial, that.deviceSerial)
                   && avgTotalResponseTimeResult == that.avgTotalResponseTimeResult
                   && Objects.equals(fiveTuple, that.fiveTuple)
                   && Objects.equals(flowRecordTime, that.flowRecordTime)
                   && Objects.equals(applicationName, that.applicationName)
                   && Objects.equals(dataRecord, that.dataRecord)
                   && userThreshold.equals(that.userThreshold);
        }

        @Override
        public int hashCode() {
            // Hashes the same eight fields that equals compares, keeping the two consistent.
            return Objects.hash(deviceSerial, avgTotalResponseTime, avgTotalResponseTimeResult, fiveTuple, flowRecordTime, applicationName, dataRecord, userThreshold);
        }

        @Override
        public String toString() {
            return "CriticalTrafficResponseTimeEvent{"
                   + "deviceSerial=" + this.deviceSerial
                   + ", avgTotalResponseTime=" + this.avgTotalResponseTime
                   + ", avgTotalResponseTimeResult=" + this.avgTotalResponseTimeResult
                   + ", fiveTuple=" + this.fiveTuple
                   + ", flowRecordTime=" + this.flowRecordTime
                   + ", applicationName=" + this.applicationName
                   + ", dataRecord=" + this.dataRecord
                   + ", userThreshold=" + this.userThreshold
                   + '}';
        }
    }
}
