/*
 * Raises voice and video quality alerts per device when the max jitter result or the packet loss
 * result is MATCHING or OVER, and clears them once neither is. createAlert and updateAlert both
 * use isAnyThresholdExceeded, so the test that opens an alert is the same one that keeps it open.
 * The key extractor builds keys from the device serial for lookup and for new alerts.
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
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceVideoEventGenerator.VoiceVideoEvent;

import java.util.UUID;

public class VoiceVideoAlertProcessor implements AlertDtoProcessor<VoiceVideoEvent> {

    private static final AlertIdentifierType IDENTIFIER_TYPE = AlertIdentifierType.VOICE_VIDEO;

    /**
     * Unlike the create and update paths, this extractor does not check the event type; it returns
     * null only when the payload is missing. The serial is turned into the key text through
     * toString.
     */
    private final Extractor<AlertingEvent<VoiceVideoEvent>, AlertKey> keyExtractor = Extractor.forFunction(
        event -> {
            final VoiceVideoEvent payload = event.getPayload();
            if (payload != null) {
                return new AlertKeyBuilder(IDENTIFIER_TYPE).with(payload.getDeviceSerial().toString()).build();
            }
            return null;
        }
    );

    @Override
    public AlertIdentifierType getAlertType() {
        return IDENTIFIER_TYPE;
    }

    @Override
    public Extractor<AlertingEvent<VoiceVideoEvent>, AlertKey> getEventKeyExtractor() {
        return keyExtractor;
    }

    @Override
    public AlertDto<VoiceVideoEvent> createAlert(final UUID id, final AlertingEvent<VoiceVideoEvent> event) {
        ValidationUtils.checkAllNull(id, event);
        // Returns null, meaning no new alert, when the type differs, the payload is missing or no
        // threshold is matched or exceeded.
        if (event.getType() == IDENTIFIER_TYPE) {
            VoiceVideoEvent payload = event.getPayload();
            if (payload != null) {
                final boolean isAnyThresholdExceeded = isAnyThresholdExceeded(payload);
                if (isAnyThresholdExceeded) {
                    AlertKey key = keyExtractor.extract(event);
                    return AlertDto.createNewAlert(id, IDENTIFIER_TYPE, key, event);
                }
            }
        }

        return null;
    }

    @Override
    public AlertDto<VoiceVideoEvent> updateAlert(final AlertDto<VoiceVideoEvent> existingAlert,
                                                 final AlertingEvent<VoiceVideoEvent> event) {
        ValidationUtils.checkAllNull(existingAlert, event);
        if (event.getType() == IDENTIFIER_TYPE) {
            VoiceVideoEvent payload = event.getPayload();
            if (payload != null) {
                final boolean isAnyThresholdExceeded = isAnyThresholdExceeded(payload);
                // Example: jitter MATCHING with packet loss null keeps the current state; both
                // results null or neither MATCHING nor OVER gives INACTIVE_CLEARED.
                return isAnyThresholdExceeded
                    ? AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState())
                    : AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.INACTIVE_CLEARED);
            }
        }
        // Unlike the other processors' update paths, a wrong type or a missing payload yields null
        // here rather than an updated alert.
        return null;
    }

    private static boolean isAnyThresholdExceeded(final VoiceVideoEvent event) {
        ValidationUtils.checkNull(event);
        // The two results are joined with a short-circuit OR, so packet loss is read only when
        // jitter does not already trigger.
        return isThresholdMatchedOrExceeded(event.getJitterMaxResult()) ||
            isThresholdMatchedOrExceeded(event.getPacketLossResult());
    }

    /**
     * A null result counts as not exceeded, as does every enum value other than MATCHING and OVER.
     */
    private static boolean isThresholdMatchedOrExceeded(final ThresholdEvaluationResult result) {
        return result != null && (
            result == ThresholdEvaluationResult.MATCHING ||
            result == ThresholdEvaluationResult.OVER);
    }

}
