/*
 * Turns routing poll error events into alerts whose key is built from the device serial, the
 * protocol and the error message. The static KEY_EXTRACTOR is both handed to callers through
 * getEventKeyExtractor and used by createAlert, so the key a caller computes for lookup comes from
 * the same code as the key stored on a new alert. Updates never change the internal state; they
 * only attach the new event to the existing alert.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingPollErrorEventGenerator.RoutingPollErrorEvent;

import java.util.UUID;

public class RoutingPollErrorAlertProcessor implements AlertDtoProcessor<RoutingPollErrorEvent> {

  private static final AlertIdentifierType TYPE = AlertIdentifierType.ROUTING_POLL_ERROR;
  /**
   * Key parts are added in a fixed order: serial string, protocol text, then error message. Two
   * events from one device and protocol whose error messages differ in any character therefore
   * yield keys that differ in their last part.
   */
  private static final Extractor<AlertingEvent<RoutingPollErrorEvent>, AlertKey> KEY_EXTRACTOR =
      Extractor.forFunction(
          event -> {
            RoutingPollErrorEvent payload = event.getPayload();
            return new AlertKeyBuilder(TYPE)
                .with(payload.getDeviceSerial().getSerialString())
                .with(payload.getProtocol().toString())
                .with(payload.getErrorMessage())
                .build();
          });

  @Override
  public AlertIdentifierType getAlertType() {
    return TYPE;
  }

  @Override
  public Extractor<AlertingEvent<RoutingPollErrorEvent>, AlertKey> getEventKeyExtractor() {
    return KEY_EXTRACTOR;
  }

  @Override
  public AlertDto<RoutingPollErrorEvent> createAlert(
      UUID id, AlertingEvent<RoutingPollErrorEvent> event) {
    return AlertDto.createNewAlert(id, TYPE, KEY_EXTRACTOR.extract(event), event);
  }

  @Override
  public AlertDto<RoutingPollErrorEvent> updateAlert(
      AlertDto<RoutingPollErrorEvent> existingAlert, AlertingEvent<RoutingPollErrorEvent> event) {
    return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
  }
}
