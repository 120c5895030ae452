/*
 * Feeds QoS class drop events into the greater-than-threshold base class, supplying a type, a key
 * extractor and a threshold-result extractor read from the payload. Alerts are keyed by device
 * serial, interface name and direction, so each direction of an interface is tracked separately.
 * Both extractors return null for other event types and expect a non-null payload on matching
 * ones.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDropEventGenerator.QoSClassDropEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class QoSClassDropAlertProcessor extends AbstractGreaterThanThresholdAlertProcessor<QoSClassDropEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.QOS_CLASS_DROP;

    private static final Extractor<AlertingEvent<QoSClassDropEvent>, AlertKey>
            EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSClassDropEvent payload = event.getPayload();
            // Same part order as the other QoS drop processors; only TYPE keeps their keys apart
            // for the same interface and direction.
            return new AlertKey.AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getInterfaceName())
                    .with(payload.getInterfaceDirection().toString())
                    .build();
        }
        return null;
    });

    /**
     * The payload's evaluation result is passed through unchanged for the base class to act on.
     */
    private static final Extractor<AlertingEvent<QoSClassDropEvent>, ThresholdEvaluationResult>
            THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSClassDropEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    public QoSClassDropAlertProcessor() {
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    /**
     * Returns the instance given to the superclass, so keys match on both paths.
     */
    @Override
    public Extractor<AlertingEvent<QoSClassDropEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }

}
