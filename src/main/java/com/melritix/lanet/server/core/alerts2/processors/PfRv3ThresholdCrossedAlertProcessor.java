/*
 * Creates and updates alerts for threshold-crossing events, keyed by type, device serial and the
 * crossing's TcaType name. This lets one device hold a separate alert per TcaType. No threshold
 * evaluation is done here: any event of the right type with a payload opens an alert. An update
 * keeps the existing alert's state, so nothing in this class clears an alert. Both methods check
 * the event type and return null for other types.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent;

import java.util.UUID;

public class PfRv3ThresholdCrossedAlertProcessor implements AlertDtoProcessor<PfRv3ThresholdCrossedEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.PFRV3_THRESHOLD;

    private final Extractor<AlertingEvent<PfRv3ThresholdCrossedEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction((event) -> {
        if (event.getType() == TYPE) {
            final PfRv3ThresholdCrossedEvent payload = event.getPayload();
            if (payload != null) {
                // Example: one device crossing two different TCA types produces two keys that
                // differ only in their last part.
                return new AlertKey.AlertKeyBuilder(TYPE)
                        .with(payload.getDeviceSerial().toString())
                        .with(payload.getTcaType().name())
                        .build();
            }
        }
        return null;
    });

    @Override
    public AlertIdentifierType getAlertType() {
        return TYPE;
    }

    @Override
    public Extractor<AlertingEvent<PfRv3ThresholdCrossedEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }

    @Override
    public AlertDto<PfRv3ThresholdCrossedEvent> createAlert(UUID id, AlertingEvent<PfRv3ThresholdCrossedEvent> event) {
        ValidationUtils.checkAllNull(id, event);
        // The type is checked here as well as in the extractor. A null key, which comes from a
        // missing payload, also yields no alert.
        if (event.getType() == TYPE) {
            AlertKey key = this.eventKeyExtractor.extract(event);
            if (key != null) {
                return AlertDto.createNewAlert(id, getAlertType(), key, event);
            }
        }
        return null;
    }

    @Override
    public AlertDto<PfRv3ThresholdCrossedEvent> updateAlert(AlertDto<PfRv3ThresholdCrossedEvent> existingAlert, AlertingEvent<PfRv3ThresholdCrossedEvent> event) {
        ValidationUtils.checkAllNull(existingAlert, event);
        if (event.getType() == TYPE) {
            // The state is carried over as is; only the stored event changes.
            return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
        }
        return null;
    }

}
