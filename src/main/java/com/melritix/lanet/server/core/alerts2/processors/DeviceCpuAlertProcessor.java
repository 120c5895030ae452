/*
 * Threshold alerts on device CPU, keyed by device serial only, so one alert exists per device. The
 * payload's threshold result drives the shared single-threshold base class.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator;

public class DeviceCpuAlertProcessor extends AbstractSingleThresholdAlertProcessor<DeviceCpuRankedEventGenerator.DeviceCpuEvent> {
  private static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_CPU;

  public DeviceCpuAlertProcessor() { super(TYPE, EVENT_KEY_EXTRACTOR, EVENT_THRESHOLD_EXTRACTOR); }

  /**
   * Events of another type produce a null key.
   */
  private static final Extractor<AlertingEvent<DeviceCpuRankedEventGenerator.DeviceCpuEvent>, AlertKey> EVENT_KEY_EXTRACTOR = Extractor.forFunction(event -> {
    if (event.getType() == TYPE) {
      final DeviceCpuRankedEventGenerator.DeviceCpuEvent payload = event.getPayload();
      return new AlertKey.AlertKeyBuilder(TYPE).with(payload.getDeviceSerial().getSerialString()).build();
    } else {
      return null;
    }
  });

  /**
   * Returns null for a mismatched type or a null payload, otherwise the payload's threshold
   * result.
   */
  private static final Extractor<AlertingEvent<DeviceCpuRankedEventGenerator.DeviceCpuEvent>, ThresholdEvaluationResult> EVENT_THRESHOLD_EXTRACTOR = Extractor.forFunction(event -> {
    if (event.getType() == TYPE) {
      final DeviceCpuRankedEventGenerator.DeviceCpuEvent payload = event.getPayload();
      if (payload != null) {
        return payload.getThresholdResult();
      }
    }
    return null;
  });

  @Override
  public Extractor<AlertingEvent<DeviceCpuRankedEventGenerator.DeviceCpuEvent>, AlertKey> getEventKeyExtractor() {
    return EVENT_KEY_EXTRACTOR;
  }
}
