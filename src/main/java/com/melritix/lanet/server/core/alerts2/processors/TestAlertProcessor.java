/*
 * Handles TEST_ALERT events: the payload key becomes the alert key, and the payload value can set
 * the alert's internal state. createAlert builds an alert only when the extractor yields a key,
 * which needs a TEST_ALERT event with a payload. updateAlert lets a test force any
 * AlertInternalState by sending that constant's name as the value; otherwise the state stays as it
 * was.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator.TestEventPayload;

import java.util.UUID;

public class TestAlertProcessor implements AlertDtoProcessor<TestEventPayload> {

  private final AlertIdentifierType type = AlertIdentifierType.TEST_ALERT;
  private final Extractor<AlertingEvent<TestEventPayload>, AlertKey> eventKeyExtractor =
      Extractor.forFunction(
          event -> {
            // Events of another type, or without a payload, fall through to the null return, which
            // createAlert treats as no alert.
            if (event.getType() == AlertIdentifierType.TEST_ALERT) {
              TestEventPayload payload = event.getPayload();
              if (payload != null) {
                return new AlertKeyBuilder(type).with(payload.getKey()).build();
              }
            }
            return null;
          });

  @Override
  public AlertIdentifierType getAlertType() {
    return type;
  }

  @Override
  public Extractor<AlertingEvent<TestEventPayload>, AlertKey> getEventKeyExtractor() {
    return eventKeyExtractor;
  }

  @Override
  public AlertDto<TestEventPayload> createAlert(
      UUID id, AlertingEvent<TestEventPayload> event) {
    AlertKey key = eventKeyExtractor.extract(event);

    if (key != null) {
      return AlertDto.createNewAlert(id, getAlertType(), key, event);
    }
    return null;
  }

  @Override
  public AlertDto<TestEventPayload> updateAlert(
      AlertDto<TestEventPayload> existingAlert, AlertingEvent<TestEventPayload> event) {
    ValidationUtils.checkAllNull(existingAlert, event);

    TestEventPayload payload = event.getPayload();
    String value = payload.getValue();

    /* The payload value may name the new internal state of the alert */
    AlertInternalState alertInternalState = existingAlert.getState();
    try {
      // valueOf needs the exact constant name. A value of "CLEARING" sets CLEARING, while
      // "clearing" or any other text throws, and the state assigned just above stays.
      alertInternalState = AlertInternalState.valueOf(value);
    } catch (IllegalArgumentException e) {
      /* The existing state is kept */
    }

    final AlertDto<TestEventPayload> alertDto =
        AlertDto.createUpdatedAlert(existingAlert, event, alertInternalState);
    return alertDto;
  }
}
