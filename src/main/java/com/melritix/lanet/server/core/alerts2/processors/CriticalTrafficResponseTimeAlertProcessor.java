/*
 * Threshold alerts on critical traffic response time: events are keyed by device serial alone, and
 * the average total response time result is handed to the shared single-threshold base class,
 * which decides how an alert opens and changes.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.CriticalTrafficResponseTimeEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class CriticalTrafficResponseTimeAlertProcessor extends AbstractSingleThresholdAlertProcessor<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> {

  private static final AlertIdentifierType TYPE = AlertIdentifierType.CRIT_TRAFFIC_RESPONSE_TIME;

  /**
   * This extractor checks only for a null event, not the event type, so any non-null event yields
   * a key built from its device serial; one alert exists per device.
   */
  private static final Extractor<AlertingEvent<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent>, AlertKey> KEY_EXTRACTOR = Extractor.forFunction(event -> {
    if (event != null) {
      return new AlertKey.AlertKeyBuilder(TYPE).with(event.getPayload().getDeviceSerial().getSerialString()).build();
    } else {
      return null;
    }
  });

  /**
   * Returns null for a null event or a null payload; otherwise it returns the payload's average
   * total response time evaluation.
   */
  private static final Extractor<AlertingEvent<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent>, ThresholdEvaluationResult> THRESHOLD_EXTRACTOR = Extractor.forFunction(event -> {
    if (event != null) {
      CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent payload = event.getPayload();
      if (payload != null) {
        return payload.getAvgTotalResponseTimeResult();
      }
    }
    return null;
  });

  public CriticalTrafficResponseTimeAlertProcessor() {
    super(TYPE, KEY_EXTRACTOR, THRESHOLD_EXTRACTOR);
  }

  @Override
  public Extractor<AlertingEvent<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent>, AlertKey> getEventKeyExtractor() {
    return KEY_EXTRACTOR;
  }
}
