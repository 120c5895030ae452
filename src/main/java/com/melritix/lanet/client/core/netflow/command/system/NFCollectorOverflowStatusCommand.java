/*
 * Fetches the collector overflow status from the remote NetFlow service and publishes it to the
 * model's subscribers. execute sends the stored request through getRemote, wraps the request
 * source and the result's NetFlow status in an NFCollectorOverflowStatusEvent, and passes that
 * event to the controller.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.command.NFRemoteCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFCollectorOverflowStatusEvent;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFCollectorOverflowStatusResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFCollectorOverflowStatusCommand
        extends NFRemoteCommand<NFController, NFHistoricalModel, NFRequest, CommandResult> {


    public NFCollectorOverflowStatusCommand(NFController controller, NFHistoricalModel model, NFRequest request,
                                            NFService nfService, NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
    }


    @Override
    public CommandResult execute() {

        NFRequest request = getRequest();

        // The remote reply must be an NFCollectorOverflowStatusResult, because any other type
        // fails the cast.
        NFCollectorOverflowStatusResult result = (NFCollectorOverflowStatusResult) getRemote(request);

        ModelEvent event = new NFCollectorOverflowStatusEvent(request.getSource(), result.getNetflowStatus());
        getController().updateModelSubscribers(event);

        // The status reaches callers only through the event, and the return value is always null.
        return null;
    }
}
