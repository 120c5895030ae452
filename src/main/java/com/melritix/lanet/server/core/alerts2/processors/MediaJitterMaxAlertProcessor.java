/*
 * Handles maximum media jitter alerts by giving a single-threshold base processor its type and two
 * static extractors. Events are grouped by device serial and DSCP value, and the threshold verdict
 * is read straight from the payload. Each extractor returns null for events of any other type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterMaxEventGenerator.MediaJitterMaxEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class MediaJitterMaxAlertProcessor extends AbstractSingleThresholdAlertProcessor<MediaJitterMaxEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.MEDIA_JITTER_MAX;

    /**
     * The constructor uses the static extractors declared below it. This works because static
     * fields are initialised when the class loads, before any instance is constructed.
     */
    public MediaJitterMaxAlertProcessor() {
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, EVENT_THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    private static final Extractor<AlertingEvent<MediaJitterMaxEvent>, AlertKey> EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            MediaJitterMaxEvent payload = event.getPayload();
            return new AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().toString())
                    .with(payload.getDscp().toString())
                    .build();
        } else {
            return null;
        }
    });

    /**
     * Unlike the key extractor, this extractor also returns null when the payload is missing.
     */
    private static final Extractor<AlertingEvent<MediaJitterMaxEvent>, ThresholdEvaluationResult> EVENT_THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            MediaJitterMaxEvent payload = event.getPayload();
            return payload != null ? payload.getThresholdEvaluationResult() : null;
        } else {
            return null;
        }
    });

    @Override
    public Extractor<AlertingEvent<MediaJitterMaxEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }

}
