/*
 * Turns node CPU utilization events into single-threshold alerts by handing the shared base class
 * an alert type, a key extractor and a threshold-result extractor. The key is built from the alert
 * type plus the node name, so all CPU events from one node map to the same key. The threshold
 * result is read straight from the event payload. Both extractors return null for events of any
 * other type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeCpuUtilizationEventGenerator.NodeCpuUtilizationEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class NodeCpuUtilizationAlertProcessor extends AbstractSingleThresholdAlertProcessor<NodeCpuUtilizationEvent> {
    private static final AlertIdentifierType TYPE = AlertIdentifierType.NODE_CPU_UTILIZATION;

    /**
     * Keyed by node name only, so two nodes reporting the same name share one key. Matching events
     * must carry a payload, since it is read without a null check.
     */
    private static final Extractor<AlertingEvent<NodeCpuUtilizationEvent>, AlertKey>
            EVENT_ALERT_KEY_EXTRACTOR  = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            final NodeCpuUtilizationEvent payload = event.getPayload();
            return new AlertKey.AlertKeyBuilder(TYPE).with(payload.getNodeName()).build();
        }
        return null;
    });

    /**
     * Passes the payload's own evaluation result through unchanged; the base class decides what to
     * do with it.
     */
    private static final Extractor<AlertingEvent<NodeCpuUtilizationEvent>, ThresholdEvaluationResult>
            THRESHOLD_EVALUATION_RESULT_EXTRACTOR = Extractor.forFunction(event -> {
        if (event.getType() == TYPE) {
            final NodeCpuUtilizationEvent payload = event.getPayload();
            return payload.getThresholdEvaluationResult();
        }
        return null;
    });

    public NodeCpuUtilizationAlertProcessor() {
        super(TYPE, EVENT_ALERT_KEY_EXTRACTOR, THRESHOLD_EVALUATION_RESULT_EXTRACTOR);
    }

    /**
     * Returns the same static instance given to the superclass, so keys from this getter and from
     * the base class's own logic are always identical.
     */
    @Override
    public Extractor<AlertingEvent<NodeCpuUtilizationEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_ALERT_KEY_EXTRACTOR ;
    }
}
