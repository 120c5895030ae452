/*
 * Turns routing-neighbor changes in poll results into routing adjacency alert events for EIGRP,
 * OSPF and IS-IS. process sends each data object, matched by exact class, to a per-protocol
 * handler. Each handler builds RoutingAdjacencyEvent payloads for dropped neighbors, then added
 * ones, then (OSPF and IS-IS only) changed ones. publishEvents wraps each payload in an
 * AlertingEventImpl carrying this generator's identifier type, id and configured severity, and
 * forwards it. The constructor gives the superclass an asynchronous time-over-threshold processor
 * built around a RoutingAdjacencyAlertProcessor and the given minutes.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.processors.RoutingAdjacencyAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.EIGRPDataObject2;
import com.melritix.lanet.server.poller.data.ISISDataObject2;
import com.melritix.lanet.server.poller.data.OSPFDataObject2;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

// TODO don't parse all state values from strings
public class RoutingAdjacencyEventGenerator extends AbstractSingleEventGenerator<PollerResults, RoutingAdjacencyEventGenerator.RoutingAdjacencyEvent> {

    /**
     * Label attached to every event this generator publishes, whatever the protocol or change
     * type.
     */
    private final DefaultAlertLabel severity;

    public RoutingAdjacencyEventGenerator(final UUID identifierId,
                                          final DefaultAlertLabel severity,
                                          final Integer timeOverMinutes,
                                          final ApplicationNameExtractionService applicationNameExtractionService) {
        // The time-over-threshold processor is built here from timeOverMinutes and the application
        // name service; this class keeps no reference to it.
        super(
                identifierId,
                AlertSourceType.POLL_DATA_OBJECT,
                AlertIdentifierType.ROUTING_ADJACENCY,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new RoutingAdjacencyAlertProcessor(),
                        timeOverMinutes,
                        applicationNameExtractionService
                )
        );

        // Checked after super because the superclass call must come first in a Java constructor.
        ValidationUtils.checkNull(severity);
        this.severity = severity;
    }

    @Override
    public void process(final PollerResults pollerResults) {

        // Null poller results produce no events; null entries in the list are skipped one by one.
        if (pollerResults != null) {
            for (DataObject dataObject : pollerResults.getDataObjects()) {
                if (dataObject == null) {
                    continue;
                }
                // Exact class comparison, unlike instanceof, means a subclass of one of these data
                // objects matches no branch and is ignored.
                if (dataObject.getClass() == EIGRPDataObject2.class) {
                    final EIGRPDataObject2 eigrpDataObject2 = (EIGRPDataObject2) dataObject;
                    processEigrpDataObject(eigrpDataObject2);
                }
                else if (dataObject.getClass() == OSPFDataObject2.class) {
                    final OSPFDataObject2 ospfDataObject2 = (OSPFDataObject2) dataObject;
                    processOspfDataObject(ospfDataObject2);
                }
                else if (dataObject.getClass() == ISISDataObject2.class) {
                    final ISISDataObject2 isisDataObject2 = (ISISDataObject2) dataObject;
                    processIsisDataObject(isisDataObject2);
                }
            }
        }
    }

    /**
     * EIGRP gives only sets of neighbor addresses, so its events never carry previous or current
     * state strings.
     */
    private void processEigrpDataObject(final EIGRPDataObject2 eigrpDataObject2) {
        final Set<String> addedNeighbors = eigrpDataObject2.getAddedNeighbors();
        final Set<String> droppedNeighbors = eigrpDataObject2.getDroppedNeighbors();

        // Events are gathered first and published as one batch, dropped ones ahead of added ones.
        final List<RoutingAdjacencyEvent> events = new ArrayList<>();
        if (droppedNeighbors != null) {
            droppedNeighbors.stream()
                    .map(address -> new RoutingAdjacencyEvent(eigrpDataObject2.getDeviceSerial(), RoutingProtocol.EIGRP, address, StateChangeType.DROPPED, null, null))
                    .forEachOrdered(events::add);
        }

        if (addedNeighbors != null) {
            addedNeighbors.stream()
                    .map(address -> new RoutingAdjacencyEvent(eigrpDataObject2.getDeviceSerial(), RoutingProtocol.EIGRP, address, StateChangeType.ADDED, null, null))
                    .forEachOrdered(events::add);
        }

        publishEvents(events);
    }

    private void processOspfDataObject(final OSPFDataObject2 ospfDataObject2) {
        // In the missing and added triples, the first element is used as the neighbor address; the
        // state and third element are not read.
        final ImmutableList<Triple<String, OSPFNeighborState, String>> missingList = ospfDataObject2.getMissingList();
        final ImmutableList<Triple<String, OSPFNeighborState, String>> addedList = ospfDataObject2.getAddedList();
        final ImmutableList<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> changedList = ospfDataObject2.getChangedList();

        final List<RoutingAdjacencyEvent> events = new ArrayList<>();
        if (missingList != null) {
            missingList.stream()
                    .map(neighborStatePair -> new RoutingAdjacencyEvent(ospfDataObject2.getDeviceSerial(), RoutingProtocol.OSPF, neighborStatePair.getFirst(), StateChangeType.DROPPED, null, null))
                    .forEachOrdered(events::add);
        }

        if (addedList != null) {
            addedList.stream()
                    .map(neighborStatePair -> new RoutingAdjacencyEvent(ospfDataObject2.getDeviceSerial(), RoutingProtocol.OSPF, neighborStatePair.getFirst(), StateChangeType.ADDED, null, null))
                    .forEachOrdered(events::add);
        }

        // Each changed entry holds the previous and current state as a pair, rendered with
        // toString. For an entry (addr, (s1, s2), x), the event gets address addr, previousState
        // s1.toString() and currentState s2.toString().
        if (changedList != null) {
            changedList.stream()
                    .map(neighborStatePair ->
                            new RoutingAdjacencyEvent(ospfDataObject2.getDeviceSerial(), RoutingProtocol.OSPF,
                                    neighborStatePair.getFirst(), StateChangeType.CHANGED,
                                    neighborStatePair.getSecond().getFirst().toString(), neighborStatePair.getSecond().getSecond().toString()))
                    .forEachOrdered(events::add);
        }

        publishEvents(events);
    }

    /**
     * IS-IS lists are fetched in a different order, but events are still built as dropped, then
     * added, then changed.
     */
    private void processIsisDataObject(final ISISDataObject2 isisDataObject2) {
        final ImmutableList<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> changedList = isisDataObject2.getChangedList();
        final ImmutableList<Pair<String, ISISNeighborState>> addedList = isisDataObject2.getAddedList();
        // Missing and added pairs give the neighbor address as their first element; their state
        // element is not read.
        final ImmutableList<Pair<String, ISISNeighborState>> missingList = isisDataObject2.getMissingList();

        final List<RoutingAdjacencyEvent> events = new ArrayList<>();
        if (missingList != null) {
            missingList.stream()
                    .map(neighborStatePair -> new RoutingAdjacencyEvent(isisDataObject2.getDeviceSerial(), RoutingProtocol.ISIS, neighborStatePair.getFirst(), StateChangeType.DROPPED, null, null))
                    .forEachOrdered(events::add);
        }
        if (addedList != null) {
            addedList.stream()
                    .map(neighborStatePair -> new RoutingAdjacencyEvent(isisDataObject2.getDeviceSerial(), RoutingProtocol.ISIS, neighborStatePair.getFirst(), StateChangeType.ADDED, null, null))
                    .forEachOrdered(events::add);
        }
        // Here the second element is itself a pair of previous and current state, both turned into
        // strings the same way as for OSPF.
        if (changedList != null) {
            changedList.stream()
                    .map(neighborStatePair -> new RoutingAdjacencyEvent(isisDataObject2.getDeviceSerial(), RoutingProtocol.ISIS, neighborStatePair.getFirst(), StateChangeType.CHANGED, neighborStatePair.getSecond().getFirst().toString(), neighborStatePair.getSecond().getSecond().toString()))
                    .forEachOrdered(events::add);
        }

        publishEvents(events);
    }

    /**
     * Wraps each payload with this generator's identifier type, id and severity, in list order. An
     * empty list forwards nothing.
     */
    private void publishEvents(final List<RoutingAdjacencyEvent> events) {
        events.stream()
                .map(routingAdjacencyEvent -> new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, routingAdjacencyEvent))
                .forEach(this::forwardEvent);
    }


    /**
     * Alert payload for one neighbor change. The BSON annotations let the POJO codec rebuild it
     * through the annotated constructor by property name.
     */
    @Immutable
    @BsonDiscriminator
    public static final class RoutingAdjacencyEvent implements DeviceEventPayload{

        private final DeviceSerial deviceSerial;
        private final RoutingProtocol protocol;
        private final String address;
        private final StateChangeType changeType;
        private final String previousState;
        private final String currentState;

        @BsonCreator
        public RoutingAdjacencyEvent(@BsonProperty("deviceSerial") final DeviceSerial deviceSerial,
                                     @BsonProperty("protocol") final RoutingProtocol protocol,
                                     @BsonProperty("address") final String address,
                                     @BsonProperty("changeType") final StateChangeType changeType,
                                     @BsonProperty("previousState") final String previousState,
                                     @BsonProperty("currentState") final String currentState) {
            // Device, protocol, address and change type are required. The two state strings may be
            // null, and they are null for every ADDED and DROPPED event built here.
            ValidationUtils.checkAllNull(deviceSerial, protocol, address, changeType);
            this.deviceSerial = deviceSerial;
            this.protocol = protocol;
            this.address = address;
            this.changeType = changeType;
            this.previousState = previousState;
            this.currentState = currentState;
        }

        /**
         * Device, protocol and neighbor address are marked as display fields showing the latest
         * value; change type and the state strings have no such annotation.
         */
        @Override
        @DisplayField(name = "Device", show = DisplayField.Show.LATEST)
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(name = "Protocol Type", show = DisplayField.Show.LATEST)
        public RoutingProtocol getProtocol() {
            return protocol;
        }

        @DisplayField(name = "Neighbor Address", show = DisplayField.Show.LATEST)
        public String getAddress() {
            return address;
        }

        public StateChangeType getChangeType() {
            return changeType;
        }

        public String getPreviousState() {
            return previousState;
        }

        public String getCurrentState() {
            return currentState;
        }

        /**
         * All six fields take part, so two events for the same neighbor with different state
         * transitions are not equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            final RoutingAdjacencyEvent that = (RoutingAdjacencyEvent) o;
            return Objects.equals(deviceSerial, that.deviceSerial)
                    && protocol == that.protocol
                    && Objects.equals(address, that.address)
                    && changeType == that.changeType
                    && Objects.equals(previousState, that.previousState)
                    && Objects.equals(currentState, that.currentState);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, protocol, address, changeType, previousState, currentState);
        }

        @Override
        public String toString() {
            return "RoutingAdjacencyEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", protocol=" + protocol +
                    ", address='" + address + '\'' +
                    ", changeType=" + changeType +
                    ", previousState='" + previousState + '\'' +
                    ", currentState='" + currentState + '\'' +
                    '}';
        }
    }

    /**
     * Kind of neighbor change. CHANGED is produced only for OSPF and IS-IS, since EIGRP data
     * offers only added and dropped sets.
     */
    public enum StateChangeType {
        CHANGED,DROPPED,ADDED
    }

    /**
     * Protocol recorded on each event, chosen by which data object class the event came from.
     */
    public enum RoutingProtocol {
        OSPF, EIGRP, ISIS
    }
}
