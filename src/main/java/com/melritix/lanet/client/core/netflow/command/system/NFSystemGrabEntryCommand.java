/*
 * Turns a grab request for a flow into an NFSystemGrabBeanEvent that is published to the
 * controller's model subscribers. The constructor rejects a null controller, model or request
 * before wrapping them in an NFSystemCommandImpl. execute() resolves the flow from the model and
 * the router's system name from the device info held by the SdfConfigManager. No CommandResult is
 * produced.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFSystemGrabBeanEvent;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemGrabEntryRequest;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemGrabEntryCommand implements NFSystemCommand<NFSystemGrabEntryRequest, CommandResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final NFSystemCommandImpl command;
    /**
     * Kept alongside the delegate so that execute() can look up flows and services directly.
     */
    private final NFSystemModel model;

    public NFSystemGrabEntryCommand(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(request);
        this.command = new NFSystemCommandImpl(controller, model, request);
        this.model = model;
    }

    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }

    @Override
    public NFSystemGrabEntryRequest getRequest() {
        return (NFSystemGrabEntryRequest) command.getRequest();
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public void cancel() {
    }

    @Override
    public CommandResult execute() {
        NFSystemGrabEntryRequest request = (NFSystemGrabEntryRequest) command.getRequest();
        // With no flow ids, only a warning is logged and no event is sent.
        if (!request.getFlowIds().isEmpty()) {
            // Only the first id in the collection's iteration order is used; any further ids are
            // ignored.
            UUID id = request.getFlowIds().iterator().next();
            SystemFlow flow = model.getFlow(id);

            DeviceSerial serial = request.getSerial();
            SdfConfigManager manager = model.getServices().getSdfConfigManager();
            // Gets the system name from the device info registered for the request's serial, which
            // is then carried in the event.
            String routerName = manager.getDeviceInfo(serial).getSystemName();
            NFSystemGrabBeanEvent event = new NFSystemGrabBeanEvent(this, serial, routerName, flow);
            getController().updateModelSubscribers(event);
        } else {
            LOGGER.warn("Flow Id is empty for NetFlowEntry.");
        }
        // Returns null on both branches, so callers cannot rely on a result object.
        return null;
    }

    public void undo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isBackgroundTask() {
        return false;
    }

    @Override
    public NFSystemCommandId getExecutionId() {
        // Each call creates a fresh random UUID, so two calls on the same command return different
        // ids.
        return new NFSystemCommandId(UUID.randomUUID(), getType());
    }
}
