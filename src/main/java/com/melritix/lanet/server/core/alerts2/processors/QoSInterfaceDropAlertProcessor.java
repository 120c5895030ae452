/*
 * Feeds QoS interface drop events into the greater-than-threshold base class. It supplies an alert
 * type, a key extractor and an extractor that passes through the payload's threshold evaluation
 * result. Keys combine device serial, interface name and direction, so each direction of an
 * interface gets its own alert. Both extractors return null for events of other types and expect a
 * non-null payload on matching ones.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class QoSInterfaceDropAlertProcessor extends AbstractGreaterThanThresholdAlertProcessor<QoSInterfaceDropEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.QOS_INTERFACE_DROP;

    private static final Extractor<AlertingEvent<QoSInterfaceDropEvent>, AlertKey>
            EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSInterfaceDropEvent payload = event.getPayload();
            // Same key layout as both QoS class drop processors; TYPE alone separates
            // interface-level alerts from class-level ones on the same interface and direction.
            return new AlertKey.AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getInterfaceName())
                    .with(payload.getInterfaceDirection().toString())
                    .build();
        }
        return null;
    });

    /**
     * Null for other event types; otherwise the payload's own result, left for the base class to
     * evaluate.
     */
    private static final Extractor<AlertingEvent<QoSInterfaceDropEvent>, ThresholdEvaluationResult>
            THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSInterfaceDropEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    public QoSInterfaceDropAlertProcessor() {
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    /**
     * The same static instance handed to the superclass, keeping keys consistent.
     */
    @Override
    public Extractor<AlertingEvent<QoSInterfaceDropEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }

}
