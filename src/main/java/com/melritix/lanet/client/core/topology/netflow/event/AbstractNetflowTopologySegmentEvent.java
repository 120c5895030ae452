/*
 * Base for events that publish a batch of flow segments tied to one refresh, identified by a UUID.
 * Source and refresh id are required. The batch is either supplied and null-checked or created
 * empty, so subclasses and listeners can read segments without a null check. The source is held
 * inside a BasicPublishedEvent and read back through it.
 */
package com.melritix.lanet.client.core.topology.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractNetflowTopologySegmentEvent implements ModelEvent {


    private final BasicPublishedEvent event;
    private final UUID refreshId;
    private final FlowSegmentBatch segmentBatch;


    /**
     * Used when there are no segments to report; each call creates a fresh, empty
     * FlowSegmentBatchImpl.
     */
    public AbstractNetflowTopologySegmentEvent(final Object source, final UUID refreshId) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(refreshId);
        this.event = new BasicPublishedEvent(source);
        this.refreshId = refreshId;
        this.segmentBatch = FlowSegmentBatchImpl.newInstance();
    }


    public AbstractNetflowTopologySegmentEvent(final Object source, final UUID refreshId, final FlowSegmentBatch segmentBatch) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(refreshId);
        ValidationUtils.checkNull(segmentBatch);
        this.event = new BasicPublishedEvent(source);
        this.refreshId = refreshId;
        this.segmentBatch = segmentBatch;
    }


    /**
     * Delegates to the wrapped BasicPublishedEvent rather than keeping a second copy of the
     * source.
     */
    public Object getSource() {
        return this.event.getSource();
    }


    public UUID getRefreshId() {
        return refreshId;
    }

    public FlowSegmentBatch getSegmentBatch() {
        return segmentBatch;
    }
}
