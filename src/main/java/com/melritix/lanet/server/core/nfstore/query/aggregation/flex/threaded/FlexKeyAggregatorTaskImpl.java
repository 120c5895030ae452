/*
 * Folds flow data records into per-key interval data held in maps shared through the result
 * processor. Both `aggregate` overloads reduce their input to an iterator of records and pass it
 * to `processFlexDataRecords`; one of them first runs the system-query filters. That loop drops
 * records by technology type and report validation, builds keys for every dataset, and adds each
 * record to the interval data for its key, capping each map at `NFJobUtils.MAX_AGGREGATION_SIZE`.
 * After the loop it sends the distinct templates and the sampling flags to the metadata processor.
 * `cancel` stops the loop between records, and only the test-built instance returns a result
 * object.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.MultiKeyFlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalConcurrentDataImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredSelectionForSystemQuery;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregatorTaskImpl implements Cancellable<FlexKeyAggregatorResult>, FlexKeyAggregatorTask {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throttled warning loggers keyed by report name and shared by all instances.
     * `computeIfAbsent` makes at most one per report name, so limit warnings for the same report
     * from any task share one five-minute throttle.
     */
    private static final Map<String, MsgLogger> aggregateLimitLoggerMap = new ConcurrentHashMap<>();

    /**
     * Built once from all technology type definitions, with the UNKNOWN definition as fallback. It
     * is consulted only when `isOnlyUnknown` is set.
     */
    private static final FlowTechnologyTypeEntryMatcher FLOW_TECH_MATCHER = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    
    /**
     * Metadata placed into returned results; the real metadata for a run goes through the result
     * processor's `FlexMetadataProcessor` instead.
     */
    private static final FlexMetadata EMPTY_FLEX_METADATA = new FlexMetadata();


    /**
     * Cleared by `cancel` and read once before each record, so cancelling takes effect between
     * records and never part-way through one.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);

    /**
     * Supplies the output maps and the metadata processor; every aggregate call writes into the
     * same maps it returns.
     */
    private final FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor;

    /**
     * True only for instances made by `makeTestFlexKeyAggregatorTaskImpl`; it decides whether
     * `processFlexDataRecords` builds a result or returns null.
     */
    private final boolean returnFlexKeyAggregatorResult;
    
    /**
     * When null, no sampler lookup is made and the sampler multiplier is null for every record.
     */
    private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;

    /**
     * 
     * @param flexKeyAggregatorResultProcessor
     * @param flowSamplerMap
     *      ImmutableMap<FlowSampler, SamplerRatios>
     *      this parameter can be null
     */
    public FlexKeyAggregatorTaskImpl(FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor, ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap) {
        ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
        this.flexKeyAggregatorResultProcessor = flexKeyAggregatorResultProcessor;
        this.flowSamplerMap = flowSamplerMap;
        this.returnFlexKeyAggregatorResult = false;
    }

    public FlexKeyAggregatorTaskImpl(FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor) {
        ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
        this.flexKeyAggregatorResultProcessor = flexKeyAggregatorResultProcessor;
        this.returnFlexKeyAggregatorResult = false;
        flowSamplerMap = null;
    }

    private FlexKeyAggregatorTaskImpl(FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor, boolean returnFlexKeyAggregatorResult) {
        ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
        this.flexKeyAggregatorResultProcessor = flexKeyAggregatorResultProcessor;
        this.returnFlexKeyAggregatorResult = returnFlexKeyAggregatorResult;
        flowSamplerMap = null;
    }

    
    /**
     * The only path that sets `returnFlexKeyAggregatorResult` to true, so only instances made here
     * return a result object.
     */
    static FlexKeyAggregatorTaskImpl makeTestFlexKeyAggregatorTaskImpl(FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor) {
        return new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor, true);
    }

    /**
     * Aggregates the records exactly as given: no filter, template filter or interface map is
     * applied, unlike the overriding overload.
     */
    public FlexKeyAggregatorResult aggregate(NodeId nodeId, List<FlexDataRecord> dataRecords, long startTime, long endTime, FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
            ReportDefinition reportDefinition, boolean isOnlyUnknown, boolean isAndProcessing, boolean useReportFlowValidator, boolean isUsingLongTermStore,
            FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory) {

        Iterator<FlexDataRecord> selectionIter = dataRecords.iterator();

        return processFlexDataRecords(selectionIter, nodeId, startTime, endTime, flexKeyMakerFilterPairs, reportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator,
                isUsingLongTermStore, flexIntervalDataInstanceFactory);
    }

    @Override
    public FlexKeyAggregatorResult aggregate(NodeId nodeId, List<DataRecord> dataRecords, FlexKeyAggregatorBinId binId, long startTime, long endTime,
            FlexKeyMakerFilterPairs flexKeyMakerFilterPairs, TemplateFilter templateFilter, Filter filter, TimeFilter timeFilter,
            DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap, ReportDefinition reportDefinition, boolean isOnlyUnknown,
            boolean isAndProcessing, boolean useReportFlowValidator, boolean isUsingLongTermStore, FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
            LiveActionPerformanceInfoService performanceInfoService) {

        // Runs the raw records through the query filter, template filter and device-to-interface
        // map before aggregation; the second argument is passed as null.
        Iterator<FlexDataRecord> selectionIter = FilteredSelectionForSystemQuery.filter(dataRecords.iterator(), null, filter, templateFilter, deviceTointerfaceInfoMap);

        return processFlexDataRecords(selectionIter, nodeId, startTime, endTime, flexKeyMakerFilterPairs, reportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator,
                isUsingLongTermStore, flexIntervalDataInstanceFactory);
    }

    /**
     * Core loop shared by both overloads. It writes into the processor's maps and metadata and
     * returns null unless this is a test instance.
     */
    private FlexKeyAggregatorResult processFlexDataRecords(Iterator<FlexDataRecord> selectionIter, NodeId nodeId, long startTime, long endTime,
            FlexKeyMakerFilterPairs flexKeyMakerFilterPairs, ReportDefinition reportDefinition, boolean isOnlyUnknown, boolean isAndProcessing, boolean useReportFlowValidator,
            boolean isUsingLongTermStore, FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory) {

        final long start = System.currentTimeMillis();
        
        // One map per dataset under AND processing; otherwise only the map at index 0 is ever read
        // or written.
        List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList = flexKeyAggregatorResultProcessor.getOverallAggregateDataList();
        FlexMetadataProcessor metadataProcessor = flexKeyAggregatorResultProcessor.getFlexMetadataProcessor();

        // The validator is fetched only when requested; a null validator means records skip that
        // check.
        ReportFlowValidator reportFlowValidator = useReportFlowValidator ? reportDefinition.getReportFlowValidator() : null;
        ReportTypeDto reportType = reportDefinition.getReportType();

        int datasetCount = flexKeyMakerFilterPairs.pairsSize();
        // The interval length in milliseconds given to `getFlexIntervalData` for each key looked
        // up, for example 60000 for a one-minute window.
        long duration = endTime - startTime;

        long filteredDataRecordCount = 0;
        // A set, so each distinct bare template reaches the metadata processor once per call,
        // however many records share it.
        Set<BareTemplate> flexMetadataTemplates = new HashSet<>();

        // Precomputes, per dataset index, the (key maker, extractor) pairs and that dataset's
        // filter, so the record loop does no lookups. A `MultiKeyFlexKeyMaker` expands to its
        // inner makers: with two inner makers the dataset gets two pairs, and one record can feed
        // two keys in the same map.
        List<ImmutablePair<List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>>, Filter>> keyMakersExtractorsFilters = new ArrayList<>();
        for (int datasetIndex = 0; datasetIndex < datasetCount; datasetIndex++) {

            FlexKeyMaker flexKeyMaker = flexKeyMakerFilterPairs.getFlexKeyMaker(datasetIndex);
            List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>> keyMakersExtractors = new ArrayList<>();
            if ( flexKeyMaker instanceof MultiKeyFlexKeyMaker) {
                for( FlexKeyMaker innerKeyMaker : ((MultiKeyFlexKeyMaker) flexKeyMaker).getKeyMakers() ) {
                    keyMakersExtractors.add(new ImmutablePair<>(innerKeyMaker, innerKeyMaker.getKeyExtractor()));
                }
            } else {
                keyMakersExtractors.add(new ImmutablePair<>(flexKeyMaker, flexKeyMaker.getKeyExtractor()));
            }
            Filter flexKeyMakerFilter = flexKeyMakerFilterPairs.getFlexKeyMakerFilter(datasetIndex);
            keyMakersExtractorsFilters.add(new ImmutablePair<>(keyMakersExtractors, flexKeyMakerFilter));
        }

        // Concurrent interval data is always requested; the supplier is passed to
        // `getFlexIntervalData` together with the report's interval data type.
        final boolean useConcurrentFlexIntervalData = true;
        FlexIntervalDataType flexIntervalDataType = reportDefinition.getFlexIntervalDataType();
        final java.util.function.Supplier<FlexIntervalData> flexIntervalDataFactory = () -> flexIntervalDataInstanceFactory.makeNew(flexIntervalDataType, useConcurrentFlexIntervalData);

        // Becomes true once any record resolves a non-null sampler multiplier.
        // `samplerMultiplierUsed` is a shared flag passed to `aggregateDataRecord` and read after
        // the loop.
        boolean flowsSampled = false;
        MutableBoolean samplerMultiplierUsed = new MutableBoolean();
        
        while (selectionIter.hasNext() && runProcess.get()) {

            FlexDataRecord flexDataRecord = selectionIter.next();

            // With `isOnlyUnknown`, only records whose technology type resolves to UNKNOWN go on.
            if (isOnlyUnknown && FLOW_TECH_MATCHER.getType(flexDataRecord).getTechnologyType() != FlowTechnologyType.UNKNOWN) {
                continue;
            }

            if (reportFlowValidator != null && !reportFlowValidator.isFlowValid(flexDataRecord)) {
                continue;
            }

            // Counted after the record-level checks but before dataset filters and the size cap,
            // so a counted record may add to no map at all.
            filteredDataRecordCount++;
            
            // Null when there is no sampler map; otherwise whatever `getSampler` resolves for this
            // record.
            Integer samplerMultiplier = flowSamplerMap != null ? FlowSamplerResolver.getSampler(flexDataRecord, flowSamplerMap) : null;
            flowsSampled |= samplerMultiplier != null;

            for (int datasetIndex = 0; datasetIndex < datasetCount; datasetIndex++) {

                // Without AND processing every dataset writes into map 0. For example, with three
                // datasets and `isAndProcessing` false, all three passes share
                // `aggregateDataList.get(0)`.
                Map<ImmutableByteBuffer, FlexIntervalData> aggregateData = (isAndProcessing) ? aggregateDataList.get(datasetIndex) : aggregateDataList.get(0);
                // A full map takes nothing more from this record, not even updates to existing
                // keys. The check is made once before the inner loop, so a record may still add
                // one new key per inner key maker.
                if (aggregateData.size() < NFJobUtils.MAX_AGGREGATION_SIZE) {

                    ImmutablePair<List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>>, Filter> keyMakersExtractorsFilter = keyMakersExtractorsFilters.get(datasetIndex);
                    Filter flexKeyMakerFilter = keyMakersExtractorsFilter.getSecond();
                    // A null dataset filter accepts every record.
                    if (flexKeyMakerFilter == null || flexKeyMakerFilter.accept(flexDataRecord)) {

                        List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>> keyMakersExtractors = keyMakersExtractorsFilter.getFirst();
                        for (ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor> keyMakerExtractor : keyMakersExtractors) {
                            FlexKeyMaker flexKeyMaker = keyMakerExtractor.getFirst();

                            if (!flexKeyMaker.isSupported(flexDataRecord)) {
                                continue;
                            }

                            // A null key means this extractor could not build a key from the
                            // record, so that key maker contributes nothing.
                            ImmutableByteBuffer keyByteBuffer = FlexIntervalDataAggregator.extractKey(keyMakerExtractor.getSecond(), null, flexDataRecord);
                            if (keyByteBuffer == null) {
                                continue;
                            }

                            FlexIntervalData flexIntervalData = FlexIntervalDataAggregator.getFlexIntervalData(keyByteBuffer, flexKeyMaker, aggregateData, duration, flexIntervalDataFactory);
                            // Entry counts are kept here only outside long-term store mode; in
                            // that mode the flag is instead passed to `aggregateDataRecord` in the
                            // default branch.
                            if( !isUsingLongTermStore ) {                            
                                flexIntervalData.addEntryCount();
                            }

                            // The report type picks what is folded in. The popularity and wireless
                            // cases add only dissemination values and never call
                            // `aggregateDataRecord`, so their keys get just the entry count and
                            // those values.
                            switch (reportType) {
                                // Adds the record's destination IPv4 address; records with no
                                // address or no IPv4 address add nothing here.
                                case SRC_ADDRESS_POPULARITY : {
                                    
                                    IpAddress address = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
                                    if (address != null && address.getIpv4Address() != null) {
                                        
                                        // Only these two concrete types are handled. Any other
                                        // `FlexIntervalData` implementation reaching the else
                                        // branch would fail the cast with a `ClassCastException`.
                                        if( flexIntervalData instanceof FlexIntervalConcurrentDataImpl ) {
                                            final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                            flexIntervalConcurrentData.addDisseminationValue(address.getIpv4Address().getValue());
                                            
                                        } else {
                                            final FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                            flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                        }
                                    }
                                    break;
                                }
                                // Mirror of the case above, adding the source IPv4 address
                                // instead.
                                case DST_ADDRESS_POPULARITY : {
                                    IpAddress address = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
                                    if (address != null && address.getIpv4Address() != null) {
                                        
                                        if( flexIntervalData instanceof FlexIntervalConcurrentDataImpl ) {
                                            final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                            flexIntervalConcurrentData.addDisseminationValue(address.getIpv4Address().getValue());
                                            
                                        } else {
                                            final FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                            flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                        }
                                        
                                    }
                                    break;
                                }
                                case WIRELESS_ACCESS_POINT_CLIENT :
                                case WIRELESS_SSID_CLIENT :{
                                    try {
                                        // The MAC field is looked up by the record template's flow
                                        // version before being read from the record.
                                        InfoElement<MacAddress> macIE = (InfoElement<MacAddress>) SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);
                                        MacAddress clientMac = flexDataRecord.readFieldValue(macIE);
                                        if( flexIntervalData instanceof FlexIntervalConcurrentDataImpl ) {
                                            final FlexIntervalConcurrentDataImpl flexIntervalConcurrentData = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                            flexIntervalConcurrentData.addDisseminationValue(clientMac);
                                            
                                        } else {
                                            final FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                            flexIntervalDataImpl.addDisseminationValue(clientMac);
                                        }
                                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                                        LOGGER.error("unable to read mac address", e);
                                    }
                                    break;
                                }
                                default : {
                                    // General aggregation, which receives the record's sampler
                                    // multiplier (possibly null) and the shared flag it may set.
                                    flexIntervalData.aggregateDataRecord(flexDataRecord, isUsingLongTermStore, samplerMultiplier, samplerMultiplierUsed);
                                }
                            }
                        }
                    }
                }
            }

            // Recorded for every record that passed the record-level checks, even if no dataset
            // accepted it or every map was full.
            flexMetadataTemplates.add(flexDataRecord.getTemplate().getBareTemplate());
        }
        
        // Checked once after the loop: if any map reached the cap, a warning is logged, throttled
        // per report name to one per five minutes.
        if (isAggregationSizeReached(aggregateDataList, NFJobUtils.MAX_AGGREGATION_SIZE)) {

            MsgLogger aggregateLimitLogger = aggregateLimitLoggerMap.computeIfAbsent(reportDefinition.getReportName(),
                    k -> Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN,
                            "Aggregated data size reached max limit of %s for report %s on node %s with start time %s and end time %s.", Duration.ofMinutes(5).toMillis()));

            aggregateLimitLogger.log(NFJobUtils.MAX_AGGREGATION_SIZE, reportDefinition.getReportName(), nodeId, new Date(startTime), new Date(endTime));
        }

        // Sends each distinct template seen in this call to the metadata processor.
        flexMetadataTemplates.forEach(metadataProcessor::process);

        // Sampling flags are pushed once per call, after all records are processed.
        metadataProcessor.updateFlowsSampled(flowsSampled);
        metadataProcessor.updateSamplerMultiplierUsed( samplerMultiplierUsed.get());
        
        if( returnFlexKeyAggregatorResult ) {
            long end = System.currentTimeMillis();
            long executionTime = end - start;
            // The filtered record count fills two count slots, and the metadata passed is the
            // empty placeholder. The execution time is milliseconds since `start`.
            return new FlexKeyAggregatorResult(nodeId, aggregateDataList, EMPTY_FLEX_METADATA, filteredDataRecordCount, filteredDataRecordCount, 0L, executionTime);
        } else {
            // Non-test instances return null; callers read the aggregated maps from the result
            // processor.
            return null;
        }        
    }

    /**
     * Only flips the flag: a running loop stops before its next record, and whatever was already
     * aggregated stays in the shared maps.
     */
    @Override
    public void cancel() {
        runProcess.set(false);
        LOGGER.debug("cancelling aggregator, {}", () -> runProcess.get());
    }

    /**
     * Returns null and does no aggregation; work is done only through the `aggregate` methods.
     */
    @Override
    public FlexKeyAggregatorResult call() throws Exception {
        return null;
    }

    /**
     * True as soon as any map holds at least `size` entries. An empty list gives false, and a null
     * list is rejected by `checkNull`.
     */
    private static boolean isAggregationSizeReached(List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList, int size) {
        ValidationUtils.checkNull(aggregateDataList);

        for (Map<ImmutableByteBuffer, FlexIntervalData> dataMap : aggregateDataList) {
            if (dataMap.size() >= size) {
                return true;
            }
        }

        return false;
    }
}
