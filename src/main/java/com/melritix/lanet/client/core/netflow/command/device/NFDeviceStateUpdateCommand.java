/*
 * Applies a partial change to the model's state for the controller's device, then notifies model
 * subscribers. Only the fields the request marks as present, paused and query time range, are
 * written; any field not marked keeps its current value. Snapshots taken before and after the
 * writes go into an update event, which is sent through the controller.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceStateUpdateEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceState;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.client.core.netflow.request.device.NFDeviceStateUpdateRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceStateUpdateCommand extends NFDeviceCommand<NFDeviceStateUpdateRequest> {

    private final static Logger LOGGER = LogManager.getLogger();

    public NFDeviceStateUpdateCommand(NFDeviceController controller, NFModel model, NFDeviceStateUpdateRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        NFDeviceStateUpdateRequest request = getRequest();

        NFDeviceState deviceState = getModel().getDeviceState(getController().getDeviceSerial());
        // Taken before any setter runs, so that it stands for the state as it was before this
        // request.
        NFDeviceStateSnapshot previousState = new NFDeviceStateSnapshot(deviceState);

        if (request.getNewDeviceState().hasPaused()) {
            deviceState.setPaused(request.getNewDeviceState().isPaused());
        }

        if (request.getNewDeviceState().hasQueryTimeRange()) {
            deviceState.setQueryTimeRange(request.getNewDeviceState().getQueryTimeRange());
        }

        NFDeviceStateSnapshot newState = new NFDeviceStateSnapshot(deviceState);
        // The event source is the string form of the request's source. The event is published even
        // when the request marks no field and nothing changes.
        NFDeviceStateUpdateEvent event = new NFDeviceStateUpdateEvent(request.getSource().toString(), previousState, newState);
        getController().updateModelSubscribers(event);
        return null;
    }
}
