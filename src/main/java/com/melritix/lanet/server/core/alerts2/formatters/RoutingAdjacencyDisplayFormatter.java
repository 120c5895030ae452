/*
 * Builds the text for a routing adjacency alert from its event payload: a fixed title, a
 * state-dependent summary sentence naming the protocol, neighbor address and device, and the
 * display fields from the injected mapper, unchanged. createAlertDescription resolves the device
 * name once and passes it into generateSummary. Both source lists in the result are empty.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.RoutingAdjacencyEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.RoutingProtocol;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.StateChangeType;

import java.util.Collections;

public class RoutingAdjacencyDisplayFormatter implements AlertDisplayFormatter<RoutingAdjacencyEvent> {

  private static final String ALERT_TITLE = "Routing Adjacency State Change";

  private final SdfConfigManager sdfConfigManager;

  private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;


  public RoutingAdjacencyDisplayFormatter(
    SdfConfigManager sdfConfigManager,
    AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper
  ) {
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);

    this.sdfConfigManager = sdfConfigManager;
    this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
  }

  @Override
  public AlertDescription createAlertDescription(AlertDto<RoutingAdjacencyEvent> alert) {
    ValidationUtils.checkNull(alert);

    RoutingAdjacencyEvent routingAdjacencyEvent = alert.getOriginEvent().getPayload();

    AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

    DeviceSerial deviceSerial = routingAdjacencyEvent.getDeviceSerial();
    // The name is resolved here and passed in, so generateSummary does no config lookup of its
    // own.
    String deviceIdentifier = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);

    // Unlike the QoS formatter, nothing is added to the builder, and both trailing lists are
    // empty, so this alert has no source fields or drilldowns.
    return new AlertDescription(
      ALERT_TITLE,
      generateSummary(alert, deviceIdentifier),
      builder.freeze(),
      Collections.emptyList(),
      Collections.emptyList()
    );
  }

  private String generateSummary(AlertDto<RoutingAdjacencyEvent> alert, String deviceName) {
    ValidationUtils.checkAllNull(alert, deviceName);

    RoutingAdjacencyEvent payload = alert.getOriginEvent().getPayload();
    RoutingProtocol protocol = payload.getProtocol();
    StateChangeType changeType = payload.getChangeType();
    // Lower-cased with the default locale, so the enum constant's name is used as a plain word in
    // the sentence.
    String changeTypeString = changeType.toString().toLowerCase();
    String address = payload.getAddress();
    AlertInternalState alertState = alert.getState();

    // INACTIVE_CLEARED shares the active wording here, so a cleared alert still describes the
    // adjacency change itself rather than a return to normal.
    switch (alertState) {
      case ACTIVE:
      case REOPENED:
      case INACTIVE_CLEARED:
      case CLEARING:
        if(changeType == StateChangeType.CHANGED) {
          // CHANGED case should say old state -> new state... e.g. "BGP neighbor (192.168.11.137) state change from down to established"
          return protocol + " neighbor (" + address + ") state change from " + payload.getPreviousState() + " to " + payload.getCurrentState() + " on " + deviceName;
        }
        // Other change types name the change itself in lower case
        return protocol + " neighbor (" + address + ") adjacency " + changeTypeString + " on " + deviceName;
      case INACTIVE_USER_RESOLVED:
        // The user-resolved text leaves out the neighbor address and the previous and current
        // states, keeping only the protocol, change type and device.
        return "User updated alert for " + protocol + " neighbor adjacency " + changeTypeString + " on " + deviceName;
      default:
        // Any state without a case throws, so a new alert state must be handled above.
        throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
    }
  }
}
