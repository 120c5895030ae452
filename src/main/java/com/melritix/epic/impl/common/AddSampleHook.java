package com.melritix.epic.impl.common;

import com.melritix.epic.Sample;

/**
 * Epic store customization point for receiving a callback at key points
 * during addSample.
 */
public interface AddSampleHook<N, B, V, M> {

    /**
     * Called when a segment is in the process of being opened.
     */
    void segmentOpened(SegmentWriter<N, B, V, M> segmentWriter);

    /**
     * Called when a segment closed.
     */
    void segmentClosed();

    /**
     * Returns true if sample should be added, false if it should be dropped.
     * @param sample a sample that is in the process of being added
     * @param segmentResource custom data for the current segment
     */
    boolean addSample(Sample<N, B, V> sample, Object segmentResource);

}
