/*
 * Detaches every model and view subscriber from the controller, model subscribers first, and
 * changes nothing else.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;

public class NFCleanSubscribersCommand extends NFCommandImpl<NFController, NFModel, NFRequest, CommandResult> {

    public NFCleanSubscribersCommand(NFController controller, NFModel model, NFRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        removeSubscribers(getController().getModelSubscribers());

        removeSubscribers(getController().getViewSubscribers());

        // No result is produced; callers always get null.
        return null;
    }

    private void removeSubscribers(List<? extends Subscriber> subscribers) {

        // Iterates over a copy because removing a subscriber can change the controller's own list
        // while it is being walked.
        for (Subscriber subscriber : new ArrayList<Subscriber>(subscribers)) {
            getController().removeSubscriber(subscriber);
        }
    }
}
