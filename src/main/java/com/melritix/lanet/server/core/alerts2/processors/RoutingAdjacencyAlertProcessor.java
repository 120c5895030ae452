/*
 * Turns routing adjacency events into alerts with no threshold and no clearing. createAlert always
 * calls AlertDto.createNewAlert, and updateAlert keeps the existing state. The key holds device
 * serial, protocol, neighbour address and change type. For CHANGED events with both states known,
 * it also holds the previous and current state, so each distinct transition gets its own key.
 * Unlike the other processors, the extractor does not check the event type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.RoutingAdjacencyEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.StateChangeType;

import java.util.UUID;

public class RoutingAdjacencyAlertProcessor implements AlertDtoProcessor<RoutingAdjacencyEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.ROUTING_ADJACENCY;

    private static final Extractor<AlertingEvent<RoutingAdjacencyEvent>, AlertKey> KEY_EXTRACTOR = Extractor.forFunction(event -> {
        // The payload is read without a null check, so every event passed in must carry one.
        RoutingAdjacencyEvent payload = event.getPayload();

        AlertKey.AlertKeyBuilder alertKeyBuilder = new AlertKey.AlertKeyBuilder(TYPE)
                .with(payload.getDeviceSerial().getSerialString())
                .with(payload.getProtocol().toString())
                .with(payload.getAddress())
                .with(payload.getChangeType().toString());

        // Example: a CHANGED event between two known states gives a key with six parts after the
        // type. If either state is null, it falls back to the four-part key used for every other
        // change type.
        if (payload.getChangeType() == StateChangeType.CHANGED && payload.getPreviousState() != null && payload.getCurrentState() != null) {
            return alertKeyBuilder.with(payload.getPreviousState())
                    .with(payload.getCurrentState())
                    .build();
        } else {
            return  alertKeyBuilder.build();
        }
    });

    @Override
    public AlertIdentifierType getAlertType() {
        return TYPE;
    }

    @Override
    public Extractor<AlertingEvent<RoutingAdjacencyEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

    @Override
    public AlertDto<RoutingAdjacencyEvent> createAlert(UUID id, AlertingEvent<RoutingAdjacencyEvent> event) {
        // No null or type checks here; the key comes straight from the extractor, which needs a
        // non-null payload.
        return AlertDto.createNewAlert(id, TYPE, KEY_EXTRACTOR.extract(event), event);
    }

    @Override
    public AlertDto<RoutingAdjacencyEvent> updateAlert(AlertDto<RoutingAdjacencyEvent> existingAlert, AlertingEvent<RoutingAdjacencyEvent> event) {
        // The state is carried over unchanged, so this processor never clears an adjacency alert;
        // only the stored event is refreshed.
        return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
    }

}
