/*
 * Threshold alerts on custom OID polls: events are keyed by device serial, configuration id and
 * formatted OID. Each payload's threshold evaluation result goes to the shared single-threshold
 * base class.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.CustomOidEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class CustomOidAlertProcessor extends AbstractSingleThresholdAlertProcessor<CustomOidEventGenerator.CustomOidAlertPayload> {

  private static final AlertIdentifierType TYPE = AlertIdentifierType.CUSTOM_OID;

  public CustomOidAlertProcessor() {
    // The static extractors declared below are already set when this runs, because static
    // initializers finish before any instance is constructed.
    super(TYPE, EVENT_KEY_EXTRACTOR, EVENT_THRESHOLD_EXTRACTOR);
  }

  /**
   * Including the config id and the formatted OID gives a separate alert for each configured OID
   * on each device. Events of another type produce a null key.
   */
  private static final Extractor<AlertingEvent<CustomOidEventGenerator.CustomOidAlertPayload>, AlertKey> EVENT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
    if (event.getType() == TYPE) {
      final CustomOidEventGenerator.CustomOidAlertPayload payload = event.getPayload();
      return new AlertKey.AlertKeyBuilder(TYPE).with(payload.getDeviceSerial().getSerialString()).with(payload.getConfigId().toString()).with(payload.getOid().format()).build();
    } else {
      return null;
    }
  });

  private static final Extractor<AlertingEvent<CustomOidEventGenerator.CustomOidAlertPayload>, ThresholdEvaluationResult> EVENT_THRESHOLD_EXTRACTOR = Extractor.forFunction(event -> {
    // Unlike the key extractor, this returns the payload's result directly without a null check on
    // the payload; mismatched types give null.
    if (event.getType() == TYPE) {
      final CustomOidEventGenerator.CustomOidAlertPayload payload = event.getPayload();
      return payload.getThresholdEvaluationResult();
    } else {
      return null;
    }
  });

  @Override
  public Extractor<AlertingEvent<CustomOidEventGenerator.CustomOidAlertPayload>, AlertKey> getEventKeyExtractor() {
    return EVENT_KEY_EXTRACTOR;
  }
}
