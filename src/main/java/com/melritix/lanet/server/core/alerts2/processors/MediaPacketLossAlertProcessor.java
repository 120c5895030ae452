/*
 * Turns media packet loss percentage events into alerts and moves existing alerts toward clearing.
 * createAlert opens an alert only for an OVER verdict. updateAlert keeps the current state for
 * OVER or MATCHING and sets CLEARING for UNDER. So a MATCHING event alone opens nothing, but once
 * an alert exists, a MATCHING event keeps it in its state. Both methods and the key extractor
 * ignore events of other types and events with null payloads.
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
import com.melritix.lanet.server.core.alerts2.identifiers.MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provide all processing required for media packet loss alerting. This implements 1 alert per device+dscp combination, and
 * also implements the initial "over" check.
 *
 *
 */
@SuppressWarnings("unchecked")
public class MediaPacketLossAlertProcessor implements AlertDtoProcessor<MediaPacketLossPercentEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final AlertIdentifierType TYPE = AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT;

    /**
     * Events of other types, or with no payload, yield a null key. Serial and DSCP are added in
     * their toString forms, in that order.
     */
    private final Extractor<AlertingEvent<MediaPacketLossPercentEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction(event -> {
        if (event.getType() == AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT) {
            MediaPacketLossPercentEvent payload = event.getPayload();
            if (payload != null) {
                return new AlertKeyBuilder(TYPE)
                        .with(payload.getDeviceSerial().toString())
                        .with(payload.getDscp().toString())
                        .build();
            }
        }
        return null;
    });

    @Override
    public AlertIdentifierType getAlertType() {
        return MediaPacketLossAlertProcessor.TYPE;
    }

    @Override
    public Extractor<AlertingEvent<MediaPacketLossPercentEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }

    @Override
    public AlertDto<MediaPacketLossPercentEvent> createAlert(UUID id, AlertingEvent<MediaPacketLossPercentEvent> event) {

        ValidationUtils.checkAllNull(id, event);
        // This value stays null unless every condition below holds, so a null return means the
        // event did not warrant a new alert.
        AlertDto<MediaPacketLossPercentEvent> maybeAlert = null;

        if (event.getType() == AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT) {
            MediaPacketLossPercentEvent payload = event.getPayload();
            // Only OVER counts here. For example, an event evaluated as MATCHING returns null,
            // even though updateAlert treats MATCHING the same as OVER.
            if (payload != null && payload.getThresholdEvaluationResult() == ThresholdEvaluationResult.OVER) {
                final AlertKey key = eventKeyExtractor.extract(event);
                maybeAlert = AlertDto.createNewAlert(id, getAlertType(), key, event);
            }
        }

        return maybeAlert;
    }

    @Override
    public AlertDto<MediaPacketLossPercentEvent> updateAlert(AlertDto<MediaPacketLossPercentEvent> existingAlert,
            AlertingEvent<MediaPacketLossPercentEvent> event) {

        ValidationUtils.checkAllNull(existingAlert, event);

        if (event.getType() == AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT) {
            MediaPacketLossPercentEvent payload = event.getPayload();
            if (payload != null) {
                switch (payload.getThresholdEvaluationResult()) {
                case OVER:
                case MATCHING:
                    // The alert is rebuilt with the new event but keeps its existing state,
                    // whatever that state is.
                    existingAlert = AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
                    break;
                case UNDER:
                    // An UNDER verdict always sets CLEARING, whether or not the stored event was
                    // already UNDER.
                    existingAlert = AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.CLEARING);
                    break;
                default:
                    LOGGER.error(String.format("Unhandled ThresholdEvaluationResult encountered %s", payload.getThresholdEvaluationResult().name()));
                    break;
                }
            }
        }
        // For another event type, a null payload or an unhandled verdict, the alert passed in is
        // returned unchanged.
        return existingAlert;

    }

}
