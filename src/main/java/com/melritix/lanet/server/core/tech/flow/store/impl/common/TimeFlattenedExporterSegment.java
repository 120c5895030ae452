/*
 * Presents another exporter segment as if all of its content sat at one instant, timeMillis.
 * Counts, band path, filter-based presence checks and the options-reliability flag pass straight
 * through to the wrapped segment. Start, end and range are rebuilt around the single millisecond
 * from timeMillis to timeMillis + 1. Time-bounded calls treat the segment as all or nothing: when
 * the query window contains timeMillis, the wrapped segment is counted or read over its whole
 * span, and otherwise nothing comes back. Packets read through this view have their time set to
 * timeMillis on the way out.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.Set;

public class TimeFlattenedExporterSegment implements ExporterSegment {

    /**
     * Source of all counts and packets; the constructor rejects null, so it is always set.
     */
    private final ExporterSegment exporterSegment;

    /**
     * The one instant that every packet and range of this view is placed at.
     */
    private final long timeMillis;

    public TimeFlattenedExporterSegment(ExporterSegment exporterSegment, long timeMillis) {
        if (exporterSegment == null) {
            throw new IllegalArgumentException("exporterSegment is null");
        }

        this.exporterSegment = exporterSegment;
        this.timeMillis = timeMillis;
    }

    @Override
    public boolean isOptionsRecordCountReliable() {
        return exporterSegment.isOptionsRecordCountReliable();
    }

    @Override
    public BandPath<String, ExporterId> getBandPath() {
        return exporterSegment.getBandPath();
    }

    @Override
    public int getFlowTemplateCount() {
        return exporterSegment.getFlowTemplateCount();
    }

    @Override
    public int getFlowRecordCount() {
        return exporterSegment.getFlowRecordCount();
    }

    @Override
    public int getOptionsTemplateCount() {
        return exporterSegment.getOptionsTemplateCount();
    }

    @Override
    public int getOptionsRecordCount() {
        return exporterSegment.getOptionsRecordCount();
    }

    @Override
    public int getFlowTemplateCount(TemplateFilter templateFilter) {
        return exporterSegment.getFlowTemplateCount(templateFilter);
    }

    @Override
    public int getFlowRecordCount(TemplateFilter templateFilter) {
        return exporterSegment.getFlowRecordCount(templateFilter);
    }

    @Override
    public int getOptionsTemplateCount(TemplateFilter templateFilter) {
        return exporterSegment.getOptionsTemplateCount(templateFilter);
    }

    @Override
    public int getOptionsRecordCount(TemplateFilter templateFilter) {
        return exporterSegment.getOptionsRecordCount(templateFilter);
    }

    @Override
    public boolean maybeHasFlowTemplateRecord(TemplateFilter templateFilter) {
        return exporterSegment.maybeHasFlowTemplateRecord(templateFilter);
    }

    @Override
    public boolean maybeHasFlowDataRecord(TemplateFilter templateFilter) {
        return exporterSegment.maybeHasFlowDataRecord(templateFilter);
    }

    @Override
    public boolean maybeHasOptionsTemplateRecord(TemplateFilter templateFilter) {
        return exporterSegment.maybeHasOptionsTemplateRecord(templateFilter);
    }

    @Override
    public boolean maybeHasOptionsDataRecord(TemplateFilter templateFilter) {
        return exporterSegment.maybeHasOptionsDataRecord(templateFilter);
    }

    @Override
    public Integer getTemplateRecordCount(TemplateFilter templateFilter) {
        return exporterSegment.getTemplateRecordCount(templateFilter);
    }

    @Override
    public Integer getDataRecordCount(TemplateFilter templateFilter) {
        return exporterSegment.getDataRecordCount(templateFilter);
    }

    @Override
    public long getStartMillis() {
        return timeMillis;
    }

    @Override
    public long getEndMillis() {
        // One past the instant, so the span from start to end is one millisecond wide.
        return timeMillis + 1L;
    }

    @Override
    public LongRange getRange() {
        return new LongRange(timeMillis, timeMillis + 1L, false, true);
    }

    @Override
    public int getApproximateStructureCount(Set<StructureType> structureTypes,
                                            TemplateFilter templateFilter,
                                            long startMillis,
                                            long endMillis) {
        // The window is start-inclusive and end-exclusive: with timeMillis 1000, a query of
        // 1000..2000 counts everything and a query of 0..1000 counts nothing. On a hit, the
        // wrapped segment is asked for its count over the widest possible range, so its own time
        // bounds cannot shrink the result.
        if (startMillis <= timeMillis && endMillis > timeMillis) {
            return exporterSegment.getApproximateStructureCount(structureTypes,
                    templateFilter,
                    Long.MIN_VALUE,
                    Long.MAX_VALUE);
        } else {
            return 0;
        }
    }

    @Override
    public ResourceIterator<RawFlowPacket> queryRawFlowPackets(FlowStoreQueryTracer queryTracer) {
        // every packet of the wrapped segment is stamped with the single flattened time
        return new ConvertingResourceIterator<>(
                exporterSegment.queryRawFlowPackets(queryTracer),
                packet -> packet.setTimeMillis(timeMillis)
        );
    }

    @Override
    public ResourceIterator<RawFlowPacket> queryRawFlowPackets(long startMillis,
                                                               long endMillis,
                                                               TimeFilter timeFilter,
                                                               FlowStoreQueryTracer queryTracer) {
        // Uses the same window test as getApproximateStructureCount, plus an optional time filter
        // checked against the one-millisecond span; a null filter accepts. On a hit, the wrapped
        // segment is read in full rather than over startMillis..endMillis, because its own
        // timestamps are replaced anyway.
        if (startMillis <= timeMillis
                && endMillis > timeMillis
                && (timeFilter == null || timeFilter.accept(timeMillis, timeMillis + 1L))) {
            // Delegates to the unbounded overload, so packets are stamped the same way on both
            // paths.
            return queryRawFlowPackets(queryTracer);
        } else {
            return CollectionUtils.emptyResourceIterator();
        }
    }
}
