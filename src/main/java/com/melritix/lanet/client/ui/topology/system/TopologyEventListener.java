/*
 * Dispatches model events to the system topology controller by their runtime type. Any event that
 * is neither a SetPositionEvent nor a SetScaleEvent is ignored.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetPositionEvent;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetScaleEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

/**
 * Applies position and scale events received as a model subscriber to the topology controller.
 */
public class TopologyEventListener implements ModelSubscriber {

    private final SystemTopologyController topologyController;

    public TopologyEventListener(SystemTopologyController topologyController) {
        // The controller must be non-null, because update uses it without checking.
        ValidationUtils.checkNull(topologyController);
        this.topologyController = topologyController;
    }

    @Override
    public void update(final ModelEvent me) {
        // Checked in this order. An event type matching neither branch is dropped without logging
        // or an exception.
        if (me instanceof SetPositionEvent) {
            final SetPositionEvent positionEvent = (SetPositionEvent) me;
            this.topologyController.setPosition(positionEvent);
        } else if (me instanceof SetScaleEvent) {
            final SetScaleEvent scaleEvent = (SetScaleEvent) me;
            this.topologyController.setScale(scaleEvent);
        }
    }

}
