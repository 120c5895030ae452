/*
 * Declares adding samples, with or without metadata, and reporting a start time.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.Sample;

public interface SegmentWriter<N, B, V, M> {
	public long getStartTimeMillis();
    public boolean addSample(Sample<N, B, V> sample);
	public boolean addSample(Sample<N, B, V> sample, M metadata);
}
