/*
 * Turns router poll data into CPU utilization alert events for devices picked by a flex filter.
 * processDataToEvent reads the one-minute total CPU statistic from a poll without errors and
 * evaluates it against the user's threshold. It wraps the result in an alerting event that carries
 * this generator's type, id and severity. The constructor gives the base a time-based threshold
 * processor built from the shared CPU alert processor and the time-over minutes. DeviceCpuEvent is
 * the immutable BSON-mapped payload whose display-field getters supply what alert formatting
 * shows.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.mib.CiscoProcessMib;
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
import com.melritix.lanet.server.core.alerts2.processors.DeviceCpuAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.poller.data.StatMapUtil;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class DeviceCpuRankedEventGenerator extends FlexFilterAbstractRankedEventGenerator<RouterDataObject, DeviceCpuRankedEventGenerator.DeviceCpuEvent> {

    /**
     * Label attached to every event this generator produces.
     */
    private final DefaultAlertLabel severity;
    /**
     * Threshold compared with each reading and copied into each event, so the event shows the
     * value it was judged against.
     */
    private final int userThreshold;
    /**
     * One processor shared by all instances of this generator and passed into each time-based
     * threshold processor.
     */
    private static final DeviceCpuAlertProcessor ALERT_PROCESSOR = new DeviceCpuAlertProcessor();

    public DeviceCpuRankedEventGenerator(UUID identifierId, DefaultAlertLabel severity, int cpuThreshold, Integer timeOverMinutes,
                                         Integer rank, boolean isEnabled, String flexString, ResolvedFlexFilterEntityMatcherManager matcherManager,
                                         UserDefinedEntityProperties userDefinedEntityProperties,
                                         BusinessHoursRange businessHoursRange,
                                         NodeBusinessHoursManager businessHoursManager
    ) {
        super(AlertIdentifierType.DEVICE_CPU, identifierId, rank, isEnabled, flexString, matcherManager,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(ALERT_PROCESSOR, timeOverMinutes),
                userDefinedEntityProperties,
                businessHoursRange,
                businessHoursManager);
        // Java requires the super call first, so these null arguments are rejected only after the
        // base has been built.
        ValidationUtils.checkAllNull(severity, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
        this.severity = severity;
        this.userThreshold = cpuThreshold;
    }

    @Override
    public AlertingEvent<DeviceCpuEvent> processDataToEvent(RouterDataObject routerDataObject) {
        // Returns null when the poll reported an error or the reading is 0. Otherwise it returns
        // one event for this router data object.
        final DeviceSerial deviceSerial = routerDataObject.getDeviceSerial();
        final PollStats pollStats = routerDataObject.getStats();

        //No alert is emitted when the poll reported an error
        if (!routerDataObject.getStats().hasError()) {
            // Looks the reading up in the poll stats under the OID of the one-minute total CPU MIB
            // entry.
            final Integer deviceCpuValue = StatMapUtil.getInteger(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), pollStats);
            // A reading of exactly 0 produces no event.
            if (deviceCpuValue != 0) {
                // evaluateThreshold compares the reading with the configured threshold, for
                // example 92 against 80. The event keeps the result together with both numbers.
                final DeviceCpuEvent deviceCpuEvent = new DeviceCpuEvent(deviceSerial, deviceCpuValue,
                        LabeledAlertThreshold.evaluateThreshold(userThreshold, deviceCpuValue), userThreshold);
                final AlertingEventImpl<DeviceCpuEvent> alertingEvent = new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, deviceCpuEvent);
                return alertingEvent;
            }
        }
        return null;
    }


    /**
     * Immutable alert payload. The BsonCreator constructor maps the stored property names back,
     * and the threshold field is stored under thresholdResult to match getThresholdResult.
     */
    @Immutable
    @BsonDiscriminator
    public static final class DeviceCpuEvent implements DeviceEventPayload {
        private final DeviceSerial deviceSerial;
        private final Integer cpuPercentage;
        private final ThresholdEvaluationResult threshold;
        private final int userThreshold;

        @BsonCreator
        public DeviceCpuEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                              @BsonProperty("cpuPercentage") Integer cpuPercentage,
                              @BsonProperty("thresholdResult") ThresholdEvaluationResult thresholdResult,
                              @BsonProperty("userThreshold") int userThreshold) {
            this.deviceSerial = deviceSerial;
            this.cpuPercentage = cpuPercentage;
            this.threshold = thresholdResult;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Shown with the latest value, so a reading of 92 renders as "92 %" through the format
         * string.
         */
        @DisplayField(name = "CPU Percentage", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
        public Integer getCpuPercentage() {
            return cpuPercentage;
        }

        public ThresholdEvaluationResult getThresholdResult() {
            return threshold;
        }

        /**
         * Shown with the latest value in the same percent format, so viewers see the reading
         * beside the limit it was evaluated against.
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
        public int getUserThreshold() {
            return userThreshold;
        }

        /**
         * Equality covers all four fields, matching the fields hashed in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceCpuEvent that = (DeviceCpuEvent) o;
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(cpuPercentage, that.cpuPercentage) &&
                    threshold == that.threshold &&
                    userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, cpuPercentage, threshold, userThreshold);
        }

        @Override
        public String toString() {
            return "DeviceCpuEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", cpuPercentage=" + cpuPercentage +
                    ", threshold=" + threshold +
                    ", userThreshold=" + userThreshold +
                    '}';
        }

    }

}
