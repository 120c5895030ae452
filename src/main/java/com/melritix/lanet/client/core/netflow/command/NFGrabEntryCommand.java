/*
 * Looks up one netflow entry of a view in the model by flow id and publishes it to the
 * controller's model subscribers as a grab event. The event also carries the controller's device
 * serial and that device's system name from the config manager. When the request holds no flow
 * ids, only a warning is logged and nothing is published.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFGrabEntryEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.remote.netflow.request.NFGrabEntryRequest;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFGrabEntryCommand extends NFCommandImpl<NFController, NFModel, NFGrabEntryRequest, CommandResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    public NFGrabEntryCommand(NFController controller, NFModel model, NFGrabEntryRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {

        NFGrabEntryRequest request = getRequest();

        if (!request.getFlowIds().isEmpty()) {
            // Only the first id is used; any other ids in the request are ignored.
            UUID id = request.getFlowIds().iterator().next();
            // The entry is resolved through the request's view id, so the same flow id can map to
            // different entries in different views.
            NetFlowEntry entry = NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(request.getViewId(), getModel(), id);

            DeviceSerial serial = getController().getDeviceSerial();
            SdfConfigManager manager = getModel().getClientServices().getSdfConfigManager();
            // The system name of the controller's device is fetched on each run and sent in the
            // event as the router name.
            String routerName = manager.getDeviceInfo(serial).getSystemName();

            NFGrabEntryEvent event = new NFGrabEntryEvent(this, serial, routerName, entry);
            getController().updateModelSubscribers(event);

        } else {
            LOGGER.warn("Flow Id is empty for NetFlowEntry.");
        }

        // The entry reaches callers only through the event; the returned result is always null.
        return null;
    }
}
