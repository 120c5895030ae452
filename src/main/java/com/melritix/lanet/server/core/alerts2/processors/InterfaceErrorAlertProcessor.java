/*
 * Raises INTERFACE_ERROR alerts through the single-threshold base class, which receives the type
 * and two static extractors. Alerts are keyed by device serial, interface name and the direction's
 * display name, so errors in different directions of one interface get separate keys. The
 * threshold extractor passes on the evaluation result from the payload.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceErrorEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class InterfaceErrorAlertProcessor extends AbstractSingleThresholdAlertProcessor<InterfaceErrorEventGenerator.InterfaceErrorEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.INTERFACE_ERROR;

    public InterfaceErrorAlertProcessor() {
        // The static extractors are initialised at class loading, before this constructor runs, so
        // using them ahead of their declarations is valid.
        super(TYPE, ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    private static final Extractor<AlertingEvent<InterfaceErrorEventGenerator.InterfaceErrorEvent>, AlertKey> ALERT_KEY_EXTRACTOR = Extractor.forFunction(
            event -> {
                if (event.getType() == TYPE) {
                    InterfaceErrorEventGenerator.InterfaceErrorEvent payload = event.getPayload();
                    // The direction enters the key through its display name. If that display name
                    // changes, new events get a different key and no longer match alerts opened
                    // under the old one.
                    return new AlertKey.AlertKeyBuilder(TYPE)
                            .with(payload.getDeviceSerial().getSerialString())
                            .with(payload.getInterfaceName())
                            .with(payload.getInterfaceDirection().getDisplayName())
                            .build();
                }
                return null;
            });

    private static final Extractor<AlertingEvent<InterfaceErrorEventGenerator.InterfaceErrorEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(
            event -> {
                if (event.getType() == TYPE) {
                    InterfaceErrorEventGenerator.InterfaceErrorEvent payload = event.getPayload();
                    return payload.getThresholdEvaluationResult();
                }
                return null;
            });

    @Override
    public Extractor<AlertingEvent<InterfaceErrorEventGenerator.InterfaceErrorEvent>, AlertKey> getEventKeyExtractor() {
        return ALERT_KEY_EXTRACTOR;
    }
}
