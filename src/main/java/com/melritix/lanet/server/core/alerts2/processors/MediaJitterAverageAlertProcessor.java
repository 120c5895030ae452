/*
 * Handles average media jitter alerts, grouping events by device serial and DSCP value.
 * createAlert opens an alert only when the event's threshold verdict is OVER or MATCHING, and
 * takes the new alert's key from the key extractor. updateAlert carries the alert forward with
 * each later event. It picks the next state from the verdicts of the stored latest event and the
 * new event, and that state is either the alert's current one or CLEARING.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterAverageEventGenerator.MediaJitterAverageEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class MediaJitterAverageAlertProcessor implements AlertDtoProcessor<MediaJitterAverageEvent> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AlertIdentifierType type = AlertIdentifierType.MEDIA_JITTER_AVERAGE;

    /**
     * Returns null when the event is of another type or carries no payload, so no key is produced
     * in those cases. Serial and DSCP are added in their toString forms, in that order.
     */
    private final Extractor<AlertingEvent<MediaJitterAverageEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction(event -> {
        if (event.getType() == AlertIdentifierType.MEDIA_JITTER_AVERAGE) {
            MediaJitterAverageEvent payload = event.getPayload();
            if (payload != null) {
                return new AlertKeyBuilder(type)
                        .with(payload.getDeviceSerial().toString())
                        .with(payload.getDscp().toString())
                        .build();
            }
        }
        return null;
    });

    @Override
    public AlertIdentifierType getAlertType() {
        return type;
    }

    @Override
    public Extractor<AlertingEvent<MediaJitterAverageEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }

    /**
     * Returns null, meaning no alert, when the payload is null, when the verdict is UNDER, or when
     * the verdict is any value other than the three listed; that last case is also logged as an
     * error.
     */
    @Override
    public AlertDto<MediaJitterAverageEvent> createAlert(UUID id, AlertingEvent<MediaJitterAverageEvent> event) {
        MediaJitterAverageEvent newPayload = event.getPayload();
        if (newPayload != null) {
            ThresholdEvaluationResult thresholdEvaluationResult = newPayload.getThresholdEvaluationResult();
            switch (thresholdEvaluationResult) {
            case OVER:
            case MATCHING:
                // The key is built by the same extractor that getEventKeyExtractor returns, so
                // alert creation and event grouping agree on the key.
                AlertKey key = eventKeyExtractor.extract(event);
                return AlertDto.createNewAlert(id, getAlertType(), key, event);

            case UNDER:
                break;

            default:
                LOGGER.error("Unable to handle evaluation result: " + thresholdEvaluationResult);
                break;
            }
        }

        return null;
    }

    @Override
    public AlertDto<MediaJitterAverageEvent> updateAlert(AlertDto<MediaJitterAverageEvent> existingAlert,
            AlertingEvent<MediaJitterAverageEvent> event) {

        ValidationUtils.checkAllNull(existingAlert, event);

        // The comparison is against the latest event already stored on the alert, not the event
        // that opened it, so the new state depends only on the last two verdicts.
        MediaJitterAverageEvent storedPayload = existingAlert.getLatestEvent().getPayload();
        MediaJitterAverageEvent newPayload = event.getPayload();
        ThresholdEvaluationResult storedEvaluationResult = storedPayload.getThresholdEvaluationResult();
        ThresholdEvaluationResult newEvaluationResult = newPayload.getThresholdEvaluationResult();
        AlertInternalState alertInternalState;
        // Only a drop from a breach to UNDER moves the alert to CLEARING. For example,
        // stored OVER and new OVER or MATCHING keeps the current state, while stored OVER and
        // new UNDER gives CLEARING.
        if (newEvaluationResult != ThresholdEvaluationResult.UNDER
                || storedEvaluationResult == ThresholdEvaluationResult.UNDER) {
            alertInternalState = existingAlert.getState();
        } else {
            alertInternalState = AlertInternalState.CLEARING;
        }

        // Every call returns an updated alert holding the new event, even when the state is
        // unchanged.
        return AlertDto.createUpdatedAlert(existingAlert, event, alertInternalState);
    }
}
