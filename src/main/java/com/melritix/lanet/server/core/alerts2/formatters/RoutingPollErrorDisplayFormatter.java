/*
 * Builds the text for an alert raised when routing data could not be polled from a device: a fixed
 * title, a state-dependent summary and the display fields from the injected mapper, unchanged.
 * createAlertDescription resolves the device name and passes it into generateSummary. No source
 * fields are produced.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.RoutingProtocol;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingPollErrorEventGenerator.RoutingPollErrorEvent;

import java.util.Collections;

public class RoutingPollErrorDisplayFormatter implements AlertDisplayFormatter<RoutingPollErrorEvent> {

  private static final String ALERT_TITLE = "Routing Polling Error";

  private final SdfConfigManager sdfConfigManager;

  private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;


  public RoutingPollErrorDisplayFormatter(
    SdfConfigManager sdfConfigManager,
    AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper
  ) {
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);

    this.sdfConfigManager = sdfConfigManager;
    this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
  }

  @Override
  public AlertDescription createAlertDescription(AlertDto<RoutingPollErrorEvent> alert) {
    ValidationUtils.checkNull(alert);

    RoutingPollErrorEvent routingPollErrorEvent = alert.getOriginEvent().getPayload();

    AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

    DeviceSerial deviceSerial = routingPollErrorEvent.getDeviceSerial();
    // The name is looked up once here and reused by the summary.
    String deviceIdentifier = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);

    // The builder is frozen without additions, and both trailing lists are empty, so no source
    // fields or drilldowns are shown.
    return new AlertDescription(
      ALERT_TITLE,
      generateSummary(alert, deviceIdentifier),
      builder.freeze(),
      Collections.emptyList(),
      Collections.emptyList()
    );
  }

  private String generateSummary(AlertDto<RoutingPollErrorEvent> alert, String deviceName) {
    ValidationUtils.checkAllNull(alert, deviceName);

    RoutingPollErrorEvent payload = alert.getOriginEvent().getPayload();
    RoutingProtocol protocol = payload.getProtocol();
    AlertInternalState alertState = alert.getState();

    // Active, reopened, clearing and cleared alerts all use the same wording, which includes the
    // polled error message.
    switch (alertState) {
      case ACTIVE:
      case REOPENED:
      case INACTIVE_CLEARED:
      case CLEARING:
        // The protocol is printed through its string form. For example, a BGP error on edge-rtr
        // with message "timeout" reads "BGP polling error encountered for edge-rtr: timeout".
        return protocol + " polling error encountered for " + deviceName + ": " + payload.getErrorMessage();
      case INACTIVE_USER_RESOLVED:
        // The error message is left out when a user has updated the alert.
        return "User updated alert for " + protocol + " polling error for " + deviceName;
      default:
        // Any unhandled state throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
    }
  }
}
