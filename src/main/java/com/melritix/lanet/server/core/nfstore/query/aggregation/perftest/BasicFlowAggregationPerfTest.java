/*
 * Benchmarks the flex-key flow aggregation by feeding it synthetic flow records and logging
 * elapsed time, records per second and average CPU load. main runs the time-series benchmark,
 * which sweeps flow rates and device counts after one large warmup run, while runPerfTests does a
 * single-interval pass over each report in SUPPORTED_REPORTS. For each configuration a fresh
 * temporary directory becomes the application data directory. The report definition is then turned
 * into key makers and processing objects, and prepareReportType applies any report-specific setup
 * before a seeded generator supplies records to the aggregation entry point. AvgCpuLoadProfiler
 * samples CPU load on a shared scheduler between start and stop around each run, and the temporary
 * directory is deleted afterwards.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.perftest;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.ResourceIteratorAdapter;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.CountryLookupImpl;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.distribution.flow.NodeFlowUtils;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorTimeSeriesNodeProcess;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2.AggregationCoordinator;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.reporting.cache.FlexIntervalProcessing;
import com.melritix.lanet.server.core.reporting.cache.FlowStoreFlexIntervalConcurrentProcessing;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleSupplier;
import java.util.stream.Collectors;

import lombok.val;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BasicFlowAggregationPerfTest {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Reports whose key makers are used exactly as the report definition builds them;
     * prepareReportType returns early for any report in this set.
     */
    private static final Set<ReportTypeDto> REPORTS_WHICH_DONT_REQUIRE_SETUP = CollectionUtils.toOrderedImmutableSet(
            ReportTypeDto.BIDIR_ADDRESS_PAIR,
            ReportTypeDto.TOP_CONVERSATIONS,
            ReportTypeDto.DST_ADDRESS,
            ReportTypeDto.SRC_ADDRESS,
            ReportTypeDto.DST_ADDRESS_POPULARITY,
            ReportTypeDto.SRC_ADDRESS_POPULARITY,
            ReportTypeDto.PROTOCOLS,
            ReportTypeDto.PROTOCOLS_PORTS,
            ReportTypeDto.DSCP,
            ReportTypeDto.BANDWIDTH_UTILIZATION,
            ReportTypeDto.TRAFFIC_VOLUME_PAIR,
            ReportTypeDto.BIDIR_NETWORK_PAIR,
            ReportTypeDto.SRC_OR_DST_NETWORK,
            ReportTypeDto.NETWORK_PAIR,
            ReportTypeDto.SRC_NETWORK,
            ReportTypeDto.DST_NETWORK,
            ReportTypeDto.BIDIR_AS_PAIR,
            ReportTypeDto.AS_PAIR,
            ReportTypeDto.SRC_AS,
            ReportTypeDto.DST_AS,
            ReportTypeDto.DEVICE_FLOW_COUNT
    );

    /**
     * Reports that need extra wiring before aggregation; every member must have a case in the
     * switch of prepareReportType, otherwise that method throws a RuntimeException for it.
     */
    private static final Set<ReportTypeDto> REPORTS_WITH_CUSTOM_SETUP = CollectionUtils.toOrderedImmutableSet(
            ReportTypeDto.DST_COUNTRY,
            ReportTypeDto.SRC_COUNTRY
    );

    /**
     * Union of the two sets above, iterated by runPerfTests, so each report run there is known to
     * prepareReportType; a report is added by putting it into one of the two source sets.
     */
    private static final Set<ReportTypeDto> SUPPORTED_REPORTS = CollectionUtils.orderedSetUnion(
            REPORTS_WHICH_DONT_REQUIRE_SETUP,
            REPORTS_WITH_CUSTOM_SETUP
    );

    public static void main(String... args) {
        // Console logging at INFO, so the INFO progress lines and the WARN and ERROR lines below
        // are all printed.
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        try {
            runTimeSeriesPerfTests();
        } catch (Throwable t) {
            // Any failure, including an Error, is logged rather than propagated, so the finally
            // block always reaches System.exit.
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            // Ends the JVM even if non-daemon threads are still alive, and always with status 0,
            // so a failed run is visible only in the log.
            System.exit(0);
        }
    }

    /**
     * Runs one non-time-series aggregation per supported report with the same device count, record
     * count and ordering, bracketing each run with the CPU profiler.
     */
    private static void runPerfTests() {
        val random = new SplittableRandom(234134); // fixed seed for repeatable runs

        val profileIntervalMillis = 100L;
        // One profiler is reused across reports; start resets its sums, so each logged average
        // covers only the run it brackets.
        val profiler = new AvgCpuLoadProfiler(profileIntervalMillis);

        val deviceCount = 1024;
        val recordCount = 10_000_000;
        val cooldownMillis = 2_000L; // wait between tests
        val ordering = BasicFlowGen.Ordering.FLOWSTORE;

        // The random generator is shared by all iterations, so the records of a report depend on
        // how much randomness earlier reports consumed; a run is repeatable only when the same
        // reports run in the same order.
        for (val reportType : SUPPORTED_REPORTS) {
            LOGGER.info(String.format("running report \"%s\" (%s)", reportType.getDisplayName(), reportType));

            profiler.start();

            runAggregationPerfTest(random, reportType, deviceCount, recordCount, ordering);

            profiler.stop();
            // The averages are fractions scaled to percent; if no sample was taken, for example in
            // a run shorter than the 100 ms sampling interval, the getters return -1.0 and this
            // prints -100.0%.
            LOGGER.info(String.format("average cpu load for process: %,.1f%%, for system: %,.1f%%", profiler.getAvgProcessCpuLoad() * 100.0, profiler.getAvgSystemCpuLoad() * 100.0));

            LOGGER.info("");

            // wait between tests
            ThreadUtils.sleepUninterruptibly(cooldownMillis);
        }
    }

    /**
     * Sweeps every combination of flow rate and device count for the DSCP report, each run
     * covering one simulated day of records split into 5-minute bins.
     */
    private static void runTimeSeriesPerfTests() {
        val random = new SplittableRandom(234134); // fixed seed for repeatable runs

        val profileIntervalMillis = 100L;
        val profiler = new AvgCpuLoadProfiler(profileIntervalMillis);

        val reportType = ReportTypeDto.DSCP;

        val binWidthMillis = Duration.ofMinutes(5).toMillis();
        val cooldownMillis = 5_000L; // wait between tests
        val ordering = BasicFlowGen.Ordering.FLOWSTORE;

        // 11 device counts times 18 flow rates gives the 198 configurations logged below.
        val deviceCounts = Arrays.asList(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024);
        val flowRates = Arrays.asList(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072);

        LOGGER.info(String.format("will perf test %,d configurations", deviceCounts.size() * flowRates.size()));

        LOGGER.info("*** PERFORMING WARMUP ***");
        // Unprofiled warmup, so later measurements are not taken on a cold JVM: 100,000,000
        // records at 1,024 flows/s span about 97,656,250 ms, which is 326 bins of 5 minutes.
        runTimeSeriesAggregationPerfTest(random, reportType, 1024, 100_000_000, 1024, binWidthMillis, ordering);
        LOGGER.info("*** WARMUP COMPLETE ***");

        // Flow rate is the outer loop, so all device counts run at one rate before the rate
        // doubles.
        for (val flowsPerSecond : flowRates) {
            for (val deviceCount : deviceCounts) {

                // One day of records at the given rate: 1 flow/s gives 86,400 records and 131,072
                // flows/s gives 11,324,620,800; the long cast keeps the product from overflowing
                // int, which it would from 32,768 flows/s (2,831,155,200) upward.
                long recordCount = (long) flowsPerSecond * 60 * 60 * 24;

                profiler.start();

                runTimeSeriesAggregationPerfTest(random, reportType, deviceCount, recordCount, flowsPerSecond, binWidthMillis, ordering);

                profiler.stop();

                LOGGER.info(String.format("average cpu load for process: %,.1f%%, for system: %,.1f%%", profiler.getAvgProcessCpuLoad() * 100.0, profiler.getAvgSystemCpuLoad() * 100.0));

                LOGGER.info("");

                // wait between tests
                ThreadUtils.sleepUninterruptibly(cooldownMillis);
            }
        }
    }

    /**
     * Runs one single-interval aggregation in its own temporary data directory and logs timing and
     * the counts reported by the result.
     */
    private static void runAggregationPerfTest(SplittableRandom random, ReportTypeDto reportType, int deviceCount, long recordCount, BasicFlowGen.Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(ordering);

        // FileManagement holds the data directory globally, so it is pointed at a fresh directory
        // before the report objects that read it are created; the setting is not restored
        // afterwards, and the next test replaces it.
        val dataDir = FileUtils.makeTempDir();
        FileManagement.setAppDataDir(dataDir);

        LOGGER.info(String.format("running aggregation report \"%s\" (%s) with: %,d records; %,d devices; \"%s\" ordering",
                reportType.getDisplayName(), reportType, recordCount, deviceCount, ordering));

        try {
            val startNanos = System.nanoTime();

            val result = runAggregationReport(random, reportType, deviceCount, recordCount, ordering);

            val elapsedNanos = System.nanoTime() - startNanos;
            val elapsedMillis = elapsedNanos / 1e6;
            // Throughput from wall-clock time, e.g. 10,000,000 records in 2,000,000,000 ns gives
            // 5,000,000 records/s; the multiplication is done in double, so it cannot overflow
            // long.
            val recordsPerSecond = (long) (recordCount * 1e9 / elapsedNanos);
            LOGGER.info(String.format("report processing completed in %,.1f ms at a rate of %,d records/s", elapsedMillis, recordsPerSecond));

            // sanity-check the result
            long aggregatedKeys = (result.getAggreatedKeys() != null) ? result.getAggreatedKeys() : 0;
            LOGGER.info(String.format("(according to the result object there were:  %,d records, %,d filtered records, %,d aggregated keys)", result.getRecordCount(), result.getFilteredData(), aggregatedKeys));
            // A null key count was mapped to 0 above, so both null and zero trigger this warning.
            if (aggregatedKeys < 1) {
                LOGGER.warn("THERE WERE NO AGGREGATED KEYS!");
            }

        } finally {
            // clean up afterwards
            try {
                // Deletion failures are logged instead of thrown so they neither mask an exception
                // from the report run nor stop the surrounding loop.
                FileUtils.deleteRecursivelyOrThrow(dataDir);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Same shape as runAggregationPerfTest, but it also derives and logs the simulated interval
     * and bin layout of the time-series run.
     */
    private static void runTimeSeriesAggregationPerfTest(SplittableRandom random, ReportTypeDto reportType, int deviceCount, long recordCount, long flowsPerSecond, long binWidthMillis, BasicFlowGen.Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(ordering);

        val dataDir = FileUtils.makeTempDir();
        FileManagement.setAppDataDir(dataDir);

        // Records are spaced evenly in time: 4 flows/s gives 250 ms between records, so 345,600
        // records span 86,400,000 ms, one day.
        val deltaTimeMillis = 1000.0 / flowsPerSecond;
        val timeIntervalMillis = (long) (recordCount * deltaTimeMillis);

        val timeFormat = new TimeIntervalFormat();

        // Ceiling division so a partial last bin still counts: 86,400,000 ms in 300,000 ms bins
        // gives exactly 288 bins, and 1,200 records per bin for the example above; one extra
        // millisecond would make 289.
        val binCount = ((timeIntervalMillis + binWidthMillis - 1) / binWidthMillis);
        val recordsPerBin = recordCount / (double) binCount;

        LOGGER.info(String.format("running time-series aggregation report \"%s\" (%s) with: %,d records; %,d devices; %,d flows/s; query interval: %s; bin size %s; %,d bins; %,.1f records/bin); \"%s\" ordering",
                reportType.getDisplayName(), reportType, recordCount, deviceCount, flowsPerSecond, timeFormat.format(timeIntervalMillis), timeFormat.format(binWidthMillis), binCount, recordsPerBin, ordering));

        try {
            val startNanos = System.nanoTime();

            val result = runTimeSeriesAggregationReport(random, reportType, deviceCount, recordCount, flowsPerSecond, binWidthMillis, ordering);

            val elapsedNanos = System.nanoTime() - startNanos;
            val elapsedMillis = elapsedNanos / 1e6;
            val recordsPerSecond = (long) (recordCount * 1e9 / elapsedNanos);
            LOGGER.info(String.format("report processing completed in %,.1f ms at a rate of %,d records/s", elapsedMillis, recordsPerSecond));

            // sanity-check the result
            long aggregatedKeys = (result.getAggreatedKeys() != null) ? result.getAggreatedKeys() : 0;
            LOGGER.info(String.format("(according to the result object there were:  %,d records, %,d filtered records, %,d aggregated keys)", result.getRecordCount(), result.getFilteredData(), aggregatedKeys));
            if (aggregatedKeys < 1) {
                LOGGER.warn("THERE WERE NO AGGREGATED KEYS!");
            }

        } finally {
            // clean up afterwards
            try {
                FileUtils.deleteRecursivelyOrThrow(dataDir);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Builds the inputs for a single-interval aggregation from the report definition and hands
     * them, with a synthetic record stream, to AggregationCoordinator.aggregateImpl, returning its
     * result unchanged.
     */
    private static FlexKeyAggregatorResult runAggregationReport(SplittableRandom random, ReportTypeDto reportType, int deviceCount, long recordCount, BasicFlowGen.Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(ordering);

        val nodeId = new NodeId(UUID.randomUUID());
        // Set to true and never cleared here, so nothing on this side stops the aggregation early.
        val runProcess = new AtomicBoolean(true);

        // A new ReportConfigurationManager per run; the definition it returns supplies the
        // AND-processing flag, the default sort element, the aggregation definition and the key
        // makers used below.
        val reportDefinition = new ReportConfigurationManager().getReportDefinition(reportType);

        val isAndProcessing = reportDefinition.isAndProcessing();
        val sortByInfoElementId = reportDefinition.getDefaultTotalDataSortBy().getInfoElementId();
        val flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();

        val keyMakers = reportDefinition.getFlexKeyMakers();
        val flexKeyMakerFilterPairs = FlexKeyMakerFilterPairs.makeNewFlexKeyMakers(new FlexKeyMakerFilterPairs(keyMakers));

        val isOnlyUnknown = false;
        val isUsingLongTermStore = false;
        val startTimeMillis = 0L;
        // Records are 1 ms apart from time 0, so the query window runs from 0 to recordCount ms,
        // e.g. 10,000,000 for 10,000,000 records.
        val deltaTimeMillis = 1L;
        val queryStartTime = startTimeMillis;
        val queryEndTime = queryStartTime + recordCount * deltaTimeMillis;

        // The application-group stub throws on every read, so only reports whose aggregation does
        // not consult application groups can run here.
        val appGroupProperties = mockAppGroupProperties();
        Integer topReturnSize = 1000;

        val flowSamplerMap = CollectionUtils.<FlowSampler, FlowSamplerResolver.SamplerRatios>emptyImmutableMap();
        // A filter that accepts all records, together with an empty sampler map and a freshly
        // constructed interface map.
        Filter filter = new AcceptAllFilter();
        val deviceToInterfaceInfoMapForFilter = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());

        // Report-specific setup runs before the record iterator is built and the aggregation
        // starts; for most supported reports it does nothing.
        prepareReportType(reportType, flexKeyMakerFilterPairs);

        val flowRecordsIterator = getDataRecordGenerator(random, deviceCount, recordCount, startTimeMillis, deltaTimeMillis, ordering);

        return AggregationCoordinator.aggregateImpl(nodeId, flowRecordsIterator, isUsingLongTermStore, isOnlyUnknown, queryStartTime, queryEndTime,
                filter, deviceToInterfaceInfoMapForFilter, reportDefinition, flexKeyMakerFilterPairs, isAndProcessing, flexAggregationDefinition, sortByInfoElementId, flowSamplerMap, appGroupProperties, topReturnSize, runProcess);
    }

    /**
     * Builds the per-bin processing objects for a time-series aggregation, runs
     * FlexKeyAggregatorTimeSeriesNodeProcess.aggregateImpl over a synthetic stream, and closes
     * those objects whether or not the run succeeds.
     */
    private static FlexKeyAggregatorResult runTimeSeriesAggregationReport(SplittableRandom random, ReportTypeDto reportType, int deviceCount, long recordCount, long flowsPerSecond, long binWidthMillis, BasicFlowGen.Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(ordering);

        val nodeId = new NodeId(UUID.randomUUID());
        val runProcess = new AtomicBoolean(true);

        val reportDefinition = new ReportConfigurationManager().getReportDefinition(reportType);

        val isAndProcessing = reportDefinition.isAndProcessing();
        val totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        val flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();

        val keyMakers = reportDefinition.getFlexKeyMakers();
        val flexKeyMakerFilterPairs = FlexKeyMakerFilterPairs.makeNewFlexKeyMakers(new FlexKeyMakerFilterPairs(keyMakers));

        val isOnlyUnknown = false;
        val isUsingLongTermStore = false;
        val startTimeMillis = 0L;
        val deltaTimeMillis = 1000.0 / flowsPerSecond;
        val queryStartTime = startTimeMillis;
        // The fractional spacing is multiplied before truncating, so the window end keeps
        // sub-millisecond precision until the final cast, e.g. 3 flows/s over 10 records ends at
        // 3,333 ms rather than 3,330.
        val queryEndTime = queryStartTime + (long) (recordCount * deltaTimeMillis);

        val appGroupProperties = mockAppGroupProperties();

        val flowSamplerMap = CollectionUtils.<FlowSampler, FlowSamplerResolver.SamplerRatios>emptyImmutableMap();
        Filter filter = new AcceptAllFilter();
        val deviceToInterfaceInfoMapForFilter = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());

        // No time filter; the same null goes to every processing object and to the aggregation.
        val timeFilter = (TimeFilter) null;
        val flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());
        // This is the temporary directory the calling test just set, so the processing objects
        // must be created after FileManagement.setAppDataDir in that caller.
        val dataDir = FileManagement.getAppDataDir();
        int topNDatasetCount = 10;

        // Only this report uses 50 top-N datasets; the others, including DSCP here, use 10.
        if (ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportType)) {
            topNDatasetCount = 50;
        }

        FlexIntervalProcessing totalFlexIntervalProcessing = null;
        FlexIntervalProcessing[] flexIntervalProcessings;
        // With AND processing each key maker gets its own processing object, and a separate total
        // is built from the first key maker only when the definition asks for a total from all
        // keys; otherwise totalFlexIntervalProcessing stays null and is passed as null.
        if (reportDefinition.isAndProcessing()) {
            List<FlexIntervalProcessing> processingList = new ArrayList<>();
            for (FlexKeyMaker flexKeyMaker : flexKeyMakerFilterPairs.getFlexKeyMakers()) {
                processingList.add(new FlowStoreFlexIntervalConcurrentProcessing(flexKeyMaker, reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, queryStartTime, queryEndTime, timeFilter, topNDatasetCount, dataDir));
            }
            flexIntervalProcessings = new FlexIntervalProcessing[processingList.size()];
            processingList.toArray(flexIntervalProcessings);


            if (reportDefinition.isAggregateTotalFromAllKeys()) {
                totalFlexIntervalProcessing = new FlowStoreFlexIntervalConcurrentProcessing(flexKeyMakerFilterPairs.getFlexKeyMakers()[0], reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, queryStartTime, queryEndTime, timeFilter, topNDatasetCount, dataDir);
            }
        } else {
            // Without AND processing only the first key maker is used; this branch and the total
            // above index element 0, so they need at least one key maker.
            val flowStoreFlexIntervalConcurrentProcessing = new FlowStoreFlexIntervalConcurrentProcessing(flexKeyMakerFilterPairs.getFlexKeyMakers()[0], reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, queryStartTime, queryEndTime, timeFilter, topNDatasetCount, dataDir);
            flexIntervalProcessings = new FlexIntervalProcessing[]{
                    flowStoreFlexIntervalConcurrentProcessing
            };
        }

        // As in runAggregationReport, setup runs before the record iterator exists and before any
        // record is aggregated.
        prepareReportType(reportType, flexKeyMakerFilterPairs);

        val flowRecordsIterator = getDataRecordGenerator(random, deviceCount, recordCount, startTimeMillis, deltaTimeMillis, ordering);

        LiveActionPerformanceInfoService performanceInfoService = new LiveActionPerformanceInfoServiceImpl();

        try {
            return FlexKeyAggregatorTimeSeriesNodeProcess.aggregateImpl(nodeId, flowRecordsIterator,
                    isUsingLongTermStore, isOnlyUnknown, timeFilter, queryStartTime, queryEndTime, filter,
                    deviceToInterfaceInfoMapForFilter, reportDefinition, flexKeyMakerFilterPairs, isAndProcessing,
                    flexAggregationDefinition, flowSamplerMap, appGroupProperties, performanceInfoService,
                    flexIntervalProcessings, totalFlexIntervalProcessing, binWidthMillis, runProcess);

        } finally {
            // Closed in finally so they are released even when aggregation throws, and before the
            // caller deletes the data directory.
            for (FlexIntervalProcessing flexIntervalProcessing : flexIntervalProcessings) {
                IoUtils.tryClose(flexIntervalProcessing);
            }
            if (totalFlexIntervalProcessing != null) {
                IoUtils.tryClose(totalFlexIntervalProcessing);
            }
        }
    }

    /**
     * Reports in REPORTS_WHICH_DONT_REQUIRE_SETUP pass through unchanged, the two country reports
     * get their key makers handled with a country lookup and an options scope, and any other
     * report is rejected with a RuntimeException.
     */
    private static void prepareReportType(ReportTypeDto reportType, FlexKeyMakerFilterPairs flexKeyMakerFilterPairs) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flexKeyMakerFilterPairs);

        if (REPORTS_WHICH_DONT_REQUIRE_SETUP.contains(reportType)) {
            return; // nothing to do :)
        }

        switch (reportType) {
            case DST_COUNTRY:
            case SRC_COUNTRY:
                // The options scope uses the current wall-clock time and an empty set; every other
                // argument to the special-case handler below is null.
                val optionsQueryScope = new OptionsQueryScope(System.currentTimeMillis(), Collections.emptySet());
                NodeFlowUtils.handleSpecialCaseFlexKeyMakers(flexKeyMakerFilterPairs.getFlexKeyMakers(), null, null, createCountryLookup(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, optionsQueryScope, null);
                break;
            default:
                throw new RuntimeException("not currently supported: " + reportType);
        }
    }

    /**
     * A new lookup is made on each call, so each country report run builds its own.
     */
    private static CountryLookup createCountryLookup() {
        return new CountryLookupImpl();
    }

    /**
     * Draws deviceCount random 16-character serials over upper-case letters and digits as exporter
     * ids, then builds a timestamped record generator over them and wraps it, with recordCount
     * passed to CollectionUtils.asIterator, as a ResourceIterator.
     */
    private static ResourceIterator<DataRecord> getDataRecordGenerator(SplittableRandom random, int deviceCount, long recordCount, long startTimeMillis, double deltaTimeMillis, BasicFlowGen.Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(ordering);

        // The serials are drawn from the shared random before the record generator is created, so
        // changing deviceCount also shifts the random sequence the records are built from.
        val exporterIds = BasicFlowGen.Generators.string("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16)
                .generateList(random, deviceCount)
                .stream()
                .map(serial -> ExporterId.fromDeviceSerial(new DeviceSerial(serial)))
                .collect(Collectors.toList());

        val generator = BasicFlowGen.getDataRecordGenerator(random, exporterIds, startTimeMillis, deltaTimeMillis, ordering);
        return new ResourceIteratorAdapter<>(CollectionUtils.asIterator(generator, recordCount));
    }

    /**
     * Every method shown throws UnsupportedOperationException except getAllProperties, whose map
     * throws from entrySet; because AbstractMap builds size, get, containsKey and iteration on
     * entrySet, any read of that map also throws, while merely holding a reference to it does not.
     */
    private static KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> mockAppGroupProperties() {

        return new KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition>() {

            @Override
            public void addChangeListener(ReplicableEventChangeListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void removeChangeListener(ReplicableEventChangeListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void loadFile(InputStream inputStream) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Set<ApplicationGroupKey> getAllKeys() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Map<ApplicationGroupKey, ApplicationGroupDefinition> getAllProperties() {
                return new AbstractMap<ApplicationGroupKey, ApplicationGroupDefinition>() {

                    @Override
                    public Set<Entry<ApplicationGroupKey, ApplicationGroupDefinition>> entrySet() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public void performChanges(List<ReplicablePropertyChangeOp> changes) {
                throw new UnsupportedOperationException();
            }

            public void shutdown() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Averages CPU load samples taken on a fixed schedule between start and stop; the sampling
     * task and the getters synchronize on the instance, while start, stop and reset are not
     * synchronized.
     */
    @NotThreadSafe
    private static class AvgCpuLoadProfiler {
        private final long samplingIntervalMillis;

        /**
         * Chosen once in the constructor from the MXBean type the platform provides, so update
         * does not check the bean type on each sample.
         */
        private final DoubleSupplier getSystemCpuLoad;
        private final DoubleSupplier getProcessCpuLoad;

        private ScheduledFuture<?> scheduledTask;

        /**
         * Sums and counts are kept per metric because update can skip a negative reading of one
         * metric while keeping the other.
         */
        private double cumulativeSystemCpuLoad;
        private double cumulativeProcessCpuLoad;

        private int systemCpuLoadCount;
        private int processCpuLoadCount;

        public AvgCpuLoadProfiler(long samplingIntervalMillis) {
            this.samplingIntervalMillis = samplingIntervalMillis;

            OperatingSystemMXBean operatingSystemMxBean = ManagementFactory.getOperatingSystemMXBean();

            // The com.sun.management bean reports both loads as fractions and returns a negative
            // value when a reading is unavailable, which update then ignores.
            if (operatingSystemMxBean instanceof com.sun.management.OperatingSystemMXBean) {
                val sunOsBean = (com.sun.management.OperatingSystemMXBean) operatingSystemMxBean;
                getSystemCpuLoad = () -> sunOsBean.getSystemCpuLoad(); // 0.0 to 1.0
                getProcessCpuLoad = () -> sunOsBean.getProcessCpuLoad(); // 0.0 to 1.0
            } else {
                // fallback: system load average only, no process load
                getSystemCpuLoad = () -> operatingSystemMxBean.getSystemLoadAverage(); // -1.0 if not available
                // The process reading is always negative here, so getAvgProcessCpuLoad returns
                // -1.0; the system figure above is a load average rather than a fraction, so its
                // logged percentage can exceed 100%.
                getProcessCpuLoad = () -> -1.0; // -1.0 for N/A
            }
        }

        /**
         * stop comes first so a repeated start does not leave an earlier task sampling, and reset
         * clears the previous run's sums; the first sample is taken one interval after start.
         */
        public void start() {
            stop();
            reset();
            scheduledTask = ThreadManagement.getSharedScheduledExecutorService()
                    .scheduleAtFixedRate(() -> update(), samplingIntervalMillis, samplingIntervalMillis, TimeUnit.MILLISECONDS);
        }

        public void stop() {
            if (scheduledTask != null) {
                // cancel(false) lets a sample already in progress finish instead of interrupting
                // it; clearing the field makes a second stop do nothing.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }

        private void reset() {
            cumulativeSystemCpuLoad = 0.0;
            cumulativeProcessCpuLoad = 0.0;
            systemCpuLoadCount = 0;
            processCpuLoadCount = 0;
        }

        /**
         * Called only from the scheduled task; synchronized so the getters see sums and counts
         * that match each other.
         */
        private synchronized void update() {
            val systemCpuLoad = getSystemCpuLoad.getAsDouble();
            val processCpuLoad = getProcessCpuLoad.getAsDouble();
            if (systemCpuLoad >= 0.0) {
                cumulativeSystemCpuLoad += systemCpuLoad;
                systemCpuLoadCount++;
            }
            if (processCpuLoad >= 0.0) {
                cumulativeProcessCpuLoad += processCpuLoad;
                processCpuLoadCount++;
            }
        }

        /**
         * Mean over the samples kept since the last start, or -1.0 when none were kept, e.g.
         * samples 0.5 and 0.7 give 0.6.
         */
        public synchronized double getAvgSystemCpuLoad() {
            return systemCpuLoadCount > 0 ? (cumulativeSystemCpuLoad / systemCpuLoadCount) : -1.0;
        }

        /**
         * Same rule for process load; with the fallback supplier no sample is ever kept, so the
         * result there is always -1.0.
         */
        public synchronized double getAvgProcessCpuLoad() {
            return processCpuLoadCount > 0 ? (cumulativeProcessCpuLoad / processCpuLoadCount) : -1.0;
        }
    }
}
