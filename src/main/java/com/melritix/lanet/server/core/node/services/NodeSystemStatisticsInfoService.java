/*
 * Samples this node's health on a fixed interval: CPU, memory, disk, device counts, flow record
 * rate, OS packet receive and drop rates, and alert flow drops. It keeps the last fifteen minutes
 * of samples in a timestamp-keyed map and pushes each sample, and the whole recent set on request,
 * to registered listeners. A second, daily history of data store directory sizes and per-day
 * growth lives in another map, which is persisted as JSON and rebuilt at construction and at each
 * server midnight. The last day's flow rate, computed at construction and at each midnight, drives
 * a hardware conformance check of CPU, RAM and heap against the deployment levels, and that check
 * is carried in the specification DTO. Both maps share nodeStatsLock, and the connection-stats
 * updates patch the newest stored sample in place.
 */
package com.melritix.lanet.server.core.node.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.debug.MemoryInfo;
import com.melritix.commons.util.OsNetworkStatisticsUtils;
import com.melritix.commons.util.SystemUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.CpuModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.node.RecommendedDeploymentLevel;
import com.melritix.lanet.commons.node.SystemConformanceStatus;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.alerts2.AlertStatisticsObserver;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;
import com.melritix.lanet.server.core.nodestore.DatabaseSizeGrowthStats;
import com.melritix.lanet.server.core.nodestore.NodeReplicateSystemStatisticsInfoService;
import com.melritix.lanet.server.core.nodestore.NodeStats;
import com.melritix.lanet.server.core.nodestore.NodeSystemStatisticsInfoListener;
import com.melritix.lanet.server.core.nodestore.SystemSpecificationInfoUtils;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.netflow.collector.PacketQueueStatus;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.concurrent.duration.FiniteDuration;

/**
 * Construction loads the persisted history and starts the scheduled work, so a new instance
 * samples from the next whole minute on without further calls; shutdown() cancels those tasks. As
 * a settings listener it reacts only to a change of the server time zone, by rescheduling the
 * midnight work.
 */
public class NodeSystemStatisticsInfoService implements NodeReplicateSystemStatisticsInfoService,
    ServerToNodeSettingsChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Prepended to this class's log lines so its sampling and firing messages can be picked out.
     */
    private static final String THREAD_PREFIX = "***SystemStatisticsInfoService*** ";

    /**
     * 23 hours is 82,800,000 ms. Once the day-rate monitor has gone this long without a reading,
     * the last day's flow rate comes from the record counter instead of a data store query; see
     * getLastDayFlowRate.
     */
    private static final long CALCULATE_LAST_DAY_FLOW_RATE_BY_COUNTER_THRESHOLD_MILLIS =
        Duration.ofHours(23).toMillis();

    private static final int CACHE_MINUTES = 15; // Keep the last 15 minutes of samples

    /**
     * File name inside the app data directory; save() first writes a ".tmp" sibling and then moves
     * it over this name.
     */
    private static final String DATA_STORE_SIZE_STATS_FILE = "dataStoreSizeStats.json";

    private static final int MAX_DATABASE_STORE_CACHE_SIZE = 31; // The cache should hold the last 31 samples

    /**
     * 896 MiB is 939,524,096 bytes; getAdjustedOsRam subtracts it once, or twice for levels above
     * 32 GiB, from a level's RAM requirement.
     */
    private static final long OS_RAM_ADJUSTMENT = (long)(896 * Math.pow(1024, 2)); // Adjustment in bytes to adjust OS RAM for one node solution
    /**
     * 32 GiB is 34,359,738,368 bytes; a level's RAM must be strictly greater to get the doubled
     * adjustment, so a level of exactly 32 GiB takes the single one.
     */
    private static final long SMALLER_OS_RAM = (long)(32 * Math.pow(1024, 3)); // We compare against 32 GB RAM OS for different adjustment

    /**
     * Carries sample, recent-set, specification and size-history events; listeners are added and
     * removed only while shutdownSynchronizer grants access.
     */
    private final EventDispatcher<NodeSystemStatisticsInfoListener> eventDispatcher =
        EventDispatcher.makeDispatcher(NodeSystemStatisticsInfoListener.class);
    /**
     * Carries a NodeStatusEvent for every fresh sample; registration here is not gated by
     * shutdownSynchronizer.
     */
    private final EventDispatcher<NodeStatusChangeListener> nodeStatusEventDispatcher =
        EventDispatcher.makeDispatcher(NodeStatusChangeListener.class);

    /**
     * Gates listener registration on eventDispatcher so that once shutdown() has run,
     * addNodeListener and removeNodeListener do nothing.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final NodeId nodeId;
    private final DiskSpaceStatsManager diskSpaceStatsManager;
    private final TimeService timeService;
    private final ScheduledExecutorService executorService;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final FlowStore flowStore;
    private final long startTime;
    private final String nodeName;
    /**
     * True only when the node name is exactly "Local"; it selects the state display name placed in
     * the specification DTO.
     */
    private final boolean isLocal;
    private final FileLocations fileLocations;
    private final AlertStatisticsObserver alertStatisticsObserver;

    /**
     * One lock for the recent-sample map, the size-history map and the file save/load; helper
     * methods take it again while already holding it, which Java's reentrant monitors allow.
     */
    private final Object nodeStatsLock = new Object();
    @GuardedBy("nodeStatsLock")
    private final TreeMap<Long, NodeStats> nodeStats = new TreeMap<>(); // Map of TimeStamps to Node System Statistic Samples
    @GuardedBy("nodeStatsLock")
    private TreeMap<Long, DatabaseSizeGrowthStats> databaseSizeGrowthStats; // Map of Timestamps(as at midnight) to Database size growth
    // for the last month

    // lastDaysFlowRate is written by the scheduled flow rate calculation
    private volatile Double lastDaysFlowRate = null;
    /**
     * Volatile because settingsChanged replaces it from another thread. It sets the midnight
     * schedule and the day window of the flow-rate query; when it is null at construction, no
     * midnight task is scheduled.
     */
    private volatile ZoneId serverTimezone;
    /**
     * Taken once from the JVM default zone and reported only as the node's zone id.
     */
    private final ZoneId nodeTimezone;
    /**
     * Replaced by settingsChanged; remains null if no server zone has been known.
     */
    private ScheduledFuture<?> midnightScheduledFuture;
    private final ScheduledFuture<?> nodeStatsScheduledFuture;

    /**
     * The minute and day monitors read the same received-record counter but keep separate
     * baselines, so reading one does not move the other.
     */
    private final CounterRateMonitor lastMinuteFlowRateMonitor;
    private final CounterRateMonitor lastDayFlowRateMonitor;
    /**
     * Per-second rate of the FLOW alert source's cumulative drop count, read once per sample.
     */
    private final CounterRateMonitor lastAlertFlowDropRateMonitor;
    /**
     * Both OS packet monitors are bound to the NetFlow port from server settings; each sample asks
     * them for fresh readings before reading rates and deltas.
     */
    private final OsNetworkStatisticsUtils.IpTablesReceiveMonitor receivedPacketCountMonitor;
    private final OsNetworkStatisticsUtils.UdpDropMonitor dropCountMonitor;

    private final AdvisoryForwarder advisoryForwarder;
    private final FlowCollectorStatsManager flowCollectorStatsManager;
    private final FlowCollectorBufferStatusManager flowCollectorBufferStatusManager;
    private final FlowProcessingPipeline flowProcessingPipeline;

    /**
     * Queue sizes captured in the first dropping period of a drop episode and kept until a
     * drop-free report clears it, so the advisory text shows the queues as they were when drops
     * began.
     */
    private final AtomicReference<String> formattedQueueInfos = new AtomicReference<>();
    /**
     * Advisories sent in the current drop episode; see shouldSendNewPacketDropAdvisory.
     */
    private final AtomicInteger packetDropAdvisoriesSent = new AtomicInteger();

    public
    NodeSystemStatisticsInfoService(
        DiskSpaceStatsManager diskSpaceStatsManager, NodeId nodeId, String nodeName, long intervalTime, TimeService timeService,
        SdfConfigManager configManager, HierarchyMonitorModel monitorModel, long startTime, FlowStore flowStore, ZoneId serverTimezone,
        FileLocations fileLocations, FlowCollectorStatsManager flowCollectorStatsManager,
        AdvisoryForwarder advisoryForwarder, FlowCollectorBufferStatusManager flowCollectorBufferStatusManager,
        FlowProcessingPipeline flowProcessingPipeline, ServerSettings serverSettings,
        AlertStatisticsObserver alertStatisticsObserver
    ) {
        // Every reference argument except serverTimezone is checked before any field is set; a
        // null zone only means the midnight task is not scheduled here.
        ValidationUtils.checkNull(diskSpaceStatsManager);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkEmptyString(nodeName);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(flowCollectorStatsManager);
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkNull(flowCollectorBufferStatusManager);
        ValidationUtils.checkNull(flowProcessingPipeline);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(alertStatisticsObserver);

        this.nodeId = nodeId;
        this.diskSpaceStatsManager = diskSpaceStatsManager;
        this.timeService = timeService;
        this.configManager = configManager;
        this.monitorModel = monitorModel;
        this.flowStore = flowStore;
        this.startTime = startTime;
        this.nodeName = nodeName;
        this.serverTimezone = serverTimezone;
        this.nodeTimezone = ZoneId.systemDefault();
        this.isLocal = nodeName.equals("Local");
        this.fileLocations = fileLocations;
        // An empty map is set first so that a missing or unreadable file leaves an empty history
        // rather than null.
        this.databaseSizeGrowthStats = new TreeMap<>();
        // Must follow the fileLocations assignment, because load() reads the app data directory
        // from it.
        load();

        this.executorService = ThreadManagement.getSharedScheduledExecutorService();
        this.advisoryForwarder = advisoryForwarder;

        // Taken before the size scan below; the first sampling delay is counted from this moment
        // to the next whole minute.
        LocalTime now = LocalTime.now();
        // Runs on the constructing thread: it scans the store directories, records today's entry,
        // fills day gaps and rewrites the JSON file before any task is scheduled.
        calculateAndAdjustDatabaseSizeStatsMap();

        this.flowCollectorStatsManager = flowCollectorStatsManager;
        this.flowCollectorBufferStatusManager = flowCollectorBufferStatusManager;
        this.flowProcessingPipeline = flowProcessingPipeline;

        // Each monitor reads its counter at construction, so its first rate covers the time since
        // the service was built.
        lastMinuteFlowRateMonitor = new CounterRateMonitor(() -> this.flowCollectorStatsManager.getReceivedRecordCount());
        lastDayFlowRateMonitor = new CounterRateMonitor(() -> this.flowCollectorStatsManager.getReceivedRecordCount());

        // Monitors net loss of records by the Alerts 2.0 system.
        this.alertStatisticsObserver = alertStatisticsObserver;
        // The supplier reads the latest cumulative drop total for the FLOW source from the alert
        // source queue drop observer.
        lastAlertFlowDropRateMonitor = new CounterRateMonitor(() -> {
            Map<AlertSourceType, Long> dropCountMap = this.alertStatisticsObserver
                .getAlertSourceQueueDropObserver()
                .getLatestTotalDropCounts();
            return dropCountMap.get(AlertSourceType.FLOW);
        });

        int netflowPort = serverSettings.getNetflowPort();
        receivedPacketCountMonitor = new OsNetworkStatisticsUtils.IpTablesReceiveMonitor(netflowPort);
        dropCountMonitor = new OsNetworkStatisticsUtils.UdpDropMonitor(netflowPort);

        // The first run lands on the next whole minute, then repeats every intervalTime ms.
        // Example: built at 10:15:42.300, the delay is 17,700 ms and the first sample is taken at
        // 10:16:00.
        this.nodeStatsScheduledFuture = this.executorService.scheduleAtFixedRate(this::sendNodeStatsToServer,
            now.until(now.plusMinutes(1).withSecond(0).withNano(0),
                ChronoUnit.MILLIS), intervalTime, TimeUnit.MILLISECONDS);

        if (this.serverTimezone != null) {
            // First run at the next server midnight, then every 86,400,000 ms (24 hours).
            this.midnightScheduledFuture = this.executorService.scheduleAtFixedRate(
                this::executeMidnightTasks, getInitialDelayTillNextServerMidnight(), (long) 24 * 60 * 60 * 1000,
                TimeUnit.MILLISECONDS);
        }
        // One immediate flow-rate calculation so the specification gets a last-day rate before the
        // first midnight; until it finishes, lastDaysFlowRate is null and every conformance check
        // reports UNKNOWN.
        this.executorService.schedule(this::getLastDayFlowRate, 0, TimeUnit.SECONDS);
    }

    /**
     * Milliseconds from the time service's current time to the next midnight in the server zone;
     * at 21:30 server time this is 9,000,000 ms (2.5 hours).
     */
    private long getInitialDelayTillNextServerMidnight() {
        return getNextServerMidNightTime() - this.timeService.getCurrentTimeMillis();
    }

    /**
     * Java evaluates constructor arguments left to right, so each calculate...ConformanceStatus
     * call fills conformanceStatuses and currentDeploymentLevels before
     * getOverallConformanceStatus and getCurrentDeploymentLevel read them; moving those two
     * earlier in the argument list would make them see empty sets.
     */
    private SystemSpecificationsInfoStateDto getSystemSpecificationsInfoStateDto() {
        // UNSUPPORTED while lastDaysFlowRate is still null; the field is read several times below,
        // so a concurrent update can change it between reads.
        RecommendedDeploymentLevel recommendedDeploymentLevel = getRecommendedDeploymentLevel(getNumberOfDevices(), lastDaysFlowRate);
        Set<SystemConformanceStatus> conformanceStatuses = new HashSet<>();
        Set<RecommendedDeploymentLevel> currentDeploymentLevels = new HashSet<>();
        return new SystemSpecificationsInfoStateDto(nodeId.getUuid().toString(), nodeName, getCpuModel(),
            calculateCpuModelConformanceStatus(conformanceStatuses, lastDaysFlowRate),
            getNumberOfCpuCores(),
            calculateNumberOfCpuCoresConformanceStatus(recommendedDeploymentLevel, getNumberOfCpuCores(), conformanceStatuses,
                currentDeploymentLevels, lastDaysFlowRate),
            getOsRam(),
            calculateOsRamConformanceStatus(recommendedDeploymentLevel, getOsRam(), conformanceStatuses, currentDeploymentLevels, lastDaysFlowRate),
            getConfiguredJavaMaxHeapSize(),
            calculateConfiguredJavaMaxHeapSizeConformanceStatus(recommendedDeploymentLevel, getConfiguredJavaMaxHeapSize(), conformanceStatuses,
                currentDeploymentLevels, lastDaysFlowRate),
            getDiskSize(),
            NodeState.STARTED.getDisplayName(isLocal),
            startTime,
            timeService.getCurrentTimeMillis(),
            getOverallConformanceStatus(conformanceStatuses), nodeTimezone.getId(), lastDaysFlowRate, recommendedDeploymentLevel,
            getCurrentDeploymentLevel(currentDeploymentLevels)
        );
    }

    /**
     * Writes the whole history map as JSON to a temporary file and then moves it into place, so an
     * error while writing leaves the previous file untouched; IOExceptions are logged, not thrown.
     */
    private void save() {
        synchronized (this.nodeStatsLock) {
            File storedFolder = fileLocations.getAppDataDir();
            File tmpFileToWrite = new File(storedFolder, DATA_STORE_SIZE_STATS_FILE + ".tmp");

            File finalFileToWrite = new File(storedFolder, DATA_STORE_SIZE_STATS_FILE);

            try {
                ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());

                mapper.writeValue(tmpFileToWrite, this.databaseSizeGrowthStats);

                // Commons IO moveFile refuses an existing destination, so the old file is deleted
                // first.
                FileUtils.deleteQuietly(finalFileToWrite);
                FileUtils.moveFile(tmpFileToWrite, finalFileToWrite);
            } catch (IOException e) {
                LOGGER.error("Could not write the Data store size statistics into file", e);
            }
        }
    }

    /**
     * Replaces the history map from the JSON file; a missing, unreadable or incompatible file
     * raises an IOException (Jackson's parse errors are IOExceptions), which is logged at info
     * while the current map is kept.
     */
    private void load() {
        synchronized (nodeStatsLock) {
            File storedFolder = this.fileLocations.getAppDataDir();
            File fileToRead = new File(storedFolder, DATA_STORE_SIZE_STATS_FILE);

            try {
                ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
                this.databaseSizeGrowthStats = mapper.readValue(fileToRead,
                    new TypeReference<TreeMap<Long, DatabaseSizeGrowthStats>>() {
                    });
            } catch (IOException e) {
                LOGGER.info("Could not find a compatible Data store size statistics file");
            }
        }
    }

    /**
     * Removes the newest entry when it falls on the same UTC calendar day as currentTime, because
     * Instant truncation to days works in UTC; e.g. a newest entry at 03:00 UTC and a current time
     * of 22:00 UTC that day differ by 0 days, so the entry is recomputed rather than duplicated.
     */
    private void ensureLastSampleIsNotTodaysSample(long currentTime) {
        synchronized (nodeStatsLock) {
            if (!this.databaseSizeGrowthStats.isEmpty()) {
                // Truncate the day part of the timestamp
                long dayDifference = TimeUnit.MILLISECONDS.toDays(
                    Instant.ofEpochMilli(currentTime)
                        .truncatedTo(ChronoUnit.DAYS)
                        .toEpochMilli()
                        - Instant.ofEpochMilli(this.databaseSizeGrowthStats.lastKey())
                        .truncatedTo(ChronoUnit.DAYS)
                        .toEpochMilli());
                // If current timestamps - last timestamp < 1
                if (dayDifference == 0) {
                    this.databaseSizeGrowthStats.pollLastEntry();
                }
            }
        }
    }

    /**
     * True only when the newest entry's UTC day is exactly one day before currentTime's. Entries
     * at 23:50 UTC Monday and 00:10 UTC Tuesday count as consecutive although 20 minutes apart;
     * Saturday to Monday gives 2 and returns false.
     */
    private boolean isConsecutiveDays(long currentTime) {
        synchronized (nodeStatsLock) {
            if (!this.databaseSizeGrowthStats.isEmpty()) {
                // Truncate the day part of the timestamp
                long dayDifference = TimeUnit.MILLISECONDS.toDays(
                    Instant.ofEpochMilli(currentTime)
                        .truncatedTo(ChronoUnit.DAYS)
                        .toEpochMilli()
                        - Instant.ofEpochMilli(this.databaseSizeGrowthStats.lastKey())
                        .truncatedTo(ChronoUnit.DAYS)
                        .toEpochMilli());
                return dayDifference == 1;
            }
            return false;
        }
    }

    /**
     * Rebuilds and then fires under the same lock hold, so listeners receive exactly the map just
     * built.
     */
    private void calculateDatabaseSizeAndGrowthRate() {
        synchronized (nodeStatsLock) {
            calculateAndAdjustDatabaseSizeStatsMap();
            fireDatabasesSizeAndGrowthRateStats();
        }
    }

    /**
     * The order matters: future entries and today's entry are removed before the new sample is
     * computed, because calculateDatabaseSizeGrowth treats whatever entry is then newest as the
     * previous day's.
     */
    private void calculateAndAdjustDatabaseSizeStatsMap() {
        synchronized (nodeStatsLock) {
            long currentTime = this.timeService.getCurrentTimeMillis();
            // Remove all future samples(if any) from the map
            long lastSavedTimestamp = !this.databaseSizeGrowthStats.isEmpty() ? this.databaseSizeGrowthStats.lastKey() : 0L;
            // Entries at or after the current time appear when the clock has moved back; they are
            // removed newest first until the newest entry is in the past.
            while (lastSavedTimestamp >= currentTime) {
                LOGGER.info("Node date has been shifted to back to the future date sample has been removed : "
                    + Instant.ofEpochMilli(lastSavedTimestamp));
                this.databaseSizeGrowthStats.remove(lastSavedTimestamp);
                lastSavedTimestamp = !this.databaseSizeGrowthStats.isEmpty() ? this.databaseSizeGrowthStats.lastKey() : 0L;
            }

            // Remove current day's sample if present
            ensureLastSampleIsNotTodaysSample(currentTime);
            // Remove all old samples from the database, except the last 31
            while (this.databaseSizeGrowthStats.size() > MAX_DATABASE_STORE_CACHE_SIZE) {
                this.databaseSizeGrowthStats.pollFirstEntry();
            }
            // The new sample is computed from the directory sizes now and keyed by the current
            // time, not by midnight.
            putDataStoreSizeStatistics(currentTime, calculateDatabaseSizeGrowth(currentTime), this.databaseSizeGrowthStats);

            // Gap placeholders go into a copy, since inserting into the live map while iterating
            // its key set would make the TreeMap iterator throw ConcurrentModificationException.
            TreeMap<Long, DatabaseSizeGrowthStats> localDatabaseSizeGrowthStats = new TreeMap<>(this.databaseSizeGrowthStats);

            long previousSampleTime = 0;
            for (Long timestamp : databaseSizeGrowthStats.keySet()) {
                if (previousSampleTime > 0) { // Not the first sample
                    // Adjacent entries several UTC days apart get null placeholders between them
                    // so the series has one entry per day; entries three days apart get two.
                    TreeMap<Long, DatabaseSizeGrowthStats> databaseSizeGrowthStatsTreeMap = getMapWithNullSamples(previousSampleTime, timestamp);
                    while (!databaseSizeGrowthStatsTreeMap.isEmpty()) {
                        putDataStoreSizeStatistics(databaseSizeGrowthStatsTreeMap.pollFirstEntry().getKey(), null,
                            localDatabaseSizeGrowthStats);
                    }
                }
                previousSampleTime = timestamp;
                putDataStoreSizeStatistics(timestamp, databaseSizeGrowthStats.get(timestamp), localDatabaseSizeGrowthStats);
            }
            // The rebuilt copy becomes the live map and is written to disk at once, so the file
            // always matches the latest rebuild.
            this.databaseSizeGrowthStats = localDatabaseSizeGrowthStats;
            save();
        }
    }

    /**
     * Sizes four store directories under the app data directory recursively; growth rates stay
     * null unless the newest history entry is from the previous UTC day and is a real sample
     * rather than a gap placeholder.
     */
    @SuppressWarnings("squid:S2095")
    private DatabaseSizeGrowthStats calculateDatabaseSizeGrowth(long currentDate) {
        File dataDir = fileLocations.getAppDataDir();
        File alertStoreDir = new File(dataDir, "alertstore2");
        File snmpStoreDir = new File(dataDir, "snmpstore");
        File flowStoreDir = new File(dataDir, "flowstore");
        File longTermStoreDir = new File(dataDir, "longtermstore-fivemin");
        // If a store folder doesn't exist, its size reads 0 bytes instead of throwing an IllegalArgumentException
        long snmpStoreSize = snmpStoreDir.exists() ? FileUtils.sizeOfDirectory(snmpStoreDir) : 0;
        Double snmpStoreGrowthRate = null;

        long flowStoreSize = flowStoreDir.exists() ? FileUtils.sizeOfDirectory(flowStoreDir) : 0;
        Double flowStoreGrowthRate = null;

        long alertStoreSize = alertStoreDir.exists() ? FileUtils.sizeOfDirectory(alertStoreDir) : 0;
        Double alertStoreGrowthRate = null;

        long longTermStoreSize = longTermStoreDir.exists() ? FileUtils.sizeOfDirectory(longTermStoreDir) : 0;
        Double longTermStoreGrowthRate = null;

        // We add the per day growth between this store size and the store size saved at the last timestamp;
        // we only do this if the last timestamp was from the previous day
        if (isConsecutiveDays(currentDate)) {
            // The map is non-empty here because isConsecutiveDays returns true only then; the
            // value can still be a null gap placeholder, hence the check below.
            DatabaseSizeGrowthStats previousDatabaseSizeGrowthStats = this.databaseSizeGrowthStats.lastEntry().getValue();
            if (previousDatabaseSizeGrowthStats != null) {
                // Growth is per elapsed day, not per calendar day: a store going from 10 GiB to 12
                // GiB over 36 hours gives 2 / 1.5 ≈ 1.33 GiB per day. A shrinking store yields a
                // negative rate.
                double differenceBetweenCurrentAndPreviousTimestampInDays = (double)(currentDate
                    - previousDatabaseSizeGrowthStats.getDate())
                    / TimeUnit.DAYS.toMillis(1); // floating point division instead of int division
                snmpStoreGrowthRate = (snmpStoreSize - previousDatabaseSizeGrowthStats.getSnmpStoreSize())
                    / differenceBetweenCurrentAndPreviousTimestampInDays;
                flowStoreGrowthRate = (flowStoreSize - previousDatabaseSizeGrowthStats.getFlowStoreSize())
                    / differenceBetweenCurrentAndPreviousTimestampInDays;
                alertStoreGrowthRate = (alertStoreSize - previousDatabaseSizeGrowthStats.getAlertStoreSize())
                    / differenceBetweenCurrentAndPreviousTimestampInDays;
                longTermStoreGrowthRate =
                    (longTermStoreSize - previousDatabaseSizeGrowthStats.getLongTermStoreSize())
                        / differenceBetweenCurrentAndPreviousTimestampInDays;
            }
        }
        return new DatabaseSizeGrowthStats(currentDate, snmpStoreSize, snmpStoreGrowthRate, flowStoreSize, flowStoreGrowthRate, alertStoreSize,
            alertStoreGrowthRate, longTermStoreSize, longTermStoreGrowthRate);
    }

    /**
     * Returns null-valued keys for each UTC day strictly between startTime and endTime, each being
     * startTime plus a whole number of days; a gap of 0 or 1 day gives an empty map. Example:
     * Monday 00:05 UTC to Thursday 00:10 UTC is a 3-day gap, giving Tuesday 00:05 and Wednesday
     * 00:05.
     */
    private TreeMap<Long, DatabaseSizeGrowthStats> getMapWithNullSamples(long startTime, long endTime) {
        final TreeMap<Long, DatabaseSizeGrowthStats> databaseSizeGrowthStatsTreeMap = new TreeMap<>();
        long gapInDays = TimeUnit.MILLISECONDS.toDays(
            Instant.ofEpochMilli(endTime)
                .truncatedTo(ChronoUnit.DAYS)
                .toEpochMilli()
                - Instant.ofEpochMilli(startTime)
                .truncatedTo(ChronoUnit.DAYS)
                .toEpochMilli());

        if (gapInDays > 1) {
            long timestamp = startTime + TimeUnit.DAYS.toMillis(1);
            while (gapInDays > 1) {
                databaseSizeGrowthStatsTreeMap.put(timestamp, null);
                gapInDays--;
                timestamp += TimeUnit.DAYS.toMillis(1);
            }
        }
        return databaseSizeGrowthStatsTreeMap;
    }

    /**
     * Oldest entries are trimmed to MAX_DATABASE_STORE_CACHE_SIZE before the insert, so the limit
     * applies to the map as it was before this put; an existing key is overwritten rather than
     * added.
     */
    private void putDataStoreSizeStatistics(long timestamp, DatabaseSizeGrowthStats databaseSizeGrowthStats,
                                            TreeMap<Long, DatabaseSizeGrowthStats> databaseSizeGrowthStatsMap) {
        // Remove all old samples from the cache map
        while (databaseSizeGrowthStatsMap.size() > MAX_DATABASE_STORE_CACHE_SIZE) {
            databaseSizeGrowthStatsMap.pollFirstEntry();
        }
        databaseSizeGrowthStatsMap.put(timestamp, databaseSizeGrowthStats);
    }

    /**
     * Null is rejected with IllegalArgumentException; unlike addNodeListener, this works even
     * after shutdown().
     */
    public void addNodeStatusListener(final NodeStatusChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        nodeStatusEventDispatcher.addListener(listener);
    }

    /**
     * Same null rule as addNodeStatusListener, and also not gated by shutdown.
     */
    public void removeNodeStatusListener(final NodeStatusChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        nodeStatusEventDispatcher.removeListener(listener);
    }

    /**
     * Registration happens only when acquire() succeeds, so after shutdown the call is silently
     * ignored; the finally block pairs every successful acquire with a release.
     */
    @Override
    public void addNodeListener(final NodeSystemStatisticsInfoListener listener) {
        if (shutdownSynchronizer.acquire()) {
            try {
                eventDispatcher.addListener(listener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public void removeNodeListener(final NodeSystemStatisticsInfoListener listener) {
        // Mirrors addNodeListener: ignored once shutdownSynchronizer no longer grants access.
        if (shutdownSynchronizer.acquire()) {
            try {
                eventDispatcher.removeListener(listener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public void fireNodeStats() {
        // The specification DTO, with its system queries and conformance checks, is built before
        // taking the lock so that work stays outside the locked section.
        SystemSpecificationsInfoStateDto systemSpecificationsInfoState = getSystemSpecificationsInfoStateDto();
        List<Long> sampleTimestamps = new ArrayList<>();
        synchronized (this.nodeStatsLock) {
            // Make sure the last N minutes of node health sample is sent always
            // instead of sending the whole history of samples
            ensureLastNMinutesOfSamples(this.timeService.getCurrentTimeMillis(), CACHE_MINUTES, this.nodeStats);

            // The trimmed samples go out as one array taken under the lock, so listeners get a
            // consistent, time-ordered snapshot.
            this.eventDispatcher.getDispatchingProxy().stateFired(this.nodeId,
                systemSpecificationsInfoState,
                this.timeService.getCurrentTimeMillis(),
                this.nodeStats.values().toArray(new NodeStats[this.nodeStats.size()]));

            // Timestamps are copied under the lock so the log line after it reads a stable list.
            sampleTimestamps.addAll(this.nodeStats.keySet());
        }
        LOGGER.info(String.format("%s Firing node state with timestamps to the server: %s", THREAD_PREFIX,
            sampleTimestamps.stream().map(timestamp -> Instant.ofEpochMilli(timestamp).toString()).collect(Collectors.toList())));
    }

    @Override
    public void updateNodeToServerConnectionStats(FiniteDuration duration,
                                                  Integer nodeToServerEnqueuedMessage) {
        // The RTT is sent in whole milliseconds; any sub-millisecond part of the duration is
        // dropped.
        Long nodeToServerRTT = duration.toMillis();
        LOGGER.trace(() -> THREAD_PREFIX + String.format("updateNodeToServerRTT() invoked with RTT : %s", nodeToServerRTT));

        synchronized (nodeStatsLock) {
            // The newest sample is removed here and put back under the same timestamp below; both
            // happen under the lock, so other threads never see it missing. With no samples
            // nothing is updated or fired.
            Map.Entry<Long, NodeStats> lastEntry = this.nodeStats.pollLastEntry();
            NodeStats nodeStat = lastEntry != null ? lastEntry.getValue() : null;
            if (nodeStat != null) {
                NodeStats updatedNodeStat = new NodeStats(
                    nodeStat.getOsCpuUsage(),
                    nodeStat.getJvmCpuUsage(),
                    nodeStat.getJvmCommittedRam(),
                    nodeStat.getJvmUsedRam(),
                    nodeStat.getOsFreeRam(),
                    nodeStat.getOsUsedRam(),
                    nodeStat.getDiskUsableSpace(),
                    nodeStat.getDiskTotalSpace(),
                    nodeStat.getTimestamp(),
                    nodeStat.getTotalDevices(),
                    nodeStat.getActiveDevices(),
                    nodeStat.getLoadingDevices(),
                    nodeStat.getNonConfigurableDevices(),
                    nodeStat.getConfigurableDevices(),
                    nodeStat.getDownDevices(),
                    nodeStat.getServerToNodeRTT(),
                    nodeToServerRTT,
                    nodeStat.getLastFlowRate(),
                    nodeStat.getServerToNodeSentBytes(),
                    nodeStat.getServerToNodeEnqueuedMessage(),
                    nodeToServerEnqueuedMessage,
                    nodeStat.getLastPacketDropRate(),
                    nodeStat.getLastApplicationPacketReceiveRate(),
                    nodeStat.getAlertFlowDropRate()
                );

                // Only the patched sample is dispatched, carrying the new node-to-server RTT and
                // enqueued count; all other fields are copied from the stored sample.
                this.eventDispatcher.getDispatchingProxy().updateNodeStatsWithNodeToServerRTT(
                    this.nodeId,
                    updatedNodeStat
                );

                // Put back under the original timestamp, so the map's size and order are
                // unchanged.
                this.nodeStats.put(nodeStat.getTimestamp(), updatedNodeStat);
            }
        }
    }

    @Override
    public void updateServerToNodeConnectionStats(FiniteDuration duration,
                                                  Long serverToNodeBytesSent,
                                                  Integer serverToNodeEnqueuedMessage) {
        // Same patch-in-place pattern as updateNodeToServerConnectionStats, for the server-to-node
        // direction.
        Long serverToNodeRTT = duration.toMillis();
        LOGGER.trace(() -> THREAD_PREFIX + String.format("updateServerToNodeRTT() invoked with RTT : %s", serverToNodeRTT));

        synchronized (nodeStatsLock) {
            Map.Entry<Long, NodeStats> lastEntry = this.nodeStats.pollLastEntry();
            NodeStats nodeStat = lastEntry != null ? lastEntry.getValue() : null;
            if (nodeStat != null) {
                // The node-to-server fields are copied from the stored sample, so whichever
                // direction's update arrives second keeps the first one's values.
                NodeStats updatedNodeStat = new NodeStats(
                    nodeStat.getOsCpuUsage(),
                    nodeStat.getJvmCpuUsage(),
                    nodeStat.getJvmCommittedRam(),
                    nodeStat.getJvmUsedRam(),
                    nodeStat.getOsFreeRam(),
                    nodeStat.getOsUsedRam(),
                    nodeStat.getDiskUsableSpace(),
                    nodeStat.getDiskTotalSpace(),
                    nodeStat.getTimestamp(),
                    nodeStat.getTotalDevices(),
                    nodeStat.getActiveDevices(),
                    nodeStat.getLoadingDevices(),
                    nodeStat.getNonConfigurableDevices(),
                    nodeStat.getConfigurableDevices(),
                    nodeStat.getDownDevices(),
                    serverToNodeRTT,
                    nodeStat.getNodeToServerRTT(),
                    nodeStat.getLastFlowRate(),
                    serverToNodeBytesSent,
                    serverToNodeEnqueuedMessage,
                    nodeStat.getNodeToServerEnqueuedMessage(),
                    nodeStat.getLastPacketDropRate(),
                    nodeStat.getLastApplicationPacketReceiveRate(),
                    nodeStat.getAlertFlowDropRate()
                );

                this.eventDispatcher.getDispatchingProxy().updateNodeStatsWithServerToNodeRTT(
                    this.nodeId,
                    updatedNodeStat
                );

                this.nodeStats.put(nodeStat.getTimestamp(), updatedNodeStat);
            }
        }
    }

    /**
     * True until the first scheduled sample has been stored.
     */
    @Override
    public boolean isEmpty() {
        synchronized (nodeStatsLock) {
            return this.nodeStats.isEmpty();
        }
    }

    @Override
    public void shutdown() {
        // cancel(false) lets a sample already running finish; it is not interrupted.
        this.nodeStatsScheduledFuture.cancel(false);
        if (this.midnightScheduledFuture != null) {
            this.midnightScheduledFuture.cancel(false);
        }
        // Blocks until the synchronizer reports shutdown complete, but only when this call
        // initiated the shutdown.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * The device count picks the starting tier, and the flow rate then moves upward from it; any
     * count above MEDIUM's device limit is LARGE. Example: a count over CUSTOM's limit but within
     * SMALL's, with a rate above SMALL's flow limit but within MEDIUM's, gives MEDIUM. Flow limits
     * are compared as long values against the Double rate.
     */
    private RecommendedDeploymentLevel
    getRecommendedDeploymentLevel(int numberOfDevices, Double lastDaysFlowRate) {
        if (lastDaysFlowRate == null) {
            return RecommendedDeploymentLevel.UNSUPPORTED;
        }
        if (numberOfDevices <= RecommendedDeploymentLevel.CUSTOM.getMaxDeviceCount().intValue()) {
            return (lastDaysFlowRate <= RecommendedDeploymentLevel.CUSTOM.getMaxAvgFlowsPerSecond().longValue())
                ? RecommendedDeploymentLevel.CUSTOM
                : (lastDaysFlowRate <= RecommendedDeploymentLevel.SMALL.getMaxAvgFlowsPerSecond().longValue())
                ? RecommendedDeploymentLevel.SMALL
                : (lastDaysFlowRate <= RecommendedDeploymentLevel.MEDIUM.getMaxAvgFlowsPerSecond().longValue())
                    ? RecommendedDeploymentLevel.MEDIUM
                    : RecommendedDeploymentLevel.LARGE;
        } else if (numberOfDevices <= RecommendedDeploymentLevel.SMALL.getMaxDeviceCount().intValue()) {
            return (lastDaysFlowRate <= RecommendedDeploymentLevel.SMALL.getMaxAvgFlowsPerSecond().longValue())
                ? RecommendedDeploymentLevel.SMALL
                : (lastDaysFlowRate <= RecommendedDeploymentLevel.MEDIUM.getMaxAvgFlowsPerSecond().longValue())
                    ? RecommendedDeploymentLevel.MEDIUM
                    : RecommendedDeploymentLevel.LARGE;
        } else if (numberOfDevices <= RecommendedDeploymentLevel.MEDIUM.getMaxDeviceCount().intValue()) {
            return (lastDaysFlowRate <= RecommendedDeploymentLevel.MEDIUM.getMaxAvgFlowsPerSecond().longValue())
                ? RecommendedDeploymentLevel.MEDIUM
                : RecommendedDeploymentLevel.LARGE;
        } else {
            return RecommendedDeploymentLevel.LARGE;
        }
    }

    private String getCpuModel() {
        return SystemSpecificationInfoUtils.getCpuName();
    }

    /**
     * PASS when the CPU name contains the XEON or I7 short name, otherwise UNKNOWN; it never
     * reports FAIL, so the CPU model alone cannot make the overall status fail. With no flow rate
     * it returns UNKNOWN and adds nothing to the set.
     */
    private
    SystemConformanceStatus calculateCpuModelConformanceStatus(Set<SystemConformanceStatus> conformanceStatuses, Double lastDaysFlowRate) {
        if (lastDaysFlowRate == null) {
            return SystemConformanceStatus.UNKNOWN;
        }
        SystemConformanceStatus status = (getCpuModel().contains(CpuModel.XEON.getCpuModelShortName())
            || getCpuModel().contains(CpuModel.I7.getCpuModelShortName())) ? SystemConformanceStatus.PASS
            : SystemConformanceStatus.UNKNOWN;
        conformanceStatuses.add(status);
        return status;
    }

    private int getNumberOfCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * PASS when the core count reaches the recommended level's; separately records in
     * currentDeploymentLevels the highest level whose core count is met, e.g. cores enough for
     * SMALL but not MEDIUM record SMALL. With no flow rate it returns UNKNOWN and records nothing
     * in either set.
     */
    private SystemConformanceStatus calculateNumberOfCpuCoresConformanceStatus(RecommendedDeploymentLevel recommendedDeploymentLevel,
                                                                               int cores, Set<SystemConformanceStatus> conformanceStatuses,
                                                                               Set<RecommendedDeploymentLevel> currentDeploymentLevels,
                                                                               Double lastDaysFlowRate) {
        ValidationUtils.checkNull(recommendedDeploymentLevel);
        if (lastDaysFlowRate == null) {
            return SystemConformanceStatus.UNKNOWN;
        }
        SystemConformanceStatus status;
        if (recommendedDeploymentLevel != RecommendedDeploymentLevel.UNSUPPORTED) {
            status = (cores >= recommendedDeploymentLevel.getNumberOfCpuCores().intValue())
                ? SystemConformanceStatus.PASS : SystemConformanceStatus.FAIL;
        } else {
            status = SystemConformanceStatus.UNKNOWN;
        }
        conformanceStatuses.add(status);
        currentDeploymentLevels.add(
            (cores < RecommendedDeploymentLevel.CUSTOM.getNumberOfCpuCores().intValue())
                ? RecommendedDeploymentLevel.BELOW_MINIMUM_SPECIFICATIONS
                : (cores < RecommendedDeploymentLevel.SMALL.getNumberOfCpuCores().intValue())
                ? RecommendedDeploymentLevel.CUSTOM : (cores < RecommendedDeploymentLevel.MEDIUM.getNumberOfCpuCores().intValue())
                ? RecommendedDeploymentLevel.SMALL
                : (cores < RecommendedDeploymentLevel.LARGE.getNumberOfCpuCores().intValue()) ? RecommendedDeploymentLevel.MEDIUM
                : RecommendedDeploymentLevel.LARGE
        );
        return status;
    }

    private long getOsRam() {
        return SystemUtils.getOsMemoryBytes();
    }

    /**
     * PASS when physical RAM reaches the recommended level's adjusted requirement; the level
     * recorded in currentDeploymentLevel comes from the adjusted thresholds of CUSTOM, SMALL and
     * MEDIUM. With no flow rate nothing is recorded.
     */
    private
    SystemConformanceStatus calculateOsRamConformanceStatus(RecommendedDeploymentLevel recommendedDeploymentLevel,
                                                            long osRam, Set<SystemConformanceStatus> conformanceStatuses,
                                                            Set<RecommendedDeploymentLevel> currentDeploymentLevel,
                                                            Double lastDaysFlowRate) {
        ValidationUtils.checkNull(recommendedDeploymentLevel);
        if (lastDaysFlowRate == null) {
            return SystemConformanceStatus.UNKNOWN;
        }
        SystemConformanceStatus status;
        if (recommendedDeploymentLevel != RecommendedDeploymentLevel.UNSUPPORTED) {
            status = (osRam >= getAdjustedOsRam(recommendedDeploymentLevel)) ? SystemConformanceStatus.PASS
                : SystemConformanceStatus.FAIL;
        } else {
            status = SystemConformanceStatus.UNKNOWN;
        }
        conformanceStatuses.add(status);
        currentDeploymentLevel.add((osRam < getAdjustedOsRam(RecommendedDeploymentLevel.CUSTOM))
            ? RecommendedDeploymentLevel.BELOW_MINIMUM_SPECIFICATIONS
            : (osRam < getAdjustedOsRam(RecommendedDeploymentLevel.SMALL))
                ? RecommendedDeploymentLevel.CUSTOM
                : (osRam < getAdjustedOsRam(RecommendedDeploymentLevel.MEDIUM))
                    ? RecommendedDeploymentLevel.SMALL
                    : RecommendedDeploymentLevel.LARGE
        );
        return status;
    }

    /**
     * Example: a level requiring 64 GiB (68,719,476,736 bytes) is above 32 GiB, so 1,879,048,192
     * is subtracted, giving 66,840,428,544 bytes (62.25 GiB); a 32 GiB level subtracts
     * 939,524,096, giving 33,420,214,272 bytes (31.125 GiB).
     */
    private
    long getAdjustedOsRam(RecommendedDeploymentLevel deploymentLevel) {
        long osRamAdjustment = (deploymentLevel.getSystemRamByte() > SMALLER_OS_RAM) ? OS_RAM_ADJUSTMENT * 2 : OS_RAM_ADJUSTMENT;
        return (deploymentLevel.getSystemRamByte() - osRamAdjustment);
    }

    private long getConfiguredJavaMaxHeapSize() {
        return MemoryInfo.MAX_HEAP_SIZE;
    }

    /**
     * Compares the configured maximum heap with each level in whole GiB after rounding, so a heap
     * just under a level's size still passes; the recorded level comes from the CUSTOM, SMALL and
     * MEDIUM thresholds.
     */
    private SystemConformanceStatus calculateConfiguredJavaMaxHeapSizeConformanceStatus(RecommendedDeploymentLevel recommendedDeploymentLevel,
                                                                                        long heapSize,
                                                                                        Set<SystemConformanceStatus> conformanceStatuses,
                                                                                        Set<RecommendedDeploymentLevel> currentDeploymentLevels,
                                                                                        Double lastDaysFlowRate) {
        if (lastDaysFlowRate == null) {
            return SystemConformanceStatus.UNKNOWN;
        }
        long roundedOffHeapSize = convertByteToGb(heapSize);
        SystemConformanceStatus status;
        if (recommendedDeploymentLevel != RecommendedDeploymentLevel.UNSUPPORTED) {
            status = (roundedOffHeapSize >= convertByteToGb(recommendedDeploymentLevel.getConfiguredJvmMaxHeapSizeBytes().longValue()))
                ? SystemConformanceStatus.PASS : SystemConformanceStatus.FAIL;
        } else {
            status = SystemConformanceStatus.UNKNOWN;
        }
        conformanceStatuses.add(status);
        currentDeploymentLevels.add(
            (roundedOffHeapSize < convertByteToGb(RecommendedDeploymentLevel.CUSTOM.getConfiguredJvmMaxHeapSizeBytes().longValue()))
                ? RecommendedDeploymentLevel.BELOW_MINIMUM_SPECIFICATIONS
                : (roundedOffHeapSize < convertByteToGb(RecommendedDeploymentLevel.SMALL.getConfiguredJvmMaxHeapSizeBytes().longValue()))
                ? RecommendedDeploymentLevel.CUSTOM
                : (roundedOffHeapSize < convertByteToGb(RecommendedDeploymentLevel.MEDIUM.getConfiguredJvmMaxHeapSizeBytes().longValue()))
                ? RecommendedDeploymentLevel.SMALL
                : RecommendedDeploymentLevel.LARGE
        );
        return status;
    }

    /**
     * Math.round on the GiB quotient: 34,252,364,185 bytes is about 31.9 GiB and becomes 32; 1.5
     * GiB rounds up to 2, and 1.4 GiB rounds down to 1.
     */
    long convertByteToGb(long bytes) {
        return Math.round(bytes / Math.pow(1024, 3)); // Round off to closest integer as alloted ram as 31.9 is also 32 GB
    }

    private long getDiskSize() {
        return this.diskSpaceStatsManager.getDiskTotalSpace();
    }

    /**
     * Any FAIL wins, then any PASS, otherwise UNKNOWN; the empty set left when the flow rate is
     * unknown gives UNKNOWN.
     */
    private SystemConformanceStatus getOverallConformanceStatus(Set<SystemConformanceStatus> conformanceStatuses) {
        if (conformanceStatuses == null) {
            return SystemConformanceStatus.UNKNOWN;
        }
        if (conformanceStatuses.contains(SystemConformanceStatus.FAIL)) {
            return SystemConformanceStatus.FAIL;
        } else if (conformanceStatuses.contains(SystemConformanceStatus.PASS)) {
            return SystemConformanceStatus.PASS;
        } else {
            return SystemConformanceStatus.UNKNOWN;
        }
    }

    /**
     * Returns the lowest level recorded by any check, so the weakest resource sets the node's
     * current level; an empty set gives LARGE and null gives UNSUPPORTED.
     */
    private RecommendedDeploymentLevel getCurrentDeploymentLevel(Set<RecommendedDeploymentLevel> currentDeploymentLevels) {
        if (currentDeploymentLevels == null) {
            return RecommendedDeploymentLevel.UNSUPPORTED;
        }
        if (currentDeploymentLevels.contains(RecommendedDeploymentLevel.BELOW_MINIMUM_SPECIFICATIONS)) {
            return RecommendedDeploymentLevel.BELOW_MINIMUM_SPECIFICATIONS;
        } else if (currentDeploymentLevels.contains(RecommendedDeploymentLevel.CUSTOM)) {
            return RecommendedDeploymentLevel.CUSTOM;
        } else if (currentDeploymentLevels.contains(RecommendedDeploymentLevel.SMALL)) {
            return RecommendedDeploymentLevel.SMALL;
        } else if (currentDeploymentLevels.contains(RecommendedDeploymentLevel.MEDIUM)) {
            return RecommendedDeploymentLevel.MEDIUM;
        } else {
            return RecommendedDeploymentLevel.LARGE;
        }
    }

    /**
     * Trims before copying, so callers get at most the last 15 minutes of samples in timestamp
     * order as a new list.
     */
    public List<NodeStats> getNodeStats() {
        synchronized (nodeStatsLock) {
            // Make sure the last N minutes of node health sample is sent always
            // instead of sending the whole history of samples
            ensureLastNMinutesOfSamples(this.timeService.getCurrentTimeMillis(), CACHE_MINUTES, this.nodeStats);

            return new ArrayList<>(this.nodeStats.values());
        }
    }

    /**
     * Run on every scheduled interval. The sample's RTT, bytes-sent and enqueued fields start as
     * null and are filled in later by the two connection-stats update methods. Both dispatchers
     * get the sample before it is stored in the recent map.
     */
    private void sendNodeStatsToServer() {
        // Set node stats
        double osCpuUsage = SystemUtils.getOsCpuLoadPercent();
        double jvmCpuUsage = SystemUtils.getProcessCpuLoadPercent();
        long jvmUsedRam = SystemUtils.getUsedMemoryBytes();
        long jvmCommittedRam = SystemUtils.getCommittedHeapSize();
        long osUsedRam = SystemSpecificationInfoUtils.getOsUsedMemoryBytes();
        // Free RAM is derived as total OS memory minus the used figure, so both readings come from
        // separate calls and may be slightly out of step.
        long osFreeRam = SystemUtils.getOsMemoryBytes() - osUsedRam;
        int totalDevices = getNumberOfDevices();
        int activeDevices = getNumberOfActiveDevices();
        int loadingDevices = getNumberOfLoadingDevices();
        int nonConfigurableDevices = getNumberOfNonConfigurableDevices();
        int configurableDevices = getNumberOfConfigurableDevices();
        int downDevices = getNumberOfDownDevices();
        long currentTime = this.timeService.getCurrentTimeMillis();

        // Rate since this monitor's previous reading, which is the previous sample on this
        // schedule.
        Double lastFlowRate = this.lastMinuteFlowRateMonitor.getRate();
        LOGGER.info("Processed flow rate: {} fps", lastFlowRate);

        // The request calls come before every getLatest read in this cycle, including the delta
        // reads in updateBufferStatusAndReceiveStatistics.
        dropCountMonitor.requestLatestDropInformation();
        receivedPacketCountMonitor.requestLatestReceiveInformation();
        Double dropRate = this.dropCountMonitor.getLatestDropRate();
        Double receiveRate = this.receivedPacketCountMonitor.getLatestReceiveRate();
        Double applicationReceiveRate = getApplicationReceiveRate(dropRate, receiveRate);

        updateBufferStatusAndReceiveStatistics();

        // Report packet drops once enough drop samples have accumulated.
        if (this.dropCountMonitor.getHistoricalDataCount() >= 5) {
            // Reading and clearing the accumulated totals here restarts the count, so the next
            // report waits for five more drop readings.
            clearHistoricalDataAndGenerateAdvisory();
        }

        // Rate of the FLOW source's drop total since the previous sample, 0 when the total has not
        // risen.
        double lastAlertFlowDropRate = this.lastAlertFlowDropRateMonitor.getRate();

        NodeStats nodeStats = new NodeStats(
            osCpuUsage,
            jvmCpuUsage,
            jvmCommittedRam,
            jvmUsedRam,
            osFreeRam,
            osUsedRam,
            this.diskSpaceStatsManager.getDiskUsableSpace(),
            getDiskSize(),
            currentTime,
            totalDevices,
            activeDevices,
            loadingDevices,
            nonConfigurableDevices,
            configurableDevices,
            downDevices,
            null,
            null,
            lastFlowRate,
            null,
            null,
            null,
            dropRate,
            applicationReceiveRate,
            lastAlertFlowDropRate
        );

        // fire node stats
        this.eventDispatcher.getDispatchingProxy().stateUpdated(this.nodeId, nodeStats);
        // Status listeners receive the same NodeStats object as the state listeners, wrapped with
        // the node id and name.
        this.nodeStatusEventDispatcher.getDispatchingProxy().nodeStatusChanged(new NodeStatusEvent(this.nodeId, this.nodeName, nodeStats));

        List<Long> sampleTimestamps = new ArrayList<>();
        synchronized (nodeStatsLock) {
            // Make sure the cached node health samples are not older than the last N minutes,
            // also avoids cached node health samples from repeatedly growing and consuming
            // server resources
            ensureLastNMinutesOfSamples(currentTime, CACHE_MINUTES, this.nodeStats);
            // Store the sample for Local node so that we can send it to the server when it comes online
            // Store it with timestamps - if the generation and stores gets synced, it would effectively process the current sample again,
            // but overwrite the already stored sample, hence losing no sample at all
            this.nodeStats.put(nodeStats.getTimestamp(), nodeStats);
            // Timestamps are copied under the lock for the log line below, after the new sample
            // has been stored.
            sampleTimestamps.addAll(this.nodeStats.keySet());
        }
        LOGGER.trace(THREAD_PREFIX + "Populating Node Statistics to Server: {}", nodeStats);
        LOGGER.info(() -> String
            .format("%s Sending sample to the server. Current timestamps: %s", THREAD_PREFIX,
                sampleTimestamps.stream().map(timestamp -> Instant.ofEpochMilli(timestamp).toString())
                    .collect(Collectors.toList())));
    }

    /**
     * Calculates the rate of packets received by the application.
     *
     * @param dropRate    the drop rate
     * @param receiveRate the receive rate
     * @return the calculated application receive rate, never negative.
     */
    private static Double getApplicationReceiveRate(Double dropRate, Double receiveRate) {
        Double applicationReceiveRate = null;
        // Packets received by the application are those received by the OS minus those dropped.
        // Due to sampling races the drops may exceed the received packets, so any negative rate is set to zero.
        if (receiveRate != null) {
            // Example: receive 100 and drop 120 per second give −20, which is set to 0.0; both
            // null give null; a drop rate with no receive rate gives 0.0.
            applicationReceiveRate = receiveRate;
            if (dropRate != null) {
                applicationReceiveRate -= dropRate;
                if (applicationReceiveRate < 0.0) {
                    applicationReceiveRate = 0.0;
                }
            }
        } else if (dropRate != null) {
            applicationReceiveRate = 0.0;
        }
        return applicationReceiveRate;
    }

    /**
     * Turns this cycle's OS deltas into running totals on flowCollectorStatsManager and, when a
     * period is known, publishes a packet queue status and an OVERFLOW or NORMAL buffer status.
     * Application-received count is the OS received count minus drops; it is null when the OS
     * count is missing.
     */
    private void updateBufferStatusAndReceiveStatistics() {

        Long lastPeriodDropCount = this.dropCountMonitor.getLatestDropDeltaCount();
        Long lastPeriodOSReceiveCount = this.receivedPacketCountMonitor.getLatestReceiveDeltaCount();

        Long lastPeriodApplicationReceiveCount = null;

        if ((lastPeriodOSReceiveCount != null) && (lastPeriodDropCount != null)) {
            lastPeriodApplicationReceiveCount = lastPeriodOSReceiveCount - lastPeriodDropCount;
        } else if (lastPeriodOSReceiveCount != null) {
            lastPeriodApplicationReceiveCount = lastPeriodOSReceiveCount;
        }
        if (lastPeriodDropCount != null) {
            this.flowCollectorStatsManager.addReceiveBufferDroppedPacketCount(lastPeriodDropCount);

            // Queue sizes are captured only in the first dropping period of an episode; later
            // dropping periods keep that snapshot until a drop-free report clears it.
            if (lastPeriodDropCount > 0 && this.formattedQueueInfos.get() == null) {
                this.formattedQueueInfos.set(getFormattedQueueInfos());
            }
        }
        if (lastPeriodApplicationReceiveCount != null) {
            this.flowCollectorStatsManager.addReceivedPacketCount(lastPeriodApplicationReceiveCount);
        }

        if ((lastPeriodDropCount != null) || (lastPeriodApplicationReceiveCount != null)) {

            // The receive monitor's period is preferred; if neither monitor has one, the method
            // returns after the totals were added but before any status is published.
            Duration period = this.receivedPacketCountMonitor.getLatestPeriod();
            if (period == null) {
                period = this.dropCountMonitor.getLatestPeriod();
                if (period == null) {
                    return;
                }
            }

            if (lastPeriodDropCount == null) {
                lastPeriodDropCount = 0L;
            }
            // Missing or negative values are set to 0 only for the status published below.
            if ((lastPeriodApplicationReceiveCount == null) || (lastPeriodApplicationReceiveCount < 0)) {
                lastPeriodApplicationReceiveCount = 0L;
            }

            long totalReceivedCount = this.flowCollectorStatsManager.getReceivedPacketCount();
            long totalDroppedCount = this.flowCollectorStatsManager.getDroppedPacketCount();

            PacketQueueStatus packetQueueStatus = new PacketQueueStatus(
                lastPeriodApplicationReceiveCount,
                lastPeriodDropCount,
                totalReceivedCount,
                totalDroppedCount,
                period);

            // Any drop in this period marks the buffer as overflowing; the node's entry carries
            // the cumulative dropped total.
            FlowCollectorBufferStatus overallStatus =
                lastPeriodDropCount > 0
                    ? FlowCollectorBufferStatus.OVERFLOW
                    : FlowCollectorBufferStatus.NORMAL;

            this.flowCollectorBufferStatusManager.setPacketQueueStatus(packetQueueStatus);
            this.flowCollectorBufferStatusManager.setNetFlowStatus(new FlowCollectorBufferOverflowStats(
                overallStatus, Collections.singletonMap(this.nodeId, new NodeFlowCollectorBufferOverflowStats(
                this.nodeId, overallStatus, totalDroppedCount))
            ));
        }
    }

    /**
     * Produces, for example, "Flow collector processing queue sizes: q1 250/1000 (25.0%); q2 0/500
     * (0.0%)." with null queue infos skipped.
     */
    private String getFormattedQueueInfos() {
        return this.flowProcessingPipeline
            .getQueueInfos()
            .stream()
            .filter(Objects::nonNull)
            .map(queueInfo -> {
                String name = queueInfo.getQueueName();
                int size = queueInfo.getSize();
                int capacity = queueInfo.getCapacity();
                return String.format("%s %d/%d (%,.1f%%)", name, size, capacity, (double) size * 100.0 / (double) capacity);
            })
            .collect(Collectors.joining("; ", "Flow collector processing queue sizes: ", "."));
    }

    /**
     * Builds the multi-line advisory detail; a missing drop or receive reading becomes an "Unable
     * to retrieve" line, and the application-received and percentage lines appear only when both
     * readings are present.
     */
    private static String generateDetailMessage(
        Pair<Duration, Long> deltaTimestampAndDrops,
        Pair<Duration, Long> deltaTimestampAndReceive,
        String formattedQueueInfos) {
        Duration dropInterval = null;
        Long drops = null;

        if (deltaTimestampAndDrops != null) {
            dropInterval = deltaTimestampAndDrops.getFirst();
            drops = deltaTimestampAndDrops.getSecond();
        }
        Duration receiveInterval = null;
        Long receivedPackets = null;
        if (deltaTimestampAndReceive != null) {
            receiveInterval = deltaTimestampAndReceive.getFirst();
            receivedPackets = deltaTimestampAndReceive.getSecond();
        }

        StringBuilder stringBuilder = new StringBuilder();

        if ((dropInterval != null) && (drops != null)) {
            // getSeconds drops the fractional part, and 125 seconds becomes minutes 2, seconds 5,
            // printed as "2m 5s".
            int seconds = (int) dropInterval.getSeconds();
            int minutes = seconds / 60;
            seconds -= minutes * 60;
            String timeString = minutes + "m " + seconds + "s";
            stringBuilder.append(String.format("Total drops in last %s: %,d\n", timeString, drops));
        } else {
            stringBuilder.append("Unable to retrieve drop count.\n");
        }
        if ((receiveInterval != null) && (receivedPackets != null)) {
            int seconds = (int) receiveInterval.getSeconds();
            int minutes = seconds / 60;
            seconds -= minutes * 60;
            String timeString = minutes + "m " + seconds + "s";
            stringBuilder.append(String.format("Total received packets in last %s: %,d\n", timeString, receivedPackets));
        } else {
            stringBuilder.append("Unable to retrieve count of retrieved packets\n");
        }
        if ((receiveInterval != null) && (receivedPackets != null) && (dropInterval != null) && (drops != null)) {
            // There a brief period around while node system statistics are retrieved where this value may be less than zero.
            long applicationReceivedPackets = receivedPackets - drops;
            if (applicationReceivedPackets < 0) {
                applicationReceivedPackets = 0;
            }
            stringBuilder.append(String.format("Packets received by LiveNx: %,d\n", applicationReceivedPackets));

            double percentDropped;
            // Example: 50 drops of 1,000 received prints 5.00%; drops with zero received print
            // 100.00%; zero of both prints N/A.
            if (receivedPackets == 0) {
                // The received and dropped packet values may be gathered at different times, so a drop can be
                // counted before the corresponding received packet; treat it as fully dropped.
                percentDropped = 1.0;
            } else if (receivedPackets < drops) {
                percentDropped = 1.0; // See comment above about how this can happen
            } else {
                percentDropped = (double) drops / (double) receivedPackets;
            }

            if ((receivedPackets == 0) && (drops == 0)) {
                stringBuilder.append("Percentage of received packets dropped: N/A\n");
            } else {
                stringBuilder.append(String.format("Percentage of received packets dropped: %.2f%%\n", percentDropped * 100.0));
            }
        }
        // The queue snapshot from the start of the drop episode, if any, goes last after a blank
        // line.
        if (formattedQueueInfos != null) {
            stringBuilder.append("\n").append(formattedQueueInfos);
        }

        return stringBuilder.toString();
    }

    /**
     * Drop advisories are throttled to no more than 3 until a period without drops resets the counter.
     *
     * @return true if another advisory should be sent this period, false if throttling limit has already occurred
     */
    private boolean shouldSendNewPacketDropAdvisory() {
        // getAndIncrement returns 0, 1 and 2 on the first three calls, which pass; later calls
        // fail until resetPacketDropAdvisoryThrottling sets the counter back to 0.
        return packetDropAdvisoriesSent.getAndIncrement() < 3;
    }

    private void resetPacketDropAdvisoryThrottling() {
        packetDropAdvisoriesSent.set(0);
    }

    /**
     * Runs once five drop readings have built up. A window with zero drops ends the episode by
     * clearing the queue snapshot and the throttle; a window with drops sends a persistent warning
     * advisory to all users, within the throttle. The detail text is logged every time either way.
     */
    private void clearHistoricalDataAndGenerateAdvisory() {
        // for the purposes of this timer based method, we are only concerned with how many packet drops occurred between the last call to this
        // method and the current call:
        Pair<Duration, Long> deltaTimestampAndDrops = this.dropCountMonitor.getTotalDropsAndClearHistoricalData();
        Pair<Duration, Long> deltaTimestampAndReceive = this.receivedPacketCountMonitor.getTotalReceiveAndClearHistoricalData();

        // A null pair or null drop total leaves the episode state as it is.
        if ((deltaTimestampAndDrops != null) && (deltaTimestampAndDrops.getSecond() != null)) {
            if (deltaTimestampAndDrops.getSecond() <= 0) {
                this.formattedQueueInfos.set(null);
                resetPacketDropAdvisoryThrottling();
            }
        }

        String detailMessage = generateDetailMessage(deltaTimestampAndDrops, deltaTimestampAndReceive, this.formattedQueueInfos.get());

        LOGGER.info(detailMessage);

        String possibleCauses =
            "This could be due to external compute or network problems including:  "
                + "packet corruption, MTU miss-matches, or server over utilization.\n\n";

        String amendedMessage = possibleCauses + detailMessage;

        // Only a positive drop total raises an advisory; the throttle counter is only advanced
        // here, when an advisory would be sent.
        if ((deltaTimestampAndDrops != null) && (deltaTimestampAndDrops.getSecond() != null) && (deltaTimestampAndDrops.getSecond() > 0)) {
            final String title = "Flow packets are being dropped";
            final String message = String.format("There have been %,d packet drops in the last 5 minutes", deltaTimestampAndDrops.getSecond());
            final AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create(title, message)
                .withPayload(amendedMessage)
                .asPersistent()
                .asWarning()
                .finish();

            if (shouldSendNewPacketDropAdvisory()) {
                advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
            }
        }
    }

    /**
     * First removes entries stamped after currentTime, which appear when the clock moves back,
     * then drops entries older than the window. The window is anchored at the newest sample if it
     * is under a minute old, otherwise at currentTime. With 15 minutes and now T: newest at T−30s
     * cuts at T−15m30s; newest at T−90s cuts at T−15m. An entry exactly at the cutoff is kept.
     */
    private static void ensureLastNMinutesOfSamples(long currentTime, int minutes, TreeMap<Long, NodeStats> nodeStatsSamplesMap) {
        // Ensure at most last N minutes of node samples
        if (!nodeStatsSamplesMap.isEmpty()) {
            List<NodeStats> futureEntries = new ArrayList<>();
            long delta = TimeUnit.MINUTES.toMillis(minutes);
            while (!nodeStatsSamplesMap.isEmpty() && nodeStatsSamplesMap.lastKey() > currentTime) {
                // remove and store any samples that are in the future
                Map.Entry<Long, NodeStats> entry = nodeStatsSamplesMap.pollLastEntry();
                futureEntries.add(entry.getValue());
            }
            if (!futureEntries.isEmpty()) {
                LOGGER.warn("Time might have shifted backwards. Removing future entries: " + futureEntries);
            }

            // If the last sample added(or restored) to the map is less than a minute old,
            // keep N minutes counted back from it
            long oldestTime =
                (!nodeStatsSamplesMap.isEmpty()) && (currentTime - nodeStatsSamplesMap.lastKey() < TimeUnit.MINUTES.toMillis(1))
                    ? nodeStatsSamplesMap.lastKey() - delta
                    : currentTime - delta;
            // Remove all samples older than the oldest time to keep.
            while (!nodeStatsSamplesMap.isEmpty() && nodeStatsSamplesMap.firstKey() < oldestTime) {
                nodeStatsSamplesMap.pollFirstEntry();
            }
        }
    }

    /**
     * Total is every configured serial; the status counts below use the monitor model, so a device
     * with no monitor model counts here but in none of active, loading or down.
     */
    private int getNumberOfDevices() {
        return this.configManager.getDeviceSerials().size();
    }

    private int getNumberOfActiveDevices() {
        int numberOfActiveDevices = 0;
        for (DeviceSerial serial : this.configManager.getDeviceSerials()) {
            RouterMonitorModel routerMonitorModel = this.monitorModel.getRouter(serial);
            // Active means any status other than DOWN and LOADING, so unknown or other statuses
            // count as active.
            if (routerMonitorModel != null && routerMonitorModel.getTrueStatus() != QosNodeStatus.DOWN && routerMonitorModel.getTrueStatus() != QosNodeStatus.LOADING) {
                numberOfActiveDevices++;
            }
        }
        return numberOfActiveDevices;
    }

    private int getNumberOfLoadingDevices() {
        int numberOfLoadingDevices = 0;
        for (DeviceSerial serial : this.configManager.getDeviceSerials()) {
            RouterMonitorModel routerMonitorModel = this.monitorModel.getRouter(serial);
            if (routerMonitorModel != null && routerMonitorModel.getTrueStatus() == QosNodeStatus.LOADING) {
                numberOfLoadingDevices++;
            }
        }
        return numberOfLoadingDevices;
    }

    private int getNumberOfDownDevices() {
        int numberOfDownDevices = 0;
        for (DeviceSerial serial : this.configManager.getDeviceSerials()) {
            RouterMonitorModel routerMonitorModel = this.monitorModel.getRouter(serial);
            if (routerMonitorModel != null && routerMonitorModel.getTrueStatus() == QosNodeStatus.DOWN) {
                numberOfDownDevices++;
            }
        }
        return numberOfDownDevices;
    }

    /**
     * Monitor-only devices are the non-configurable ones; a device with no settings is counted in
     * neither this nor the configurable count.
     */
    private int getNumberOfNonConfigurableDevices() {
        int numberOfNonConfigurableDevices = 0;
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            if (deviceSettings != null && deviceSettings.isMonitorOnly()) {
                numberOfNonConfigurableDevices++;
            }
        }
        return numberOfNonConfigurableDevices;
    }

    private int getNumberOfConfigurableDevices() {
        int numberOfConfigurableDevices = 0;
        for (DeviceSerial serial : this.configManager.getDeviceSerials()) {
            DeviceSettings deviceSettings = this.configManager.getDeviceSettings(serial);
            if (deviceSettings != null && !deviceSettings.isMonitorOnly()) {
                numberOfConfigurableDevices++;
            }
        }
        return numberOfConfigurableDevices;
    }

    @Override
    public void updateNodeSpecification() {
        // Rebuilding the DTO recomputes every conformance check against the current
        // lastDaysFlowRate; getLastDayFlowRate calls this after each rate update.
        SystemSpecificationsInfoStateDto systemSpecificationsInfoState = getSystemSpecificationsInfoStateDto();
        this.eventDispatcher.getDispatchingProxy().stateNodeSpecificationUpdated(this.nodeId, systemSpecificationsInfoState);
    }

    @Override
    public void fireDatabasesSizeAndGrowthRateStats() {
        // A copy is dispatched under the lock, so later rebuilds replacing the live map do not
        // change what listeners received.
        synchronized (this.nodeStatsLock) {
            this.eventDispatcher.getDispatchingProxy().stateDatabasesSizeAndGrowthStatsFired(this.nodeId,
                this.timeService.getCurrentTimeMillis(),
                new TreeMap<>(this.databaseSizeGrowthStats));
        }
    }

    private double calculateFlowRatePerSecond(long count, long seconds) {
        // Passes the record count and the span in seconds to the report DTO, which supplies the
        // flows-per-second figure.
        return NFHistoricalPerformanceDataCount.newSystemDataCount(count, seconds).getFlowsPerSecond();
    }

    /**
     * Runs at construction and at each server midnight; getRate on the day monitor is called only
     * here. Example: built at 22:00 server time, the first run and the 00:00 run (2 hours later)
     * query the store; the next midnight, 26 hours after construction, uses the counter over those
     * 26 hours, and later midnights use it over 24 hours.
     */
    private void getLastDayFlowRate() {
        // If at least 23 hours have passed since the last check, use the received flow counter instead of historical data
        // as a faster approximation over the last day
        if (lastDayFlowRateMonitor.getTimeMillisSinceLastCheck() >= CALCULATE_LAST_DAY_FLOW_RATE_BY_COUNTER_THRESHOLD_MILLIS) {
            lastDaysFlowRate = lastDayFlowRateMonitor.getRate();
        } else { // Perform a brute force calculation by querying the data store for the previous server day
            // The query window is the whole previous server day, from yesterday's midnight to
            // today's.
            lastDaysFlowRate = calculateApproximateFlowRate(new FlowStoreQueryParams()
                .setStartTime(getPreviousServerMidNightTime()).setEndTime(getCurrentServerMidNightTime()));
        }
        updateNodeSpecification();
    }

    /**
     * The span is a whole server day in seconds: 86,400 normally, and 82,800 or 90,000 on a
     * daylight saving change day.
     */
    private double calculateApproximateFlowRate(FlowStoreQueryParams flowStoreQueryParams) {
        long count = this.flowStore.queryApproximateStructureCount(flowStoreQueryParams.setStructureTypes(StructureType.FLOW_RECORD));
        return calculateFlowRatePerSecond(count, (flowStoreQueryParams.getEndTime() - flowStoreQueryParams.getStartTime()) / 1000);
    }

    private long getCurrentServerMidNightTime() {
        // Start of today in the server zone, read from the system clock through ZonedDateTime.now
        // rather than from timeService.
        return ZonedDateTime.now(this.serverTimezone)
            .truncatedTo(ChronoUnit.DAYS)
            .toInstant()
            .toEpochMilli();
    }

    private long getPreviousServerMidNightTime() {
        // Start of yesterday in the server zone; with getCurrentServerMidNightTime it bounds the
        // previous server day.
        return ZonedDateTime.now(this.serverTimezone)
            .truncatedTo(ChronoUnit.DAYS)
            .minusDays(1)
            .toInstant()
            .toEpochMilli();
    }

    private long getNextServerMidNightTime() {
        // Start of tomorrow in the server zone, used to delay the midnight task.
        return ZonedDateTime.now(this.serverTimezone)
            .truncatedTo(ChronoUnit.DAYS)
            .plusDays(1)
            .toInstant()
            .toEpochMilli();
    }

    private void executeMidnightTasks() {
        // The size history is rebuilt before the flow rate, and both run on the shared scheduler
        // thread.
        calculateDatabaseSizeAndGrowthRate();
        getLastDayFlowRate();
    }

    @Override
    public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
        // Only a change of zone does anything; other settings changes are ignored.
        if (!oldSettings.getZoneId().equals(newSettings.getZoneId())) {
            this.serverTimezone = newSettings.getZoneId();
            if (this.midnightScheduledFuture != null) {
                // cancel(true) may interrupt a midnight task already running before the new
                // schedule starts.
                this.midnightScheduledFuture.cancel(true);
            }
            if (this.serverTimezone != null) {
                // A period of one day equals the 24-hour period used at construction.
                this.midnightScheduledFuture = this.executorService.scheduleAtFixedRate(
                    this::executeMidnightTasks, getInitialDelayTillNextServerMidnight(), 1, TimeUnit.DAYS);
            }
        }
    }

    /**
     * Turns a cumulative counter into a per-second rate between successive getRate calls, timed
     * with System.nanoTime so wall-clock changes do not affect it.
     */
    private static class CounterRateMonitor {
        private final Supplier<Long> getCounter;
        private long lastCount;
        private long lastTimeNanos;

        public CounterRateMonitor(final Supplier<Long> getCounter) {
            ValidationUtils.checkNull(getCounter);
            this.getCounter = getCounter;
            // The baseline reading is taken at construction, so the first getRate covers the time
            // since then.
            this.lastCount = getCounter.get();
            this.lastTimeNanos = System.nanoTime();
        }

        /**
         * Only reads the elapsed time; the baseline is moved by getRate alone.
         */
        public long getTimeMillisSinceLastCheck() {
            long timeNanos = System.nanoTime();
            long deltaTimeNanos = timeNanos - this.lastTimeNanos;
            return Duration.ofNanos(deltaTimeNanos).toMillis();
        }

        public double getRate() {
            long count = this.getCounter.get();
            long timeNanos = System.nanoTime();

            long deltaCount = count - this.lastCount;
            long deltaTimeNanos = timeNanos - this.lastTimeNanos;
            // No lock: a concurrent call only shifts which interval a counter change is attributed to.

            this.lastCount = count;
            this.lastTimeNanos = timeNanos;

            // Example: the counter goes from 1,000 to 7,000 in 60 s (6E10 ns), so 6,000 × 1E9 /
            // 6E10 = 100 per second. A counter that fell, or no elapsed time, gives 0 instead of a
            // negative rate.
            double rate = ((deltaCount > 0) && (deltaTimeNanos > 0)) ? (deltaCount * 1E09 / deltaTimeNanos) : 0;

            return rate;
        }
    }
}
