/*
 * Raises IPSLA_TEST alerts through the greater-than-threshold base class, which receives the type
 * and two static extractors. The key joins device serial, test id, error type and test type name,
 * so each error type of each test on a device gets its own key. The second extractor passes on the
 * payload's threshold evaluation result.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AbstractIpslaTestEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class IpslaTestAlertProcessor
        extends AbstractGreaterThanThresholdAlertProcessor<AbstractIpslaTestEventGenerator.IpslaAllTestEvent> {

    private static final AlertIdentifierType IPSLA_TEST = AlertIdentifierType.IPSLA_TEST;

    /**
     * Both extractors here return null for any event whose type is not IPSLA_TEST. For a matching
     * event, they read the payload directly.
     */
    private static final Extractor<AlertingEvent<AbstractIpslaTestEventGenerator.IpslaAllTestEvent>, AlertKey> EVENT_ALERT_KEY_EXTRACTOR =
            Extractor.forFunction(event -> {
                if (event.getType() == IPSLA_TEST) {
                    AbstractIpslaTestEventGenerator.IpslaAllTestEvent payload = event.getPayload();
                    // The test type enters the key through name(), while serial string, test id
                    // and error type are added as the payload returns them.
                    return new AlertKey.AlertKeyBuilder(IPSLA_TEST)
                            .with(payload.getDeviceSerial().getSerialString())
                            .with(payload.getTestID())
                            .with(payload.getErrorType())
                            .with(payload.getTestType().name())
                            .build();
                }
                return null;
            });

    private static final Extractor<AlertingEvent<AbstractIpslaTestEventGenerator.IpslaAllTestEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR =
            Extractor.forFunction(event -> {
                if (event.getType() == IPSLA_TEST) {
                    AbstractIpslaTestEventGenerator.IpslaAllTestEvent payload = event.getPayload();
                    return payload.getThresholdEvaluationResult();
                }
                return null;
            });

    public IpslaTestAlertProcessor() {
        super(IPSLA_TEST, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    @Override
    public Extractor<AlertingEvent<AbstractIpslaTestEventGenerator.IpslaAllTestEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }
}
