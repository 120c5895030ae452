/*
 * Sends a request to create a filter on an IPv4 subnet, matched as source or destination, or to
 * add it to an existing filter. The constructor checks and stores the settings; each action checks
 * MANAGE_FLOW_FILTERS and runs one asynchronous request on the NFSystem controller.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateSubnetFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SystemCreateSubnetFilterAction implements ActionListener {
  private final boolean addToExisting;
  private final FilterEntryAction filterAction;
  /**
   * True matches the subnet as a source address, false as a destination; it is passed to the
   * request unchanged.
   */
  private final boolean isSource;
  private final Ipv4Subnet subnet;
  private final boolean showDialog;
  private final ClientServices clientServices;

  public SystemCreateSubnetFilterAction(final ClientServices clientServices, final boolean addToExisting, final FilterEntryAction filterAction, final boolean isSource, final Ipv4Subnet subnet, final boolean showDialog) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(filterAction);
    ValidationUtils.checkNull(subnet);
    this.clientServices = clientServices;
    this.addToExisting = addToExisting;
    this.filterAction = filterAction;
    this.isSource = isSource;
    this.subnet = subnet;
    this.showDialog = showDialog;
  }


  @Override
  public void actionPerformed(final ActionEvent e) {
    ClientActions clientActions = clientServices.getClientActions();
    // When the capability check fails, no request is built or sent.
    if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
      final NFSystemCreateSubnetFilterRequest request = new NFSystemCreateSubnetFilterRequest(getClass(),
        addToExisting ? NFSystemCommands.ADD_SUBNET_FILTER : NFSystemCommands.CREATE_SUBNET_FILTER,
        filterAction,
        isSource,
        subnet,
        showDialog);
      clientServices.getNFSystemController().executeAsync(request);
    }
  }
}
