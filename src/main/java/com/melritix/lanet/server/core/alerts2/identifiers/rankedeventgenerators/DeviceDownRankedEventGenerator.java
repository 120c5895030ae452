/*
 * Turns router poll data into device down alert events for devices picked by a flex filter. Unlike
 * the CPU generator, processDataToEvent returns an event for every router data object it gets.
 * That event's current status is DOWN when the poll's error code is the device down error, and
 * NORMAL otherwise. The base receives an asynchronous time-over-threshold processor built from the
 * shared down alert processor, the time-over minutes and the application name extraction service.
 * DeviceDownEvent is the immutable BSON-mapped payload carrying the device serial and its
 * statuses.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.AsynchronousTimeOverThresholdProcessor;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.processors.DeviceDownAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class DeviceDownRankedEventGenerator extends FlexFilterAbstractRankedEventGenerator<RouterDataObject, DeviceDownRankedEventGenerator.DeviceDownEvent> {

    /**
     * Label attached to every event this generator produces.
     */
    private final DefaultAlertLabel severity;
    /**
     * One processor shared by all instances of this generator and passed into each asynchronous
     * processor.
     */
    private static final DeviceDownAlertProcessor ALERT_PROCESSOR = new DeviceDownAlertProcessor();

    public DeviceDownRankedEventGenerator(UUID identifierId,
                                          DefaultAlertLabel severity,
                                          Integer timeOverMinutes,
                                          Integer rank,
                                          boolean isEnabled,
                                          String flexString,
                                          ResolvedFlexFilterEntityMatcherManager matcherManager,
                                          ApplicationNameExtractionService applicationNameExtractionService,
                                          UserDefinedEntityProperties userDefinedEntityProperties,
                                          BusinessHoursRange businessHoursRange,
                                          NodeBusinessHoursManager businessHoursManager) {

        super(AlertIdentifierType.DEVICE_DOWN, identifierId, rank, isEnabled, flexString, matcherManager,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(ALERT_PROCESSOR, timeOverMinutes, applicationNameExtractionService),
                userDefinedEntityProperties,
                businessHoursRange,
                businessHoursManager);

        // Java requires the super call first, so a null severity is rejected only after the base
        // has been built.
        ValidationUtils.checkNull(severity);
        this.severity = severity;

    }

    @Override
    public AlertingEvent<DeviceDownEvent> processDataToEvent(RouterDataObject routerDataObject) {
        final DeviceSerial deviceSerial = routerDataObject.getDeviceSerial();
        // Any other error code, including a poll without errors, maps to NORMAL. Successful polls
        // therefore also produce an event.
        boolean hasDeviceDownError = routerDataObject.getStats().getErrorCode() == SnmpPollErrorCode.DEVICE_DOWN_ERROR;
        AlertingEventImpl<DeviceDownEvent> alertingEvent = new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, new DeviceDownEvent(deviceSerial, hasDeviceDownError));
        return alertingEvent;
    }

    @Immutable
    @BsonDiscriminator
    public static class DeviceDownEvent implements DeviceEventPayload {

        private final DeviceSerial deviceSerial;
        private final QosNodeStatus previousStatus;
        private final QosNodeStatus currentStatus;

        /**
         * Used by processDataToEvent. The previous status is always NORMAL, so true gives NORMAL
         * then DOWN and false gives NORMAL then NORMAL.
         */
        DeviceDownEvent(DeviceSerial serial, boolean deviceIsDown) {
            ValidationUtils.checkNull(serial);
            this.deviceSerial = serial;
            this.previousStatus = QosNodeStatus.NORMAL;
            this.currentStatus = (deviceIsDown) ? QosNodeStatus.DOWN : QosNodeStatus.NORMAL;
        }

        /**
         * Used when decoding. All three properties must be non-null, so a stored document without
         * a status fails checkNull.
         */
        @BsonCreator
        public DeviceDownEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                               @BsonProperty("previousStatus") QosNodeStatus previousStatus,
                               @BsonProperty("currentStatus") QosNodeStatus currentStatus) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(previousStatus);
            ValidationUtils.checkNull(currentStatus);
            this.deviceSerial = deviceSerial;
            this.previousStatus = previousStatus;
            this.currentStatus = currentStatus;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Still part of equals, hashCode and toString, so two events differing only here are not
         * equal.
         */
        @Deprecated
        public QosNodeStatus getPreviousStatus() {
            return previousStatus;
        }

        /**
         * Only the current status is a display field, shown with its latest value.
         */
        @DisplayField(name = "Device Status", show = DisplayField.Show.LATEST)
        public QosNodeStatus getCurrentStatus() {
            return currentStatus;
        }

        /**
         * Equality covers all three fields, matching the fields hashed in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceDownEvent that = (DeviceDownEvent) o;
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                    previousStatus == that.previousStatus &&
                    currentStatus == that.currentStatus;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, previousStatus, currentStatus);
        }

        @Override
        public String toString() {
            return "DeviceDownEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", previousStatus=" + previousStatus +
                    ", currentStatus=" + currentStatus +
                    '}';
        }
    }

}
