/*
 * Creates and updates SD-WAN path change alerts keyed by the formatted getMcIp address, the DSCP
 * value and the new service provider. The extractor yields null for events of another type or
 * without a payload, and createAlert turns that null key into a null result instead of building an
 * alert. Updates keep the alert's current state and only attach the new event. The type and
 * extractor are instance fields, so each processor instance holds its own extractor.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.SdwanPathChangeEventGenerator;

import java.util.UUID;

public class SdwanPathChangeAlertProcessor
    implements AlertDtoProcessor<SdwanPathChangeEventGenerator.SdwanPathChange> {

  private final AlertIdentifierType type = AlertIdentifierType.SDWAN_PATH_CHANGE;
  private final Extractor<
          AlertingEvent<SdwanPathChangeEventGenerator.SdwanPathChange>, AlertKey>
      eventKeyExtractor =
          Extractor.forFunction(
              event -> {
                // Only SDWAN_PATH_CHANGE events that carry a payload get a key; anything else
                // falls through to the null return at the end.
                if (event.getType() == AlertIdentifierType.SDWAN_PATH_CHANGE) {
                  SdwanPathChangeEventGenerator.SdwanPathChange payload = event.getPayload();

                  if (payload != null) {
                    return new AlertKeyBuilder(type)
                        .with(payload.getMcIp().format())
                        .with(payload.getDscp().toString())
                        .with(payload.getNewServiceProvider())
                        .build();
                  }
                }
                return null;
              });

  @Override
  public AlertIdentifierType getAlertType() {
    return type;
  }

  @Override
  public Extractor<AlertingEvent<SdwanPathChangeEventGenerator.SdwanPathChange>, AlertKey>
      getEventKeyExtractor() {
    return eventKeyExtractor;
  }

  @Override
  public AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> createAlert(
      UUID id, AlertingEvent<SdwanPathChangeEventGenerator.SdwanPathChange> event) {
    AlertKey key = eventKeyExtractor.extract(event);

    // A null key means the event was not a usable path change, so no alert is built and null goes
    // back to the caller.
    if (key != null) {
      return AlertDto.createNewAlert(id, getAlertType(), key, event);
    }
    return null;
  }

  @Override
  public AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> updateAlert(
      AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> existingAlert,
      AlertingEvent<SdwanPathChangeEventGenerator.SdwanPathChange> event) {
    ValidationUtils.checkAllNull(existingAlert, event);
    return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
  }
}
