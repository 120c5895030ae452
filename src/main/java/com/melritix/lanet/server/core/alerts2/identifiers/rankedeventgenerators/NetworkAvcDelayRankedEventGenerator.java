/*
 * Produces network-delay alert events from flow records for one ranked alert identifier.
 * processDataToEvent extracts the application name and the calculated average network delay as a
 * Float. It drops records outside this identifier's application scope or missing flow data, then
 * scores the delay against the Float threshold and wraps it with the configured severity in an
 * AlertingEventImpl. The time-over processor built from the shared NetworkAvcDelayAlertProcessor
 * is handed to the superclass with the scope and business-hours settings. NetworkAvcDelayEvent is
 * the immutable, BSON-mapped payload whose annotated getters feed alert display.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.AsynchronousTimeOverThresholdProcessor;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.alerts2.identifiers.FlowEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.processors.NetworkAvcDelayAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Holds the severity, the Float threshold and the parsed application set for one identifier;
 * everything else that configures scope, rank and business hours is handed to the superclass.
 */
public class NetworkAvcDelayRankedEventGenerator extends FlexFilterAbstractRankedEventGenerator<DataRecord, NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One static processor for all instances, wrapped per instance with timeOverMinutes in the
     * constructor.
     */
    private static final NetworkAvcDelayAlertProcessor ALERT_PROCESSOR = new NetworkAvcDelayAlertProcessor();
    private final DefaultAlertLabel severity;
    /**
     * Float, matching the Float delay extractor; the same value is stored in every event as
     * userThreshold for display.
     */
    private final Float threshold;

    /**
     * Names each record's application and is also given to the time-over processor.
     */
    private final ApplicationNameExtractionService applicationNameExtractionService;
    public final String flexString;
    /**
     * Filled once from flexString by the superclass helper; membership in it is the application
     * scope test.
     */
    private final Set<String> applicationNames;

    public NetworkAvcDelayRankedEventGenerator(final UUID identifierId,
                                               final DefaultAlertLabel severity,
                                               final Float threshold,
                                               final Integer timeOverMinutes, Integer rank,
                                               final boolean isEnabled,
                                               final String flexString,
                                               final ResolvedFlexFilterEntityMatcherManager matcherManager,
                                               final ApplicationNameExtractionService applicationNameExtractionService,
                                               final FlexFilterEvaluator evaluator,
                                               final UserDefinedEntityProperties userDefinedEntityProperties,
                                               final BusinessHoursRange businessHoursRange, NodeBusinessHoursManager businessHoursManager) {

        // The super call comes first, so the time-over processor is assembled inline from the
        // constructor arguments.
        super(AlertIdentifierType.NETWORK_AVC_DELAY, identifierId, rank, isEnabled, flexString, matcherManager,
              AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(ALERT_PROCESSOR, timeOverMinutes, applicationNameExtractionService), userDefinedEntityProperties, businessHoursRange, businessHoursManager);

        // severity, rank and evaluator go through ValidationUtils.checkAllNull; evaluator is used
        // only in the parse below and is not kept.
        ValidationUtils.checkAllNull(severity, rank, evaluator);

        this.severity = severity;
        this.threshold = threshold;
        this.applicationNameExtractionService = applicationNameExtractionService;
        this.flexString = flexString;
        // Needs only evaluator and flexString; the result stays fixed for this instance's
        // lifetime.
        this.applicationNames = getAllApplicationsFromFlexString(evaluator, flexString);

    }

    /**
     * Follows the same path as the application-delay generator but on network delay. Each early
     * exit returns null, and a record that survives every check becomes an event even when the
     * delay is under the threshold, since the evaluation result is stored rather than tested.
     */
    @Override
    public AlertingEvent<NetworkAvcDelayEvent> processDataToEvent(DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        // Called on every record before the flow check, so non-flow records still pass through the
        // extraction service.
        final String applicationName = applicationNameExtractionService.extractApplicationName(dataRecord);
        if ((applicationName != null) && dataRecord.isFlowRecord()) {

            // Calculated average network delay as a Float; null when the record cannot supply it,
            // which ends with null.
            Float delayTime = DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT.extract(dataRecord);
            if (delayTime != null) {
                // Passes when there is no flex string, when this is the default-rank instance, or
                // when the application is listed. Example: with rank equal to the default instance
                // rank, an application absent from applicationNames still passes.
                if ((flexString == null) || (getRank() == AlertIdentifierConfig.DEFAULT_INSTANCE_RANK) || applicationInScope(applicationNames, applicationName)) {
                    try {
                        // Kept in the try so conversion failures end in the logged catch branch.
                        EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
                        ExporterId exporterId = dataRecord.getExporterId();
                        Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);

                        // Any missing part leaves no device or time for the payload, so no event
                        // is made.
                        if (fiveTuple == null || exporterId == null || flowRecordTime == null) {
                            return null;
                        }

                        // Both arguments are Float here; the outcome is carried in the payload,
                        // not used to filter.
                        final ThresholdEvaluationResult evaluationResult = LabeledAlertThreshold.evaluateThreshold(this.threshold, delayTime);
                        final NetworkAvcDelayEvent networkAvcDelayEvent = new NetworkAvcDelayEvent(exporterId.toDeviceSerial(), applicationName, delayTime, evaluationResult, fiveTuple, flowRecordTime, this.threshold);
                        // Severity is the fixed configured label, not derived from
                        // evaluationResult.
                        final AlertingEventImpl<NetworkAvcDelayEvent> alertingEvent = new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(),
                                                                                                              this.severity,
                                                                                                              networkAvcDelayEvent);
                        return alertingEvent;
                    } catch (InvalidDataException e) {
                        // Logged at error level and swallowed; control falls through to return
                        // null.
                        LOGGER.error("error in data conversion", e);
                    }
                }
            }
        }
        return null;
    }

    @Immutable
    @BsonDiscriminator
    public static final class NetworkAvcDelayEvent implements DeviceEventPayload, FlowEventPayload {

        private final DeviceSerial deviceSerial;
        private final String applicationName;
        private final Float delayTime;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final EventGeneratedFiveTuple fiveTuple;
        private final Long flowRecordTime;
        private final Float userThreshold;

        @BsonCreator
        public NetworkAvcDelayEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                    @BsonProperty("applicationName") String applicationName,
                                    @BsonProperty("delayTime") Float delayTime,
                                    @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                                    @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
                                    @BsonProperty("flowRecordTime") Long flowRecordTime,
                                    @BsonProperty("userThreshold") Float userThreshold) {

            ValidationUtils.checkAllNull(deviceSerial, applicationName, delayTime, thresholdEvaluationResult, fiveTuple, flowRecordTime, userThreshold);

            this.deviceSerial = deviceSerial;
            this.applicationName = applicationName;
            this.delayTime = delayTime;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.fiveTuple = fiveTuple;
            this.flowRecordTime = flowRecordTime;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return this.deviceSerial;
        }

        @DisplayField(name = "Application Name", show = DisplayField.Show.LATEST)
        public String getApplicationName() {
            return this.applicationName;
        }

        /**
         * Shown with two decimals and an ms suffix, so 12.0 becomes 12.00 ms.
         */
        @DisplayField(name = "Average Network Flow Delay", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public Float getDelayTime() {
            return this.delayTime;
        }

        /**
         * Not a display field; holds the outcome from evaluateThreshold.
         */
        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return this.thresholdEvaluationResult;
        }

        public EventGeneratedFiveTuple getFiveTuple() {
            return this.fiveTuple;
        }

        @Override
        public Long getFlowRecordTime() {
            return this.flowRecordTime;
        }

        /**
         * Unboxes the stored Float to a primitive float on each call.
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public float getUserThreshold() {
            return this.userThreshold;
        }

    /**
     * The application name is already stored and no data record is held, so the same instance is
     * returned.
     */
    @Override
    public FlowEventPayload withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
        return this;
    }

    /**
     * Compares all seven fields: the evaluation result by reference, the others with
     * Objects.equals.
     */
    @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NetworkAvcDelayEvent that = (NetworkAvcDelayEvent) o;
            return Objects.equals(deviceSerial, that.deviceSerial) && Objects.equals(applicationName, that.applicationName) && Objects.equals(delayTime, that.delayTime) && thresholdEvaluationResult == that.thresholdEvaluationResult && Objects.equals(fiveTuple, that.fiveTuple) && Objects.equals(flowRecordTime, that.flowRecordTime) && Objects.equals(userThreshold, that.userThreshold);
        }

        /**
         * Consistent with equals over the same seven fields.
         */
        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, applicationName, delayTime, thresholdEvaluationResult, fiveTuple, flowRecordTime, userThreshold);
        }

        /**
         * Includes every field for log output.
         */
        @Override
        public String toString() {
            return "NetworkAvcDelayEvent{" + "deviceSerial=" + deviceSerial + ", applicationName='" + applicationName + '\'' + ", delayTime=" + delayTime + ", thresholdEvaluationResult=" + thresholdEvaluationResult + ", fiveTuple=" + fiveTuple + ", flowRecordTime=" + flowRecordTime + ", userThreshold=" + userThreshold + '}';
        }
    }
}
