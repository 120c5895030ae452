/*
 * Turns poller results into one BGP peer event per peer entry and hands each one, wrapped as an
 * alerting event with this generator's severity, to the superclass's forwardEvent. The superclass
 * also receives a time-over-threshold processor built from the minute setting, which is null when
 * that setting is null or not positive. The nested payload class holds the device, the two peer
 * addresses and the connection state, and compares by all four.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.processors.BgpPeerChangeAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.BgpConnectionState;
import com.melritix.lanet.server.poller.data.BgpPeerStateEntry;
import com.melritix.lanet.server.poller.data.BgpPeerTableDataObject;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class BgpPeerChangeEventGenerator extends AbstractSingleEventGenerator<PollerResults, BgpPeerChangeEventGenerator.BgpPeerChangeEvent> {
    /**
     * Severity stamped on every event this generator emits.
     */
    private final DefaultAlertLabel severity;

    public BgpPeerChangeEventGenerator(
            final UUID identifierId,
            final DefaultAlertLabel severity,
            final Integer timeOverMinutes,
            final ApplicationNameExtractionService applicationNameExtractionService
    ) {
        super(
                identifierId,
                AlertSourceType.POLL_DATA_OBJECT,
                AlertIdentifierType.BGP_PEER_CHANGE,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new BgpPeerChangeAlertProcessor(),
                        timeOverMinutes,
                        applicationNameExtractionService
                )
        );

        ValidationUtils.checkNull(severity);

        this.severity = severity;
    }

    @Override
    public void process(final PollerResults pollerResults) {
        // Null results are ignored. Only objects whose class is exactly BgpPeerTableDataObject,
        // not a subclass, are considered, and those holding only the up-time stat are skipped.
        if (pollerResults != null) {
            for (final DataObject dataObject : pollerResults.getDataObjects()) {
                if (dataObject != null && dataObject.getClass() == BgpPeerTableDataObject.class) {
                    final BgpPeerTableDataObject bgpPeerTableDataObject = (BgpPeerTableDataObject) dataObject;

                    if (!bgpPeerTableDataObject.onlyContainsUpTimeStat()) {
                        doIdentification(bgpPeerTableDataObject);
                    }
                }
            }
        }
    }

    private void doIdentification(final BgpPeerTableDataObject data) {
        final DeviceSerial deviceSerial = data.getDeviceSerial();

        // Tables whose stats report an error emit nothing. Otherwise each entry of the
        // IpAddress-keyed map yields one event whatever its connection state, so a peer that has
        // not changed is still forwarded on every poll.
        if (!data.getStats().hasError()) {
            final Map<IpAddress, BgpPeerStateEntry> currentPeers = BgpPeerTableDataObject.buildBgpPeerStateEntryImmutableMap(data);

            currentPeers
                    .values()
                    .stream()
                    .map(peerStateEntry ->
                            new BgpPeerChangeEvent(
                                    deviceSerial,
                                    peerStateEntry.getPeerIdentifier(),
                                    peerStateEntry.getPeerRemoteAddress(),
                                    peerStateEntry.getBgpConnectionState()
                            )
                    )
                    .map(peerStateEvent -> new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, peerStateEvent))
                    .forEach(this::forwardEvent);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void shutdown() {
        super.shutdown();
    }

    /**
     * Payload stored with a BSON discriminator and rebuilt through the annotated constructor.
     */
    @Immutable
    @BsonDiscriminator
    public static final class BgpPeerChangeEvent implements DeviceEventPayload {
        private final DeviceSerial deviceSerial;

        /**
         * Both address fields are written with their type discriminator, so the concrete IpAddress
         * subtype can be restored when the payload is read back.
         */
        @BsonProperty(useDiscriminator = true)
        private final IpAddress peerIdentifier;

        @BsonProperty(useDiscriminator = true)
        private final IpAddress peerRemoteAddress;
        private final BgpConnectionState currentConnectionState;

        @BsonCreator
        public BgpPeerChangeEvent(
                @BsonProperty("deviceSerial") final DeviceSerial deviceSerial,
                @BsonProperty("peerIdentifier") final IpAddress peerIdentifier,
                @BsonProperty("peerRemoteAddress") final IpAddress peerRemoteAddress,
                @BsonProperty("currentConnectionState") final BgpConnectionState currentConnectionState
        ) {
            // Only the device serial and the remote address go through this check; peerIdentifier
            // and the state are stored as given.
            ValidationUtils.checkAllNull(
                    deviceSerial,
                    peerRemoteAddress
            );

            this.deviceSerial = deviceSerial;
            this.peerIdentifier = peerIdentifier;
            this.peerRemoteAddress = peerRemoteAddress;
            this.currentConnectionState = currentConnectionState;
        }

        /**
         * The DisplayField annotations set each getter's label and mark it for LATEST display.
         */
        @Override
        @DisplayField(name = "Device", show = DisplayField.Show.LATEST)
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(name = "Peer Identifier", show = DisplayField.Show.LATEST)
        public IpAddress getPeerIdentifier() {
            return peerIdentifier;
        }

        @DisplayField(name = "Peer Remote Address", show = DisplayField.Show.LATEST)
        public IpAddress getPeerRemoteAddress() {
            return peerRemoteAddress;
        }

        @DisplayField(name = "BGP Connection State", show = DisplayField.Show.LATEST)
        public BgpConnectionState getCurrentConnectionState() {
            return currentConnectionState;
        }

        @Override
        public int hashCode() {
            // Hash and equality cover all four fields with null-tolerant comparisons, so events
            // for the same peer that differ only in connection state are not equal.
            return Objects.hash(deviceSerial, peerIdentifier, peerRemoteAddress, currentConnectionState);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // instanceof is enough because the class is final; it also rejects null.
            if (!(o instanceof BgpPeerChangeEvent)) {
                return false;
            }
            final BgpPeerChangeEvent otherEntry = (BgpPeerChangeEvent) o;
            return Objects.equals(deviceSerial, otherEntry.getDeviceSerial())
                    && Objects.equals(peerIdentifier, otherEntry.getPeerIdentifier())
                    && Objects.equals(peerRemoteAddress, otherEntry.getPeerRemoteAddress())
                    && Objects.equals(currentConnectionState, otherEntry.getCurrentConnectionState());
        }
    }
}
