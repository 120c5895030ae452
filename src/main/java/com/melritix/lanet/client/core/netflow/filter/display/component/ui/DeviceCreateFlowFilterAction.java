/*
 * Listener that asks the NetFlow controller to create or extend a filter built from one flow,
 * identified by its UUID, for the current view. To the DeviceFlowFilterAction base state it adds
 * the flow id, the set of FilterOn fields to match on, a strict-matching flag, the add-or-create
 * choice and the dialog flag. Each trigger checks MANAGE_FLOW_FILTERS and, only when that check
 * returns true, passes one request to the controller's executeSync.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.UUID;

public class DeviceCreateFlowFilterAction extends DeviceFlowFilterAction {

    private final boolean addToExisting;

    private final UUID flowId;

    private final boolean useStrictMatching;

    private final Set<FilterOn> filterOnSet;

    private final boolean showDialog;

    public DeviceCreateFlowFilterAction(Window parent, ClientServices clientServices, NFController controller, NFViewId viewId,
                                        boolean addToExisting, FilterEntryAction filterAction, UUID flowId, boolean useStrictMatching, Set<FilterOn> filterOnSet, boolean showDialog) {
        super(parent, clientServices, controller, viewId, filterAction);

        // Only the FilterOn set is checked here; flowId is stored exactly as given.
        ValidationUtils.checkNull(filterOnSet);

        this.addToExisting = addToExisting;
        this.flowId = flowId;
        this.useStrictMatching = useStrictMatching;
        this.filterOnSet = filterOnSet;

        this.showDialog = showDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClientActions clientActions = getClientServices().getClientActions();
        if (clientActions.requireCapabilities(getParentWindow(), Capability.MANAGE_FLOW_FILTERS)) {
            // With addToExisting true the command is ADD_FLOW_FILTER, otherwise
            // CREATE_FLOW_FILTER. The request takes filterOnSet before flowId, which is the
            // reverse of the constructor's argument order, so keep the two lists apart when
            // editing.
            NFDeviceCreateFlowFilterRequest request = new NFDeviceCreateFlowFilterRequest(getClass(),
                    addToExisting ? NFCommands.ADD_FLOW_FILTER : NFCommands.CREATE_FLOW_FILTER,
                    getViewId(), getFilterAction(), filterOnSet, flowId, useStrictMatching, showDialog);
            getController().executeSync(request);
        }
    }
}
