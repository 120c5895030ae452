/*
 * Detaches every model and view subscriber from the controller, model subscribers first, and then
 * synchronously runs a stop-flow-timer request through the controller.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;

public class NFCleanControllerCommand extends NFCommandImpl<NFController, NFModel, NFRequest, CommandResult> {

    public NFCleanControllerCommand(NFController controller, NFModel model, NFRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        removeSubscribers(getController().getModelSubscribers());

        removeSubscribers(getController().getViewSubscribers());

        //Stop flow timer
        NFRequest request = new NFRequest(this, NFCommands.STOP_FLOW_TIMER);
        // Run synchronously, so the timer request has been handled before execute returns.
        getController().executeSync(request);

        return null;
    }

    private void removeSubscribers(List<? extends Subscriber> subscribers) {

        // Iterates over a copy because removing a subscriber can change the controller's own list,
        // which would otherwise break the loop with a concurrent modification.
        for (Subscriber subscriber : new ArrayList<Subscriber>(subscribers)) {
            getController().removeSubscriber(subscriber);
        }
    }
}
