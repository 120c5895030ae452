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

/**
 * Action used to Select ALL Top N default elements loaded in the
 * LegendTable within the Interface Netflow UI.
 * It requests the addition of the Top N entries listed in the legend
 * table for the given interface and direction.
 *
 * Once the request is done, a View Event is fired to trigger the UI
 * to refresh the chart.
 */
public class NFSelectAllTopNAction implements ActionListener {
    /**
     * The fields are fixed at construction, so each instance adds Top N entries for one interface
     * and one direction only.
     */
    private final NFInterfaceController controller;
    private final String interfaceName;
    private final NFFlowInterface direction;
    private final NFInterfaceLegendTable legendTable;

    public NFSelectAllTopNAction(NFInterfaceController controller, String interfaceName,
                                 NFFlowInterface direction,
                                 NFInterfaceLegendTable legendTable) {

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
        // The legend ids are read at click time, so the request uses whatever the table lists at
        // that moment.
        final NFLegendTableModel model = this.legendTable.getModel();
        final NFRequest request = new NFInterfaceTopNRequest(
                this,
                NFCommands.INTERFACE_ADD_ALL_TOP_N,
                this.controller.getDeviceSerial(),
                this.interfaceName,
                this.direction,
                model.getLegendIds());
        // Runs synchronously, so the refresh event below is sent only after the Top N entries have
        // been added.
        this.controller.executeSync(request);

        // Updates the Chart with the newest set of data
        final ViewEvent viewEvent = new NFViewEvent(this, NFViewEvents.INTERFACE_REFRESH_CHART);
        // The refresh is sent to view subscribers from whatever thread ran this action.
        controller.updateViewSubscribers(viewEvent);
    }
}
