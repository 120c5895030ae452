/*
 * Clears every top-N selection for one interface direction of the controller's device when the
 * action fires. It sends a remove-all request listing the legend ids now in the legend table, then
 * publishes a chart-refresh view event through the same controller. The controller, interface
 * name, direction and table are fixed at construction and used on every action.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTopNRequest;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.inter.NFInterfaceLegendTable;
import com.melritix.lanet.client.ui.netflow.inter.NFLegendTableModel;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NFUnSelectAllTopNAction implements ActionListener {
    private final NFInterfaceController controller;
    private final String interfaceName;
    private final NFFlowInterface direction;
    private final NFInterfaceLegendTable legendTable;

    public NFUnSelectAllTopNAction(NFInterfaceController controller, String interfaceName,
                                   NFFlowInterface direction, NFInterfaceLegendTable legendTable) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(legendTable);
        this.controller = controller;
        this.interfaceName = interfaceName;
        this.direction = direction;
        this.legendTable = legendTable;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The model is read on each action, so the ids sent are the legend rows present when the
        // action fires, not those present at construction.
        NFLegendTableModel model = legendTable.getModel();
        NFRequest request = new NFInterfaceTopNRequest(this, NFCommands.INTERFACE_REMOVE_ALL_TOP_N,
                                                       controller.getDeviceSerial(), interfaceName, direction,
                                                       model.getLegendIds());
        // The refresh event is published only after executeSync returns, so subscribers redraw
        // after the removal request has been run.
        controller.executeSync(request);

        ViewEvent viewEvent = new NFViewEvent(this, NFViewEvents.INTERFACE_REFRESH_CHART);
        controller.updateViewSubscribers(viewEvent);
    }
}
