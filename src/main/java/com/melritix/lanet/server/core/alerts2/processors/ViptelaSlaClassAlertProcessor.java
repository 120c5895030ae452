/*
 * Opens VIPTELA_BFD_SLA_CLASS alerts when a source and destination pair falls out of policy for an
 * SLA class, and moves them to CLEARING when the pair comes back in policy. Alerts are keyed by
 * formatted source IP, formatted destination IP and class id, so each pair and class gets its own
 * key. createAlert judges the new event alone, while updateAlert compares it with the latest event
 * on the existing alert. The static KEY_EXTRACTOR serves both callers' lookups and the key stored
 * by createAlert.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import static com.melritix.lanet.server.core.alerts2.identifiers.ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent.SlaClassEventType.IN_POLICY;
import static com.melritix.lanet.server.core.alerts2.identifiers.ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent.SlaClassEventType.OUT_OF_POLICY;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaSlaClassEventGenerator;

import java.util.UUID;

public class ViptelaSlaClassAlertProcessor implements AlertDtoProcessor<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> {

    private static final AlertIdentifierType IDENTIFIER_TYPE = AlertIdentifierType.VIPTELA_BFD_SLA_CLASS;

    private final static Extractor<AlertingEvent<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent>, AlertKey> KEY_EXTRACTOR =
            Extractor.forFunction(
                    event -> {
                        // A null event yields a null key rather than failing on getPayload.
                        if (event == null) {
                            return null;
                        }
                        ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent payload = event.getPayload();
                        // The class id goes in through intValue, so it enters the key as an int.
                        // For example, a class id of 3 adds the part 3 after the two formatted
                        // addresses.
                        return new AlertKey.AlertKeyBuilder(IDENTIFIER_TYPE)
                                .with(payload.getSrcIp().format())
                                .with(payload.getDstIp().format())
                                .with(payload.getClassId().intValue())
                                .build();
                    });

    @Override
    public AlertIdentifierType getAlertType() {
        return IDENTIFIER_TYPE;
    }

    @Override
    public Extractor<AlertingEvent<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

    @Override
    public AlertDto<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> createAlert(UUID id, AlertingEvent<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> event) {
        ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent payload = event.getPayload();
        // With the constant on the left, a null event type makes the check false rather than
        // throwing. Any type other than OUT_OF_POLICY, including IN_POLICY, returns null and opens
        // no alert.
        if (OUT_OF_POLICY.equals(payload.getSlaClassEventType())) {
            return AlertDto.createNewAlert(id, IDENTIFIER_TYPE, KEY_EXTRACTOR.extract(event), event);
        } else {
            return null;
        }
    }

    @Override
    public AlertDto<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> updateAlert(AlertDto<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> existingAlert, AlertingEvent<ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> event) {
        ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent existingPayload = existingAlert.getLatestEvent().getPayload();
        ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent updatePayload = event.getPayload();

        // Example: latest OUT_OF_POLICY and new IN_POLICY gives CLEARING. Latest IN_POLICY and new
        // OUT_OF_POLICY, or two OUT_OF_POLICY events in a row, keep the alert's current state.
        if (IN_POLICY.equals(updatePayload.getSlaClassEventType()) && OUT_OF_POLICY.equals(existingPayload.getSlaClassEventType())) {
            return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.CLEARING);
        } else {
            return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
        }
    }
}
