/*
 * Turns device flow STOPPED and STARTED events into DEVICE_FLOW_STOP alerts, keyed by device
 * serial. createAlert opens an alert only for a STOPPED event. updateAlert moves an existing alert
 * to CLEARING when a STARTED event arrives for the same key, and otherwise keeps its state. Both
 * methods get the key from the one static extractor, so events for the same device serial map to
 * the same key.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator;

import java.util.UUID;

public class DeviceFlowStopAlertProcessor implements AlertDtoProcessor<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_FLOW_STOP;

    /**
     * The key is built from the type and the device serial string. It reads the payload without
     * checking the event type, so the caller must pass only DEVICE_FLOW_STOP events.
     */
    private static final Extractor<AlertingEvent<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent>, AlertKey> KEY_EXTRACTOR =
            Extractor.forFunction(event -> {
                DeviceFlowStopEventGenerator.DeviceFlowInfoEvent payload = event.getPayload();
                return new AlertKey.AlertKeyBuilder(TYPE)
                        .with(payload.getDeviceSerial().getSerialString())
                        .build();
            });

    @Override
    public AlertIdentifierType getAlertType() {
        return TYPE;
    }

    @Override
    public Extractor<AlertingEvent<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

    /**
     * Only a STOPPED event opens an alert; a STARTED event gives null, as it only clears one.
     */
    @Override
    public AlertDto<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> createAlert(UUID id, AlertingEvent<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> event) {
        if (event.getPayload().getEventType().equals(DeviceFlowStopEventGenerator.DeviceFlowEventType.STOPPED)) {
            return AlertDto.createNewAlert(id, TYPE, KEY_EXTRACTOR.extract(event), event);
        }
        return null;
    }

    @Override
    public AlertDto<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> updateAlert(AlertDto<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> existingAlert, AlertingEvent<DeviceFlowStopEventGenerator.DeviceFlowInfoEvent> event) {
        DeviceFlowStopEventGenerator.DeviceFlowInfoEvent deviceFlowInfoEvent = event.getPayload();
        // Example: an alert opened by STOPPED that then receives STARTED becomes CLEARING. A
        // second STOPPED keeps whatever state the alert already has and only passes the newer
        // event along.
        if (deviceFlowInfoEvent.getEventType().equals(DeviceFlowStopEventGenerator.DeviceFlowEventType.STARTED)) {
            return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.CLEARING);
        }
        return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
    }
}
