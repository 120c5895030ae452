/*
 * Runs the requests of a batch one after another through the controller, starting each
 * asynchronously and polling until the controller reports it finished before starting the next. A
 * cancel of this command, or an interrupt while waiting, stops the loop and asks the controller to
 * cancel every command the batch has started.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFBatchRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.ArrayList;
import java.util.List;

public class NFBatchCommand extends NFRemoteCommand<NFController, NFModel, NFBatchRequest, CommandResult> {

    public NFBatchCommand(NFController controller, NFModel model, NFBatchRequest request, NFService nfService, NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
    }

    @Override
    public CommandResult execute() {

        NFController controller = getController();

        // Ids of every started command, kept so all of them can be cancelled if the batch stops
        // early.
        List<NFCommandId> commands = new ArrayList<NFCommandId>();
        boolean interrupted = false;

        for (NFRequest request : getRequest().getRequests()) {
            NFCommandId commandId = controller.executeAsync(request);
            commands.add(commandId);
            // wait
            while(getController().isCommandRunning(commandId)){
                try {
                    synchronized (this) {
                        // Waits at most 100 ms per check, so a cancel is noticed within about one
                        // interval.
                        this.wait(100);
                    }
                    if (isCanceled()) {
                        break;
                    }
                }catch (InterruptedException e) {
                    // stop the batch and keep the interrupt status
                    Thread.currentThread().interrupt();
                    interrupted = true;
                    break;
                }
            }
            // The break inside the wait loop leaves only that loop, so this second check is what
            // stops further requests from starting.
            if (isCanceled() || interrupted) {
                break;
            }
        }

        if (isCanceled() || interrupted) {
            // cancel started commands
            for(NFCommandId nfCommandId : commands) {
                controller.cancelCommand(nfCommandId);
            }
        }

        // No result is produced; callers always get null.
        return null;
    }
}
