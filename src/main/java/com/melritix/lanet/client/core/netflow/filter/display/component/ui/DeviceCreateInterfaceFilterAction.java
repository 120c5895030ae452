/*
 * Listener that asks the NetFlow controller to create or extend an interface filter for the
 * current view. Besides the DeviceFlowFilterAction base state, it holds the target InterfaceId,
 * the NFFlowInterface direction to filter on, the add-or-create choice and the dialog flag. Each
 * trigger checks MANAGE_FLOW_FILTERS and, only when that returns true, sends one synchronous
 * request. In that request the interface id is split into its device serial and interface name.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateInterfaceFilterRequest;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class DeviceCreateInterfaceFilterAction extends DeviceFlowFilterAction {

    private final boolean addToExisting;

    private final InterfaceId interfaceId;

    private final NFFlowInterface interfaceFilterDirection;

    private final boolean showDialog;


    public DeviceCreateInterfaceFilterAction(Window parent, ClientServices clientServices, NFController controller,
                                             NFViewId viewId, boolean addToExisting, FilterEntryAction filterAction, InterfaceId interfaceId, NFFlowInterface interfaceFilterDirection, boolean showDialog) {
        super(parent, clientServices, controller, viewId, filterAction);

        // Both values are checked up front because actionPerformed calls methods on interfaceId
        // and forwards the direction without any further checks.
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(interfaceFilterDirection);

        this.addToExisting = addToExisting;
        this.interfaceId = interfaceId;
        this.interfaceFilterDirection = interfaceFilterDirection;

        this.showDialog = showDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClientActions clientActions = getClientServices().getClientActions();
        if (clientActions.requireCapabilities(getParentWindow(), Capability.MANAGE_FLOW_FILTERS)) {
            // addToExisting true selects ADD_INTERFACE_FILTER, false selects
            // CREATE_INTERFACE_FILTER. The request carries the serial and the name as separate
            // arguments rather than the InterfaceId object.
            NFDeviceCreateInterfaceFilterRequest request = new NFDeviceCreateInterfaceFilterRequest(getClass(),
                    addToExisting ? NFCommands.ADD_INTERFACE_FILTER : NFCommands.CREATE_INTERFACE_FILTER,
                    getViewId(), getFilterAction(), interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(), interfaceFilterDirection, showDialog);
            getController().executeSync(request);
        }
    }

}
