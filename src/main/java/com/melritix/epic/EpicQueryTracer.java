/*
 * Callback that receives a file tracer and the sizes, cache hits and elapsed times of index and
 * segment loads.
 */
package com.melritix.epic;

import com.melritix.commons.io.FileTracer;

public interface EpicQueryTracer {
	FileTracer getFileTracer();

	void unitIndexLoaded(int size, boolean cacheHit, long nanos);

	void bandUnitIndexLoaded(int size, boolean cacheHit, long nanos);

	void bandSegmentLoaded(long compressedSize, long elapsed);
}
