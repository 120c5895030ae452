/*
 * Listener that asks the NetFlow controller to create or extend one filter covering several flows
 * at once, given as a set of flow UUIDs, for the current view. It adds the id set, the
 * add-or-create choice and the dialog flag to the DeviceFlowFilterAction base state. Each trigger
 * checks MANAGE_FLOW_FILTERS and, only when that returns true, sends a single synchronous request
 * carrying the whole set.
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
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.UUID;

public class DeviceCreateMergedFlowFilterAction extends DeviceFlowFilterAction {

    private final boolean addToExisting;

    /**
     * The set is stored by reference as passed, so any changes the caller makes to it before the
     * action fires are in the set handed to the request.
     */
    private final Set<UUID> flowIds;

    private final boolean showDialog;


    public DeviceCreateMergedFlowFilterAction(Window parent, ClientServices clientServices, NFController controller,
                                              NFViewId viewId, boolean addToExisting, FilterEntryAction filterAction, Set<UUID> flowIds, boolean showDialog) {
        super(parent, clientServices, controller, viewId, filterAction);
        ValidationUtils.checkNull(flowIds);

        this.addToExisting = addToExisting;
        this.flowIds = flowIds;

        this.showDialog = showDialog;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClientActions clientActions = getClientServices().getClientActions();
        if (clientActions.requireCapabilities(getParentWindow(), Capability.MANAGE_FLOW_FILTERS)) {
            // addToExisting true selects ADD_MERGED_FLOW_FILTER, false selects
            // CREATE_MERGED_FLOW_FILTER.
            NFDeviceCreateMergedFlowFilterRequest request = new NFDeviceCreateMergedFlowFilterRequest(getClass(),
                    addToExisting ? NFCommands.ADD_MERGED_FLOW_FILTER : NFCommands.CREATE_MERGED_FLOW_FILTER,
                    getViewId(), getFilterAction(), flowIds, showDialog);
            getController().executeSync(request);
        }
    }
}
