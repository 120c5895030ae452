/*
 * Adapts one stored band segment to the ExporterSegment view used by the flow store. Counts and
 * presence checks are read from the segment's metadata. Filtered variants first narrow the
 * caller's template filter to options or non-options templates, then ask the metadata, and fall
 * back to the unfiltered totals when the metadata has no answer. Time bounds come straight from
 * the band segment, and raw packet queries wrap each stored sample in a RawFlowPacket. Approximate
 * structure counts combine a sample estimate from the band segment with metadata counts prorated
 * to the query window through EpicFlowStoreUtils.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.commons.collection.ConvertingResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.BandSegment;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.ExporterSegment;

import java.util.Set;

final class ExporterSegmentImpl implements ExporterSegment {

    /**
     * Sole source of data: metadata, times and samples are read through it on each call, and
     * nothing is cached in this class.
     */
    private final BandSegment<String, ExporterId, FlowMessage, FlowStoreMeta> bandSegment;

    public ExporterSegmentImpl(BandSegment<String, ExporterId, FlowMessage, FlowStoreMeta> bandSegment) {
        if (bandSegment == null) {
            throw new IllegalArgumentException("bandSegment is null");
        }

        this.bandSegment = bandSegment;
    }

    @Override
    public boolean isOptionsRecordCountReliable() {
        return bandSegment.getMetadata().isOptionsRecordCountReliable();
    }

    @Override
    public BandPath<String, ExporterId> getBandPath() {
        return bandSegment.getBandPath();
    }

    @Override
    public int getFlowTemplateCount() {
        return bandSegment.getMetadata().getFlowTemplateCount();
    }

    @Override
    public int getFlowRecordCount() {
        return bandSegment.getMetadata().getFlowRecordCount();
    }

    @Override
    public int getOptionsTemplateCount() {
        return bandSegment.getMetadata().getOptionsTemplateCount();
    }

    @Override
    public int getOptionsRecordCount() {
        return bandSegment.getMetadata().getOptionsRecordCount();
    }

    @Override
    public int getFlowTemplateCount(TemplateFilter templateFilter) {
        // A null filter, or metadata that returns null for the narrowed filter, falls back to the
        // segment's total flow template count. The filter is first narrowed to non-options
        // templates so that options templates are not counted here.
        if (templateFilter != null) {
            Integer count = getTemplateRecordCount(filterOptions(templateFilter, false));
            if (count != null) {
                return count;
            }
        }

        return getFlowTemplateCount();
    }

    @Override
    public int getFlowRecordCount(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            Integer count = getDataRecordCount(filterOptions(templateFilter, false));
            if (count != null) {
                return count;
            }
        }

        return getFlowRecordCount();
    }

    @Override
    public int getOptionsTemplateCount(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            // Same pattern as the flow variants, but narrowed to options templates.
            Integer count = getTemplateRecordCount(filterOptions(templateFilter, true));
            if (count != null) {
                return count;
            }
        }

        return getOptionsTemplateCount();
    }

    @Override
    public int getOptionsRecordCount(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            Integer count = getDataRecordCount(filterOptions(templateFilter, true));
            if (count != null) {
                return count;
            }
        }

        return getOptionsRecordCount();
    }

    @Override
    public boolean maybeHasFlowTemplateRecord(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            // The metadata answers true, false or null; only a null answer or a missing filter
            // falls back to whether the total count is above zero.
            Boolean has = bandSegment.getMetadata().hasTemplateRecord(filterOptions(templateFilter, false));
            if (has != null) {
                return has;
            }
        }

        return getFlowTemplateCount() > 0;
    }

    @Override
    public boolean maybeHasFlowDataRecord(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            Boolean has = bandSegment.getMetadata().hasDataRecord(filterOptions(templateFilter, false));
            if (has != null) {
                return has;
            }
        }

        return getFlowRecordCount() > 0;
    }

    @Override
    public boolean maybeHasOptionsTemplateRecord(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            Boolean has = bandSegment.getMetadata().hasTemplateRecord(filterOptions(templateFilter, true));
            if (has != null) {
                return has;
            }
        }

        return getOptionsTemplateCount() > 0;
    }

    @Override
    public boolean maybeHasOptionsDataRecord(TemplateFilter templateFilter) {
        if (templateFilter != null) {
            Boolean has = bandSegment.getMetadata().hasDataRecord(filterOptions(templateFilter, true));
            if (has != null) {
                return has;
            }
        }

        return getOptionsRecordCount() > 0;
    }

    @Override
    public Integer getTemplateRecordCount(TemplateFilter templateFilter) {
        // Passes the filter unchanged; the callers in this class narrow it by the options flag
        // before calling.
        return bandSegment.getMetadata().getTemplateRecordCount(templateFilter);
    }

    @Override
    public Integer getDataRecordCount(TemplateFilter templateFilter) {
        return bandSegment.getMetadata().getDataRecordCount(templateFilter);
    }

    @Override
    public long getStartMillis() {
        return bandSegment.getStartTime();
    }

    @Override
    public long getEndMillis() {
        return bandSegment.getEndTime();
    }

    @Override
    public LongRange getRange() {
        return bandSegment.getRange();
    }

    //CSOFF: ReturnCount

    @Override
    public int getApproximateStructureCount(Set<StructureType> structureTypes,
                                            TemplateFilter templateFilter,
                                            long startMillis,
                                            long endMillis) {
        if (structureTypes == null) {
            throw new IllegalArgumentException("structureTypes is null");
        }

        int count = 0;

        long segmentStart = getStartMillis();
        // Adding 1 widens the proration span by a millisecond, so a segment whose start equals its
        // end still has a span of 1 and is not zeroed by the empty-range check in
        // getInterpolatedCount.
        long segmentEnd = getEndMillis() + 1L;

        // Each requested type adds its own share to the total; types that read the same count,
        // such as FLOW_TEMPLATE and FLOW_TEMPLATE_RECORD, each add it.
        for (var structureType : structureTypes) {
            int structureTypeCount;

            switch (structureType) {
                // The sample count is already taken for the query range, so it is added as is
                // and not interpolated like the other types.
                case RAW_FLOW_PACKET -> {
                    count += bandSegment.getApproximateSampleCount(startMillis, endMillis);
                    continue;
                }
                // Template and template-record types read the same metadata count.
                case FLOW_TEMPLATE_RECORD -> structureTypeCount =
                        getFlowTemplateCount(templateFilter);
                case FLOW_TEMPLATE -> structureTypeCount =
                        getFlowTemplateCount(templateFilter);
                case FLOW_RECORD -> structureTypeCount =
                        getFlowRecordCount(templateFilter);
                case OPTIONS_TEMPLATE_RECORD -> structureTypeCount =
                        getOptionsTemplateCount(templateFilter);
                case OPTIONS_TEMPLATE -> structureTypeCount =
                        getOptionsTemplateCount(templateFilter);
                case OPTIONS_RECORD -> structureTypeCount =
                        getOptionsRecordCount(templateFilter);
                // Any other structure type adds nothing to the total.
                default -> {
                    continue;
                }
            }

            // Each remaining type's count is prorated to the part of the segment that the query covers.
            count += EpicFlowStoreUtils.getInterpolatedCount(structureTypeCount,
                    segmentStart,
                    segmentEnd,
                    startMillis,
                    endMillis);
        }

        return count;
    }

    //CSON: ReturnCount

    // Narrows the filter to either options templates or flow templates.
    private static TemplateFilter filterOptions(TemplateFilter templateFilter, boolean options) {
        // Every call in this class passes a non-null filter, but the check keeps a null from
        // surfacing later inside accept.
        if (templateFilter == null) {
            throw new IllegalArgumentException("templateFilter is null");
        }

        return new TemplateFilter() {

            @Override
            public boolean accept(BareTemplate template) {
                // The options check runs first, so the caller's filter only sees templates of the
                // requested kind.
                return template.isOptionsTemplate() == options && templateFilter.accept(template);
            }
        };
    }

    @Override
    public ResourceIterator<RawFlowPacket> queryRawFlowPackets(FlowStoreQueryTracer queryTracer) {
        // Reads every sample in the segment; the time-bounded overload leaves the restricting to
        // the band segment.
        ResourceIterator<Sample<String, ExporterId, FlowMessage>> samples = bandSegment.querySamples(queryTracer);
        return new ConvertingResourceIterator<>(samples, sample -> new RawFlowPacket(sample));
    }

    @Override
    public ResourceIterator<RawFlowPacket> queryRawFlowPackets(long startTime,
                                                               long endTime,
                                                               TimeFilter timeFilter,
                                                               FlowStoreQueryTracer queryTracer) {
        // Bounds and time filter go to the band segment as given, so the window and filter behave
        // as querySamples defines them.
        ResourceIterator<Sample<String, ExporterId, FlowMessage>> samples =
                bandSegment.querySamples(startTime, endTime, timeFilter, queryTracer);

        return new ConvertingResourceIterator<>(samples, sample -> new RawFlowPacket(sample));
    }

}
