/*
 * System-level segment event that adds one flag, fixed at construction, marking whether the event
 * is an update; otherwise it behaves as the base event, with an empty batch when none is given.
 */
package com.melritix.lanet.client.core.topology.netflow.event;

import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;

import java.util.UUID;

public class NetflowSystemTopologySegmentEvent extends AbstractNetflowTopologySegmentEvent {

    private final boolean update;

    public NetflowSystemTopologySegmentEvent(final Object source, final UUID refreshId, final boolean isUpdate) {
        super(source, refreshId);
        this.update = isUpdate;
    }


    public NetflowSystemTopologySegmentEvent(final Object source, final UUID refreshId, final boolean isUpdate, final FlowSegmentBatch segmentBatch) {
        super(source, refreshId, segmentBatch);
        this.update = isUpdate;
    }


    /**
     * Returns the flag exactly as passed to the constructor; this class does not interpret it
     * further.
     */
    public boolean isUpdate() {
        return update;
    }
}
