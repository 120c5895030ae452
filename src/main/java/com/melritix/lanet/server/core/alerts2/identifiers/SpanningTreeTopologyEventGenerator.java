/*
 * Turns each batch of spanning-tree changes for one device and VLAN into alerting events, one for
 * each change that yields a description. The constructor wires the base generator to a
 * spanning-tree alert processor wrapped by a time-over-threshold factory, and fixes one severity
 * for every event this generator emits. process asks SpanningTreeTopologyAlertUtil for the text of
 * each change and skips changes without text. It wraps the rest in a SpanningTreeTopologyEvent
 * payload and forwards each with the identifier type and id held by the base class.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.StpChange;
import com.melritix.lanet.commons.core.lan.StpChangeType;
import com.melritix.lanet.commons.core.lan.StpDeviceVlanChanges;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.processors.SpanningTreeTopologyAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class SpanningTreeTopologyEventGenerator extends AbstractSingleEventGenerator<StpDeviceVlanChanges, SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent> {

    /**
     * Applied unchanged to every event that process forwards; the incoming changes carry no
     * severity of their own.
     */
    private final DefaultAlertLabel severity;

    public SpanningTreeTopologyEventGenerator(
            final UUID identifierId,
            final DefaultAlertLabel severity,
            final Integer timeOverMinutes,
            final ApplicationNameExtractionService applicationNameExtractionService) {
        // timeOverMinutes and the name-extraction service go only to the processor factory; this
        // class keeps neither.
        super(
                identifierId,
                AlertSourceType.SPANNING_TREE_TOPOLOGY,
                AlertIdentifierType.SPANNING_TREE_TOPOLOGY,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new SpanningTreeTopologyAlertProcessor(),
                        timeOverMinutes,
                        applicationNameExtractionService
                )
        );
        ValidationUtils.checkNull(severity);
        this.severity = severity;
    }

    @Override
    public void process(final StpDeviceVlanChanges deviceChanges) {
        final DeviceSerial deviceSerial = deviceChanges.getDeviceSerial();
        final short vlanIndex = deviceChanges.getVlanIndex();
        final List<StpChange<?>> stpChanges = deviceChanges.getChanges();
        // Changes are handled in list order, so forwarded events keep the order of getChanges; an
        // empty list forwards nothing.
        for (StpChange<?> change : stpChanges) {
            final String description = SpanningTreeTopologyAlertUtil.generateAlertDescription(change);
            // Null covers PORT_STATE moves into Listening or Learning, and change types the util
            // does not describe.
            if (description == null) {
                continue;
            }
            // Every event from one batch shares the device serial and VLAN index; only the
            // description and change type differ.
            SpanningTreeTopologyEvent spanningTreeTopologyEvent = new SpanningTreeTopologyEvent(deviceSerial, vlanIndex, description, change.getChangeType());
            forwardEvent(
                    new AlertingEventImpl<>(
                            getIdentifierType(),
                            getIdentifierId(),
                            severity,
                            spanningTreeTopologyEvent
                    )
            );
        }
    }

    @Immutable
    @BsonDiscriminator
    public static final class SpanningTreeTopologyEvent implements EventPayload {

        private final DeviceSerial deviceSerial;
        private final short vlanIndex;
        private final String description;
        private final StpChangeType changeType;

        @BsonCreator
        public SpanningTreeTopologyEvent(
                @BsonProperty("deviceSerial") final DeviceSerial deviceSerial,
                @BsonProperty("vlanIndex") final short vlanIndex,
                @BsonProperty("description") final String description,
                @BsonProperty("changeType") final StpChangeType changeType) {
            // All four values, with the primitive vlanIndex boxed, go to
            // ValidationUtils.checkAllNull before any field is set.
            ValidationUtils.checkAllNull(deviceSerial, vlanIndex, description, changeType);
            this.deviceSerial = deviceSerial;
            this.vlanIndex = vlanIndex;
            this.description = description;
            this.changeType = changeType;
        }

        /**
         * Device, VLAN index and change type are exposed as display fields that show the latest
         * value.
         */
        @DisplayField(
                name = "Device",
                show = DisplayField.Show.LATEST
        )
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(
                name = "VLAN Index",
                show = DisplayField.Show.LATEST
        )
        public short getVlanIndex() {
            return vlanIndex;
        }

        public String getDescription() {
            return description;
        }

        @DisplayField(
                name = "Change Type",
                show = DisplayField.Show.LATEST
        )
        public StpChangeType getChangeType() {
            return changeType;
        }

        /**
         * Equality covers all four fields, and hashCode hashes the same four, so equal payloads
         * always hash alike.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SpanningTreeTopologyEvent that = (SpanningTreeTopologyEvent) o;
            return vlanIndex == that.vlanIndex &&
                    Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(description, that.description) &&
                    changeType == that.changeType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, vlanIndex, description, changeType);
        }

        @Override
        public String toString() {
            return "SpanningTreeTopologyEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", vlanIndex=" + vlanIndex +
                    ", description='" + description + '\'' +
                    ", changeType=" + changeType +
                    '}';
        }

    }

}
