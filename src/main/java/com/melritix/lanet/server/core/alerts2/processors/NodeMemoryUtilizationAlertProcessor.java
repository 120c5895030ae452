/*
 * Feeds node memory utilization events into the single-threshold base class by supplying its alert
 * type, a key extractor and a threshold-result extractor. Alerts are keyed by alert type plus node
 * name, so all memory events from one node update the same alert. The threshold result comes
 * unchanged from the payload. Both extractors return null for events of other types and expect a
 * non-null payload on matching ones.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeMemoryUtilizationEventGenerator.NodeMemoryUtilizationEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class NodeMemoryUtilizationAlertProcessor extends AbstractSingleThresholdAlertProcessor<NodeMemoryUtilizationEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.NODE_MEMORY_UTILIZATION;

    /**
     * Same key shape as the CPU processor; only TYPE keeps CPU and memory alerts for one node
     * apart.
     */
    private static final Extractor<AlertingEvent<NodeMemoryUtilizationEvent>, AlertKey> KEY_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NodeMemoryUtilizationEvent payload = event.getPayload();
            return new AlertKey.AlertKeyBuilder(TYPE)
                    .with(payload.getNodeName())
                    .build();
        }
        return null;
    });

    /**
     * Passes through the payload's evaluation result; the base class decides from it whether to
     * raise or clear an alert.
     */
    private static final Extractor<AlertingEvent<NodeMemoryUtilizationEvent>, ThresholdEvaluationResult> THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            NodeMemoryUtilizationEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    /**
     * The static extractors are passed up once, so every instance shares them.
     */
    public NodeMemoryUtilizationAlertProcessor() {
        super(TYPE, KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    /**
     * Returns the very instance given to the superclass, so externally and internally built keys
     * match.
     */
    @Override
    public Extractor<AlertingEvent<NodeMemoryUtilizationEvent>, AlertKey> getEventKeyExtractor() {
        return KEY_EXTRACTOR;
    }

}
