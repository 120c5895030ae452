/*
 * Listener that asks the NetFlow controller to build an end-point (IP range) filter for the
 * current view. The view, filter action, controller and parent window come from
 * DeviceFlowFilterAction. This subclass adds whether the ranges are source or destination
 * addresses, the range list, whether to append to an existing filter, and whether a dialog should
 * be shown. On each trigger it checks the MANAGE_FLOW_FILTERS capability and, only if that check
 * returns true, sends one synchronous request.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateEndPointFilterRequest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

public class DeviceCreateEndPointFilterAction extends DeviceFlowFilterAction {

    private final boolean addToExisting;

    private final boolean sourceIp;

    private final List<IpAddressRange> ipRangeList;

    private final boolean showDialog;


    public DeviceCreateEndPointFilterAction(Window parent, ClientServices clientServices, NFController controller,
                                            NFViewId viewId, boolean addToExisting, FilterEntryAction filterAction, boolean isSourceIp, List<IpAddressRange> ipRangeList, boolean showDialog) {
        super(parent, clientServices, controller, viewId, filterAction);

        // Only the range list is checked here; the controller, view id and filter action are
        // already checked by the superclass constructor.
        ValidationUtils.checkNull(ipRangeList);

        this.addToExisting = addToExisting;
        sourceIp = isSourceIp;
        this.ipRangeList = ipRangeList;
        this.showDialog = showDialog;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClientActions clientActions = getClientServices().getClientActions();
        if (clientActions.requireCapabilities(getParentWindow(), Capability.MANAGE_FLOW_FILTERS)) {
            // addToExisting picks the command: true sends ADD_END_POINT_FILTER, false sends
            // CREATE_END_POINT_FILTER. getClass() is passed as the request's first argument, so a
            // subclass would pass its own class.
            NFDeviceCreateEndPointFilterRequest request = new NFDeviceCreateEndPointFilterRequest(getClass(),
                    addToExisting ? NFCommands.ADD_END_POINT_FILTER : NFCommands.CREATE_END_POINT_FILTER,
                    getViewId(), getFilterAction(), sourceIp, ipRangeList, showDialog);
            getController().executeSync(request);
        }


    }
}
