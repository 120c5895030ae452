/*
 * Adapts an epic version reader to the flow-store reader interface. Most calls pass straight
 * through. Two calls change their results: the end of a packet time range is moved one past the
 * last stored time, and band segments are converted lazily into exporter segments as the caller
 * iterates. Backup turns epic failures into flow-store exceptions. The wrapped reader is required,
 * and close releases it.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.commons.collection.ConvertingResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicVersionReader;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.ExporterSegment;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionReader;

import java.io.File;
import java.util.List;

public class FlowStoreVersionReaderImpl implements FlowStoreVersionReader {
    private final EpicVersionReader<String, ExporterId, FlowMessage, FlowStoreMeta> reader;

    public FlowStoreVersionReaderImpl(EpicVersionReader<String, ExporterId, FlowMessage, FlowStoreMeta> reader) {
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }

        this.reader = reader;
    }

    @Override
    public Long queryPacketRangeStart(Path<String> nodePath, boolean recurse, EpicQueryTracer tracer) {
        return reader.queryBandTimeRangeStart(nodePath, recurse, tracer);
    }

    @Override
    public Long queryPacketRangeEnd(Path<String> nodePath, boolean recurse, EpicQueryTracer tracer) {
        Long end = reader.queryBandTimeRangeEnd(nodePath, recurse, tracer);
        // Turns the last stored time into a bound one past it, giving an exclusive end; for
        // example, 1000 becomes 1001. Long.MAX_VALUE is returned unchanged because adding one
        // would wrap to Long.MIN_VALUE. A null end, meaning no range was found, stays null.
        return end != null ? (end == Long.MAX_VALUE ? end : end + 1) : null;
    }

    @Override
    public List<Path<String>> queryNodePaths(Path<String> nodePath, long startTimeMillis, long endTimeMillis, TimeFilter timeFilter, boolean recurse, FlowStoreQueryTracer queryTracer) {
        return reader.queryNodePaths(nodePath, startTimeMillis, endTimeMillis, timeFilter, recurse, queryTracer);
    }

    @Override
    public List<BandPath<String, ExporterId>> queryBandPaths(Path<String> nodePath, long startTimeMillis, long endTimeMillis, TimeFilter timeFilter, boolean recurse, FlowStoreQueryTracer queryTracer) {
        return reader.queryBandPaths(nodePath, startTimeMillis, endTimeMillis, timeFilter, recurse, queryTracer);
    }

    @Override
    public ResourceIterator<ExporterSegment> queryExporterSegments(BandPath<String, ExporterId> exporterId, long startTimeMillis, long endTimeMillis, boolean backward, TimeFilter timeFilter, FlowStoreQueryTracer queryTracer) {
        ResourceIterator<BandSegment<String, ExporterId, FlowMessage, FlowStoreMeta>> iterator = reader.queryBandSegments(exporterId, startTimeMillis, endTimeMillis, backward, timeFilter, queryTracer);
        // Each band segment is wrapped only when the iterator reaches it, and the returned
        // iterator wraps the epic iterator, so closing it is the caller's responsibility.
        return new ConvertingResourceIterator<>(iterator, segment -> new ExporterSegmentImpl(segment));
    }

    @Override
    public long getPurgeableStoredSize() {
        return reader.getPurgeableStoredSize();
    }

    @Override
    public List<File> backup() throws FlowStoreException {
        try {
            return reader.backup();
        } catch (EpicStoreException ese) {
            // As in the handler, the epic failure is kept as the cause of a FlowStoreException
            // with an empty message.
            throw new FlowStoreException("", ese);
        }
    }

    @Override
    public List<File> purgeBefore(long dateMillis) {
        // The purge calls do not declare FlowStoreException, so any failure from the epic reader
        // reaches the caller unchanged.
        return reader.purgeBefore(dateMillis);
    }

    @Override
    public List<File> purgeOldest(long purgeSize) {
        return reader.purgeOldest(purgeSize);
    }

    @Override
    public void close() {
        // After this the wrapper holds a closed reader, and no further queries should be made
        // through it.
        reader.close();
    }
}
