/*
 * Query, maintenance and close operations that each version's reader offers over its part of the
 * store; createReaders collects them in one list, with the writer first in write mode.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;

import java.io.File;
import java.util.List;

public interface FlowStoreVersionReader {

    public Long queryPacketRangeStart(Path<String> filter, boolean pcapTime, EpicQueryTracer tracer);

    public Long queryPacketRangeEnd(Path<String> filter, boolean pcapTime, EpicQueryTracer tracer);

    public List<Path<String>> queryNodePaths(Path<String> filter, long packetsStartMillis, long packetsEndMillis, TimeFilter timeFilter, boolean pcapTime, FlowStoreQueryTracer tracer);

    public List<BandPath<String, ExporterId>> queryBandPaths(Path<String> filter, long packetsStartMillis, long packetsEndMillis, TimeFilter timeFilter, boolean pcapTime, FlowStoreQueryTracer tracer);

    /**
     * Segment streams from several readers can be combined with
     * FlowStoreCommonUtils.mergeExporterSegments.
     */
    public ResourceIterator<ExporterSegment> queryExporterSegments(BandPath<String, ExporterId> bandPath, long packetsStartMillis, long packetsEndMillis, boolean combineSegments, TimeFilter timeFilter, FlowStoreQueryTracer tracer);

    public long getPurgeableStoredSize();

    public List<File> backup() throws FlowStoreException;

    public List<File> purgeBefore(long millis);

    public List<File> purgeOldest(long bytes);

    /**
     * Called through FlowStoreCommonUtils.tryClose, which logs rather than propagates any failure.
     */
    public void close();

}
