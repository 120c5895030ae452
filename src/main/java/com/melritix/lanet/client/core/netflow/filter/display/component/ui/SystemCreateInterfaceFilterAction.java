/*
 * Sends a request to create a filter on one device interface and direction, or to add it to an
 * existing filter. The constructor null-checks every object argument and stores it; each action
 * checks MANAGE_FLOW_FILTERS, builds one request from the stored values and runs it asynchronously
 * on the NFSystem controller.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateInterfaceFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SystemCreateInterfaceFilterAction implements ActionListener {

  private final boolean addToExisting;
  private final FilterEntryAction filterAction;
  /**
   * Kept whole and only split into device serial and interface name when the request is built.
   */
  private final InterfaceId interfaceId;
  /**
   * Stored as given and passed straight to the request as the filter direction.
   */
  private final NFFlowInterface interfaceFilterDirection;
  private final boolean showDialog;
  private final ClientServices clientServices;

  public SystemCreateInterfaceFilterAction(final ClientServices clientServices, final boolean addToExisting, final FilterEntryAction filterAction, final InterfaceId interfaceId, final NFFlowInterface interfaceFilterDirection, final boolean showDialog) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(filterAction);
    ValidationUtils.checkNull(interfaceId);
    ValidationUtils.checkNull(interfaceFilterDirection);
    this.clientServices = clientServices;
    this.addToExisting = addToExisting;
    this.filterAction = filterAction;
    this.interfaceId = interfaceId;
    this.interfaceFilterDirection = interfaceFilterDirection;
    this.showDialog = showDialog;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    ClientActions clientActions = clientServices.getClientActions();
    // The main frame owns any capability prompt; when the check fails no request is made.
    if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
      final NFSystemCreateInterfaceFilterRequest request = new NFSystemCreateInterfaceFilterRequest(
        getClass(),
        addToExisting ? NFSystemCommands.ADD_INTERFACE_FILTER : NFSystemCommands.CREATE_INTERFACE_FILTER,
        filterAction,
        interfaceId.getDeviceSerial(),
        interfaceId.getInterfaceName(),
        interfaceFilterDirection,
        showDialog);
      clientServices.getNFSystemController().executeAsync(request);
    }
  }
}
