/*
 * Maps SD-WAN alarm payloads to SDWAN_ALARM alerts keyed by the alarm's id. The payload's active
 * flag picks the starting state and user status on creation. On update it decides whether the
 * alert goes to INACTIVE_CLEARED. KEY_EXTRACTOR is public and static, so code outside this class
 * can build the same key that the processor stores on its alerts.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaAlarmPayload;

import java.util.UUID;

public class ViptelaAlarmAlertProcessor
    implements AlertDtoProcessor<ViptelaAlarmPayload> {

  private static final AlertIdentifierType IDENTIFIER_TYPE = AlertIdentifierType.SDWAN_ALARM;

  public static final Extractor<
      AlertingEvent<ViptelaAlarmPayload>, AlertKey> KEY_EXTRACTOR =
      Extractor.forFunction(
          alarmPayload -> {
            // A null event gives a null key; any other event is keyed only by its payload id.
            if (alarmPayload == null) {
              return null;
            }
            return new AlertKeyBuilder(IDENTIFIER_TYPE)
                    .with(alarmPayload.getPayload().getId()).build();
          });

  @Override
  public AlertIdentifierType getAlertType() {
    return IDENTIFIER_TYPE;
  }

  @Override
  public Extractor<AlertingEvent<ViptelaAlarmPayload>, AlertKey>
  getEventKeyExtractor() {
    return KEY_EXTRACTOR;
  }

  @Override
  public AlertDto<ViptelaAlarmPayload> createAlert(
      UUID id,
      AlertingEvent<ViptelaAlarmPayload> event) {
    AlertInternalState stateToUse;
    AlertUserStatus statusToUse;

    // (state, status)
    // (CREATE, ACTIVE) --> (ACTIVE, ACTIVE)
    // (CREATE, RESOLVED) --> (INACTIVE_CLEARED, RESOLVED)
    Boolean isViptelaAlarmActive = event.getPayload().getActive();
    // Only an explicit false counts as inactive. A null flag is treated like true, so an alarm
    // without the flag opens as ACTIVE with status ACTIVE.
    if (isViptelaAlarmActive != null && !isViptelaAlarmActive) {
      statusToUse = AlertUserStatus.RESOLVED;
      stateToUse = AlertInternalState.INACTIVE_CLEARED;
    } else {
      statusToUse = AlertUserStatus.ACTIVE;
      stateToUse = AlertInternalState.ACTIVE;
    }

    // A new alert has seen just this one event, so the event fills both event arguments and its
    // created time fills both time arguments. The key is passed in its integer form from
    // toIntegerKey.
    return AlertDto.createAlert(
        id,
        event.getCreatedTime(),
        IDENTIFIER_TYPE,
        KEY_EXTRACTOR.extract(event).toIntegerKey(),
        event,
        event,
        stateToUse,
        statusToUse,
        event.getCreatedTime());
  }

  @Override
  public AlertDto<ViptelaAlarmPayload> updateAlert(
      AlertDto<ViptelaAlarmPayload> existingAlert,
      AlertingEvent<ViptelaAlarmPayload> event) {
    AlertInternalState stateToUse;

    // An inactive alarm clears the alert, otherwise the existing state is kept
    Boolean isViptelaAlarmActive = event.getPayload().getActive();
    // Same null rule as createAlert: a true or missing flag keeps the existing state. Such a flag
    // never moves an alert out of INACTIVE_CLEARED once it is there.
    if (isViptelaAlarmActive != null && !isViptelaAlarmActive) {
      stateToUse = AlertInternalState.INACTIVE_CLEARED;
    } else {
      stateToUse = existingAlert.getState();
    }

    return AlertDto.createUpdatedAlert(existingAlert, event, stateToUse);
  }
}
