/*
 * Handles BGP peer change alerts, keyed per device serial and peer remote address. An alert is
 * raised only when a peer reports a state other than ESTABLISHED, and it is cleared when a later
 * event shows the peer ESTABLISHED again after a non-established state. Every other update keeps
 * the alert's current state and records the new event.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.BgpPeerChangeEventGenerator;
import com.melritix.lanet.server.poller.data.BgpConnectionState;

import java.util.UUID;

public class BgpPeerChangeAlertProcessor implements AlertDtoProcessor<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> {
  private final AlertIdentifierType type = AlertIdentifierType.BGP_PEER_CHANGE;

  @Override
  public AlertIdentifierType getAlertType() {
    return type;
  }

  /**
   * The key combines the device serial and the peer's remote address, so each peer on a device has
   * its own alert. Events of any other type produce a null key.
   */
  private final Extractor<AlertingEvent<BgpPeerChangeEventGenerator.BgpPeerChangeEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction(event -> {
    if (event.getType() == type) {
      final BgpPeerChangeEventGenerator.BgpPeerChangeEvent payload = event.getPayload();
      return new AlertKey.AlertKeyBuilder(type).with(payload.getDeviceSerial().getSerialString()).with(payload.getPeerRemoteAddress().toString()).build();
    } else {
      return null;
    }
  });

  @Override
  public Extractor<AlertingEvent<BgpPeerChangeEventGenerator.BgpPeerChangeEvent>, AlertKey> getEventKeyExtractor() {
    return eventKeyExtractor;
  }

  @Override
  public AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> createAlert(UUID id, AlertingEvent<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> event) {
    ValidationUtils.checkAllNull(id, event);
    AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> result = null;
    // Events of another type, or events with a null payload, produce no alert and return null.
    if (event.getType() == type) {
      final BgpPeerChangeEventGenerator.BgpPeerChangeEvent peerChangeEvent = event.getPayload();
      // Only a state other than ESTABLISHED opens an alert; a peer that is already up yields null.
      if (peerChangeEvent != null && peerChangeEvent.getCurrentConnectionState() != BgpConnectionState.ESTABLISHED) {
        AlertKey key = eventKeyExtractor.extract(event);
        result = AlertDto.createNewAlert(id, getAlertType(), key, event);
      }
    }
    return result;
  }

  @Override
  public AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> updateAlert(AlertDto<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> existingAlert, AlertingEvent<BgpPeerChangeEventGenerator.BgpPeerChangeEvent> event) {
    ValidationUtils.checkAllNull(existingAlert, event);
    // Both branches compare the latest stored event with the new one. For example, stored
    // non-established and new ESTABLISHED clears the alert, while stored ESTABLISHED and new
    // non-established keeps the state.
    if (event.getType() == type) {
      final BgpPeerChangeEventGenerator.BgpPeerChangeEvent newPeerChangeEvent = event.getPayload();
      final BgpPeerChangeEventGenerator.BgpPeerChangeEvent existingAlertPayload = existingAlert.getLatestEvent().getPayload();
      if (existingAlertPayload.getCurrentConnectionState() == BgpConnectionState.ESTABLISHED && newPeerChangeEvent.getCurrentConnectionState() != BgpConnectionState.ESTABLISHED) {
        // This should be a second emit; don't change anything about the state of the alert.
        return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
      } else if (existingAlertPayload.getCurrentConnectionState() != BgpConnectionState.ESTABLISHED && newPeerChangeEvent.getCurrentConnectionState() == BgpConnectionState.ESTABLISHED) {
        // Means this peer is back up -- clear the alert.
        return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.INACTIVE_CLEARED);
      }
    }
    // Reached when both states are ESTABLISHED, both are non-established, or the event type does
    // not match; the event is appended and the state is unchanged.
    return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
  }
}
