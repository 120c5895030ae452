/*
 * Produces interface-down alerting events from InterfaceDownEvent records, where the incoming data
 * already is the payload. processDataToEvent only wraps the record with this generator's
 * identifier type, id and severity. Flex-filter scoping, rank, business hours and forwarding come
 * from the base class. The base class is given an asynchronous time-over-threshold processor built
 * from InterfaceDownAlertProcessor, the configured minutes and an application-name extraction
 * service, and forwarded events pass through it once a consumer is set. The nested
 * InterfaceDownEvent holds an interface's previous and current operational and administrative
 * statuses and is stored through the BSON POJO codec.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.AsynchronousTimeOverThresholdProcessor;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceEventPayload;
import com.melritix.lanet.server.core.alerts2.processors.InterfaceDownAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Both type parameters are InterfaceDownEvent: the input passed to processDataToEvent is the same
 * object that becomes the event payload.
 */
public class InterfaceDownRankedEventGenerator
        extends FlexFilterAbstractRankedEventGenerator<
        InterfaceDownRankedEventGenerator.InterfaceDownEvent, InterfaceDownRankedEventGenerator.InterfaceDownEvent> {

    /**
     * Label copied onto every event this generator produces, whatever the interface or status.
     */
    private final DefaultAlertLabel severity;

    public InterfaceDownRankedEventGenerator(UUID identifierId,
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
        // The explicit type witness makes the processor's payload type InterfaceDownEvent.
        // applicationNameExtractionService goes only to this processor and is not kept by the
        // generator. timeOverMinutes is passed on unchanged, including when it is null.
        super(AlertIdentifierType.INTERFACE_DOWN, identifierId, rank, isEnabled, flexString, matcherManager,
                AsynchronousTimeOverThresholdProcessor
                        .<InterfaceDownEvent>makeAsynchronousTimeOverThresholdProcessor(new InterfaceDownAlertProcessor(),
                                timeOverMinutes, applicationNameExtractionService),
                userDefinedEntityProperties, businessHoursRange, businessHoursManager);

        ValidationUtils.checkNull(severity);
        this.severity = severity;
    }

    @Override
    public AlertingEvent<InterfaceDownEvent> processDataToEvent(InterfaceDownEvent data) {
        data.getDeviceSerial();
        AlertingEventImpl<InterfaceDownEvent> alertingEvent =
                new AlertingEventImpl<>(this.getIdentifierType(), this.getIdentifierId(), this.severity, data);
        return alertingEvent;
    }

    /**
     * Immutable payload that satisfies both the interface and the device event contracts. The BSON
     * discriminator records its class, so stored events decode back into this type.
     */
    @Immutable
    @BsonDiscriminator
    public final static class InterfaceDownEvent implements InterfaceEventPayload, DeviceEventPayload {

        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final int ifIndex;
        private final QosNodeStatus prevOpStatus;
        private final QosNodeStatus currentOpStatus;
        private final QosNodeStatus prevAdminStatus;
        private final QosNodeStatus currentAdminStatus;

        /**
         * All seven arguments go through checkAllNull before any field is assigned. ifIndex
         * arrives boxed and is unboxed into the int field. The property names match the fields, so
         * the codec can rebuild a stored event.
         */
        @BsonCreator
        public InterfaceDownEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                  @BsonProperty("interfaceName") String interfaceName,
                                  @BsonProperty("ifIndex") Integer ifIndex,
                                  @BsonProperty("prevOpStatus") QosNodeStatus prevOpStatus,
                                  @BsonProperty("currentOpStatus") QosNodeStatus currentOpStatus,
                                  @BsonProperty("prevAdminStatus") QosNodeStatus prevAdminStatus,
                                  @BsonProperty("currentAdminStatus") QosNodeStatus currentAdminStatus) {
            ValidationUtils.checkAllNull(deviceSerial, interfaceName, ifIndex, prevOpStatus,
                    currentOpStatus, prevAdminStatus, currentAdminStatus);

            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.ifIndex = ifIndex;
            this.prevOpStatus = prevOpStatus;
            this.currentOpStatus = currentOpStatus;
            this.prevAdminStatus = prevAdminStatus;
            this.currentAdminStatus = currentAdminStatus;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @Override
        public String getInterfaceName() {
            return interfaceName;
        }

        /**
         * Interface index kept alongside the interface name. It carries no display annotation.
         */
        public int getIfIndex() {
            return ifIndex;
        }

        public QosNodeStatus getPrevOpStatus() {
            return prevOpStatus;
        }

        /**
         * Only the current operational status is annotated as a display field, shown with its
         * latest value. The previous status and both administrative statuses are kept but not
         * displayed.
         */
        @DisplayField(name = "Interface Status", show = DisplayField.Show.LATEST)
        public QosNodeStatus getCurrentOpStatus() {
            return currentOpStatus;
        }

        public QosNodeStatus getPrevAdminStatus() {
            return prevAdminStatus;
        }

        public QosNodeStatus getCurrentAdminStatus() {
            return currentAdminStatus;
        }

        /**
         * Compares all seven fields, the status fields by ==. hashCode hashes the same seven
         * fields, so equal events always hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InterfaceDownEvent that = (InterfaceDownEvent) o;
            return ifIndex == that.ifIndex &&
                    Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(interfaceName, that.interfaceName) &&
                    prevOpStatus == that.prevOpStatus &&
                    currentOpStatus == that.currentOpStatus &&
                    prevAdminStatus == that.prevAdminStatus &&
                    currentAdminStatus == that.currentAdminStatus;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, interfaceName, ifIndex, prevOpStatus, currentOpStatus, prevAdminStatus, currentAdminStatus);
        }

        @Override
        public String toString() {
            return "InterfaceDownEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", interfaceName='" + interfaceName + '\'' +
                    ", ifIndex=" + ifIndex +
                    ", prevOpStatus=" + prevOpStatus +
                    ", currentOpStatus=" + currentOpStatus +
                    ", prevAdminStatus=" + prevAdminStatus +
                    ", currentAdminStatus=" + currentAdminStatus +
                    '}';
        }
    }
}
