/*
 * Raises DISK_UTILIZATION alerts per node and hands the alert lifecycle to the single-threshold
 * base class. That class receives the type, a key extractor built from the string form of the node
 * id, and an extractor for the payload's threshold evaluation result. Both extractors give null
 * for events of another type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.DiskUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class DiskUtilizationAlertProcessor
        extends AbstractSingleThresholdAlertProcessor<DiskUtilizationEventGenerator.DiskUtilizationEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.DISK_UTILIZATION;

    public DiskUtilizationAlertProcessor() {
        // The static extractors are set up at class loading, before this constructor runs, so
        // referring to them before their declarations is valid.
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    private static final Extractor<AlertingEvent<DiskUtilizationEventGenerator.DiskUtilizationEvent>, AlertKey> EVENT_ALERT_KEY_EXTRACTOR = Extractor.forFunction(
            event -> {
                if (event.getType() == TYPE) {
                    DiskUtilizationEventGenerator.DiskUtilizationEvent payload = event.getPayload();
                    // The key uses the node id rather than a device serial, so each node gets its
                    // own key.
                    return new AlertKey.AlertKeyBuilder(TYPE)
                            .with(payload.getNodeId().toString())
                            .build();
                }
                return null;
            }
    );

    private static final Extractor<AlertingEvent<DiskUtilizationEventGenerator.DiskUtilizationEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(
            event -> {
                if (event.getType() == TYPE) {
                    DiskUtilizationEventGenerator.DiskUtilizationEvent payload = event.getPayload();
                    return payload.getThresholdEvaluationResult();
                }
                return null;
            }
    );

    @Override
    public Extractor<AlertingEvent<DiskUtilizationEventGenerator.DiskUtilizationEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR;
    }
}
