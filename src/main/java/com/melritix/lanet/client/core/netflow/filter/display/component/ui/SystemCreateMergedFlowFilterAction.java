/*
 * Sends a request that builds a filter from several flows together, either as a new filter or
 * added to an existing one. The constructor null-checks its inputs and snapshots the flow IDs;
 * each action checks MANAGE_FLOW_FILTERS and then runs one asynchronous request on the NFSystem
 * controller.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateMergedFlowFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class SystemCreateMergedFlowFilterAction implements ActionListener {

  private final boolean addToExisting;
  private final FilterEntryAction filterAction;
  /**
   * An unmodifiable copy kept in the caller's order; unlike the ACL action there is no size check,
   * so one or even zero IDs go into the request as they are.
   */
  private final Set<UUID> flowIdList;
  private final boolean showDialog;
  private final ClientServices clientServices;

  public SystemCreateMergedFlowFilterAction(final ClientServices clientServices, final boolean addToExisting, final FilterEntryAction filterAction, final Set<UUID> flowIdList, final boolean showDialog) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(filterAction);
    ValidationUtils.checkNull(flowIdList);
    this.clientServices = clientServices;
    this.addToExisting = addToExisting;
    this.filterAction = filterAction;
    this.flowIdList = Collections.unmodifiableSet(new LinkedHashSet<>(flowIdList));
    this.showDialog = showDialog;
  }


  @Override
  public void actionPerformed(final ActionEvent e) {
    ClientActions clientActions = clientServices.getClientActions();
    // Without the flow-filter capability nothing is sent; the main frame owns any prompt.
    if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
      final NFSystemCreateMergedFlowFilterRequest request = new NFSystemCreateMergedFlowFilterRequest(
          getClass(),
          addToExisting ? NFSystemCommands.ADD_MERGED_FLOW_FILTER : NFSystemCommands.CREATE_MERGED_FLOW_FILTER,
          filterAction,
          flowIdList,
          showDialog);
      clientServices.getNFSystemController().executeAsync(request);
    }
  }
}
