/*
 * Turns one polled router sample into a memory-usage alerting event. processDataToEvent reads the
 * free and used memory pool counters from the sample's stats, computes the used share as a whole
 * percentage, evaluates it against the configured threshold, and wraps the result in a
 * DeviceMemEvent inside an AlertingEventImpl tagged with this generator's identifier type, id and
 * severity. Flex-filter scoping, rank, business hours and event forwarding come from the base
 * class. The base class is handed a time-based threshold processor built around
 * DeviceMemAlertProcessor and the configured minutes, and forwarded events pass through that
 * processor once a consumer is set.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.TimeBasedThresholdEventProcessor;
import com.melritix.lanet.server.core.alerts2.processors.DeviceMemAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.poller.data.StatMapUtil;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Generator for the DEVICE_MEM identifier type: its input data is a RouterDataObject sample and
 * its payload is the nested DeviceMemEvent.
 */
public class DeviceMemRankedEventGenerator
        extends FlexFilterAbstractRankedEventGenerator<RouterDataObject, DeviceMemRankedEventGenerator.DeviceMemEvent> {

    /**
     * Label attached to every event this generator produces; it does not vary with the measured
     * value.
     */
    private final DefaultAlertLabel severity;
    /**
     * Percentage threshold that the computed memory percentage is evaluated against. It is also
     * copied into each event, so the displayed configured threshold is the one that was actually
     * used.
     */
    private final int userThreshold;

    public DeviceMemRankedEventGenerator(UUID identifierId,
                                         DefaultAlertLabel severity,
                                         int userThreshold,
                                         Integer timeOverMinutes,
                                         Integer rank,
                                         boolean isEnabled,
                                         String flexString,
                                         ResolvedFlexFilterEntityMatcherManager matcherManager,
                                         UserDefinedEntityProperties userDefinedEntityProperties,
                                         BusinessHoursRange businessHoursRange,
                                         NodeBusinessHoursManager businessHoursManager) {
        // The base class receives a time-based processor wrapping DeviceMemAlertProcessor, and
        // timeOverMinutes is passed to its factory unchanged, including when it is null. Events
        // forwarded through forwardGeneratedEvent go to this processor rather than straight to the
        // consumer.
        super(AlertIdentifierType.DEVICE_MEM, identifierId, rank, isEnabled, flexString, matcherManager,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(new DeviceMemAlertProcessor(), timeOverMinutes),
                userDefinedEntityProperties, businessHoursRange, businessHoursManager);
        ValidationUtils.checkNull(severity);
        this.severity = severity;
        this.userThreshold = userThreshold;
    }

    @Override
    public AlertingEvent<DeviceMemEvent> processDataToEvent(RouterDataObject routerDataObject) {
        DeviceSerial deviceSerial = routerDataObject.getDeviceSerial();

        // A sample whose stats report an error yields null, meaning no event, instead of a
        // reading.
        if (routerDataObject.getStats().hasError()) {
            return null;
        }

        final Long memFree = StatMapUtil.getLong(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), routerDataObject.getStats());
        final Long memUsed = StatMapUtil.getLong(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), routerDataObject.getStats());

        // A zero in either counter also yields null, so a pool reporting nothing used or nothing
        // free produces no event. With both counters nonzero and non-negative, the sum used as the
        // divisor below cannot be zero.
        if (memFree == 0 || memUsed == 0) {
            return null;
        }

        // used memory as a rounded percentage of the whole pool
        final Integer deviceMemValue = Math.round(memUsed.floatValue() / (memFree + memUsed) * 100);

        // Example: used 300 and free 700 give 300 / 1000 * 100 = 30. Used 1 and free 2 give 33.33,
        // which rounds to 33, while used 2 and free 1 give 66.67, which rounds to 67. That whole
        // percentage is evaluated against userThreshold, and the evaluation result is stored in
        // the payload.
        ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(userThreshold, deviceMemValue.intValue());

        // The payload keeps the serial, the percentage, the evaluation result and the threshold
        // together, so formatting can show both numbers side by side.
        DeviceMemEvent deviceMemEvent =
                new DeviceMemEvent(deviceSerial, deviceMemValue, thresholdEvaluationResult, userThreshold);

        // The event is tagged with this generator's own identifier type and id, which ties it back
        // to the configuration that produced it.
        AlertingEventImpl<DeviceMemEvent> alertingEvent =
                new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, deviceMemEvent);

        return alertingEvent;
    }

    /**
     * Immutable payload stored through the BSON POJO codec. The discriminator records the class,
     * so decoding picks this type again.
     */
    @Immutable
    @BsonDiscriminator
    public final static class DeviceMemEvent implements DeviceEventPayload {

        private final DeviceSerial deviceSerial;
        private final int memPercentage;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final int userThreshold;

        /**
         * Creator used by the BSON codec. Each property name matches a field and getter, so a
         * stored event decodes back into the same values. memPercentage arrives boxed and is
         * unboxed into the int field.
         */
        @BsonCreator
        public DeviceMemEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                              @BsonProperty("memPercentage") Integer memPercentage,
                              @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                              @BsonProperty("userThreshold") int userThreshold) {
            this.deviceSerial = deviceSerial;
            this.memPercentage = memPercentage;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Shown with its latest value. In the format, %% is a literal percent sign, so 30 renders
         * as "30 %".
         */
        @DisplayField(name = "Memory Percentage", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
        public int getMemPercentage() {
            return memPercentage;
        }

        /**
         * Result of evaluateThreshold at creation time. It carries no display annotation, unlike
         * the two numbers.
         */
        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        /**
         * Rendered the same way as the percentage, so a threshold of 80 shows as "80 %".
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
        public int getUserThreshold() {
            return userThreshold;
        }

        /**
         * Equality covers all four fields, and hashCode hashes the same four, so equal events
         * always hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceMemEvent that = (DeviceMemEvent) o;
            return memPercentage == that.memPercentage &&
                    Objects.equals(deviceSerial, that.deviceSerial) &&
                    thresholdEvaluationResult == that.thresholdEvaluationResult &&
                    userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, memPercentage, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            return "DeviceMemEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", memPercentage=" + memPercentage +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", userThreshold=" + userThreshold +
                    '}';
        }
    }
}
