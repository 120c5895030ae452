/*
 * Sends a request to create a filter built from one flow, or to add to an existing one. The
 * constructor checks the required settings and stores them; on each action the MANAGE_FLOW_FILTERS
 * capability is checked, then one request is built from the stored fields and run asynchronously
 * on the NetFlow system controller.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateFlowFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.UUID;

public class SystemCreateFlowFilterAction implements ActionListener {

  private final boolean addToExisting;
  private final FilterEntryAction filterAction;
  /**
   * Not null-checked, unlike the filter action and field set, so a null ID reaches the request
   * unchanged.
   */
  private final UUID flowId;
  private final boolean useStrictMatching;
  /**
   * Stored by reference; the caller's later changes to the set are seen when the action fires.
   */
  private final Set<FilterOn> filterOnSet;
  private final boolean showDialog;
  private final ClientServices clientServices;

  public SystemCreateFlowFilterAction(final ClientServices clientServices, boolean addToExisting, final FilterEntryAction filterAction, final UUID flowId, final boolean useStrictMatching, final Set<FilterOn> filterOnSet, final boolean showDialog) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(filterAction);
    ValidationUtils.checkNull(filterOnSet);
    this.clientServices = clientServices;
    this.addToExisting = addToExisting;

    this.filterAction = filterAction;
    this.flowId = flowId;
    this.useStrictMatching = useStrictMatching;
    this.filterOnSet = filterOnSet;
    this.showDialog = showDialog;
  }


  @Override
  public void actionPerformed(final ActionEvent e) {
    ClientActions clientActions = clientServices.getClientActions();
    if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
      // Each request is built fresh from the stored fields; addToExisting true selects
      // ADD_FLOW_FILTER, false selects CREATE_FLOW_FILTER.
      final NFSystemCreateFlowFilterRequest request = new NFSystemCreateFlowFilterRequest(
        getClass(),
        addToExisting ? NFSystemCommands.ADD_FLOW_FILTER : NFSystemCommands.CREATE_FLOW_FILTER,
        filterAction,
        filterOnSet,
        flowId,
        null,
        useStrictMatching,
        showDialog);
      clientServices.getNFSystemController().executeAsync(request);
    }
  }
}
