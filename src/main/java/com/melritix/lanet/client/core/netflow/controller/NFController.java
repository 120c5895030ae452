package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.pubsub.Controller;
import com.melritix.lanet.remote.netflow.request.NFRequest;

/**
 * Interface for a controller object in net flow client. Each controller is bound to one device serial.
 */
public interface NFController extends Controller<NFRequest, Void> {
    /**
     * Returns the execution id of the started command; pass it to isCommandRunning or
     * cancelCommand.
     */
    @Override
    NFCommandId executeAsync(NFRequest nfRequest);
    DeviceSerial getDeviceSerial();

    void cancelAllCommands();

    void cancelCommand(NFCommandId nfCommandId);

    boolean isCommandRunning(NFCommandId nfCommandId);

    /**
     * Releases the controller's background resources.
     */
    void disposeController();
}
