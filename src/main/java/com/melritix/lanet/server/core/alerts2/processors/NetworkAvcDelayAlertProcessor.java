/*
 * Handles network AVC delay alerts. The type and two static extractors go to a single-threshold
 * base processor, which receives keys made of the device serial string and application name, plus
 * verdicts read from the payload. Both extractors return null for other event types.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent;

public class NetworkAvcDelayAlertProcessor extends AbstractSingleThresholdAlertProcessor<NetworkAvcDelayEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.NETWORK_AVC_DELAY;

    /**
     * The key builder is seeded with this processor's own type, so keys here are built from
     * NETWORK_AVC_DELAY even when the serial and application name match an application delay
     * event.
     */
    private static final Extractor<AlertingEvent<NetworkAvcDelayEvent>, AlertKey> KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NetworkAvcDelayEvent payload = event.getPayload();
            return new AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getApplicationName())
                    .build();
        }
        return null;
    });

    private static final Extractor<AlertingEvent<NetworkAvcDelayEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NetworkAvcDelayEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    /**
     * The same KEY_EXTRACTOR instance is handed to the base class and returned by
     * getEventKeyExtractor.
     */
    public NetworkAvcDelayAlertProcessor() {
        super(TYPE, KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    @Override
    public Extractor<AlertingEvent<NetworkAvcDelayEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

}
