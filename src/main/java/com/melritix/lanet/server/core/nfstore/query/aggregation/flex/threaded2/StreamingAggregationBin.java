package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.service.Sid;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.PreaggregationDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.field.BuiltFieldExtractors;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCacheType;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorContext;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorResolver;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldKeyMaker;
import com.melritix.lanet.common.core.netflow.report.field.ResolvedFieldExtractors;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.distribution.flow.NodeFlowUtils;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.Pfrv3FieldsToLaSemanticsMapper;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A data "bin" based on a time range and set of reports to process.  Records submitted to the bin are collected into batches, and each batch is passed
 * to an aggregator per report, which dispatches aggregation tasks to the shared executor.  The partial aggregations are collected into one result per report.
 * </p>
 * <p>
 * Facilities used by the aggregation:
 * <ul>
 * <li>{@link AggregationResult} and its implementations hold the aggregated data</li>
 * <li>{@link AggregationTaskDispatcher} and its implementations handle task assignment and thread coordination</li>
 * <li>{@link AggregationTaskFactory} creates an {@link AggregationTask} for each batch of records</li>
 * </ul>
 * </p>
 * <p>
 * Each instance of {@link StreamingAggregationBin} is meant to be used (created, used, discarded) once and not shared across multiple NetFlow queries.
 * </p>
 *
 * @see #USE_CONCURRENT_AGGREGATION_RESULT for a way to switch between two types of {@link AggregationResult} implementations
 */
@NotThreadSafe
public class StreamingAggregationBin {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is the number of records per task, and it is also the initial capacity of each staging
     * list.
     */
    private static final int AGGREGATION_BATCH_SIZE = 5000;

    private static final boolean DEFAULT_USE_CONCURRENT_AGGREGATION_RESULT = true;

    /**
     * Indicates whether to use {@link ConcurrentAggregationResultImpl} with {@link AggregationTaskDispatcherImpl}, or {@link AggregationResultImpl} with
     * {@link ContentionAvoidingAggregationTaskDispatcher}.
     * <br>
     * <br>The value of this property is derived by checking the 'streaming-aggregation.use-concurrent-result' property within the LiveAction application
     * properties file.  If not found, then {@value #DEFAULT_USE_CONCURRENT_AGGREGATION_RESULT} is used.
     */
    private static final boolean USE_CONCURRENT_AGGREGATION_RESULT = ApplicationProperties.getBooleanProperty("streaming-aggregation.use-concurrent-result", DEFAULT_USE_CONCURRENT_AGGREGATION_RESULT);

    /**
     * Indicates whether to use the new {@link KeyFieldDefinition} and {@link KeyFieldKeyMaker} classes for aggregation.
     */
    private static final boolean USE_KEY_DEFINITIONS = true;

    /**
     * Indicates whether the field extractor resolver caches extractions that are requested or depended upon multiple times.
     */
    private static final boolean CACHE_KEY_FIELD_LOOKUPS = false;

    /**
     * Indicates whether the code should run the old/expanded flex key maker field extractions code side-by-side with the new/key definition flex key maker
     * field extraction code to ensure they get the same results.
     */
    private static final boolean VERIFY_KEY_DEFINITION_EXTRACTIONS = false;

    private final LiveActionPerformanceInfoService performanceInfoService;

    private final long executionStartTimeMillis;
    private final long executionStartTimeNanos;

    private final long startTimeMillis;
    /**
     * The end of the range is exclusive, and the warning in waitForCompletion prints the range as
     * [start, end).
     */
    private final long endTimeMillis;

    private final ResolvedFieldExtractors resolvedFieldExtractors;

    /**
     * Each aggregator in this list corresponds to a report configuration and associated filter passed into the constructor that could be initialized.
     */
    private final ImmutableList<ReportAggregator> reportAggregators;

    /**
     * This is not final because processBatch swaps in a new list after each batch.
     */
    private List<DataRecord> batchDataRecords;

    /**
     * Constructs an bin with the given time range,the required services, and the executor upon which the aggregation tasks are executed.
     *
     * @param aggregationExecutor           the thread pool that aggregation tasks will be dispatched
     * @param maxConcurrentTasksPerDispatcher the maximum concurrent tasks to allow per report aggregator (each report aggregation processes data for one report)
     * @param startTimeMillis the inclusive start of the time range
     * @param endTimeMillis the exclusive end of the time range
     * @param deviceSerials the devices whose data is being aggregated
     * @param reportConfigsAndFilters these contain report configurations and display filter (as a template filter and grouping rule) for each report to be aggregated within this bin
     * @param countryLookup a country lookup service
     * @param portAssignmentsManager a port services manager
     * @param customApplicationResolver a custom application resolver
     * @param viptelaDpiApplicationResolver a Viptela DPI application resolver
     * @param dynamicCustomApplicationResolver a dynamic custom application resolver
     * @param dynamicCustomApplicationManager a dynamic custom application manager
     * @param appGroupProperties app group properties
     * @param userDefinedEntityProperties user defined entity properties
     * @param siteResolver the site resolver
     * @param wanService the WAN service
     * @param serverNodeDistributionService a device manager service
     * @param combinedNbarIdIntToNameMap contains both default and custom NBAR ID mappings
     * @param deviceToInterfaceInfoMap needed for lookups needed during PFRv3 field resolution
     * @param flowSamplerMap flow samplers used for volume calculations
     * @param performanceInfoService the service to which performance information of this bin is reported
     * @param capacityService the capacity service
     */
    public StreamingAggregationBin(Executor aggregationExecutor, int maxConcurrentTasksPerDispatcher,
                                   long startTimeMillis, long endTimeMillis,
                                   Set<DeviceSerial> deviceSerials,
                                   List<ResolvedLongTermReportConfigFilter> reportConfigsAndFilters, CountryLookup countryLookup,
                                   PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver,
                                   ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                   NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                   KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties, UserDefinedEntityProperties userDefinedEntityProperties,
                                   SiteResolver siteResolver, WanService wanService, ServerNodeDistributionService serverNodeDistributionService,
                                   Map<ByteBuffer, String> combinedNbarIdIntToNameMap, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                   ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
                                   LiveActionPerformanceInfoService performanceInfoService, CapacityService capacityService) {

        // These are taken before validation, so the measured time covers construction through
        // waitForCompletion. Millis give the reported start timestamp, and nano time gives the
        // elapsed duration.
        this.executionStartTimeMillis = System.currentTimeMillis();
        this.executionStartTimeNanos = System.nanoTime();

        ValidationUtils.checkNull(aggregationExecutor);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(reportConfigsAndFilters);
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(performanceInfoService);
        ValidationUtils.checkNull(capacityService);

        // Zero and negative values are rejected, because each dispatcher must be able to run at
        // least one task.
        if (maxConcurrentTasksPerDispatcher < 1) {
            throw new IllegalArgumentException("maxConcurrentTasksPerDispatcher must be greater than zero");
        }

        this.performanceInfoService = performanceInfoService;

        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        
        // This stays null when key definitions are off. ReportAggregator requires it to be
        // non-null whenever resolvedFieldExtractors is non-null, and both are set together in the
        // branch below.
        ServiceMap serviceMap = null;
        

        if (USE_KEY_DEFINITIONS) {
            /*
             * Construct component to resolve field extractors for key fields in the report definition.
             */
            Set<Sid<?>> requiredServices = new HashSet<>();
            
            FieldExtractorResolver resolver = new FieldExtractorResolver().setCacheMultiplyRequestedOrDependedExtractions(CACHE_KEY_FIELD_LOOKUPS);

            // Extractors from all reports go into one resolver, so a single resolved set, and one
            // cache per record, serves every report in this bin. requiredServices collects the
            // services needed by any of them.
            for (ResolvedLongTermReportConfigFilter reportConfigAndFilter : reportConfigsAndFilters) {
                for (PreaggregationDefinition preaggregationDefinitions : reportConfigAndFilter.getLongTermReportConfig().getReportDefinition().getPreaggregationDefinitions()) {
                    for (KeyDefinition keyDefinition : preaggregationDefinitions.getKeyDefinitions()) {
                        for (KeyFieldDefinition<?> keyFieldDefinition : keyDefinition.getKeyFieldDefinitions()) {
                            FieldExtractorDefinition<?, ?> fieldExtractorDefinition = keyFieldDefinition.getFieldExtractorDefinition();
                            resolver.add(fieldExtractorDefinition);
                            
                            // The services gathered here decide which optional services are
                            // registered below; a service that is not required is never built.
                            fieldExtractorDefinition.getRequiredServices(requiredServices);
                        }
                    }
                }
            }
            
            // Resolution happens once per bin, before any aggregator is created, so all reports
            // see the same resolved extractors.
            resolvedFieldExtractors = resolver.resolve();

            LOGGER.info(String.format("resolved field extractors; caching %,d fields:", resolvedFieldExtractors.getCachedFieldCount()));
            for (ResolvedFieldExtractors.ResolvedFieldExtractorInfo fieldInfo : resolvedFieldExtractors.getResolvedFieldExtractorInfos()) {
                if (fieldInfo.getCachingIndex() >= 0) {
                    LOGGER.info("> " + fieldInfo.getFieldDefId());
                }
            }
            
            /*
             * Initialize common services...if needed by any field in the report definition.
             */
            serviceMap = new ServiceMapImpl();
            
            // The country lookup is registered unconditionally, while the other services are
            // registered only when some field requires them.
            serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
            
            if (requiredServices.contains(FieldExtractorSids.SITE_RESOLVER_SID)) {
                serviceMap.register(FieldExtractorSids.SITE_RESOLVER_SID, siteResolver);
            }
            
            if (requiredServices.contains(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID)) {
                // The mapper is constructed only when some field needs it.
                Pfrv3FieldsToLaSemanticsMapper mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
                serviceMap.register(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID, mapper);
            }

            if (requiredServices.contains(FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID)) {
                // This map is derived from the application group properties once per bin, not once
                // per record.
                ImmutableMap<Byte, String> dscpToAppGroupName = FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupProperties);
                serviceMap.register(FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID, dscpToAppGroupName);
            }

        } else {
            // A null value turns off per-record caches in processBatch and forces every report
            // aggregator onto the expanded flex key makers.
            resolvedFieldExtractors = null;
        }
        
        ImmutableListBuilder<ReportAggregator> reportAggregators = new ImmutableListBuilder<>();

        // A report whose aggregator fails to initialize is logged and skipped rather than failing
        // the bin, so the aggregator list can be shorter than the configs passed in.
        // waitForCompletion then returns no pair for that report.
        for (ResolvedLongTermReportConfigFilter reportConfigAndFilters : reportConfigsAndFilters) {
            try {
                reportAggregators.add(new ReportAggregator(reportConfigAndFilters, aggregationExecutor, maxConcurrentTasksPerDispatcher,
                        startTimeMillis, endTimeMillis, deviceSerials,
                        countryLookup, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver, dynamicCustomApplicationManager, appGroupProperties, userDefinedEntityProperties,
                        siteResolver, wanService, serverNodeDistributionService, combinedNbarIdIntToNameMap, deviceToInterfaceInfoMap,
                        flowSamplerMap, resolvedFieldExtractors, serviceMap, capacityService));

            } catch (Exception e) {
                LOGGER.error("failed to initialize streaming aggregation for report {}; data will not be aggregated for this bin!",
                        reportConfigAndFilters.getLongTermReportConfig().getReportTypeDto(), e);
            }
        }

        // The list is fixed here, so no aggregator can be added once records start arriving.
        this.reportAggregators = reportAggregators.freeze();

        /*
         * Pre-create the data record staging list that will be used to build a batch of records passed to each aggregator.
         */
        this.batchDataRecords = new ArrayList<>(AGGREGATION_BATCH_SIZE);
    }

    static {
        // This runs once per class load, not once per bin.
        LOGGER.info("streaming aggregation uses concurrent result = " + USE_CONCURRENT_AGGREGATION_RESULT);
        LOGGER.info("streaming aggregation uses key definitions = " + USE_KEY_DEFINITIONS);
        LOGGER.info("streaming aggregation verifies extractions from key definitions = true");
    }


    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /**
     * Submits a record to this bin, which is processed by all aggregation tasks of all report aggregators managed by this bin instance.
     * <p>
     * Records are collected into batches; each full batch is aggregated for all report aggregators by tasks run on the executor passed into this bin's
     * constructor.
     *
     * @param record the record to process
     */
    public void submit(DataRecord record) {
        // A null record is rejected before it can enter a batch.
        ValidationUtils.checkNull(record);

        batchDataRecords.add(record);

        // Full batches are dispatched during submit. For example, 12,345 records produce two
        // batches of 5,000 here, and the remaining 2,345 are flushed by waitForCompletion.
        if (batchDataRecords.size() >= AGGREGATION_BATCH_SIZE) {
            processBatch();
        }
    }

    private void processBatch() {
        List<FieldExtractorCache> fieldExtractorCaches = null;

        // The same cache type is used for every record in every batch.
        FieldExtractorCacheType cacheType = FieldExtractorCacheType.VOLATILE;

        if (resolvedFieldExtractors != null) {
            // One cache is created per record, in batch order, so the cache at index i belongs to
            // record i; Stream.generate calls the supplier each time, so no two records share a
            // cache. The same list of caches goes to every report aggregator, because the
            // extractors were resolved across all reports together.
            fieldExtractorCaches = Stream
                    .generate(() -> resolvedFieldExtractors.createCache(cacheType))
                    .limit(batchDataRecords.size())
                    .collect(Collectors.toList());
        }

        // Every aggregator receives the same list instance, which is why processBatch replaces the
        // list instead of clearing it.
        for (ReportAggregator aggregator : reportAggregators) {
            aggregator.submit(batchDataRecords, fieldExtractorCaches);
        }

        /*
         * The aggregation tasks may still reference the submitted list, so a new list is created for the next batch.
         */
        this.batchDataRecords = new ArrayList<>(AGGREGATION_BATCH_SIZE);
    }

    /**
     * Blocks until the aggregation of all data records submitted so far is complete, returning a list of aggregation results, one for each report aggregator
     * of this instance, paired with its {@link ResolvedLongTermReportConfig}.
     * <p>
     * After invoking this method, this instance should not be reused or exposed to other threads.
     *
     * @return a list of aggregation result resolved long-term report configuration pairs,
     * aggregated over the time range specified at construction of this instance
     */
    public List<ImmutablePair<ResolvedLongTermReportConfig, AggregationResult>> waitForCompletion() {
        /*
         * Flush any pending batch.
         */
        if (!batchDataRecords.isEmpty()) {
            // The final partial batch is flushed here. An empty batch is skipped so that no empty
            // task is dispatched.
            processBatch();
        }

        List<ImmutablePair<ResolvedLongTermReportConfig, AggregationResult>> results = new ArrayList<>(reportAggregators.size());

        long recordCount = 0;

        for (ReportAggregator aggregator : reportAggregators) {
            ResolvedLongTermReportConfig reportConfig = aggregator.reportConfig;
            // The warning is logged before waiting, and the result is still awaited and returned,
            // only possibly incomplete.
            if (!aggregator.dispatcherWantsMoreTasks) {
                LOGGER.warn(String.format("Aggregated data size reached max size limit of %,d for streaming processing of report %s for bin with time range [%tT, %tT); some data may not have been aggregated",
                        NFJobUtils.MAX_AGGREGATION_SIZE, reportConfig.getReportDefinition().getReportType(),
                        startTimeMillis, endTimeMillis));
            }
            // Results are awaited one report at a time, so the total wait equals the slowest
            // dispatcher, not the sum of all of them.
            AggregationResult result = aggregator.taskDispatcher.waitForCompletion();
            results.add(new ImmutablePair<>(reportConfig, result));

            // The count only includes batches that were handed to a dispatcher, and it is summed
            // across reports. For example, 10,000 records aggregated for 3 reports gives 30,000.
            recordCount += aggregator.recordCount;
        }

        // Elapsed time comes from the nano time difference, so a wall clock change during the run
        // does not distort it.
        long executionTimeMillis = Duration.ofNanos(System.nanoTime() - executionStartTimeNanos).toMillis();

        String params = "longTermReports:" + reportAggregators.size();

        performanceInfoService.addPerformanceInfo("StreamingAggregationBin",
                params,
                startTimeMillis, endTimeMillis,
                executionTimeMillis,
                recordCount, 0L, executionStartTimeMillis);

        return results;
    }

    /**
     * Links the task factory and task dispatcher used to aggregate the data of one report; each aggregator instance may run one or more tasks concurrently
     * to aggregate the report data.
     *
     * @see AggregationTaskFactory
     * @see AggregationTaskDispatcher
     * @see AggregationResult
     */
    private static class ReportAggregator {

        /**
         * A single instance is shared by every aggregator and every bin. It is not built from the
         * deviceToInterfaceInfoMap passed to the constructor.
         */
        private static final DeviceToInterfaceInfoMapForFilter DEVICE_TO_INTERFACE_INFO_MAP_FOR_FILTER = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());

        private final ResolvedLongTermReportConfig reportConfig;
        private final AggregationTaskFactory taskFactory;
        private final AggregationTaskDispatcher taskDispatcher;
        /**
         * This starts true and only ever changes from within submit while it is true, so once it
         * becomes false it stays false for the life of the aggregator.
         */
        private boolean dispatcherWantsMoreTasks = true;

        private long recordCount;

        /**
         * Creates the report aggregator information.
         */
        public ReportAggregator(ResolvedLongTermReportConfigFilter reportConfigAndFilters, Executor aggregationExecutor,
                                int maxConcurrentTasks, long startTimeMillis, long endTimeMillis, Set<DeviceSerial> deviceSerials,
                                CountryLookup countryLookup, PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver,
                                ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties, UserDefinedEntityProperties userDefinedEntityProperties,
                                SiteResolver siteResolver, WanService wanService, ServerNodeDistributionService serverNodeDistributionService,
                                Map<ByteBuffer, String> combinedNbarIdIntToNameMap, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
                                ResolvedFieldExtractors resolvedFieldExtractors, ServiceMap serviceMap, CapacityService capacityService) {

            ValidationUtils.checkNull(reportConfigAndFilters);
            ValidationUtils.checkNull(aggregationExecutor);
            ValidationUtils.checkNull(deviceSerials);
            ValidationUtils.checkNull(countryLookup);
            ValidationUtils.checkNull(portAssignmentsManager);
            ValidationUtils.checkNull(customApplicationResolver);
            ValidationUtils.checkNull(viptelaDpiApplicationResolver);
            ValidationUtils.checkNull(dynamicCustomApplicationResolver);
            ValidationUtils.checkNull(dynamicCustomApplicationManager);
            ValidationUtils.checkNull(appGroupProperties);
            ValidationUtils.checkNull(userDefinedEntityProperties);
            ValidationUtils.checkNull(siteResolver);
            ValidationUtils.checkNull(wanService);
            ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
            ValidationUtils.checkNull(deviceToInterfaceInfoMap);
            ValidationUtils.checkNull(capacityService);
            
            if (maxConcurrentTasks < 1) {
                throw new IllegalArgumentException("maxConcurrentTasks must be greater than zero");
            }
            if (resolvedFieldExtractors != null) {
                // Key definition extraction builds extractors against the service map, so a map is
                // required whenever extractors are resolved.
                ValidationUtils.checkNull(serviceMap, "if resolvedFieldExtractors is non-null then serviceMap must be non-null");
            }
            
            TemplateFilter templateFilter = reportConfigAndFilters.getTemplateFilter();
            Filter filter = reportConfigAndFilters.getFilter();

            this.reportConfig = reportConfigAndFilters.getLongTermReportConfig();

            ReportDefinition reportDefinition = reportConfig.getReportDefinition();
            boolean isAndProcessing = reportDefinition.isAndProcessing();

            ResolvedNFDisplayFilter displayFilter = reportConfig.getResolvedNFDisplayFilter();

            boolean createRunningTotal = false;
            boolean useReportFlowValidator = true;
            boolean isUsingLongTermStore = false;
            boolean isOnlyUnknown = false;
            NFDataDirectionMatchType direction = null;  // always null

            int datasetCount = reportDefinition.getPreaggregationDefinitions().size();

            // Under AND processing each preaggregation definition gets its own array index,
            // otherwise all of them share one. For example, 3 definitions with AND processing give
            // 3, and without it give 1.
            int aggregateDataArrayIndexes = isAndProcessing ? datasetCount : 1;

            /*
             * Generate the flex key generators that define how to map stored flow data to keys used for aggregation.
             */
            boolean useKeyDefinitions = resolvedFieldExtractors != null && reportDefinition.getPreaggregationDefinitions()
                    .stream()
                    .allMatch(def -> !def.getKeyDefinitions().isEmpty());

            List<List<FlexKeyMaker>> expandedFlexKeyMakers;

            if (useKeyDefinitions) {
                // This stays null on the key definition path; the factory below does not read it
                // there.
                expandedFlexKeyMakers = null;

            } else {
                // use the old, expanded flex key makers when key definitions are not available
                List<FlexKeyMaker> flexKeyMakers = reportDefinition.getPreaggregationDefinitions()
                        .stream()
                        .map(PreaggregationDefinition::getPathResolutionFlexKeyMaker)
                        .map(FlexKeyMaker::makeNew)
                        .collect(Collectors.toList());

                /*
                 * Handle special cases of entity grouping configurations such as site or user, having these set additional details on the flex key maker(s).
                 */
                NodeFlowUtils.handleSpecialCaseFlexKeyMakers(flexKeyMakers.toArray(new FlexKeyMaker[0]), direction,
                        displayFilter, countryLookup, appGroupProperties, portAssignmentsManager, customApplicationResolver,
                        viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager,
                        userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, wanService, serverNodeDistributionService,
                        combinedNbarIdIntToNameMap, null, null, null,
                        new OptionsQueryScope(endTimeMillis, deviceSerials), capacityService);

                expandedFlexKeyMakers = flexKeyMakers
                        .stream()
                        .map(FlexKeyMaker::getExpandedFlexKeyMakers)
                        .collect(ImmutableCollectors.toImmutableList());
            }

            /*
             * Create the specific logic for handling how each record is aggregated.
             */
            Function<FieldExtractorContext, List<List<FlexKeyMaker>>> verifyDatasetKeyMakersFactory = null;

            Function<FieldExtractorContext, List<List<FlexKeyMaker>>> datasetKeyMakersFactory;
            if (useKeyDefinitions) {
                // Key makers are built for each extractor context, not once per report. The outer
                // list has one entry per preaggregation definition, and each inner list has one
                // entry per key definition.
                datasetKeyMakersFactory = context -> {
                    BuiltFieldExtractors fieldExtractors = resolvedFieldExtractors.build(context, serviceMap);

                    return reportDefinition.getPreaggregationDefinitions().stream()
                            .map(preaggregationDefinition -> preaggregationDefinition.getKeyDefinitions().stream()
                                    .map(keyDefinition -> (FlexKeyMaker)new KeyFieldKeyMaker(keyDefinition, fieldExtractors))
                                    .collect(ImmutableCollectors.toImmutableList()))
                            .collect(ImmutableCollectors.toImmutableList());
                };

            } else {
                // The same prebuilt expanded key makers are returned for every context.
                datasetKeyMakersFactory = context -> expandedFlexKeyMakers;
            }

            // There is one null filter per dataset, so the list size always equals the number of
            // preaggregation definitions.
            List<Filter> datasetFilters = CollectionUtils.toImmutableList(Collections.nCopies(datasetCount, null));

            FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(
                    appGroupProperties, reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());

            // The flag that selects the result type below is also passed when making interval
            // data, so both follow the same setting.
            Supplier<FlexIntervalData> flexIntervalDataFactory = () -> flexIntervalDataInstanceFactory.makeNew(
                    reportDefinition.getFlexIntervalDataType(), USE_CONCURRENT_AGGREGATION_RESULT);

            taskFactory = new AggregationTaskFactory(reportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator,
                    isUsingLongTermStore, startTimeMillis, endTimeMillis,
                    templateFilter, filter, datasetKeyMakersFactory, verifyDatasetKeyMakersFactory,
                    datasetFilters, flowSamplerMap, flexIntervalDataFactory, DEVICE_TO_INTERFACE_INFO_MAP_FOR_FILTER);

            // The concurrent setting uses one shared result. The other setting hands the
            // dispatcher a supplier, so it can create results itself.
            if (USE_CONCURRENT_AGGREGATION_RESULT) {
                AggregationResult result = new ConcurrentAggregationResultImpl(createRunningTotal, isAndProcessing, aggregateDataArrayIndexes);
                taskDispatcher = new AggregationTaskDispatcherImpl(aggregationExecutor, maxConcurrentTasks, result);

            } else {
                Supplier<AggregationResult> resultFactory = () -> new AggregationResultImpl(createRunningTotal, isAndProcessing, aggregateDataArrayIndexes);

                taskDispatcher = new ContentionAvoidingAggregationTaskDispatcher(aggregationExecutor, maxConcurrentTasks, resultFactory);
            }
        }

        /**
         * Submits a list of data records to be processed by a task that aggregates the records into the aggregation result of this aggregator instance.
         * <p>
         * The number of tasks performing this aggregation at one time is driven by the available threads in the thread pool and the "max concurrent tasks"
         * setting passed into this aggregator's constructor.
         *
         * @param records the listed data records to be aggregated into the partial aggregation result
         * @param fieldExtractorCaches one field extractor cache per record, or null if no field extractors are resolved
         */
        public void submit(List<DataRecord> records, List<FieldExtractorCache> fieldExtractorCaches) {

            // A null list is rejected; fieldExtractorCaches may be null when no extractors were
            // resolved.
            ValidationUtils.checkNull(records);

            // Once the dispatcher has declined further tasks, every later batch for this report is
            // dropped without logging; waitForCompletion reports it once with a warning.
            if (dispatcherWantsMoreTasks) {
                try {
                    // If the factory or the dispatcher throws, the batch is dropped for this
                    // report only. recordCount is not increased and dispatcherWantsMoreTasks keeps
                    // its previous value, so later batches are still attempted.
                    AggregationTask task = taskFactory.apply(records, fieldExtractorCaches);
                    dispatcherWantsMoreTasks = taskDispatcher.submit(task);
                    // This is counted after a successful submit even when the dispatcher returns
                    // false, since that batch was still handed over.
                    recordCount += records.size();
                }
                catch (Exception e) {
                    LOGGER.error("failed to dispatch record batch for aggregation", e);
                }
            }
        }
    }

}
