/*
 * Extends the store engine's query tracer with a factory that merges several tracers into one. The
 * merged tracer forwards each index-load and segment-load event to every given tracer in array
 * order. It also offers a single file tracer that combines the non-null file tracers of its parts.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.io.FileTracer;
import com.melritix.epic.EpicQueryTracer;

import java.util.ArrayList;
import java.util.List;

public interface FlowStoreQueryTracer extends EpicQueryTracer {

    /**
     * Creates a query tracer that forwards events to several other tracers.
     *
     * @param tracers List of tracers to which the events should be forwarded to
     * @return Query tracer that forwards events to several other tracers
     */
    public static FlowStoreQueryTracer compoundTracer(final FlowStoreQueryTracer... tracers) {

        // The varargs array is captured by reference, so changing its elements afterwards changes
        // where events go.
        return new FlowStoreQueryTracer() {

            // Built once when the merged tracer is created, so file tracers that the parts return
            // later are not picked up; with three parts where the second returns null, the result
            // combines two.
            private final FileTracer compoundFileTracer = makeCompoundFileTracer();

            private FileTracer makeCompoundFileTracer() {
                List<FileTracer> fileTracers = new ArrayList<>(tracers.length);

                for (int i = 0; i < tracers.length; i++) {
                    FileTracer fileTracer = tracers[i].getFileTracer();

                    if (fileTracer != null) {
                        fileTracers.add(fileTracer);
                    }
                }

                return FileTracer.compoundTracer(fileTracers.toArray(new FileTracer[fileTracers.size()]));
            }

            @Override
            public FileTracer getFileTracer() {
                return compoundFileTracer;
            }

            @Override
            public void unitIndexLoaded(int sizeBytes, boolean cacheMiss, long elapsedNanos) {
                // There is no exception handling, so if one tracer throws, the tracers after it
                // miss the event and the exception reaches the caller.
                for (FlowStoreQueryTracer tracer : tracers) {
                    tracer.unitIndexLoaded(sizeBytes, cacheMiss, elapsedNanos);
                }
            }

            @Override
            public void bandUnitIndexLoaded(int sizeBytes, boolean cacheMiss, long elapsedNanos) {
                for (FlowStoreQueryTracer tracer : tracers) {
                    tracer.bandUnitIndexLoaded(sizeBytes, cacheMiss, elapsedNanos);
                }
            }

            @Override
            public void bandSegmentLoaded(long sizeBytes, long elapsedNanos) {
                for (FlowStoreQueryTracer tracer : tracers) {
                    tracer.bandSegmentLoaded(sizeBytes, elapsedNanos);
                }
            }

        };
    }

}
