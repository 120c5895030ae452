/*
 * Pairs the two lookups a threshold alert needs from an event with payload type T: the key that
 * groups events under one alert, and the threshold verdict for that event.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public interface KeyAndThresholdExtractor<T extends EventPayload> {
    Extractor<AlertingEvent<T>, AlertKey> getAlertKeyExtractor();

    Extractor<AlertingEvent<T>, ThresholdEvaluationResult> getThresholdExtractor();
}
