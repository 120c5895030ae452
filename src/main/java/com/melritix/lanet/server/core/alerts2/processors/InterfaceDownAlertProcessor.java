/*
 * Opens INTERFACE_DOWN alerts for single interfaces and clears them once the operational status
 * leaves DOWN. The key combines device serial and interface name, so each interface on a device is
 * tracked on its own. createAlert reads the admin and operational statuses from the payload. It
 * creates an alert only when the interface is operationally DOWN while its admin status is not
 * DOWN. updateAlert then sets INACTIVE_CLEARED when a later event shows an operational status from
 * the clearing set, and otherwise keeps the current state.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;

import java.util.EnumSet;
import java.util.UUID;

public class InterfaceDownAlertProcessor implements AlertDtoProcessor<InterfaceDownRankedEventGenerator.InterfaceDownEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.INTERFACE_DOWN;

    /**
     * This extractor is an instance field, one per processor. It returns null both for events of
     * another type and for events without a payload.
     */
    private final Extractor<AlertingEvent<InterfaceDownRankedEventGenerator.InterfaceDownEvent>, AlertKey> eventKeyExtractor =
            Extractor.forFunction(event -> {
                if (event.getType() == TYPE) {
                    InterfaceDownRankedEventGenerator.InterfaceDownEvent payload = event.getPayload();
                    if (payload != null) {
                        return new AlertKey.AlertKeyBuilder(TYPE)
                                .with(payload.getDeviceSerial().getSerialString())
                                .with(payload.getInterfaceName())
                                .build();
                    }
                }
                return null;
            });

    /**
     * Every status listed here, NORMAL and INACTIVE included, counts as the interface no longer
     * being down. DOWN is not in the set, so a repeated DOWN event leaves the alert state
     * unchanged.
     */
    private static final EnumSet<QosNodeStatus> CLEARING_STATUSES = EnumSet.of(
            QosNodeStatus.CONGESTED,
            QosNodeStatus.CRITICAL,
            QosNodeStatus.NORMAL,
            QosNodeStatus.INACTIVE
    );

    @Override
    public AlertIdentifierType getAlertType() {
        return TYPE;
    }

    @Override
    public Extractor<AlertingEvent<InterfaceDownRankedEventGenerator.InterfaceDownEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }

    @Override
    public AlertDto<InterfaceDownRankedEventGenerator.InterfaceDownEvent> createAlert(UUID id, AlertingEvent<InterfaceDownRankedEventGenerator.InterfaceDownEvent> event) {
        ValidationUtils.checkAllNull(id, event);
        InterfaceDownRankedEventGenerator.InterfaceDownEvent payload = event.getPayload();

        if (payload != null) {
            QosNodeStatus currentAdminStatus = payload.getCurrentAdminStatus();
            QosNodeStatus currentOpStatus = payload.getCurrentOpStatus();
            AlertKey key = eventKeyExtractor.extract(event);

            // Example: admin status NORMAL with op status DOWN opens an alert. Admin DOWN with op
            // DOWN returns null, and so does admin NORMAL with op NORMAL.
            if (currentAdminStatus != QosNodeStatus.DOWN && currentOpStatus == QosNodeStatus.DOWN) {
                return AlertDto.createNewAlert(id, getAlertType(), key, event);
            }
        }

        return null;
    }

    @Override
    public AlertDto<InterfaceDownRankedEventGenerator.InterfaceDownEvent> updateAlert(AlertDto<InterfaceDownRankedEventGenerator.InterfaceDownEvent> existingAlert, AlertingEvent<InterfaceDownRankedEventGenerator.InterfaceDownEvent> event) {
        ValidationUtils.checkAllNull(existingAlert, event);
        InterfaceDownRankedEventGenerator.InterfaceDownEvent payload = event.getPayload();
        QosNodeStatus currentOpStatus = payload.getCurrentOpStatus();
        // EnumSet.contains returns false for null, so a missing op status also keeps the existing
        // state.
        if (CLEARING_STATUSES.contains(currentOpStatus)) {
            return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.INACTIVE_CLEARED);
        } else {
            return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
        }
    }
}
