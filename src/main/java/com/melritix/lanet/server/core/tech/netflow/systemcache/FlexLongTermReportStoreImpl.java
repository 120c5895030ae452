/*
 * Writes per-interval aggregated flex report results into a long-term flow store as IPFIX packets,
 * optionally mirroring them to an Influx report store, and later reads those records back to merge
 * several five-minute periods into dashboard results. On the write side, addToPathResolutionCache
 * groups entries by insertion path, builds or reuses a combined key-plus-aggregate template per
 * path, and encodes each entry with makeDataRecord. On the read side, aggregatePeriodsWithLimit
 * and aggregatePeriodsNodeLevel query every device location for the report, filter by direction
 * and key, and fold the records into FlexIntervalData per key. The first splits its results by
 * exporter and the second merges them for the whole node. Template caches held by the instance
 * carry state from one write call to the next.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredSelectionForSystemQuery;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.UnresolvablePathException;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.tuple.ImmutablePair.makePair;
import static com.melritix.commons.io.IoUtils.tryClose;
import static com.melritix.commons.io.buffer.ByteBufferUtils.putIntegerTypeWithLength;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.netflow.util.NFUtils.getStartAndEndTime;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DRILLDOWN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.TOTAL_FLOWS_EXP;
import static com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils.flatMap;

/**
 * One instance holds template state per band path, so template ids and written-template markers
 * last only as long as the instance; a new instance writes each path's templates again with its
 * first packet for that path.
 */
public class FlexLongTermReportStoreImpl implements FlexLongTermReportStore {

    // This is the exclusive padding to prevent duplicate records from one interval to the next.
    public static final int EXCLUSIVE_PADDING = 1;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Stamped onto every dashboard result so the result carries the node that produced the
     * aggregation.
     */
    private final NodeId nodeId;
    /**
     * Target of insertPackets on the write side and source of queryFlowRecords on the read side;
     * the same store serves both.
     */
    private final FlowStore longTermFlowStore;
    /**
     * Hands out template ids per band path; a path's key-and-aggregate template takes one id for
     * the instance's lifetime, and its drilldown template keeps its first id across rebuilds.
     */
    private final TemplateIdManager templateIdManager;
    /**
     * Used for writing only when the report definition enables Influx; also returned by
     * getInfluxReportStore.
     */
    private final InfluxReportStore influxReportStore;
    /**
     * Resolves report type, technology and, when present, a device serial to the band path records
     * are written under, and lists the query locations read back by the aggregation methods.
     */
    private final LongTermStoreSchemaManager longTermStoreSchemaManager;

    /**
     * Keyed only by band path: the first key and aggregate templates seen for a path fix its
     * layout, and later calls for that path reuse it even if they pass different templates.
     */
    private final Map<BandPath<String, ExporterId>, Template> keyAndAggregateTemplateCache = new HashMap<>();
    /**
     * Last drilldown template written per path; it is compared by equality, so a changed drilldown
     * field list is rewritten under the same template id.
     */
    private final Map<BandPath<String, ExporterId>, Template> drilldownTemplateCache = new HashMap<>();
    /**
     * Paths whose key-and-aggregate template has already been added to a packet; the template
     * enters the stream once per path per instance, and later packets carry data records only.
     */
    private final Set<BandPath<String, ExporterId>> keyAndAggregateTemplateWrittenForBandPaths = new HashSet<>();

    /**
     * All five collaborators are required; checkNull rejects a missing one before any field is
     * assigned.
     */
    public FlexLongTermReportStoreImpl(NodeId nodeId,
                                       TemplateIdManager templateIdManager,
                                       FlowStore longTermFlowStore,
                                       InfluxReportStore influxReportStore,
                                       LongTermStoreSchemaManager longTermStoreSchemaManager) {

        checkNull(nodeId);
        checkNull(templateIdManager);
        checkNull(longTermFlowStore);
        checkNull(influxReportStore);
        checkNull(longTermStoreSchemaManager);

        this.nodeId = nodeId;
        this.longTermFlowStore = longTermFlowStore;
        this.templateIdManager = templateIdManager;
        this.influxReportStore = influxReportStore;
        this.longTermStoreSchemaManager = longTermStoreSchemaManager;
    }

    @Override
    public InfluxReportStore getInfluxReportStore() {
        return influxReportStore;
    }

    /**
     * Using the time period and key and aggregated flex intervals -> write packet to cache
     */
    @Override
    public long addToPathResolutionCache(ReportDefinition reportDefinition,
                                         FlowTechnologyType flowTechnologyType,
                                         long endTime,
                                         Template keyTemplate,
                                         List<Map<ImmutableByteBuffer, FlexIntervalData>> results,
                                         FlexMetadata flexMetadata) {

        checkNull(reportDefinition);
        checkNull(flowTechnologyType);
        checkNull(keyTemplate);
        checkNull(results);
        checkNull(flexMetadata);

        // Counts records added to a packet builder; the count rises before insertPackets runs, and
        // because exceptions are caught below, callers get whatever was counted up to a failure.
        long cachedEntries = 0;

        try {
            // Subtracting EXCLUSIVE_PADDING stamps packets just before the interval boundary
            // rather than on it, e.g. an endTime of 1,000,300,000 stores the records at
            // 1,000,299,999.
            long dataInsertTime = endTime - EXCLUSIVE_PADDING;
            // The aggregation definition is used both to convert each entry's interval data for
            // encoding and to build Influx records.
            FlexAggregationAlgorithmDefinition aggregationDefinition = reportDefinition.getFlexAggregationDefinition();
            ReportTypeDto reportTypeDto = reportDefinition.getReportType();

            // group the records by BandPath, resolving the insertion path from the EXPORTER_ID in the keyTemplate
            // when present, so that records containing multiple EXPORTER_IDs are written to their own paths.
            for (Map.Entry<BandPath<String, ExporterId>, ? extends Collection<Map.Entry<ImmutableByteBuffer, FlexIntervalData>>>
                    bandPathRecords : groupByInsertionPath(reportTypeDto, flowTechnologyType, keyTemplate, results).entrySet()) {

                BandPath<String, ExporterId> bandPath = bandPathRecords.getKey();
                Collection<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> records = bandPathRecords.getValue();

                // One packet builder per band path, stamped with dataInsertTime; its packets are
                // inserted only after every record for that path has been added.
                RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, dataInsertTime);
                // The cached template's layout (key fields, aggregate fields, then FIRST_SWITCHED
                // and LAST_SWITCHED) must match the byte buffer makeDataRecord builds for each
                // entry.
                Template keyAndAggregateTemplate = getKeyAndAggregateTemplate(bandPath, keyTemplate, reportDefinition.getAggregatedTemplate());
                // Adding the template before any data record puts it ahead of the records in the
                // packet stream; later calls for the same path skip it.
                if (!keyAndAggregateTemplateWrittenForBandPaths.contains(bandPath)) {
                    packetBuilder.add(keyAndAggregateTemplate);
                    keyAndAggregateTemplateWrittenForBandPaths.add(bandPath);
                }

                // The drilldown template is rebuilt on every call when drilldown elements are
                // configured; an empty collection skips this block entirely.
                Collection<InfoElementId> drilldownInfoElementIds = flexMetadata.getDrilldownInfoElementIds();
                if (!drilldownInfoElementIds.isEmpty()) {

                    // Reusing the cached id keeps a path's drilldown template under one id; only
                    // the first build for a path draws a new id from templateIdManager.
                    Template existingDrilldownTemplate = drilldownTemplateCache.get(bandPath);
                    int templateId = (existingDrilldownTemplate != null) ? existingDrilldownTemplate.getTemplateId() :
                            templateIdManager.getNextTemplateId(bandPath);

                    Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, templateId);
                    // LIVEACTION_DRILLDOWN always comes first, followed by the drilldown elements
                    // in the collection's iteration order, each at its maximum length.
                    templateBuilder.addFieldWithMaxLength(LIVEACTION_DRILLDOWN);

                    for (InfoElementId infoElementId : drilldownInfoElementIds) {
                        templateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, infoElementId));
                    }

                    Template drilldownTemplate = templateBuilder.build();

                    // equals against null is false, so the first build for a path is always cached
                    // and written; after that only a changed field list is written again.
                    if (!drilldownTemplate.equals(existingDrilldownTemplate)) {
                        drilldownTemplateCache.put(bandPath, drilldownTemplate);
                        packetBuilder.add(drilldownTemplate);
                        LOGGER.info("writing drilldown template for {}, templateId: {}, {}", bandPath,
                                drilldownTemplate.getTemplateId(), drilldownTemplate.getInfoElementIds());
                    }
                }

                boolean useInflux = reportDefinition.useInflux();
                // The list stays null when Influx is off; every later use of it is guarded by
                // useInflux.
                List<InfluxReportRecord> influxRecords = useInflux ? new ArrayList<>(records.size()) : null;

                // Each entry pairs an encoded key buffer with its interval data; entries whose
                // encoding fails come back null and are neither counted, written nor sent to
                // Influx.
                for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> dataEntry : records) {
                    DataRecord keyAndAggregateDataRecord = FlexLongTermReportStoreImpl.makeDataRecord(keyAndAggregateTemplate, bandPath,
                            makePair(dataEntry.getKey(), dataEntry.getValue()), dataInsertTime, reportDefinition, aggregationDefinition);

                    if (keyAndAggregateDataRecord != null) {
                        ++cachedEntries;

                        packetBuilder.add(keyAndAggregateDataRecord);

                        if (useInflux) {
                            // The Influx record is built from the same encoded data record plus
                            // the interval data converted with the report's aggregation
                            // definition; a null result is dropped.
                            InfluxReportRecord influxRecord = influxReportStore.buildRecord(dataInsertTime, reportTypeDto, keyTemplate,
                                    reportDefinition.getAggregatedTemplate(), keyAndAggregateDataRecord,
                                    dataEntry.getValue().convertToFlexIntervalData(aggregationDefinition));

                            if (influxRecord != null) {
                                influxRecords.add(influxRecord);
                            }
                        }
                    }
                }

                // write prepared packets for insertion "durable" stores
                longTermFlowStore.insertPackets(packetBuilder.getPackets());

                // Influx is written per path after the long-term store, and only when at least one
                // Influx record was built for that path.
                if (useInflux && !influxRecords.isEmpty()) {
                    influxReportStore.streamProcessRecords(reportTypeDto, dataInsertTime, influxRecords);
                }
            }

        } catch (Exception e) {
            // Any failure, including an unresolvable path or a wrapped exporter-id error from
            // grouping, stops processing of the remaining paths; paths already inserted stay
            // written.
            LOGGER.error("exception while processing/inserting aggregated data into long-term store or influx", e);
        }

        return cachedEntries;
    }

    /**
     * Returns the entries of all result maps grouped by the band path they are written to. With
     * EXPORTER_ID in the key template, each key buffer is decoded to read its exporter id, which
     * becomes a device serial resolved to a device-specific path; otherwise every entry shares one
     * report-level path. Failures surface as a RuntimeException from the stream or an
     * UnresolvablePathException from the single-path branch.
     */
    private Map<BandPath<String, ExporterId>, ? extends Collection<Map.Entry<ImmutableByteBuffer, FlexIntervalData>>> groupByInsertionPath(
            ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, Template keyTemplate,
            List<Map<ImmutableByteBuffer, FlexIntervalData>> records) throws UnresolvablePathException {

        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(keyTemplate);
        ValidationUtils.checkNull(records);

        if (keyTemplate.hasInfoElementId(EXPORTER_ID.getId())) {

            // Memoizes one path per exporter-id bytes so the schema manager is asked once per
            // exporter rather than once per entry, e.g. 10,000 entries from 3 exporters cause 3
            // resolutions.
            Map<ByteBuffer, BandPath<String, ExporterId>> exporterIdToBandPath = new HashMap<>();

            // Decoding the key only needs the template and the bytes, so interpret receives a
            // placeholder root path; the real path is what this function computes.
            BandPath<String, ExporterId> dummyPath = new BandPath<>(Path.root(), ExporterId.fromString(""));
            Function<Map.Entry<ImmutableByteBuffer, FlexIntervalData>, BandPath<String, ExporterId>> resolveInsertionPath = entry -> {
                try {
                    DataRecord record = DataRecord.interpret(keyTemplate, entry.getKey(), dummyPath, 0);
                    ByteBuffer exporterId = record.readFieldValue(EXPORTER_ID);

                    // Checked exceptions cannot leave the lambdas, so they are wrapped; the
                    // RuntimeException propagates out of collect and ends the whole call.
                    return exporterIdToBandPath.computeIfAbsent(exporterId, eid -> {
                        try {
                            DeviceSerial deviceSerial = new ExporterId(eid).toDeviceSerial();
                            return longTermStoreSchemaManager.resolveInsertionPath(reportType, flowTechnologyType, deviceSerial);
                        } catch (Exception e) {
                            throw new RuntimeException("failed to extract exporter id", e);
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException("failed to extract exporter id", e);
                }
            };

            // groupingBy keeps duplicates: equal keys from different maps land as separate entries
            // in the same path's list.
            return records
                    .stream()
                    .flatMap(map -> map.entrySet().stream())
                    .collect(Collectors.groupingBy(resolveInsertionPath));

        } else {
            // With no per-record exporter, one path serves the whole batch, and the entries are
            // exposed through a lazy flattened view instead of being copied.
            BandPath<String, ExporterId> bandPath = longTermStoreSchemaManager.resolveInsertionPath(reportType, flowTechnologyType);

            Collection<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> entries = flattenedView(records);
            return toImmutableMap(
                    new ImmutablePair<>(bandPath, entries));
        }
    }

    /**
     * Read-only collection view that concatenates the entry sets of the given maps in list order
     * without copying, so later changes to the maps show through. size sums the map sizes on every
     * call, e.g. maps of sizes 0, 3 and 2 give 5.
     */
    private static <K, V> Collection<Map.Entry<K, V>> flattenedView(Collection<Map<K, V>> maps) {
        checkNull(maps);

        return new AbstractCollection<Map.Entry<K, V>>() {

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {

                    private final Iterator<Map<K, V>> mapIterator = maps.iterator();
                    private Iterator<Map.Entry<K, V>> entryIterator;

                    @Override
                    public boolean hasNext() {

                        // The loop skips empty maps: for maps [{}, {a}, {}] the first hasNext
                        // moves past the first map and stops at a, and after a it drains the last
                        // map and returns false.
                        while (entryIterator == null || !entryIterator.hasNext()) {

                            if (!mapIterator.hasNext()) {
                                return false;
                            }

                            entryIterator = mapIterator.next().entrySet().iterator();
                        }

                        return true;
                    }

                    @Override
                    public Map.Entry<K, V> next() {

                        // next repeats the same advance so it works without a prior hasNext call,
                        // and throws NoSuchElementException once every map is exhausted.
                        while (entryIterator == null || !entryIterator.hasNext()) {

                            if (!mapIterator.hasNext()) {
                                throw new NoSuchElementException();
                            }

                            entryIterator = mapIterator.next().entrySet().iterator();
                        }

                        return entryIterator.next();
                    }
                };
            }

            @Override
            public int size() {
                return maps.stream().mapToInt(Map::size).sum();
            }
        };
    }

    /**
     * Builds the combined template once per band path: key fields with the key template's lengths,
     * then aggregate fields with theirs, each in the order getInfoElementIds returns, then
     * FIRST_SWITCHED and LAST_SWITCHED at maximum length. A template id is drawn from
     * templateIdManager only on a cache miss.
     */
    private Template getKeyAndAggregateTemplate(BandPath<String, ExporterId> bandPath, Template keyTemplate, Template aggregateTemplate) {
        checkNull(bandPath);
        checkNull(keyTemplate);
        checkNull(aggregateTemplate);

        return keyAndAggregateTemplateCache.computeIfAbsent(bandPath, reportType -> {
            int templateId = templateIdManager.getNextTemplateId(bandPath);
            Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, templateId);

            for (InfoElementId infoElementId : keyTemplate.getInfoElementIds()) {
                templateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
            }

            for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
                templateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
            }

            templateBuilder.addFieldWithMaxLength(SnmpInfoElements.FIRST_SWITCHED);
            templateBuilder.addFieldWithMaxLength(SnmpInfoElements.LAST_SWITCHED);

            return templateBuilder.build();
        });

    }

    /**
     * Encodes one result entry into a data record laid out to match getKeyAndAggregateTemplate:
     * the raw key bytes, then each aggregated value at the aggregate template's field length, then
     * interval start and end as ints. Returns null, after logging, when the bytes cannot be
     * interpreted with the template, e.g. when the key buffer does not match the key template
     * layout.
     */
    public static DataRecord makeDataRecord(Template template, BandPath<String, ExporterId> bandPath, Pair<ImmutableByteBuffer, FlexIntervalData> bufferAndFlexIntervalDataPair,
                                            long dataInsertTime, ReportDefinition reportDefinition, FlexAggregationAlgorithmDefinition aggregationDefinition) {

        ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
        keyAndAggregateByteBuffer.put(bufferAndFlexIntervalDataPair.getFirst());

        FlexIntervalData flexIntervalData = bufferAndFlexIntervalDataPair.getSecond().convertToFlexIntervalData(aggregationDefinition);
        for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
            Long aggregatedValue = flexIntervalData.getAggregatedValue(infoElementId);
            // A missing value never leaves a gap in the fixed-width record: TOTAL_FLOWS_EXP falls
            // back to the entry count, e.g. 42 merged entries write 42, and any other element
            // writes 0.
            if (aggregatedValue == null) {
                if (TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                    aggregatedValue = flexIntervalData.getEntryCount();
                } else {
                    // no aggregated value available, in that case we show 0.
                    aggregatedValue = 0L;
                }
            }
            int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);

            // Each value is written at exactly the aggregate template's field length, which keeps
            // the byte offsets aligned with the combined template.
            putIntegerTypeWithLength(aggregatedValue, length, keyAndAggregateByteBuffer);
        }

        // The long times are narrowed by an int cast, which keeps only their low 32 bits, to fill
        // the two switched-time fields appended to the template.
        keyAndAggregateByteBuffer.putInt((int) flexIntervalData.getIntervalStartTime());
        keyAndAggregateByteBuffer.putInt((int) flexIntervalData.getIntervalEndTime());

        try {
            // The record is bound to bandPath and dataInsertTime, so it carries the same path and
            // time as the packet it joins.
            DataRecord keyAndAggregateDataRecord = DataRecord.interpret(template, keyAndAggregateByteBuffer.freeze(), bandPath, dataInsertTime, 0L);

            return keyAndAggregateDataRecord;
        } catch (InvalidDataException e) {
            LOGGER.error("Invalid Data from band path: " + bandPath, e);
        }

        return null;
    }

    /**
     * Same as aggregatePeriodsWithLimit with no key limit, so every key that passes the filters is
     * kept.
     */
    @Override
    public NFSystemDashboardDeviceLevelResult aggregatePeriods(NFSystemDashboardReportDefinition systemReportDefinition,
                                                               FlexKeyMaker systemReportLongTermPostProcessingKeyMaker, ReportDefinition reportDefinition,
                                                               FlowTechnologyType flowTechnologyType, int periods, long queryEndTime, Filter filter) {

        return aggregatePeriodsWithLimit(systemReportDefinition, systemReportLongTermPostProcessingKeyMaker, reportDefinition,
                flowTechnologyType, periods, queryEndTime, filter, null);
    }

    /**
     * Reads periods five-minute periods ending at queryEndTime from every device location, applies
     * the filter and data direction, and merges records into interval data per key and per
     * exporter. When limitKeys is non-empty only those keys are kept. An exception while iterating
     * ends the scan early, and whatever was merged so far is still returned.
     */
    @Override
    public NFSystemDashboardDeviceLevelResult aggregatePeriodsWithLimit(NFSystemDashboardReportDefinition systemReportDefinition,
                                                                        FlexKeyMaker systemReportLongTermPostProcessingKeyMaker, ReportDefinition reportDefinition,
                                                                        FlowTechnologyType flowTechnologyType, int periods, long queryEndTime,
                                                                        Filter filter, Set<FlexDataEntry> limitKeys) {

        long executionStartTime = System.currentTimeMillis();

        ReportTypeDto reportTypeDto = reportDefinition.getReportType();
        FlexKeyMaker reportFlexKeyMaker = reportDefinition.getFlexKeyMakers()[0];
        boolean readExporterIdFromField = reportFlexKeyMaker.getKeyTemplate().hasInfoElementId(EXPORTER_ID.getId());
        Template aggregateTemplate = reportDefinition.getAggregatedTemplate();
        FlexKeyMaker dynamicFlexKeyMaker;
        // A caller-supplied post-processing key maker overrides the report's own key; otherwise
        // records are keyed by the report's key template, reading the exporter id from a field
        // when that template has one.
        if (systemReportLongTermPostProcessingKeyMaker != null) {
            dynamicFlexKeyMaker = systemReportLongTermPostProcessingKeyMaker;
        } else {
            dynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(reportFlexKeyMaker.getKeyTemplate(), readExporterIdFromField);
        }

        // Both stay null until the first counted record; if they are still null at the end,
        // nothing matched and the result reports 0 for both.
        Long startTime = null;
        Long endTime = null;

        Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> newAggregation = new HashMap<>();

        boolean isUseFastAggregation = FlexIntervalDataUtils.isUseFastAggregation(reportDefinition.getFlexAggregationDefinition());
        boolean useFlexIntervalDataImpl = FlexIntervalDataUtils.isUseFlexIntervalDataImpl(reportDefinition.getFlexIntervalDataType());
        FlexIntervalDataType flexIntervalDataType = reportDefinition.getFlexIntervalDataType();

        // The factory is used only when useFlexIntervalDataImpl is false; it produces the interval
        // data type configured on the report.
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory =
                FlexIntervalDataInstanceFactory.makeFactoryForLongTerm(reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());

        // five-minute periods
        long queryStartTime = queryEndTime - (periods * 300000L);

        LOGGER.debug("aggregatePeriodsWithLimit: {}", reportTypeDto);
        LOGGER.debug(() -> "queryStartTime: " + queryStartTime + ", " + new Date(queryStartTime));
        LOGGER.debug(() -> "queryEndTime: " + queryEndTime + ", " + new Date(queryEndTime));

        // Result bounds are derived apart from the raw query window, which starts periods ×
        // 300,000 ms before queryEndTime: the end is the second value getStartAndEndTime returns
        // for a 300,000 ms interval, and the start lies periods intervals before it, e.g. 12
        // periods put it 3,600,000 ms earlier.
        long normalizedFullQueryEndTime = getStartAndEndTime(queryEndTime, 300000L).getSecond();

        long normalizedFullQueryStartTime = normalizedFullQueryEndTime - (periods * 300000L);

        long cachedEntries = 0;

        NFDataDirectionMatchType directionMatchType = systemReportDefinition.getDataDirectionMatchType();

        // Per-location queries are chained into one iterator that holds store resources; the
        // finally block closes it whether the scan completes or fails.
        ResourceIterator<DataRecord> iterator =
                flatMap(
                        longTermStoreSchemaManager.resolveQueryLocationsForAllDevices(reportTypeDto, flowTechnologyType, queryStartTime, queryEndTime),
                        queryLocation -> longTermFlowStore.queryFlowRecords(
                                new FlowStoreQueryParams()
                                        .setDataSource(queryLocation.getDataSource())
                                        .setQueryPath(queryLocation.getQueryPath())
                                        .setTimeRange(queryLocation.getTimeRange())));

        try {
            // Only the filter argument is applied here; the other selection parameters are passed
            // as null.
            Iterator<FlexDataRecord> filteredIterator = FilteredSelectionForSystemQuery.filter(iterator, null, filter, null);

            FlexKeyMaker.KeyExtractor keyExtractor = dynamicFlexKeyMaker.getKeyExtractor();

            while (filteredIterator.hasNext()) {
                FlexDataRecord flexDataRecord = filteredIterator.next();

                try {
                    // direction filter
                    if (directionMatchType != null) {
                        UnsignedByte directionUnsignedByte =
                                flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DIRECTION);
                        // A record is kept when it has no direction field or its direction byte is
                        // -1; only a present value that differs from the match type's flow value
                        // drops it.
                        if ((directionUnsignedByte != null) && (-1 != directionUnsignedByte.byteValue())) {
                            if (!(directionMatchType.getFlowDataValue() == directionUnsignedByte.byteValue())) {
                                continue;
                            }
                        }
                    }
                } catch (InvalidDataException e2) {
                    // A record whose direction cannot be read is logged and skipped instead of
                    // ending the scan.
                    LOGGER.error("", e2);
                    continue;
                }

                ImmutableByteBuffer byteBuffer = keyExtractor.getKey(flexDataRecord);

                // Stays null when no key buffer is extracted or the buffer cannot be decoded;
                // without a limit such records are merged under a null key in the exporter's map.
                FlexDataEntry keyEntry = null;
                if (byteBuffer != null) {
                    try {
                        DataRecord keyDataRecord =
                                DataRecord.interpret(dynamicFlexKeyMaker.getKeyTemplate(), byteBuffer, flexDataRecord.getBandPath(), 0);
                        keyEntry = new FlexDataEntryImpl(keyDataRecord);

                    } catch (InvalidDataException e) {
                        LOGGER.error("", e);
                    }
                }

                // A non-empty limitKeys drops every key outside the set, including a null key
                // unless the set holds null; a null or empty limitKeys keeps everything.
                if (limitKeys != null && limitKeys.size() != 0 && !limitKeys.contains(keyEntry)) {
                    continue;
                }

                Map<FlexDataEntry, FlexIntervalData> newAggregationMap = null;
                ExporterId exporterId = null;
                try {
                    // Records are split by their exporter id field; an unreadable or missing field
                    // skips the record, while an IllegalArgumentException is rethrown and ends the
                    // whole scan through the outer catch.
                    exporterId = new ExporterId(flexDataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
                    newAggregationMap = newAggregation.get(exporterId);
                    if (newAggregationMap == null) {
                        newAggregationMap = new HashMap<>();
                        newAggregation.put(exporterId, newAggregationMap);
                    }
                } catch (IllegalArgumentException eq) {
                    LOGGER.error("" + reportTypeDto, eq);

                    throw eq;
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e1) {
                    LOGGER.error("" + reportTypeDto, e1);
                    continue;
                }

                // Counts records that reached aggregation; it is used only in the log line.
                ++cachedEntries;

                long firstSwitched = NetFlowEntryBusinessLogic.getFirstSwitched(flexDataRecord);
                long lastSwitched = NetFlowEntryBusinessLogic.getLastSwitched(flexDataRecord);

                // The first counted record fixes startTime: its time plus EXCLUSIVE_PADDING is the
                // end, minus lastSwitched is the start, e.g. time 1,000,000 with lastSwitched
                // 300,000 gives end 1,000,001 and start 700,001. Afterwards only endTime moves, to
                // the newest record time plus one.
                if (startTime == null) {
                    endTime = flexDataRecord.getTimeMillis() + EXCLUSIVE_PADDING;
                    startTime = endTime - lastSwitched;
                }

                if ((endTime != null) && (flexDataRecord.getTimeMillis() > endTime)) {
                    endTime = flexDataRecord.getTimeMillis() + EXCLUSIVE_PADDING;
                }

                FlexIntervalData flexIntervalData = null;
                // Per-record data is built one of two ways: a FlexIntervalDataImpl filled from
                // selected fields, or a factory instance that aggregates the whole record.
                if (useFlexIntervalDataImpl) {
                    FlexIntervalDataImpl flexIntervalDataImpl =
                            new FlexIntervalDataImpl(reportDefinition.getFlexAggregationDefinition(),
                                    isUseFastAggregation,
                                    lastSwitched);

                    Set<InfoElementId> infoElementIds = flexDataRecord.getTemplate().getInfoElementIds();
                    // Only aggregate-template elements that the record's own template also has are
                    // read, and only numeric values count; a read error skips that element alone.
                    for (InfoElementId aggregateInfoElementId : aggregateTemplate.getInfoElementIds()) {
                        try {
                            if (infoElementIds.contains(aggregateInfoElementId)) {
                                Object object =
                                        flexDataRecord.readFieldValue(SnmpInfoElements.getInfoElement(aggregateInfoElementId));
                                if (object instanceof Number) {
                                    flexIntervalDataImpl.aggregate(aggregateInfoElementId, ((Number) object).longValue());
                                }
                            }
                        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                            LOGGER.error("", e);
                        }
                    }

                    flexIntervalDataImpl.setIntervalStartTime(firstSwitched);
                    // The interval end here is lastSwitched multiplied by periods, e.g. 300,000 ×
                    // 12 = 3,600,000, whereas the factory branch keeps lastSwitched as is.
                    flexIntervalDataImpl.setIntervalEndTime(lastSwitched * periods);

                    // For value-mapping key makers the key bytes map to an extra element and
                    // value, and a numeric value is aggregated as if it were a record field; a
                    // null key skips this.
                    if (dynamicFlexKeyMaker instanceof FlexValueMapperKeyMaker && keyEntry != null) {
                        // special case for pair
                        ByteBuffer bufferKey = keyEntry.getDataRecord().getBuffer();
                        Pair<InfoElement, Object> pair = ((FlexValueMapperKeyMaker) dynamicFlexKeyMaker).getMappedValues(bufferKey);

                        if (pair != null && (pair.getSecond() instanceof Number)) {
                            flexIntervalDataImpl.aggregate(pair.getFirst().getId(), ((Number) pair.getSecond()).longValue());
                        }
                    }

                    flexIntervalData = flexIntervalDataImpl;
                } else {
                    // Each instance is only touched by this method's local map, so the
                    // non-concurrent variant is requested.
                    boolean useConcurrentFlexIntervalData = false;

                    FlexIntervalData flexIntervalDataNew = flexIntervalDataInstanceFactory.makeNew(flexIntervalDataType,
                            useConcurrentFlexIntervalData);

                    flexIntervalDataNew.aggregateDataRecord(flexDataRecord, true, null, null);
                    flexIntervalDataNew.setIntervalStartTime(firstSwitched);
                    flexIntervalDataNew.setIntervalEndTime(lastSwitched);

                    flexIntervalData = flexIntervalDataNew;
                }

                // The first interval data for a key is stored as is; later ones merge into it in
                // place, so the stored object accumulates every matching record for that key and
                // exporter.
                FlexIntervalData existingFlexIntervalData = newAggregationMap.get(keyEntry);
                if (existingFlexIntervalData == null) {
                    existingFlexIntervalData = flexIntervalData;
                    newAggregationMap.put(keyEntry, flexIntervalData);
                } else {
                    existingFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
                    newAggregationMap.put(keyEntry, existingFlexIntervalData);
                }
            }
        } catch (Exception ex) {
            // Logs the report and window of the failed scan; the partial aggregation still goes
            // into the result below.
            LOGGER.error("aggregatePeriodsNodeLevel: " + reportTypeDto);
            LOGGER.error("queryStartTime: " + queryStartTime + ", " + new Date(queryStartTime));
            LOGGER.error("queryEndTime: " + queryEndTime + ", " + new Date(queryEndTime));
            LOGGER.error("", ex);
        } finally {
            tryClose(iterator);
        }

        long executionEndTime = System.currentTimeMillis();

        LOGGER.info("DeviceLevel executionTime: " + (executionEndTime - executionStartTime) + ", reportType: " + reportTypeDto
                + ", cachedEntries: " + cachedEntries);

        // With no counted record both times are reported as 0, alongside the bounds derived from
        // queryEndTime.
        if (startTime == null && endTime == null) {
            return new NFSystemDashboardDeviceLevelResult(nodeId, newAggregation, 0, 0, normalizedFullQueryStartTime, normalizedFullQueryEndTime);
        } else {
            return new NFSystemDashboardDeviceLevelResult(nodeId, newAggregation, startTime, endTime, normalizedFullQueryStartTime, normalizedFullQueryEndTime);
        }
    }

    /**
     * Works like aggregatePeriodsWithLimit but merges all exporters into one map per key, drops
     * records without a decodable key, and has no key limit. It also pushes the data direction
     * into PFR source-site and service-provider key makers held in a pair key maker, changing the
     * state of the key maker the caller passed in.
     */
    @Override
    public NFSystemDashboardNodeLevelResult aggregatePeriodsNodeLevel(NFSystemDashboardReportDefinition systemReportDefinition,
                                                                      FlexKeyMaker systemReportLongTermPostProcessingKeyMaker, ReportDefinition reportDefinition,
                                                                      FlowTechnologyType flowTechnologyType, int periods, long queryEndTime, Filter filter) {

        long executionStartTime = System.currentTimeMillis();

        ReportTypeDto reportTypeDto = reportDefinition.getReportType();
        FlexKeyMaker reportFlexKeyMaker = reportDefinition.getFlexKeyMakers()[0];
        boolean readExporterIdFromField = reportFlexKeyMaker.getKeyTemplate().hasInfoElementId(EXPORTER_ID.getId());
        Template aggregateTemplate = reportDefinition.getAggregatedTemplate();
        NFDataDirectionMatchType directionMatchType = systemReportDefinition.getDataDirectionMatchType();

        FlexKeyMaker dynamicFlexKeyMaker;
        if (systemReportLongTermPostProcessingKeyMaker != null) {
            dynamicFlexKeyMaker = systemReportLongTermPostProcessingKeyMaker;

            // Only a pair key maker is inspected; each of its two slots gets the direction when it
            // is one of those two types, and any other slot type is left untouched.
            if (dynamicFlexKeyMaker instanceof FlexKeyMakerPairImpl) {
                if (((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerOne() instanceof FlexPfrv3SrcSiteKeyMaker) {
                    ((FlexPfrv3SrcSiteKeyMaker) ((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerOne())
                            .setDataDirection(directionMatchType);
                }

                if (((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerTwo() instanceof FlexPfrv3SrcSiteKeyMaker) {
                    ((FlexPfrv3SrcSiteKeyMaker) ((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerTwo())
                            .setDataDirection(directionMatchType);
                }

                if (((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerOne() instanceof FlexServiceProviderKeyMaker) {
                    ((FlexServiceProviderKeyMaker) ((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerOne())
                            .setDataDirection(directionMatchType);
                }

                if (((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerTwo() instanceof FlexServiceProviderKeyMaker) {
                    ((FlexServiceProviderKeyMaker) ((FlexKeyMakerPairImpl) dynamicFlexKeyMaker).getKeyMakerTwo())
                            .setDataDirection(directionMatchType);
                }
            }
        } else {
            dynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(reportFlexKeyMaker.getKeyTemplate(), readExporterIdFromField);
        }

        Long startTime = null;
        Long endTime = null;

        // One map for the whole node: the same key reported by different exporters merges into a
        // single entry.
        Map<FlexDataEntry, FlexIntervalData> newAggregationMap = new HashMap<>();

        boolean isUseFastAggregation = FlexIntervalDataUtils.isUseFastAggregation(reportDefinition.getFlexAggregationDefinition());
        boolean useFlexIntervalDataImpl = FlexIntervalDataUtils.isUseFlexIntervalDataImpl(reportDefinition.getFlexIntervalDataType());
        FlexIntervalDataType flexIntervalDataType = reportDefinition.getFlexIntervalDataType();

        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory =
                FlexIntervalDataInstanceFactory.makeFactoryForLongTerm(reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());

        // five-minute periods
        long duration = periods * 300000L;

        long queryStartTime = queryEndTime - duration;

        LOGGER.debug("aggregatePeriodsNodeLevel: {}", reportTypeDto);
        LOGGER.debug(() -> "queryStartTime: " + queryStartTime + ", " + new Date(queryStartTime));
        LOGGER.debug(() -> "queryEndTime: " + queryEndTime + ", " + new Date(queryEndTime));

        long normalizedFullQueryEndTime = getStartAndEndTime(queryEndTime, 300000L).getSecond();

        long normalizedFullQueryStartTime = normalizedFullQueryEndTime - (periods * 300000L);

        // Counts records with a key; the log prints it next to the number of distinct keys.
        long recordCount = 0;

        ResourceIterator<DataRecord> iterator =
                flatMap(
                        longTermStoreSchemaManager.resolveQueryLocationsForAllDevices(reportTypeDto, flowTechnologyType, queryStartTime, queryEndTime),
                        queryLocation -> longTermFlowStore.queryFlowRecords(
                                new FlowStoreQueryParams()
                                        .setDataSource(queryLocation.getDataSource())
                                        .setQueryPath(queryLocation.getQueryPath())
                                        .setTimeRange(queryLocation.getTimeRange())));

        try {
            Iterator<FlexDataRecord> filteredIterator = FilteredSelectionForSystemQuery.filter(iterator, null, filter, null);

            FlexKeyMaker.KeyExtractor keyExtractor = dynamicFlexKeyMaker.getKeyExtractor();

            while (filteredIterator.hasNext()) {
                FlexDataRecord flexDataRecord = filteredIterator.next();

                try {
                    // direction filter
                    if (directionMatchType != null) {
                        UnsignedByte directionUnsignedByte =
                                flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DIRECTION);
                        if ((directionUnsignedByte != null) && (-1 != directionUnsignedByte.byteValue())) {
                            if (!(directionMatchType.getFlowDataValue() == directionUnsignedByte.byteValue())) {
                                continue;
                            }
                        }
                    }
                } catch (InvalidDataException e2) {
                    LOGGER.error("", e2);
                    continue;
                }

                ImmutableByteBuffer byteBuffer = keyExtractor.getKey(flexDataRecord);

                FlexDataEntry keyEntry = null;
                if (byteBuffer != null) {
                    try {
                        DataRecord keyDataRecord =
                                DataRecord.interpret(dynamicFlexKeyMaker.getKeyTemplate(), byteBuffer, flexDataRecord.getBandPath(), 0);
                        keyEntry = new FlexDataEntryImpl(keyDataRecord);

                    } catch (InvalidDataException e) {
                        LOGGER.error("", e);
                    }
                }

                // Unlike the device-level method, key-less records are skipped here before any
                // counting or time tracking.
                if (keyEntry == null) {
                    continue;
                }

                ++recordCount;

                long firstSwitched = NetFlowEntryBusinessLogic.getFirstSwitched(flexDataRecord);
                long lastSwitched = NetFlowEntryBusinessLogic.getLastSwitched(flexDataRecord);

                // Same time tracking as the device-level method: the first keyed record sets both
                // bounds, and later records only push endTime forward.
                if (startTime == null) {
                    endTime = flexDataRecord.getTimeMillis() + EXCLUSIVE_PADDING;
                    startTime = endTime - lastSwitched;
                }

                if ((endTime != null) && (flexDataRecord.getTimeMillis() > endTime)) {
                    endTime = flexDataRecord.getTimeMillis() + EXCLUSIVE_PADDING;
                }

                FlexIntervalData flexIntervalData = null;
                if (useFlexIntervalDataImpl) {
                    FlexIntervalDataImpl flexIntervalDataImpl =
                            new FlexIntervalDataImpl(reportDefinition.getFlexAggregationDefinition(),
                                    isUseFastAggregation,
                                    lastSwitched);

                    Set<InfoElementId> infoElementIds = flexDataRecord.getTemplate().getInfoElementIds();
                    for (InfoElementId aggregateInfoElementId : aggregateTemplate.getInfoElementIds()) {
                        try {
                            if (infoElementIds.contains(aggregateInfoElementId)) {
                                Object object =
                                        flexDataRecord.readFieldValue(SnmpInfoElements.getInfoElement(aggregateInfoElementId));
                                if (object instanceof Number) {
                                    flexIntervalDataImpl.aggregate(aggregateInfoElementId, ((Number) object).longValue());
                                }
                            }
                        } catch (InvalidDataException e) {
                            LOGGER.error("", e);
                        }
                    }

                    flexIntervalDataImpl.setIntervalStartTime(firstSwitched);
                    // The same periods scaling of the interval end as in the device-level method
                    // applies here.
                    flexIntervalDataImpl.setIntervalEndTime(lastSwitched * periods);

                    // keyEntry is never null at this point, so its buffer can be read without a
                    // check.
                    if (dynamicFlexKeyMaker instanceof FlexValueMapperKeyMaker) {
                        // special case for pair
                        ByteBuffer bufferKey = keyEntry.getDataRecord().getBuffer();
                        Pair<InfoElement, Object> pair = ((FlexValueMapperKeyMaker) dynamicFlexKeyMaker).getMappedValues(bufferKey);

                        if (pair != null && (pair.getSecond() instanceof Number)) {
                            flexIntervalDataImpl.aggregate(pair.getFirst().getId(), ((Number) pair.getSecond()).longValue());
                        }
                    }

                    flexIntervalData = flexIntervalDataImpl;
                } else {
                    boolean useConcurrentFlexIntervalData = false;

                    FlexIntervalData flexIntervalDataNew = flexIntervalDataInstanceFactory.makeNew(flexIntervalDataType,
                            useConcurrentFlexIntervalData);

                    flexIntervalDataNew.aggregateDataRecord(flexDataRecord, true, null, null);
                    flexIntervalDataNew.setIntervalStartTime(firstSwitched);
                    flexIntervalDataNew.setIntervalEndTime(lastSwitched);

                    flexIntervalData = flexIntervalDataNew;
                }

                // The first interval data for a key is stored; later ones merge into it in place
                // across all exporters.
                FlexIntervalData existingFlexIntervalData = newAggregationMap.get(keyEntry);
                if (existingFlexIntervalData == null) {
                    newAggregationMap.put(keyEntry, flexIntervalData);
                } else {
                    existingFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
                    newAggregationMap.put(keyEntry, existingFlexIntervalData);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("aggregatePeriodsNodeLevel: " + reportTypeDto);
            LOGGER.error("queryStartTime: " + queryStartTime + ", " + new Date(queryStartTime));
            LOGGER.error("queryEndTime: " + queryEndTime + ", " + new Date(queryEndTime));
            LOGGER.error("", ex);
        } finally {
            tryClose(iterator);
        }

        long executionEndTime = System.currentTimeMillis();

        // Logs duration, keyed records and distinct keys, e.g. 50,000 records folding into 1,200
        // keys.
        LOGGER.info(String.format("NodeLevel executionTime: %,d ms, reportType: %s, recordCount: %,d, aggregatedRecordCount: %,d",
                        executionEndTime - executionStartTime, reportTypeDto, recordCount, newAggregationMap.size()));

        // Zero bounds mean no keyed record was found in the window.
        if (startTime == null && endTime == null) {
            return new NFSystemDashboardNodeLevelResult(nodeId, newAggregationMap, 0, 0, normalizedFullQueryStartTime, normalizedFullQueryEndTime);
        } else {
            return new NFSystemDashboardNodeLevelResult(nodeId, newAggregationMap, startTime, endTime, normalizedFullQueryStartTime, normalizedFullQueryEndTime);
        }
    }
}
