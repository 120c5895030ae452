/*
 * Feeds class-default QoS drop events into the greater-than-threshold base class, supplying its
 * type, a key extractor and an extractor for the payload's threshold evaluation result. The key
 * combines device serial, interface name and interface direction, so one interface raises a
 * separate alert for each direction. Both extractors return null for events of other types and
 * expect a non-null payload, with serial and direction set, on matching ones.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class QoSClassDefaultDropAlertProcessor extends AbstractGreaterThanThresholdAlertProcessor<QoSClassDefaultDropEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.QOS_CLASS_DEFAULT;

    private static final Extractor<AlertingEvent<QoSClassDefaultDropEvent>, AlertKey>
            EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSClassDefaultDropEvent payload = event.getPayload();
            // The parts are added in the order serial, interface, direction. Changing this order
            // changes every key built here.
            return new AlertKey.AlertKeyBuilder(TYPE)
                    .with(payload.getDeviceSerial().getSerialString())
                    .with(payload.getInterfaceName())
                    .with(payload.getInterfaceDirection().toString())
                    .build();
        }
        return null;
    });

    /**
     * The base class compares this result against its greater-than threshold; null means the event
     * is of another type.
     */
    private static final Extractor<AlertingEvent<QoSClassDefaultDropEvent>, ThresholdEvaluationResult>
            THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            QoSClassDefaultDropEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    public QoSClassDefaultDropAlertProcessor() {
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    /**
     * Returns the same instance handed to the superclass, so both paths produce identical keys.
     */
    @Override
    public Extractor<AlertingEvent<QoSClassDefaultDropEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }

}
