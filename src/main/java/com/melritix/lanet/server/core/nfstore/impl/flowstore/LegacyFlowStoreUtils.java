/*
 * Adapts a resource iterator of data records into a closable iterable that yields NetFlow entries,
 * wrapping each record only when it is requested. Every iterator() call returns a new view over
 * the same underlying records, so a second iteration resumes where the first stopped instead of
 * starting over, and close releases the records through IoUtils.tryClose.
 */
package com.melritix.lanet.server.core.nfstore.impl.flowstore;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;

import java.util.Iterator;

/**
 * Some utils for the legacy NF store.
 */
public final class LegacyFlowStoreUtils {

    private LegacyFlowStoreUtils() {
    }

    /**
     * Wraps an iterator of data records into an iterable of NetFlow entries; closing the iterable closes the iterator.
     */
    @Deprecated
    public static NFStoreIterable<NetFlowEntry> recordResourceIteratorToEntryIterable(final ResourceIterator<DataRecord> flowRecords) {
        ValidationUtils.checkNull(flowRecords);
        return new NFStoreIterable<NetFlowEntry>() {
            @Override
            public Iterator<NetFlowEntry> iterator() {
                // Nothing is buffered: hasNext and next delegate straight to the shared records.
                return new Iterator<NetFlowEntry>() {
                    @Override
                    public boolean hasNext() {
                        return flowRecords.hasNext();
                    }

                    @Override
                    public NetFlowEntry next() {
                        // Once the records run out, next returns null instead of throwing, so
                        // callers looping on next alone must test for null.
                        if (hasNext()) {
                            // Each call builds a new entry around the record; nothing is cached
                            // between calls.
                            return new FlexFlowEntryFlowRecordImpl(flowRecords.next());
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("Delete is unsupported.");
                    }
                };
            }

            @Override
            public void close() {
                IoUtils.tryClose(flowRecords);
            }
        };
    }
}
