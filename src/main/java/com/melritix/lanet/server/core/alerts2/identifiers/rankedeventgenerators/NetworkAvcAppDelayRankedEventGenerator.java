/*
 * Turns flow records into application-delay alert events for one ranked alert identifier.
 * processDataToEvent reads the application name and the average application delay from a
 * DataRecord. It drops records that are not flows, that lack data, or whose application is outside
 * this identifier's scope, then evaluates the delay against the configured threshold and wraps the
 * result with the configured severity in an AlertingEventImpl. The time-over processor built in
 * the constructor from the shared NetworkAvcAppDelayAlertProcessor is handed to the superclass
 * along with the scope and business-hours settings. NetworkAvcAppDelayEvent is the immutable,
 * BSON-mapped payload whose annotated getters feed alert display.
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
import com.melritix.lanet.server.core.alerts2.processors.NetworkAvcAppDelayAlertProcessor;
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
 * Each instance stands for one identifier: rank, enablement, flex string, matcher and
 * business-hours inputs go to the superclass, while severity, threshold and the parsed application
 * set stay here.
 */
public class NetworkAvcAppDelayRankedEventGenerator extends FlexFilterAbstractRankedEventGenerator<DataRecord, NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Copied onto every event this generator builds, whatever the threshold outcome.
     */
    private final DefaultAlertLabel severity;
    /**
     * Compared with each extracted delay and also stored in the payload as userThreshold, so an
     * event records the limit it was judged against.
     */
    private final Double threshold;

    /**
     * Shared by every instance of this class; each constructor wraps it with its own
     * timeOverMinutes.
     */
    private static final NetworkAvcAppDelayAlertProcessor ALERT_PROCESSOR = new NetworkAvcAppDelayAlertProcessor();

    private final ApplicationNameExtractionService applicationNameExtractionService;
    /**
     * When null, processDataToEvent skips the application scope test and lets every application
     * through.
     */
    public final String flexString;
    /**
     * Parsed once from flexString at construction; processDataToEvent only tests membership, so a
     * changed filter needs a new generator.
     */
    private final Set<String> applicationNames;

    public NetworkAvcAppDelayRankedEventGenerator(final UUID identifierId,
                                                  final DefaultAlertLabel severity,
                                                  final Double threshold,
                                                  final Integer timeOverMinutes,
                                                  final Integer rank,
                                                  final boolean isEnabled,
                                                  final String flexString,
                                                  final ResolvedFlexFilterEntityMatcherManager matcherManager,
                                                  final ApplicationNameExtractionService applicationNameExtractionService,
                                                  final FlexFilterEvaluator evaluator,
                                                  final UserDefinedEntityProperties userDefinedEntityProperties,
                                                  final BusinessHoursRange businessHoursRange,
                                                  final NodeBusinessHoursManager businessHoursManager
    ) {

        // The time-over processor is built inline because the superclass call must come before any
        // field of this class is assigned.
        super(AlertIdentifierType.NETWORK_AVC_APP_DELAY, identifierId, rank, isEnabled, flexString, matcherManager,
              AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(ALERT_PROCESSOR, timeOverMinutes, applicationNameExtractionService),
              userDefinedEntityProperties, businessHoursRange, businessHoursManager);
        // Only severity is passed to ValidationUtils here; the other arguments are stored as
        // given.
        ValidationUtils.checkNull(severity);

        this.severity = severity;
        this.threshold = threshold;
        this.applicationNameExtractionService = applicationNameExtractionService;
        this.flexString = flexString;
        this.applicationNames = getAllApplicationsFromFlexString(evaluator, flexString);
    }

    /**
     * Returns null for a record with no application name, a non-flow record, no delay value, an
     * application out of scope, a missing five-tuple, exporter or timestamp, or an
     * InvalidDataException. Otherwise it returns an event that carries the threshold outcome,
     * built whether or not the limit was crossed.
     */
    @Override
    public AlertingEvent<NetworkAvcAppDelayEvent> processDataToEvent(DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        final String applicationName = applicationNameExtractionService.extractApplicationName(dataRecord);

        if ((applicationName != null) && dataRecord.isFlowRecord()) {
            // The extractor may return null for a record without this metric, which ends
            // processing with null.
            Double delayTime = DataRecordExtractors.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.extract(dataRecord);

            if (delayTime != null) {

                // Scope test: a record passes when no flex string is set, when this is the
                // default-rank instance, or when its application is in applicationNames. Example:
                // a non-default-rank generator whose applicationNames is {A, B} drops a record for
                // application C.
                if (flexString == null || AlertIdentifierConfig.DEFAULT_INSTANCE_RANK.equals(getRank()) || applicationInScope(applicationNames, applicationName)) {

                    try {
                        // Extraction sits inside the try so an InvalidDataException raised here is
                        // logged and ends in null instead of propagating.
                        EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
                        ExporterId exporterId = dataRecord.getExporterId();
                        Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);

                        // The event constructor needs all three, so a record missing any of them
                        // yields no event.
                        if (fiveTuple == null || exporterId == null || flowRecordTime == null) {
                            return null;
                        }

                        final ThresholdEvaluationResult evaluationResult = LabeledAlertThreshold.evaluateThreshold(this.threshold, delayTime);

                        // toDeviceSerial keys the payload to the exporting device, exposed later
                        // through getDeviceSerial.
                        final NetworkAvcAppDelayEvent networkAvcAppDelayEvent = new NetworkAvcAppDelayEvent(exporterId.toDeviceSerial(), applicationName, delayTime, evaluationResult, fiveTuple, flowRecordTime, this.threshold);
                        final AlertingEventImpl<NetworkAvcAppDelayEvent> alertingEvent = new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), this.severity, networkAvcAppDelayEvent);
                        return alertingEvent;
                    } catch (InvalidDataException e) {
                        // Swallowed after logging; control falls through to return null.
                        LOGGER.warn("error in data conversion", e);
                    }
                }
            }
        }
        return null;
    }

    @Immutable
    @BsonDiscriminator
    public static final class NetworkAvcAppDelayEvent implements DeviceEventPayload, FlowEventPayload {

        private final DeviceSerial deviceSerial;
        private final String applicationName;
        private final Double delayTime;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final EventGeneratedFiveTuple fiveTuple;
        private final Long flowRecordTime;
        private final Double userThreshold;

        @BsonCreator
        public NetworkAvcAppDelayEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                       @BsonProperty("applicationName") String applicationName,
                                       @BsonProperty("delayTime") Double delayTime,
                                       @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                                       @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
                                       @BsonProperty("flowRecordTime") Long flowRecordTime,
                                       @BsonProperty("userThreshold") Double userThreshold) {

            // Every field goes through ValidationUtils.checkAllNull, including userThreshold,
            // which getUserThreshold later unboxes.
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
         * Formatted with %.2f, so a delay of 7.5 shows as 7.50 ms.
         */
        @DisplayField(name = "Average Application Flow Delay", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public Double getDelayTime() {
            return this.delayTime;
        }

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
         * Returns a primitive double, unboxing the stored Double on each call.
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public double getUserThreshold() {
            return this.userThreshold;
        }

    /**
     * The payload holds no DataRecord and already has its application name, so it returns itself
     * and ignores the argument.
     */
    @Override
    public FlowEventPayload withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
        return this;
    }

    /**
     * thresholdEvaluationResult is compared with == while the other six fields use Objects.equals.
     */
    @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NetworkAvcAppDelayEvent that = (NetworkAvcAppDelayEvent) o;
            return Objects.equals(deviceSerial, that.deviceSerial) && Objects.equals(applicationName, that.applicationName) && Objects.equals(delayTime, that.delayTime) && thresholdEvaluationResult == that.thresholdEvaluationResult && Objects.equals(fiveTuple, that.fiveTuple) && Objects.equals(flowRecordTime, that.flowRecordTime) && Objects.equals(userThreshold, that.userThreshold);
        }

        /**
         * Hashes the same seven fields that equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, applicationName, delayTime, thresholdEvaluationResult, fiveTuple, flowRecordTime, userThreshold);
        }

        @Override
        public String toString() {
            return "NetworkAvcAppDelayEvent{" + "deviceSerial=" + deviceSerial + ", applicationName='" + applicationName + '\'' + ", delayTime=" + delayTime + ", thresholdEvaluationResult=" + thresholdEvaluationResult + ", fiveTuple=" + fiveTuple + ", flowRecordTime=" + flowRecordTime + ", userThreshold=" + userThreshold + '}';
        }
    }
}
