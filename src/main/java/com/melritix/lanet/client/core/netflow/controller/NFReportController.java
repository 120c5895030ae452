/*
 * A controller that adds one command-result slot, which callers set and read; nothing in this
 * class fills it.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFReportController extends NFControllerImpl<NFModel> {
    private CommandResult result;

    public NFReportController(DeviceSerial deviceSerial, NFModel model,
            NFCommandFactory<? extends NFController, NFModel, NFRequest> commandFactory) {
        super(deviceSerial, model, commandFactory);
    }

    /**
     * True once a non-null result is set; setResult(null) makes it false again.
     */
    public boolean hasResult() {
        return result != null ? true : false;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }
}
