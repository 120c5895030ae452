/*
 * Sends a request to create an endpoint filter from IP ranges, or to add them to an existing one.
 * The constructor checks and stores the settings; each action, after confirming the user may
 * manage flow filters, builds one request from them and hands it to the controller asynchronously.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateEndPointFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

public class SystemCreateEndPointFilterAction implements ActionListener {

  private final boolean addToExisting;
  private final FilterEntryAction filterAction;
  private final boolean sourceIp;
  /**
   * Stored as given rather than copied, so changes the caller makes before the action fires go
   * into the request.
   */
  private final List<IpAddressRange> ipRangeList;
  private final boolean showDialog;
  private final ClientServices clientServices;

  public SystemCreateEndPointFilterAction(final ClientServices clientServices, final boolean addToExisting, final FilterEntryAction filterAction, final boolean isSourceIp, final List<IpAddressRange> ipRangeList, final boolean showDialog) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(filterAction);
    ValidationUtils.checkNull(ipRangeList);
    this.clientServices = clientServices;
    this.addToExisting = addToExisting;

    this.filterAction = filterAction;
    this.sourceIp = isSourceIp;
    this.ipRangeList = ipRangeList;

    this.showDialog = showDialog;
  }


  @Override
  public void actionPerformed(final ActionEvent e) {
    ClientActions clientActions = clientServices.getClientActions();
    // The main frame is the owner of any prompt the check shows; without the capability no request
    // is sent.
    if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
      // The addToExisting flag picks the command: true gives ADD_END_POINT_FILTER, false gives
      // CREATE_END_POINT_FILTER; sourceIp chooses whether the ranges are matched as source or
      // destination.
      final NFSystemCreateEndPointFilterRequest request = new NFSystemCreateEndPointFilterRequest(
        getClass(),
        addToExisting ? NFSystemCommands.ADD_END_POINT_FILTER : NFSystemCommands.CREATE_END_POINT_FILTER,
        filterAction,
        sourceIp,
        ipRangeList,
        showDialog);
      clientServices.getNFSystemController().executeAsync(request);
    }
  }
}
