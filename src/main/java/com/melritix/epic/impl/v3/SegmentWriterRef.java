/*
 * Weak reference to a segment writer that keeps the segment id, so the id can still be read after
 * the referent is cleared, for instance when the reference is taken from a reference queue.
 */
package com.melritix.epic.impl.v3;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class SegmentWriterRef<N, B, V, M> extends WeakReference<SegmentWriterImpl<N, B, V, M>> {

    private final long segmentId;

    public SegmentWriterRef(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        // The super call must come first, so the null check follows it; the id is read while the
        // writer is still strongly held by the caller.
        super(segmentWriter);
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        segmentId = segmentWriter.getSegmentId();
    }

    public SegmentWriterRef(SegmentWriterImpl<N, B, V, M> segmentWriter, ReferenceQueue<? super SegmentWriterImpl<N, B, V, M>> queue) {
        super(segmentWriter, queue);
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        segmentId = segmentWriter.getSegmentId();
    }

    public long getSegmentId() {
        return segmentId;
    }
}
