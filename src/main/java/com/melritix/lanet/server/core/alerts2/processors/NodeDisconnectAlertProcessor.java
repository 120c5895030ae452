/*
 * Opens an alert when a node is reported FAILED or STOPPED, and clears it once a later event for
 * the same node reports STARTED. The key extractor is used both by callers through
 * getEventKeyExtractor and inside createAlert, so matching and creation share one key. createAlert
 * returns null for states that do not mean a disconnection. updateAlert keeps the existing alert's
 * internal state unless the new state is in CLEARING_STATUSES.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeDisconnectEventGenerator.NodeDisconnectEvent;

import java.util.EnumSet;
import java.util.UUID;

public class NodeDisconnectAlertProcessor implements AlertDtoProcessor<NodeDisconnectEvent> {

    private final AlertIdentifierType type = AlertIdentifierType.NODE_DISCONNECT;

    /**
     * Keyed by node id rather than node name. Returns null for other event types or a missing
     * payload. The check compares with the enum constant directly, which is the same value the
     * type field holds.
     */
    private final Extractor<AlertingEvent<NodeDisconnectEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction((event) -> {
        if (event.getType() == AlertIdentifierType.NODE_DISCONNECT) {
            final NodeDisconnectEvent payload = event.getPayload();
            if (payload != null) {
                return new AlertKey.AlertKeyBuilder(type).with(payload.getNodeId().toString()).build();
            }
        }
        return null;
    });

    //node states that clear an existing alert, so the alert is kept until the node comes back
    private static final EnumSet<NodeState> CLEARING_STATUSES = EnumSet.of(NodeState.STARTED);

    @Override
    public AlertIdentifierType getAlertType() {
        return type;
    }

    @Override
    public Extractor<AlertingEvent<NodeDisconnectEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }

    @Override
    public AlertDto<NodeDisconnectEvent> createAlert(UUID id, AlertingEvent<NodeDisconnectEvent> event) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(event);

        final NodeDisconnectEvent newPayload = event.getPayload();

        //don't save if the state does not signal disconnection
        if (newPayload != null && (NodeState.FAILED == newPayload.getState() || NodeState.STOPPED == newPayload.getState())) {
            // The payload is known to be non-null here, so for a NODE_DISCONNECT event the
            // extractor yields a key. The event type itself is not checked in this method.
            AlertKey key = eventKeyExtractor.extract(event);
            return AlertDto.createNewAlert(id, getAlertType(), key, event);
        } else {
            // Null tells the caller that no alert is opened; for example, a first event whose
            // state is STARTED.
            return null;
        }
    }

    @Override
    public AlertDto<NodeDisconnectEvent> updateAlert(AlertDto<NodeDisconnectEvent> existingAlert, AlertingEvent<NodeDisconnectEvent> event) {
        ValidationUtils.checkAllNull(existingAlert, event);

        // Unlike createAlert, there is no payload null check here, so updates require a payload.
        final NodeDisconnectEvent newPayload = event.getPayload();
        final NodeState currentState = newPayload.getState();

        AlertInternalState alertInternalState;

        // Worked case: an alert opened on FAILED that then receives STOPPED keeps its state, while
        // receiving STARTED makes it INACTIVE_CLEARED. Any state outside the set, including FAILED
        // again, leaves the state unchanged.
        if (CLEARING_STATUSES.contains(currentState)) {
            alertInternalState = AlertInternalState.INACTIVE_CLEARED;
        } else {
            alertInternalState = existingAlert.getState();
        }

        // The new event is stored on every update, including updates that leave the state
        // unchanged.
        return AlertDto.createUpdatedAlert(existingAlert, event, alertInternalState);
    }

}
