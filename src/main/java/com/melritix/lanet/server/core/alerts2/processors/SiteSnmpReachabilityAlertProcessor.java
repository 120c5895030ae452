/*
 * Raises site SNMP reachability alerts only when a site is down, and moves them to CLEARING when
 * it comes back up. Alerts are keyed by site name alone, so every reachability event for one site
 * produces the same key. createAlert looks only at the new event's state, while updateAlert
 * compares the new event with the latest event already on the alert. The transition between the
 * two, not the new state alone, decides the clearing step.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.SiteAvailabilityState;

import java.util.UUID;

public class SiteSnmpReachabilityAlertProcessor
    implements AlertDtoProcessor<SiteSnmpReachabilityEvent> {

  private static final AlertIdentifierType TYPE = AlertIdentifierType.SITE_SNMP_REACHABILITY;

  private static final Extractor<AlertingEvent<SiteSnmpReachabilityEvent>, AlertKey>
      EVENT_KEY_EXTRACTOR =
          Extractor.forFunction(
              event -> {
                // A null event gives a null key instead of failing on getPayload.
                if (event == null) {
                  return null;
                }
                SiteSnmpReachabilityEvent payload = event.getPayload();
                return new AlertKeyBuilder(TYPE).with(payload.getSiteName()).build();
              });

  @Override
  public AlertIdentifierType getAlertType() {
    return TYPE;
  }

  @Override
  public Extractor<AlertingEvent<SiteSnmpReachabilityEvent>, AlertKey> getEventKeyExtractor() {
    return EVENT_KEY_EXTRACTOR;
  }

  @Override
  public AlertDto<SiteSnmpReachabilityEvent> createAlert(
      UUID id, AlertingEvent<SiteSnmpReachabilityEvent> event) {
    SiteSnmpReachabilityEvent payload = event.getPayload();
    // A first event that is UP, or any other state than DOWN, returns null, so no alert is opened
    // for a site that is not down.
    if (SiteAvailabilityState.DOWN.equals(payload.getState())) {
      return AlertDto.createNewAlert(id, TYPE, EVENT_KEY_EXTRACTOR.extract(event), event);
    } else {
      return null;
    }
  }

  @Override
  public AlertDto<SiteSnmpReachabilityEvent> updateAlert(
      AlertDto<SiteSnmpReachabilityEvent> existingAlert,
      AlertingEvent<SiteSnmpReachabilityEvent> event) {
    SiteSnmpReachabilityEvent existingPayload = existingAlert.getLatestEvent().getPayload();
    SiteSnmpReachabilityEvent newPayload = event.getPayload();

    // Example: latest DOWN and new UP gives CLEARING. Latest UP and new UP, or latest UP and new
    // DOWN, keeps whatever state the alert already has. Only the DOWN-to-UP step changes it.
    if (SiteAvailabilityState.UP.equals(newPayload.getState())
        && SiteAvailabilityState.DOWN.equals(existingPayload.getState())) {
      return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.CLEARING);
    } else {
      return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
    }
  }
}
