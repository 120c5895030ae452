/*
 * Handles device-down alerts keyed by device serial, opening an alert only when the device reports
 * DOWN. Updates always record the new event; a status in the clearing set marks the alert cleared,
 * and any other status keeps the stored state.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator;

import java.util.EnumSet;
import java.util.UUID;

public class DeviceDownAlertProcessor implements AlertDtoProcessor<DeviceDownRankedEventGenerator.DeviceDownEvent> {
  private final AlertIdentifierType type = AlertIdentifierType.DEVICE_DOWN;

  @Override
  public AlertIdentifierType getAlertType() {
    return type;
  }

  /**
   * One alert per device; events of another type produce a null key.
   */
  private final Extractor<AlertingEvent<DeviceDownRankedEventGenerator.DeviceDownEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction(event -> {
    if (event.getType() == type) {
      final DeviceDownRankedEventGenerator.DeviceDownEvent payload = event.getPayload();
      return new AlertKey.AlertKeyBuilder(type).with(payload.getDeviceSerial().getSerialString()).build();
    } else {
      return null;
    }
  });

  /**
   * DOWN is not in this set, so a repeated DOWN keeps the alert's state. EnumSet.contains returns
   * false for null, so a null status also keeps it.
   */
  private static final EnumSet<QosNodeStatus> CLEARING_STATUSES = EnumSet.of(QosNodeStatus.CONGESTED, QosNodeStatus.CRITICAL, QosNodeStatus.NORMAL, QosNodeStatus.INACTIVE);

  @Override
  public Extractor<AlertingEvent<DeviceDownRankedEventGenerator.DeviceDownEvent>, AlertKey> getEventKeyExtractor() {
    return eventKeyExtractor;
  }

  @Override
  public AlertDto<DeviceDownRankedEventGenerator.DeviceDownEvent> createAlert(UUID id, AlertingEvent<DeviceDownRankedEventGenerator.DeviceDownEvent> event) {
    ValidationUtils.checkNull(id);
    ValidationUtils.checkNull(event);
    // No type check is made here, unlike the key extractor.
    final DeviceDownRankedEventGenerator.DeviceDownEvent newPayload = event.getPayload();
    // DOWN.equals(null) is false, so a null status, like any status other than DOWN, returns null
    // and no alert is created.
    if (newPayload != null && QosNodeStatus.DOWN.equals(newPayload.getCurrentStatus())) {
      AlertKey key = eventKeyExtractor.extract(event);
      return AlertDto.createNewAlert(id, getAlertType(), key, event);
    } else {
      return null;
    }
  }

  @Override
  public AlertDto<DeviceDownRankedEventGenerator.DeviceDownEvent> updateAlert(AlertDto<DeviceDownRankedEventGenerator.DeviceDownEvent> existingAlert, AlertingEvent<DeviceDownRankedEventGenerator.DeviceDownEvent> event) {
    ValidationUtils.checkAllNull(existingAlert, event);
    // Always accept the new event
    final DeviceDownRankedEventGenerator.DeviceDownEvent newPayload = event.getPayload();
    final QosNodeStatus currentStatus = newPayload.getCurrentStatus();
    AlertInternalState alertInternalState;
    // For example, NORMAL after DOWN gives INACTIVE_CLEARED, while DOWN after DOWN keeps the
    // existing state.
    if (CLEARING_STATUSES.contains(currentStatus)) {
      alertInternalState = AlertInternalState.INACTIVE_CLEARED;
    } else {
      alertInternalState = existingAlert.getState();
    }
    return AlertDto.createUpdatedAlert(existingAlert, event, alertInternalState);
  }
}
