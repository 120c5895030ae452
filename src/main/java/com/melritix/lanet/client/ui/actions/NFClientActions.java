/*
 * Client actions for NetFlow devices: switching polling on one device and filtering a set of
 * devices down to those the current user may configure. setPollingEnabled compares the request
 * with the effective polling state read from the configuration manager, and only on a difference
 * delegates to the general ClientActions handler. An authorization failure is then reported on the
 * controller's status bar. getAuthorizedDeviceList splits devices by configure access and warns
 * once if any were dropped.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NFClientActions extends AbstractClientActions {

  /**
   * Return the results of attempting to enable or disable polling.
   *
   * @param statusSource The object that is requesting the status update
   */
  public ClientActions.SetPollingReturnResults setPollingEnabled(final StatusMessageSource statusSource,
                                                                 final NFController controller,
                                                                 final boolean enablePolling) {
    ValidationUtils.checkNull(statusSource);
    ValidationUtils.checkNull(controller);

    // This value is returned unchanged when the requested state already matches the effective one,
    // since no call is made in that case.
    ClientActions.SetPollingReturnResults result = ClientActions.SetPollingReturnResults.INSUFFICIENT_AUTHORIZATION;

    if (enablePolling != NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(controller
            .getDeviceSerial(), services.getSdfConfigManager())) {
      final ClientActions clientActions = services.getClientActions();
      result = clientActions.handleSetPollingStatus(clientActions.getMainFrame(), controller.getDeviceSerial(),
              TechnologyType.NETFLOW, enablePolling);
      // Only the authorization failure produces feedback here; every other result is returned
      // without a status message.
      switch (result) {
        case INSUFFICIENT_AUTHORIZATION: {
          // For enablePolling true this builds the text "Could not enable polling due to
          // insufficient privileges".
          final StringBuilder statusMessage = new StringBuilder("Could not ");
          if (enablePolling) {
            statusMessage.append("enable ");
          } else {
            statusMessage.append("disable ");
          }
          statusMessage.append("polling due to ");
          statusMessage.append("insufficient privileges");
          final NFStatusBarEvent statusBarEvent = new NFStatusBarEvent(getClass(), NFViewEvents.STATUS_BAR_MESSAGE,
                  statusMessage.toString());
          // The message goes to the controller's view subscribers as a status bar event rather
          // than as a dialog.
          controller.updateViewSubscribers(statusBarEvent);
          break;
        }
        default: {
          // nothing
          break;
        }
      }
    }
    return result;
  }

  public List<DeviceSerial> getAuthorizedDeviceList(final Collection<DeviceSerial> deviceSerials,
                                                    final Window parent) {
    final List<DeviceSerial> authorizedDevices = new ArrayList<DeviceSerial>();
    final List<DeviceSerial> unAuthorizedDevices = new ArrayList<DeviceSerial>();

    // The returned list keeps the order of the input collection. An empty collection yields an
    // empty list and no dialog.
    for (final DeviceSerial serial : deviceSerials) {
      if (currentUserManager.getDeviceAccess().hasConfigureAccess(serial)) {
        authorizedDevices.add(serial);
      } else {
        unAuthorizedDevices.add(serial);
      }
    }
    // A single warning is shown however many devices lack access, and the rejected devices are not
    // passed to it.
    if (unAuthorizedDevices.size() > 0) {
      // at least one device is not authorized for this operation
      ClientDialogs.showMultipleUnauthorizedDeviceAccessConfigureWarningDialog(parent);
    }
    return authorizedDevices;
  }
}
