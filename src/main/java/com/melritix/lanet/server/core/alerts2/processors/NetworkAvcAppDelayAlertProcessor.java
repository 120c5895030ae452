/*
 * Handles application delay alerts from ranked network AVC events by passing its type and two
 * static extractors to a single-threshold base processor. Alerts are keyed by device serial string
 * and application name, so each device and application pair gets its own key. The verdict arrives
 * already evaluated on the payload. Both extractors return null for any other event type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent;

public class NetworkAvcAppDelayAlertProcessor extends AbstractSingleThresholdAlertProcessor<NetworkAvcAppDelayEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.NETWORK_AVC_APP_DELAY;

    /**
     * The serial is taken from getSerialString, not toString as the media processors do, and the
     * application name is added after it.
     */
    private static final Extractor<AlertingEvent<NetworkAvcAppDelayEvent>, AlertKey> KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NetworkAvcAppDelayEvent payload = event.getPayload();
            return new AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getApplicationName())
                    .build();
        }
        return null;
    });

    private static final Extractor<AlertingEvent<NetworkAvcAppDelayEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NetworkAvcAppDelayEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    /**
     * getEventKeyExtractor returns this same key extractor, so the base processor and callers of
     * that method see one key format.
     */
    public NetworkAvcAppDelayAlertProcessor() {
        super(TYPE, KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    @Override
    public Extractor<AlertingEvent<NetworkAvcAppDelayEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

}
