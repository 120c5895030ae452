/*
 * Runs historical playback for one device: playback timer requests are handled here, and other
 * requests go to the superclass. A start request cancels any earlier playback timer before running
 * the new one, so at most one stays registered, and cancelAllCommands stops it too. The getters
 * expose the model's playback state for this device and single cached flows.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalPlaybackStateModel;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFPlaybackController extends NFControllerImpl<NFModel> {
    /**
     * Touched only by processTimerRequest and stopPlaybackTimers.
     */
    private final List<Command<?>> playbackTimerCommands = new ArrayList<>();
    private static final Logger LOGGER = LogManager.getLogger();

    public NFPlaybackController(DeviceSerial deviceSerial, NFModel model,
            NFCommandFactory<? extends NFController, NFModel, NFRequest> commandFactory) {
        super(deviceSerial, model, commandFactory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void executeSync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
        } else {
            super.executeSync(request);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public NFCommandId executeAsync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
            // Timer requests get a new random id of the request's type that is not kept anywhere.
            return new NFCommandId(UUID.randomUUID(), request.getType());
        } else {
            return super.executeAsync(request);
        }
    }

    @SuppressWarnings("unchecked")
    private void processTimerRequest(NFRequest request) {
        NFCommands commandType = request.getType();
        switch (commandType) {
        case START_PLAYBACK_TIMER:
            NFCommand timerCommand = getInstance(getModel(), request);
            stopPlaybackTimers();
            // The new timer runs before it is added to the list, so if execute() throws, it is
            // never registered and a later stop cannot cancel it.
            timerCommand.execute();
            playbackTimerCommands.add(timerCommand);
            break;
        case STOP_PLAYBACK_TIMER:
            stopPlaybackTimers();
            break;
        default:
            break;
        }
    }

    @Override
    public void cancelAllCommands() {
        super.cancelAllCommands();
        stopPlaybackTimers();
    }

    /**
     * Cancels every listed timer and only then clears the list, since clearing inside the for-each
     * would throw ConcurrentModificationException.
     */
    private void stopPlaybackTimers() {
        LOGGER.info("Stopping all playback timers");

        for (Command<?> timerCommand : playbackTimerCommands) {
            timerCommand.cancel();
        }

        playbackTimerCommands.clear();
    }

    public NFHistoricalPlaybackStateBean getHistoricalPlaybackState() {
        // Null when the model has no playback state for this device, so callers must check the
        // result.
        NFHistoricalPlaybackStateModel stateModel = getModel().getPlaybackStateModel(getDeviceSerial());
        if (stateModel != null) {
            return new NFHistoricalPlaybackStateBean(stateModel);
        } else {
            return null;
        }
    }

    /**
     * Both arguments are checked, then the flow is read from the model through the display-filter
     * helper, the same lookup the device controller uses.
     */
    public NetFlowEntry getCachedNetFlowEntry(NFViewId viewId, UUID flowUuid) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(flowUuid);
        return NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(viewId, getModel(), flowUuid);
    }
}
