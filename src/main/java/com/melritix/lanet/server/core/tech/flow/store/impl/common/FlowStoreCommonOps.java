package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.DataRecordProcessor;
import com.melritix.lanet.server.core.tech.flow.data.DataSet;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.TemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreCommonOps {

    private final static Logger LOGGER = LogManager.getLogger();

    public static void process(
            final String instanceName,
            final ResourceIterator<RawFlowPacket> rawFlowPackets,
            final TemplateFilter templateFilter,
            final RecordFilter recordFilter,
            TemplateCache templateCache,
            final long startTimeMillis,
            final FlowStoreProcessor processor,
            Set<StructureType> structureTypes,
            final boolean includeCachedTemplates,
            final boolean includeCachedOptions,
            final PacketErrorHandler packetErrorHandler
    ) {
        if (rawFlowPackets == null) {
            throw new IllegalArgumentException("rawFlowPackets is null");
        }
        if (processor == null) {
            throw new IllegalArgumentException("processor is null");
        }
        if (structureTypes == null) {
            throw new IllegalArgumentException("structureTypes is null");
        }
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }
        if (templateCache == null) {
            templateCache = new TemplateCache();
        }

        try {
            while (rawFlowPackets.hasNext()) {
                RawFlowPacket rawPacket = rawFlowPackets.next();

                final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
                final long packetTimeMillis = rawPacket.getTimeMillis();
                // The exporter cache comes from the shared templateCache, keyed by band path and
                // ports. Templates learned from earlier packets, including the skipped older ones,
                // are therefore available to decode later data sets.
                final ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), rawPacket.getSourcePort(), rawPacket.getDestPort());

                try {
                    final FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), packetErrorHandler);

                    // Determine the structure types to use for this packet
                    Set<StructureType> resolvedStructureTypes;
                    // Packets at or after startTimeMillis get every requested structure. Older
                    // packets are read only to replay cached templates or options, and they are
                    // skipped entirely when neither flag is set.
                    if (packetTimeMillis >= startTimeMillis) {
                        resolvedStructureTypes = structureTypes;
                    } else if (includeCachedTemplates || includeCachedOptions) {
                        // If include cached data, we remove flow records from structure types to process
                        resolvedStructureTypes = EnumSet.copyOf(structureTypes);
                        resolvedStructureTypes.remove(StructureType.FLOW_RECORD);

                        // If not include cached templates, remove all template related structures
                        if (!includeCachedTemplates) {
                            resolvedStructureTypes.remove(StructureType.FLOW_TEMPLATE);
                            resolvedStructureTypes.remove(StructureType.FLOW_TEMPLATE_RECORD);
                            resolvedStructureTypes.remove(StructureType.OPTIONS_TEMPLATE);
                            resolvedStructureTypes.remove(StructureType.OPTIONS_TEMPLATE_RECORD);
                        }

                        // If not include cached options data (i.e. Options Records), remove only options records
                        if (!includeCachedOptions) {
                            resolvedStructureTypes.remove(StructureType.OPTIONS_RECORD);
                        }
                    } else {
                        // Else we don't process the packet
                        continue;
                    }

                    // Determine if we should process the raw flow packet
                    if (structureTypes.contains(StructureType.RAW_FLOW_PACKET)) {
                        // This checks the caller's full set, not the resolved one, so a packet
                        // older than startTimeMillis is still passed on raw when cached templates
                        // or options are included.
                        processor.processRawFlowPacket(rawPacket);
                    }

                    // Process the flow packet
                    flowPacket.processPacket(
                            processor,
                            resolvedStructureTypes,
                            exporterTemplateCache,
                            templateFilter,
                            recordFilter,
                            bandPath,
                            packetTimeMillis,
                            packetErrorHandler
                    );

                } catch (InvalidDataException ide) {
                    // Log any invalid packets and continue
                    LOGGER.warn(String.format("[%s] ignoring invalid packet", instanceName), ide);
                }
            }
        } finally {
            // The caller's packet iterator is owned and disposed here on every exit, including
            // when an exception other than InvalidDataException propagates.
            rawFlowPackets.dispose();
        }
    }

    public static ResourceIterator<TemplateSource> readTemplateSources(
            final String instanceName,
            final ExporterSegment exporterSegment, final long startMillis, final long endMillis,
            final TimeFilter timeFilter,
            final TemplateFilter templateFilter, final boolean options,
            final FlowStoreQueryTracer queryTracer,
            final PacketErrorHandler packetErrorHandler) {

        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (exporterSegment == null) {
            throw new IllegalArgumentException("exporterSegment is null");
        }
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        // If no templates in this segment, return immediately with empty result
        final int totalCount = options ?
                exporterSegment.getOptionsTemplateCount(templateFilter) :
                exporterSegment.getFlowTemplateCount(templateFilter);

        // An empty result opens no packet query.
        if (totalCount <= 0) {
            return CollectionUtils.emptyResourceIterator();
        }

        // Determine the query end time
        long queryEndMillis = (timeFilter != null) ? Math.min(endMillis, timeFilter.getEndMillis()) : endMillis;

        // Query for raw flow packets
        final ResourceIterator<RawFlowPacket> rawFlowPackets =
                exporterSegment.queryRawFlowPackets(Long.MIN_VALUE, queryEndMillis, null, queryTracer);

        // Return an iterator which reads packets for template sources as needed
        return new AbstractResourceIterator<TemplateSource>(true) {

            private Iterator<TemplateSource> templateSources;
            private int count = 0;

            @Override
            protected ImmutableSingleton<TemplateSource> fetchNext() {
                // totalCount caps the results even if packets hold more template sources. For
                // example, with a count of 3, a packet carrying 5 sources yields only its first 3,
                // and no further packets are read.
                if (count >= totalCount) {
                    return null;
                }
                // This loop skips packets that carry no sources of the requested kind, as well as
                // invalid packets, until a source is found or packets run out.
                while ((templateSources == null) || !templateSources.hasNext()) {
                    if (!rawFlowPackets.hasNext()) {
                        return null;
                    }

                    final RawFlowPacket rawPacket = rawFlowPackets.next();
                    try {
                        final FlowPacket flowPacket = FlowPackets.interpret(
                                rawPacket.getPacketData(), packetErrorHandler);
                        templateSources = options ?
                                flowPacket.getOptionsTemplateSources(packetErrorHandler).iterator() :
                                flowPacket.getFlowTemplateSources(packetErrorHandler).iterator();

                    } catch (InvalidDataException ide) {
                        // Log any invalid packets and continue
                        LOGGER.warn(String.format("[%s] ignoring invalid packet", instanceName), ide);
                    }
                }
                count++;
                return new ImmutableSingleton<>(templateSources.next());
            }

            @Override
            public void dispose() {
                try {
                    rawFlowPackets.dispose();
                    templateSources = null;
                } finally {
                    // super.dispose runs even if disposing the packet query throws.
                    super.dispose();
                }
            }
        };
    }

    public static ResourceIterator<DataRecord> readFlowRecords(
            final String instanceName,
            final ResourceIterator<RawFlowPacket> rawFlowPackets,
            final TimeFilter timeFilter,
            final TemplateFilter templateFilter,
            final RecordFilter recordFilter,
            final DataRecordProcessor optionsProcessor,
            final TemplateCache templateCache,
            final long startTimeMillis,
            final PacketErrorHandler packetErrorHandler) {

        // Parameter validity tests. Any errors will be detected at method invocation time (not at iterator use time)
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (rawFlowPackets == null) {
            throw new IllegalArgumentException("rawFlowPackets is null");
        }
        if (templateCache == null) {
            throw new IllegalArgumentException("templateCache is null");
        }
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        return new AbstractResourceIterator<DataRecord>(true) {

            private Iterator<? extends com.melritix.lanet.server.core.tech.flow.data.Set> sets;
            private Iterator<DataRecord> records;
            private BandPath<String, ExporterId> bandPath;
            private int sourceId;
            private FlowVersion flowVersion;
            private long packetTimeMillis;
            private ExporterTemplateCache exporterTemplateCache;

            @Override
            protected ImmutableSingleton<DataRecord> fetchNext() {
                while (true) {
                    // The checks run in this order: the current data set's records are drained
                    // first, then the packet's remaining sets, then the next packet. This keeps
                    // template sets applied to the cache in packet order, ahead of the data sets
                    // that follow them.
                    if ((records != null) && records.hasNext()) {
                        final DataRecord record = records.next();

                        // If there's a record filter, make sure record is allowed by filter
                        if ((recordFilter != null) && !recordFilter.accept(record)) {
                            continue;
                        }
                        // Return the next record
                        return new ImmutableSingleton<>(record);

                    } else if ((sets != null) && sets.hasNext()) {
                        final com.melritix.lanet.server.core.tech.flow.data.Set set = sets.next();
                        if (set instanceof TemplateSet) {
                            final TemplateSet templateSet = (TemplateSet) set;

                            // Determine if we should cache this template
                            final boolean cacheTemplates = templateSet.isFlowTemplateSet() || (optionsProcessor != null);

                            // Cache the templates of this template set during interpretation of records
                            for (final TemplateSource templateSource : templateSet.getTemplateSources(sourceId, packetErrorHandler)) {
                                if (cacheTemplates) {
                                    exporterTemplateCache.updateTemplate(flowVersion, sourceId, templateSource, templateFilter);
                                } else {
                                    exporterTemplateCache.removeTemplate(flowVersion, sourceId, templateSource.getTemplateId());
                                }
                            }

                        } else if (set instanceof DataSet) {
                            final DataSet dataSet = (DataSet) set;
                            final int templateId = dataSet.getTemplateId();

                            // Determine if this a flow template or options template
                            final Template template = exporterTemplateCache.getTemplate(flowVersion, sourceId, templateId);

                            // A data set whose template has not been seen yet is skipped without
                            // error.
                            if (template != null) {
                                if (template.isFlowTemplate()) {
                                    // First check that the packet is not before the start time
                                    // or is out of the optional time filter.
                                    if ((packetTimeMillis >= startTimeMillis) &&
                                            ((timeFilter == null) || timeFilter.accept(packetTimeMillis, packetTimeMillis + 1))) {

                                        // Pre-read data records for later iteration
                                        records = dataSet.getDataRecords(template, bandPath, packetTimeMillis, packetErrorHandler).iterator();
                                    }
                                } else if (optionsProcessor != null) {
                                    // Options data set -> Extract records and optionally process
                                    for (final DataRecord optionsRecord : dataSet.getDataRecords(template, bandPath, packetTimeMillis, packetErrorHandler)) {
                                        // If there's a record filter, make sure record is allowed by filter
                                        if ((recordFilter != null) && !recordFilter.accept(optionsRecord)) {
                                            continue;
                                        }

                                        // Process the options record
                                        optionsProcessor.processDataRecord(optionsRecord);
                                    }
                                }
                            }
                        }
                    } else if (rawFlowPackets.hasNext()) {
                        // Grab the next raw flow packet
                        final RawFlowPacket rawPacket = rawFlowPackets.next();

                        // These fields describe the packet whose sets are being read. They are set
                        // before interpretation, so an invalid packet still moves the time shown
                        // in its log message.
                        bandPath = rawPacket.getBandPath();
                        packetTimeMillis = rawPacket.getTimeMillis();
                        exporterTemplateCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), rawPacket.getSourcePort(), rawPacket.getDestPort());

                        try {
                            // Retrieve packet information
                            final FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), packetErrorHandler);
                            sourceId = flowPacket.getSourceId();
                            flowVersion = flowPacket.getFlowVersion();

                            // Pre-read sets for later iteration
                            sets = flowPacket.getSets(packetErrorHandler).iterator();
                        } catch (InvalidDataException ide) {
                            // Log any invalid packets and continue
                            LOGGER.warn(String.format("[%s] ignoring invalid packet at time %tc", instanceName, packetTimeMillis), ide);
                        }

                    } else {
                        break;
                    }
                }
                return null;
            }

            @Override
            public void dispose() {
                try {
                    // The packet iterator was passed in by the caller and is disposed here. The
                    // template cache is left untouched.
                    rawFlowPackets.dispose();
                    records = null;
                } finally {
                    super.dispose();
                }
            }
        };
    }

    public static ResourceIterator<DataRecord> readOptionsRecords(
            final String instanceName,
            final BandPath<String, ExporterId> bandPath,
            final ResourceIterator<ExporterSegment> exporterSegments,
            final TimeFilter timeFilter,
            final TemplateFilter templateFilter,
            final RecordFilter recordFilter,
            final TemplateCache templateCache,
            final long startTimeMillis,
            final long endTimeMillis,
            final boolean includeCachedOptionsRecords,
            final FlowStoreQueryTracer queryTracer,
            final PacketErrorHandler packetErrorHandler) {

        // Parameter validity tests. Any errors will be detected at method invocation time (not at iterator use time)
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (exporterSegments == null) {
            throw new IllegalArgumentException("exporterSegments is null");
        }
        if (templateCache == null) {
            throw new IllegalArgumentException("templateCache is null");
        }
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        // If operation caller wants to include cached options records don't filter any at segment level
        final TimeFilter segmentQueryTimeFilter = (includeCachedOptionsRecords) ? null : timeFilter;

        // If operation caller wants to include cached options records, query from the beginning of the segment
        final long segmentQueryStartTime = (includeCachedOptionsRecords) ? Long.MIN_VALUE : startTimeMillis;

        // Determine the query end time
        final long segmentQueryEndTime = (timeFilter != null) ? Math.min(endTimeMillis, timeFilter.getEndMillis()) : endTimeMillis;

        // Return an iterator which reads options records from templates and options sets of packets
        return new AbstractResourceIterator<DataRecord>(true) {

            private ResourceIterator<RawFlowPacket> rawFlowPackets;
            private ExporterTemplateCache exporterTemplateCache;
            private Iterator<? extends com.melritix.lanet.server.core.tech.flow.data.Set> sets;
            private Iterator<DataRecord> records;
            private int sourceId;
            private FlowVersion flowVersion;
            private long packetTimeMillis;
            // When a segment's options record count is reliable, templateCount and recordCount
            // count down what remains in the segment. Once both reach zero, the packet query is
            // closed early so the rest of the segment is not read.
            private boolean optionsRecordCountReliable;
            private int templateCount;
            private int recordCount;

            @Override
            protected ImmutableSingleton<DataRecord> fetchNext() {
                while (true) {
                    // If we have already processed all templates and records for this segment dispose of raw flow packet query
                    if (optionsRecordCountReliable) {
                        if (rawFlowPackets != null) {
                            if ((templateCount <= 0) && (recordCount <= 0)) {
                                // Dispose of unneeded raw flow packet query
                                rawFlowPackets.dispose();
                                rawFlowPackets = null;
                                records = null;
                                sets = null;
                            }
                        }
                    }
                    if ((records != null) && records.hasNext()) {
                        final DataRecord record = records.next();
                        // This is decremented before the record filter runs, so filtered-out
                        // records still count toward the segment total.
                        recordCount--;

                        // If there's a record filter, make sure record is allowed by filter
                        if ((recordFilter != null) && !recordFilter.accept(record)) {
                            continue;
                        }

                        // Return the next record
                        return new ImmutableSingleton<>(record);

                    } else if ((sets != null) && sets.hasNext()) {
                        final com.melritix.lanet.server.core.tech.flow.data.Set set = sets.next();
                        if (set instanceof TemplateSet) {
                            final TemplateSet templateSet = (TemplateSet) set;

                            // Determine if we should cache this template (i.e. only cache options templates)
                            final boolean cacheTemplates = templateSet.isOptionsTemplateSet();

                            // Cache the templates of this template set during interpretation of records
                            for (final TemplateSource templateSource : templateSet.getTemplateSources(sourceId, packetErrorHandler)) {
                                // Both flow and options template sources are counted here,
                                // matching the flow plus options total taken from the segment.
                                templateCount--;

                                if (cacheTemplates) {
                                    exporterTemplateCache.updateTemplate(flowVersion, sourceId, templateSource, templateFilter);
                                } else {
                                    exporterTemplateCache.removeTemplate(flowVersion, sourceId, templateSource.getTemplateId());
                                }
                            }
                        } else if (set instanceof DataSet) {
                            final DataSet dataSet = (DataSet) set;
                            final int templateId = dataSet.getTemplateId();

                            // Determine if this a flow template or options template
                            final Template template = exporterTemplateCache.getTemplate(flowVersion, sourceId, templateId);
                            if (template != null) {
                                // Skip records outside of the time filter unless cached options records are included
                                if (includeCachedOptionsRecords || (timeFilter == null) || ((timeFilter != null) && timeFilter.accept(packetTimeMillis, packetTimeMillis + 1))) {
                                    // Pre-read records for later iteration
                                    records = dataSet.getDataRecords(template, bandPath, packetTimeMillis, packetErrorHandler).iterator();
                                } else {
                                    // Records outside the time filter are still decoded, only so
                                    // their number can be taken off recordCount. For example, a
                                    // segment reporting 10 records where a rejected data set holds
                                    // 4 leaves 6 still expected.
                                    recordCount -= dataSet.getDataRecords(template, bandPath, packetTimeMillis, packetErrorHandler).size();
                                }
                            }
                        }
                    } else if ((rawFlowPackets != null) && rawFlowPackets.hasNext()) {
                        // Grab the next raw flow packet
                        final RawFlowPacket rawPacket = rawFlowPackets.next();
                        packetTimeMillis = rawPacket.getTimeMillis();

                        // If packet time >= the query end time, we are done
                        if (packetTimeMillis >= endTimeMillis) {
                            return null;
                        }

                        // The template cache persists across segments, so templates seen in one
                        // segment can decode data sets in a later segment for the same band path
                        // and ports.
                        exporterTemplateCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), rawPacket.getSourcePort(), rawPacket.getDestPort());

                        try {
                            // Retrieve packet information
                            final FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), packetErrorHandler);
                            sourceId = flowPacket.getSourceId();
                            flowVersion = flowPacket.getFlowVersion();

                            // Pre-read sets for later iteration
                            sets = flowPacket.getSets(packetErrorHandler).iterator();
                        } catch (InvalidDataException ide) {
                            // Log any invalid packets and continue
                            LOGGER.warn(String.format("[%s] ignoring invalid packet", instanceName), ide);
                        }
                    } else {
                        // We have no more raw flow packets to process
                        if (rawFlowPackets != null) {
                            // Dispose of unneeded raw flow packet iterator
                            rawFlowPackets.dispose();
                            rawFlowPackets = null;
                        }

                        // Determine the next exporter segment we must process
                        if (!exporterSegments.hasNext()) {
                            break;
                        }

                        // Retrieve the next exporter segment
                        final ExporterSegment exporterSegment = exporterSegments.next();
                        optionsRecordCountReliable = exporterSegment.isOptionsRecordCountReliable();

                        // If options record count is reliable for this segment we can determine
                        // what number of templates and records are in the segment.
                        if (optionsRecordCountReliable) {
                            // The template total is not narrowed by templateFilter, while the
                            // record count is.
                            templateCount = exporterSegment.getFlowTemplateCount() + exporterSegment.getOptionsTemplateCount();

                            // Determine the total number of records in this segment
                            recordCount = exporterSegment.getOptionsRecordCount(templateFilter);
                            // If the segment holds neither templates nor options records, no query
                            // is opened. The next loop pass then goes straight to the following
                            // segment.
                            if ((templateCount > 0) || (recordCount > 0)) {
                                // Query for raw flow packets
                                rawFlowPackets = exporterSegment.queryRawFlowPackets(segmentQueryStartTime, segmentQueryEndTime, segmentQueryTimeFilter, queryTracer);
                            }
                        } else {
                            // When the options record count is not reliable
                            // we must process all records in this segment. So we start the raw flow packet query.
                            rawFlowPackets = exporterSegment.queryRawFlowPackets(segmentQueryStartTime, segmentQueryEndTime, segmentQueryTimeFilter, queryTracer);
                        }
                    }
                }
                return null;
            }

            @Override
            public void dispose() {
                try {
                    if (rawFlowPackets != null) {
                        rawFlowPackets.dispose();
                    }
                    records = null;
                    sets = null;
                    exporterTemplateCache = null;
                    rawFlowPackets = null;
                    // The segment iterator was passed in by the caller, and this iterator takes
                    // ownership of it and disposes it.
                    exporterSegments.dispose();
                } finally {
                    super.dispose();
                }
            }
        };
    }

}
