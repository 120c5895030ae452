package com.melritix.epic.impl.v4;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak references to {@link SegmentWriterImpl} instances.
 */
final class SegmentWriterRef<N, B, V, M> extends WeakReference<SegmentWriterImpl<N, B, V, M>> {

    /**
     * The segment id is copied at construction so it can still be read after the writer has been
     * collected and get() returns null, for example when this reference is polled from the queue.
     */
    private final long segmentId;

    /**
     * Constructor.
     *
     * @param segmentWriter    the value
     */
    public SegmentWriterRef(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        super(segmentWriter);
        // Java requires super() to come first, so the null check runs after it and throws
        // IllegalArgumentException before getSegmentId() is called.
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        this.segmentId = segmentWriter.getSegmentId();
    }

    /**
     * Constructor.
     *
     * @param segmentWriter    the value
     * @param queue            the reference queue into which this reference will be enqueued after the segment writer value has been
     *                         garbage collected
     */
    public SegmentWriterRef(SegmentWriterImpl<N, B, V, M> segmentWriter, ReferenceQueue<? super SegmentWriterImpl<N, B, V, M>> queue) {
        super(segmentWriter, queue);
        // Same rule as the single-argument constructor: a null writer is rejected before its
        // segment id is read.
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        this.segmentId = segmentWriter.getSegmentId();
    }

    /**
     * Provides access to the segment id of the segment writer.
     *
     * @return the segment writer's segment id
     */
    public long getSegmentId() {
        return this.segmentId;
    }

}
