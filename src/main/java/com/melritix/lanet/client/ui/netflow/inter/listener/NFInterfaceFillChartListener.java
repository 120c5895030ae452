/*
 * Tracks which chart-fill commands are running by listening to model events. A process event of
 * type INTERFACE_FILL_CHART records its execution id, a process-done event drops its id, and
 * isFilling reports whether any id remains. cancelFill asks the controller to cancel each recorded
 * id and then forgets them all.
 */
package com.melritix.lanet.client.ui.netflow.inter.listener;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFProcessDoneEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.util.ArrayList;
import java.util.Collection;

public class NFInterfaceFillChartListener implements ModelSubscriber {
    private final NFInterfaceController controller;

    /**
     * Being a list, it keeps duplicates; each done event removes one matching occurrence, and
     * removing an id that is not held has no effect.
     */
    private Collection<NFCommandId> fillExecutionIds = new ArrayList<>();

    public NFInterfaceFillChartListener(NFInterfaceController controller) {
        ValidationUtils.checkNull(controller);
        this.controller = controller;
    }

    public boolean isFilling() {
        if (!fillExecutionIds.isEmpty()) {
            return true;
        }
        return false;
    }

    public void cancelFill() {
        if (isFilling()) {
            for (NFCommandId fillId : fillExecutionIds) {
                controller.cancelCommand(fillId);
            }
        }

        // The clear runs even when nothing was tracked, so later done events for cancelled ids
        // find nothing to remove.
        fillExecutionIds.clear();
    }

    @Override
    public void update(ModelEvent event) {
        // Done events are tested first, so an event that is also a process event is only counted
        // as finished and never re-added.
        if (event instanceof NFProcessDoneEvent) {
            NFProcessDoneEvent doneEvent = (NFProcessDoneEvent) event;
            fillExecutionIds.remove(doneEvent.getExecutionId());
        }
        else if (event instanceof NFProcessEvent) {
            NFProcessEvent processEvent = (NFProcessEvent) event;
            switch (processEvent.getCommandType()) {
                case INTERFACE_FILL_CHART: {
                    fillExecutionIds.add(processEvent.getExecutionId());
                    break;
                }
                default:
                    break;
            }
        }
    }

    void setInternalCollection(Collection<NFCommandId> collection) {
        this.fillExecutionIds = collection;
    }
}
