/*
 * Emits a node-disconnect alert event for each NodeInfo passed to process, with no filtering of
 * its own. The constructor registers the generator under the SERVER_NODE_CONNECTION source and the
 * NODE_DISCONNECT type. It also chains a NodeDisconnectAlertProcessor into an asynchronous
 * time-over-threshold processor, which receives timeOverMinutes and the application name
 * extraction service. process copies the node's id, name, address and state into an immutable
 * NodeDisconnectEvent and forwards it with this generator's identifier type, id and severity.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.CustomDisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.NodeStateToDisplayString;
import com.melritix.lanet.server.core.alerts2.processors.NodeDisconnectAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class NodeDisconnectEventGenerator extends AbstractSingleEventGenerator<NodeInfo, NodeDisconnectEventGenerator.NodeDisconnectEvent> {

    /**
     * Label attached to every forwarded event.
     */
    private final DefaultAlertLabel severity;

    public NodeDisconnectEventGenerator(
            UUID identifierId,
            DefaultAlertLabel severity,
            Integer timeOverMinutes,
            ApplicationNameExtractionService applicationNameExtractionService) {

        // Unlike the utilization generators, this one uses an asynchronous threshold processor
        // that also takes the extraction service; the class itself makes no other use of that
        // service.
        super(identifierId, AlertSourceType.SERVER_NODE_CONNECTION, AlertIdentifierType.NODE_DISCONNECT,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                        new NodeDisconnectAlertProcessor(),
                        timeOverMinutes,
                        applicationNameExtractionService)
        );
        ValidationUtils.checkNull(severity);
        this.severity = severity;
    }

    @Override
    public void process(NodeInfo nodeInfo) {
        // Every call forwards exactly one event. nodeInfo is dereferenced inside the event
        // constructor, so its id, name, address and state must all be present.
        forwardEvent(new AlertingEventImpl<>(
                getIdentifierType(), getIdentifierId(), severity, new NodeDisconnectEvent(nodeInfo)));
    }

    @Immutable
    @BsonDiscriminator
    public static class NodeDisconnectEvent implements EventPayload {
        private final UUID nodeId;
        private final String name;
        private final Ipv4Address nodeAddress;
        private final NodeState state;

        /**
         * Convenience path used by process. The node id is unwrapped to its UUID, so the stored
         * payload holds a plain UUID.
         */
        NodeDisconnectEvent(NodeInfo nodeInfo) {
            this(nodeInfo.getNodeId().getUuid(), nodeInfo.getName(), nodeInfo.getNodeAddress(), nodeInfo.getState());
        }

        /**
         * Entry point for the BSON codec, and also reached from the NodeInfo path, so both routes
         * pass each of the four values through ValidationUtils.checkNull before storing it.
         */
        @BsonCreator
        public NodeDisconnectEvent(
                @BsonProperty("nodeId") UUID nodeId,
                @BsonProperty("name") String name,
                @BsonProperty("nodeAddress") Ipv4Address nodeAddress,
                @BsonProperty("state") NodeState state) {
            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(name);
            ValidationUtils.checkNull(nodeAddress);
            ValidationUtils.checkNull(state);
            this.nodeId = nodeId;
            this.name = name;
            this.nodeAddress = nodeAddress;
            this.state = state;
        }

        public UUID getNodeId() {
            return nodeId;
        }

        /**
         * Only name and state carry DisplayField annotations; id and address stay in the payload
         * without one.
         */
        @DisplayField(name = "Node", show = DisplayField.Show.LATEST)
        public String getName() {
            return name;
        }

        public Ipv4Address getNodeAddress() {
            return nodeAddress;
        }

        /**
         * State is rendered through NodeStateToDisplayString instead of its toString.
         */
        @DisplayField(name = "State", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NodeStateToDisplayString.class)
        public NodeState getState() {
            return state;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NodeDisconnectEvent that = (NodeDisconnectEvent) o;
            // state is compared with ==, and the other three fields with Objects.equals.
            return Objects.equals(nodeId, that.nodeId)
                    && Objects.equals(name, that.name)
                    && Objects.equals(nodeAddress, that.nodeAddress)
                    && state == that.state;
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, name, nodeAddress, state);
        }

        @Override
        public String toString() {
            return "NodeDisconnectEvent{" +
                    "nodeId=" + nodeId +
                    ", name='" + name + '\'' +
                    ", nodeAddress=" + nodeAddress +
                    ", state=" + state +
                    '}';
        }
    }
}
