/*
 * Supplies the voice-jitter IPSLA alert type to a greater-than-threshold base processor, together
 * with two static extractors. One extractor builds the alert key from an event. The other reads
 * the threshold verdict that the event already carries. Both return null for any event whose type
 * is not IPSLA_VOICE_JITTER_TEST, so each reacts only to its own type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AbstractIpslaTestEventGenerator.IpslaAllTestEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class IpslaVoiceJitterTestAlertProcessor extends AbstractGreaterThanThresholdAlertProcessor<IpslaAllTestEvent> {

    private static final AlertIdentifierType VOICE_JITTER = AlertIdentifierType.IPSLA_VOICE_JITTER_TEST;

    /**
     * The key joins the device serial string, the test ID, the error type and the test type name,
     * so two events give the same key only when all four values match.
     */
    private static final Extractor<AlertingEvent<IpslaAllTestEvent>, AlertKey> EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == VOICE_JITTER) {
            IpslaAllTestEvent payload = event.getPayload();
            return new AlertKeyBuilder(VOICE_JITTER)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getTestID())
                    .with(payload.getErrorType())
                    .with(payload.getTestType().name())
                    .build();
        } else {
            return null;
        }
    });

    /**
     * No threshold is computed here; the verdict is taken as already set on the payload.
     */
    private static final Extractor<AlertingEvent<IpslaAllTestEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == VOICE_JITTER) {
            IpslaAllTestEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        } else {
            return null;
        }
    });

    public IpslaVoiceJitterTestAlertProcessor() {
        super(VOICE_JITTER, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    @Override
    public Extractor<AlertingEvent<IpslaAllTestEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }
}
