/*
 * Turns a map of last-flow-receive times, keyed by exporter, into STOPPED and STARTED alerting
 * events for devices on the advanced-devices list. Each process call compares every timestamp with
 * a five-minute cutoff. It builds a payload through convertMapEntryToEvent and forwards it,
 * wrapped with this generator's identifier type, id and severity. The stoppedExporterIds set
 * persists across calls and links them. An exporter enters it when a STOPPED payload is built and
 * leaves it when its flows resume, which is the only route to a STARTED event.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.processors.DeviceFlowStopAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class DeviceFlowStopEventGenerator extends AbstractSingleEventGenerator<Map<ExporterId, Long>, DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Five minutes in milliseconds (300,000), compared against the epoch-millisecond receive times
     * in the map.
     */
    private static final long TIME_WITHOUT_FLOWS_BEFORE_ALERT = Duration.of(5, ChronoUnit.MINUTES).toMillis();

    private final SdfConfigManager sdfConfigManager;
    private final DefaultAlertLabel severity;

    /**
     * Exporters for which a STOPPED payload has been built and no STARTED since. It is changed on
     * process calls, so this instance carries state from one call to the next. Exporters whose
     * device is not on the advanced list never enter it.
     */
    private final Set<ExporterId> stoppedExporterIds = new HashSet<>();

    public DeviceFlowStopEventGenerator(
            final UUID identifierId,
            final DefaultAlertLabel severity,
            final SdfConfigManager sdfConfigManager,
            final Integer timeOverMinutes,
            final ApplicationNameExtractionService applicationNameExtractionService)
    {
        super(
                identifierId,
                AlertSourceType.LAST_FLOW_RECEIVE_TIME,
                AlertIdentifierType.DEVICE_FLOW_STOP,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new DeviceFlowStopAlertProcessor(),
                        timeOverMinutes, applicationNameExtractionService
                )
        );
        ValidationUtils.checkAllNull(severity, sdfConfigManager);
        this.severity = severity;
        this.sdfConfigManager = sdfConfigManager;
    }

    @Override
    public void process(final Map<ExporterId, Long> lastFlowReceiveTimeMap) {
        // A null map returns before anything is read, so stoppedExporterIds is left as it was.
        if (lastFlowReceiveTimeMap == null) {
            return;
        }
        // don't check the "advance devices" list unless we actually need to create an event
        final Supplier<Set<DeviceSerial>> advancedDevices = FunctionUtils.lazyCache(() -> {
            // The config manager's list is copied into a HashSet so each membership check in
            // convertMapEntryToEvent is a hash lookup. The supplier is only called inside the two
            // branches that build a payload.
            return new HashSet<>(this.sdfConfigManager.getAdvanceDevices());
        });

        final long now = System.currentTimeMillis();
        // Example: now = 1,000,000 gives a cutoff of 700,000. A last receive time of 700,000 or
        // earlier counts as stopped; 700,001 does not.
        final long minAcceptableTime = now - TIME_WITHOUT_FLOWS_BEFORE_ALERT;

        for (Map.Entry<ExporterId, Long> entry : lastFlowReceiveTimeMap.entrySet()) {
            final ExporterId exporterId = entry.getKey();
            final long lastTimeReceived = entry.getValue();

            DeviceFlowInfoEvent event = null;
            // Every call that still finds an exporter stale builds and forwards another STOPPED
            // event. Adding an id already in the set changes nothing, so the set does not suppress
            // repeats.
            if (lastTimeReceived <= minAcceptableTime) {
                // device has been stopped for at least TIME_WITHOUT_FLOWS_BEFORE_ALERT
                event = convertMapEntryToEvent(DeviceFlowEventType.STOPPED, entry, advancedDevices.get());
                // Only exporters that produced a payload are remembered, so a later STARTED event
                // is possible only for a device that was reported as stopped.
                if (event != null) {
                    stoppedExporterIds.add(exporterId);
                }
            } else if (stoppedExporterIds.contains(exporterId)) {
                // device is now actively receiving flows
                event = convertMapEntryToEvent(DeviceFlowEventType.STARTED, entry, advancedDevices.get());
                // Removal happens even when the STARTED payload is null, for example when the
                // device has since left the advanced list. The exporter then gets no STARTED event
                // later either.
                stoppedExporterIds.remove(exporterId);
            }

            // Both event types carry the single severity given to the constructor.
            if (event != null) {
                forwardEvent(new AlertingEventImpl<>(
                        getIdentifierType(),
                        getIdentifierId(),
                        this.severity,
                        event
                ));
            }
        }
    }

    /**
     * Returns a payload only when the exporter id converts to a device serial contained in the
     * advanced set. A conversion failure is logged and also yields null, so callers treat null as
     * no event.
     */
    private static DeviceFlowInfoEvent convertMapEntryToEvent(
            DeviceFlowEventType eventType,
            Map.Entry<ExporterId, Long> entry,
            Set<DeviceSerial> currentAdvancedDevices
    ) {
        ValidationUtils.checkAllNull(eventType, entry, currentAdvancedDevices);

        final ExporterId exporterId = entry.getKey();
        final long lastTimeReceived = entry.getValue();

        DeviceSerial deviceSerial = null;
        try {
            deviceSerial = exporterId.toDeviceSerial();
        } catch (InvalidDataException e) {
            // NOTE -- we only use the deviceSerial for filtering
            // if we cannot convert to device serial, no event is sent for this exporter
            LOGGER.warn("Failed to map exporter id {} to device serial", exporterId, e);
        }

        if (deviceSerial != null && currentAdvancedDevices.contains(deviceSerial)) {
            return new DeviceFlowInfoEvent(
                    eventType,
                    deviceSerial,
                    lastTimeReceived
            );
        }
        // not enabled for this device
        return null;
    }

    /**
     * Stored payload holding the event type, device serial and last flow time in epoch
     * milliseconds. The BsonProperty strings name the stored properties, so changing them changes
     * how stored payloads are read back.
     */
    @Immutable
    @BsonDiscriminator
    public static final class DeviceFlowInfoEvent implements DeviceEventPayload {
        private final DeviceFlowEventType eventType;
        private final DeviceSerial deviceSerial;
        private final long lastFlowTimestamp;

        @BsonCreator
        public DeviceFlowInfoEvent(
                @BsonProperty("eventType") DeviceFlowEventType eventType,
                @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                @BsonProperty("lastFlowTimestamp") Long lastFlowTimestamp
        ) {
            ValidationUtils.checkAllNull(eventType, deviceSerial, lastFlowTimestamp);
            this.eventType = eventType;
            this.deviceSerial = deviceSerial;
            // The boxed Long from the Bson creator is unboxed into the primitive field here.
            this.lastFlowTimestamp = lastFlowTimestamp;
        }

        public DeviceFlowEventType getEventType() {
            return this.eventType;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public long getLastFlowTimestamp() {
            return lastFlowTimestamp;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceFlowInfoEvent that = (DeviceFlowInfoEvent) o;
            // Equality covers all three fields, so two STOPPED payloads for one device differ when
            // their last flow timestamps differ; hashCode uses the same fields.
            return lastFlowTimestamp == that.lastFlowTimestamp &&
                    Objects.equals(this.eventType, that.eventType) &&
                    Objects.equals(deviceSerial, that.deviceSerial);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.eventType, deviceSerial, lastFlowTimestamp);
        }

        @Override
        public String toString() {
            return "DeviceFlowInfoEvent{" +
                    "eventType=" + this.eventType +
                    ", deviceSerial=" + deviceSerial +
                    ", lastFlowTimestamp=" + lastFlowTimestamp +
                    '}';
        }
    }

    /**
     * STOPPED is built when a time is at or before the cutoff. STARTED is built only for an
     * exporter in stoppedExporterIds whose time is back after the cutoff.
     */
    public enum DeviceFlowEventType {
        STARTED,
        STOPPED
    }
}
