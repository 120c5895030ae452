/*
 * Maps each Viptela edge device's SLA classes, keyed by the device's own class index, onto one
 * global index per class name, and persists the index-to-name table in Influx. The constructor
 * rebuilds the name/index tables from stored Influx records, seeds the index counter past the
 * highest stored index, and then schedules a recurring job. That job runs poll, convert and store
 * in order: it fetches classes from the controller for devices whose data is missing or stale,
 * builds Influx points from the full index-to-name table, and inserts them. All maps are written
 * under updateLock, and a config change or close bumps configGeneration and clears them, so a poll
 * already in flight gives up instead of writing stale entries. Public lookups go through the
 * shutdown synchronizer, so once the manager is closed most of them throw IllegalStateException.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.InfluxManagerImpl;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.activator.ServerInfluxActivator;
import com.melritix.lanet.server.influx.ServerInfluxUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceSlaClassModel;
import com.melritix.lanet.server.viptela.dto.ViptelaDeviceModel;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

public class ViptelaSlaClassManager implements ViptelaConfigChangedListener {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED = "Viptela Sla Class Manager is closed";
    private static final String INFLUX_SLA_CLASS_MEASUREMENT = "ViptelaSlaClass";

    /**
     * A poll runs every five minutes, starting one minute after scheduling. A device that already
     * has data is only re-fetched once its data is more than an hour old.
     */
    private static final long SLA_CLASS_POLL_TASK_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
    private static final long SLA_CLASS_UPDATE_INTERVAL_MILLIS = Duration.ofHours(1).toMillis();
    private static final long SLA_CLASS_POLL_INITIAL_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();

    private static final String SLA_CLASS_INDEX = "classIndex";
    private static final String SLA_CLASS_NAME = "className";


    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final ServerApiPollManager apiPollManager;
    private final SdwanDevicesManager sdwanDevicesManager;
    private final InternetProxyManager internetProxyManager;
    private final Influx influx;


    /**
     * Maps deviceId to a map from that device's own class index (as a string) to a ViptelaSlaClass
     * that carries the global index. It is empty until a poll succeeds, because loadFromInflux
     * does not fill it.
     */
    @GuardedBy("updateLock")
    private final ConcurrentHashMap<String, Map<String, ViptelaSlaClass>> deviceIdToOldClassIndexToNewClassModelMap = new ConcurrentHashMap<>();
    /**
     * These two maps are mirrors: every put and clear happens on both maps together under
     * updateLock, so a name and its global index can be resolved in either direction.
     */
    private final ConcurrentHashMap<String, String> slaClassNameToNewClassIndexMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> newSlaClassIndexToClassNameMap = new ConcurrentHashMap<>();
    /**
     * Holds the poll-start time of the last non-empty fetch per device, which the hourly staleness
     * check compares against.
     */
    private final ConcurrentHashMap<String, Long> deviceIdToLastUpdatedTime = new ConcurrentHashMap<>();

    private final ViptelaConfigManager viptelaConfigManager;
    /**
     * Holds the next global index to hand out. It is set once by loadFromInflux and only increases
     * afterwards; a config change does not reset it, so names seen again after a change receive
     * new indexes.
     */
    private AtomicInteger nextClassIndex = new AtomicInteger(0);
    private final Object updateLock = new Object();
    /**
     * Holds the id of the current poll job; it is replaced each time configChanged reschedules the
     * job.
     */
    private int jobId;
    /**
     * Incremented by configChanged and close; a running poll compares it with the value it
     * captured at its start and abandons its work when they differ.
     */
    @GuardedBy("updateLock")
    private int configGeneration;

    public ViptelaSlaClassManager(final ServerApiPollManager serverApiPollManager,
                                  final InfluxManager influxManager,
                                  final Influx influx,
                                  final ViptelaConfigManager viptelaConfigManager,
                                  final SdwanDevicesManager sdwanDevicesManager,
                                  final InternetProxyManager internetProxyManager) throws Exception {

        ValidationUtils.checkNull(serverApiPollManager);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(viptelaConfigManager);
        ValidationUtils.checkNull(sdwanDevicesManager);
        ValidationUtils.checkNull(internetProxyManager);

        this.apiPollManager = serverApiPollManager;
        this.influx = influx;
        this.viptelaConfigManager = viptelaConfigManager;
        this.viptelaConfigManager.addConfigChangedListener(this);
        this.sdwanDevicesManager = sdwanDevicesManager;
        this.internetProxyManager = internetProxyManager;

        // The database and retention policy must exist before loadFromInflux queries them and
        // before the job inserts points into them.
        influxManager.createDatabase("livenx");
        influxManager.createOrUpdateRetentionPolicy(ServerInfluxUtils.ETERNAL_RETENTION_POLICY);

        // Loading must run before scheduling, so nextClassIndex already sits past the stored
        // indexes when the first poll hands out new ones.
        loadFromInflux();
        addPollTask();
    }

    /**
     * Reports true once at least one device has per-device class data from a poll; loading names
     * from Influx alone leaves this false.
     */
    public boolean isInitialized() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED);
        }
        try {
            boolean isInitialized;
            synchronized (updateLock) {
                isInitialized = !deviceIdToOldClassIndexToNewClassModelMap.isEmpty();
            }
            return isInitialized;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unlike most lookups here, the next three methods skip the shutdown synchronizer. After close
     * they return an empty set, or null, because close clears the maps.
     */
    public Set<String> getAllSlaClassNames() {
        final Set<String> allSlaClassNames;
        synchronized (updateLock) {
            allSlaClassNames = new HashSet<>(newSlaClassIndexToClassNameMap.values());
        }
        return allSlaClassNames;
    }

    public Set<String> getAllNewSlaClassIndexes() {
        final Set<String> allNewSlaClassIndexes;
        synchronized (updateLock) {
            allNewSlaClassIndexes = new HashSet<>(newSlaClassIndexToClassNameMap.keySet());
        }
        return allNewSlaClassIndexes;
    }

    public String getNewSlaClassIndex(final String className) {
        ValidationUtils.checkEmptyString(className);
        final String newClassIndex;
        synchronized (updateLock) {
            newClassIndex = slaClassNameToNewClassIndexMap.get(className);
        }
        return newClassIndex;
    }

    /**
     * Looks up the device's map under the lock, then reads the class outside the lock. It returns
     * null when either the device or the device-local index is unknown.
     */
    public ViptelaSlaClass getSlaClassInfo(final String deviceId, final String oldClassIndex) {
        ValidationUtils.checkAllNull(deviceId, oldClassIndex);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED);
        }
        try {
            final Map<String, ViptelaSlaClass> oldClassIndexToClassModelMap;
            synchronized (updateLock) {
                oldClassIndexToClassModelMap = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
            }
            if (oldClassIndexToClassModelMap == null) {
                return null;
            }
            final ViptelaSlaClass classModel = oldClassIndexToClassModelMap.get(oldClassIndex);
            if (classModel == null) {
                return null;
            }
            return classModel;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Translates a device-local class index into the global index; returns null when no mapping
     * exists.
     */
    public String getNewSlaClassIndex(final String deviceId, final String oldClassIndex) {
        final ViptelaSlaClass classInfo = getSlaClassInfo(deviceId, oldClassIndex);
        return classInfo != null
                ? classInfo.getClassIndex()
                : null;
    }

    /**
     * Picks the first candidate that already has SLA classes, following the set's iteration order.
     * It returns null if none has any, and throws if the manager is closed.
     */
    public String getDeviceIdToUseForLookup(final ViptelaApiAppRouteStatisticsModel appRouteStatisticsModel) {
        final Set<String> deviceIdCandidates = appRouteStatisticsModel.getDeviceIdCandidates();
        String deviceIdToUse = null;
        for (String deviceId : deviceIdCandidates) {
            if (!getSlaClasses(deviceId).isEmpty()) {
                deviceIdToUse = deviceId;
                break;
            }
        }
        return deviceIdToUse;
    }

    /**
     * Returns a copy, so callers may modify it freely; an unknown device yields an empty set
     * rather than null.
     */
    public Set<ViptelaSlaClass> getSlaClasses(final String deviceId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED);
        }
        try {
            ValidationUtils.checkNull(deviceId);
            final Map<String, ViptelaSlaClass> oldClassIndexToNewClassIndexMap;
            synchronized (updateLock) {
                oldClassIndexToNewClassIndexMap = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
                if (oldClassIndexToNewClassIndexMap != null) {
                    return new HashSet<>(oldClassIndexToNewClassIndexMap.values());
                } else {
                    return new HashSet<>();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the device-local class indexes known for the device, as a copied set; an unknown
     * device yields an empty set.
     */
    public Set<String> getOldSlaClassIndexes(final String deviceId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED);
        }
        try {
            ValidationUtils.checkNull(deviceId);
            final Map<String, ViptelaSlaClass> oldClassIndexToNewClassMap;
            synchronized (updateLock) {
                oldClassIndexToNewClassMap = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
                if(oldClassIndexToNewClassMap != null) {
                    return new HashSet<>(oldClassIndexToNewClassMap.keySet());
                } else {
                    return new HashSet<>();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves a global index back to its class name; an unknown index yields null.
     */
    public String getSlaClassName(final String newClassIndex) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_SLA_CLASS_MANAGER_CLOSED);
        }
        try {
            ValidationUtils.checkNull(newClassIndex);
            final String className;
            synchronized (updateLock) {
                className = newSlaClassIndexToClassNameMap.get(newClassIndex);
            }
            return className;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Registers the poll → convert → store pipeline with the poll manager and keeps the returned
     * id so the job can be cancelled later.
     */
    private void addPollTask() {
        jobId = apiPollManager.addNewJob(
                this::pollSlaClassData,
                classIndexToNameMap -> convertToInfluxPoints(classIndexToNameMap),
                points -> storeInfluxPoints(points),
                SLA_CLASS_POLL_TASK_INTERVAL_MILLIS,
                SLA_CLASS_POLL_INITIAL_DELAY_MILLIS
        );

        LOGGER.info("Scheduled viptela sla class polling task with job ID: " + jobId);
    }

    /**
     * Reads every stored index/name pair and swaps both lookup maps in one locked step. An
     * InfluxException is logged and leaves the maps and the counter unchanged.
     */
    private void loadFromInflux() {
        try {
            final HashMap<String, String> newSlaClassNameToNewClassIndexMap = new HashMap<>();
            final HashMap<String, String> newSlaClassIndexToClassNameMapNewCopy = new HashMap<>();

            // get all sla class data from influx
            final String queryString = String.format("SELECT * from %s.%s.%s",
                    "livenx",
                    ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(),
                    INFLUX_SLA_CLASS_MEASUREMENT);
            final InfluxQuery query = new InfluxQuery(queryString);
            final InfluxQueryResult queryResult = influx.query(query);

            // Stays 0 when no records exist, so the counter then starts at 1. If the stored
            // indexes are 3 and 7, the counter becomes 8.
            Integer maxExistingIndex = 0;

            while(queryResult.hasNext()) {
                final InfluxRecord influxRecord = queryResult.next();
                final String classIndex = influxRecord.getString(SLA_CLASS_INDEX);
                // A stored index that is not numeric throws NumberFormatException. The
                // InfluxException handler below does not catch it, so it propagates out of the
                // constructor.
                final Integer classIndexValue = Integer.parseInt(classIndex);
                if(classIndexValue > maxExistingIndex) {
                    maxExistingIndex = classIndexValue;
                }
                final String className = influxRecord.getString(SLA_CLASS_NAME);
                newSlaClassNameToNewClassIndexMap.put(className, classIndex);
                newSlaClassIndexToClassNameMapNewCopy.put(classIndex, className);

            }

            // set nextClassIndex to one past the highest index already stored
            // this ensures that we will not use an already used index
            // since we return the current index then increment later, it is the max used index plus one.
            maxExistingIndex++;
            nextClassIndex.set(maxExistingIndex);

            // update local data structures
            synchronized (updateLock) {
                slaClassNameToNewClassIndexMap.clear();
                newSlaClassIndexToClassNameMap.clear();

                slaClassNameToNewClassIndexMap.putAll(newSlaClassNameToNewClassIndexMap);
                newSlaClassIndexToClassNameMap.putAll(newSlaClassIndexToClassNameMapNewCopy);
            }
        } catch (InfluxException exception) {
            LOGGER.error(exception.getMessage(), exception);
        }
    }

    /**
     * Returns the full global index-to-name map on success. It returns an empty map when there is
     * no configuration, when a config change or close happens mid-poll, or when any exception
     * occurs; an empty map leads to an empty insert.
     */
    private Map<String, String> pollSlaClassData() {
        final int generation;
        // Captures the generation before any remote call, so entries fetched under an older
        // configuration are never written after configChanged clears the maps.
        synchronized (updateLock) {
            generation = configGeneration;
        }
        // get the current Viptela configuration
        final ViptelaConfiguration configuration = viptelaConfigManager.getConfiguration();

        final Set<String> failedDevices = new HashSet<>();
        final Set<String> updatedDevices = new HashSet<>();
        final Set<String> noDataDevices = new HashSet<>();

        // if the current config is null, return early.
        if (configuration == null) {
            return new HashMap<>();
        }

        try (final ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration, "SLA Class", internetProxyManager.getConfiguration())) {
            final long currentTimeMillis = System.currentTimeMillis();
            final ImmutableCollection<ViptelaDeviceModel> devices = sdwanDevicesManager.getDevicesAdded();

            // For every Viptela Device
            for (ViptelaDeviceModel deviceModel : devices) {
                final String deviceId = deviceModel.getDeviceId();
                final String deviceType = deviceModel.getDeviceType();
                // A device whose type is null is treated as a vEdge and polled.
                boolean isVedgeDevice = true;
                if (deviceType != null) {
                    isVedgeDevice = deviceType.equals("vedge");
                }

                // skip any non-vedge devices (vmanage, vsmart, etc)
                if (!isVedgeDevice) {
                    continue;
                }

                // if we haven't yet created any data mapping for this device OR the current data is too old
                final Map<String, ViptelaSlaClass> oldIndexToClassMap = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
                final Long lastUpdatedTimeMillis = deviceIdToLastUpdatedTime.get(deviceId);
                // Fetches when the device has no or empty mapping, no timestamp, or data older
                // than an hour. Example: last updated at minute 0 → the poll at minute 55 skips
                // the device, and the poll at minute 60 also skips it because 60 is not more than
                // 60; the poll at minute 65 fetches. Devices with failed fetches are retried on
                // every poll.
                if ((oldIndexToClassMap == null || oldIndexToClassMap.isEmpty()) || lastUpdatedTimeMillis == null || (currentTimeMillis - lastUpdatedTimeMillis) > SLA_CLASS_UPDATE_INTERVAL_MILLIS) {
                    final List<ViptelaApiDeviceSlaClassModel> slaClassModels = viptelaApiConnector.getSlaClasses(deviceId);

                    for (ViptelaApiDeviceSlaClassModel classModel : slaClassModels) {

                        // For each class model, check if we have created a entry in our mappings for this class
                        // Use synchronized lock
                        final String className = classModel.getClassName();
                        synchronized (updateLock) {
                            // A generation change means the maps were cleared after this poll
                            // started; returning empty here prevents repopulating them with data
                            // from the old configuration.
                            if (generation != configGeneration) {
                                return new HashMap<>();
                            }
                            // if not, create a new class index for it.
                            String newClassIndex = slaClassNameToNewClassIndexMap.get(className);
                            if (newClassIndex == null) {
                                // increment counter and update mappings
                                newClassIndex = String.valueOf(nextClassIndex.getAndIncrement());
                                slaClassNameToNewClassIndexMap.put(className, newClassIndex);
                                newSlaClassIndexToClassNameMap.put(newClassIndex, className);
                            }

                            // update the mapping of old ids to new ids
                            Map<String, ViptelaSlaClass> oldIndexToNewClassMap = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
                            if (oldIndexToNewClassMap == null) {
                                oldIndexToNewClassMap = new HashMap<>();
                                deviceIdToOldClassIndexToNewClassModelMap.put(deviceId, oldIndexToNewClassMap);
                            }

                            final String oldIndex = classModel.getIndex().toString();

                            Long jitterThreshold = classModel.getJitterThreshold();
                            // A threshold of zero is stored as null, so zero and absent thresholds
                            // are indistinguishable downstream.
                            if (jitterThreshold != null && jitterThreshold == 0) {
                                jitterThreshold = null;
                            }

                            Long lossThreshold = classModel.getLossThreshold();
                            if (lossThreshold != null && lossThreshold == 0) {
                                lossThreshold = null;
                            }

                            Long latencyThreshold = classModel.getLatencyThreshold();
                            if (latencyThreshold != null && latencyThreshold == 0) {
                                latencyThreshold = null;
                            }

                            final ViptelaSlaClass newClass = new ViptelaSlaClass(classModel.getClassName(), newClassIndex, jitterThreshold, lossThreshold, latencyThreshold);
                            oldIndexToNewClassMap.put(oldIndex, newClass);
                        }
                    }

                    // Update the 'last updated' time for this device
                    if (!slaClassModels.isEmpty()) {
                        // Only a non-empty fetch stamps the time; an empty result leaves the
                        // device stale, so the next poll tries again.
                        synchronized (updateLock) {
                            if (generation != configGeneration) {
                                return new HashMap<>();
                            }
                            deviceIdToLastUpdatedTime.put(deviceId, currentTimeMillis);
                            updatedDevices.add(deviceId);
                        }
                    } else {
                        // An empty fetch counts as a failure. It is also reported as "no data"
                        // only when the device has never had a mapping; older mappings are kept.
                        failedDevices.add(deviceId);
                        final Map<?, ?> currentMapIfAny = deviceIdToOldClassIndexToNewClassModelMap.get(deviceId);
                        if (currentMapIfAny == null) {
                            noDataDevices.add(deviceId);
                        }
                    }
                }
            }

            LOGGER.info("Updated sla class data for devices this time: {}", updatedDevices);
            LOGGER.info("Failed to update sla class data for devices this time: {}", failedDevices);
            LOGGER.info("Still no sla class data for devices: {}", noDataDevices);

            // Returns an immutable copy of the whole table, including names loaded from Influx, so
            // every poll rewrites all known pairs.
            return CollectionUtils.toImmutableMap(newSlaClassIndexToClassNameMap);
        } catch (Exception e) {
            LOGGER.error("Error polling sla class data from Viptela vManage", e);
            return new HashMap<>();
        }
    }

    /**
     * Builds one point per index, with the index as a tag and the name as a field. An entry whose
     * point fails to build is logged and dropped instead of aborting the batch.
     */
    private List<Point> convertToInfluxPoints(Map<String, String> classIndexToNameMap) {
        ValidationUtils.checkNull(classIndexToNameMap);
        return classIndexToNameMap.entrySet().stream()
                .map(entry -> {
                    try {
                        final String classIndex = entry.getKey();
                        final String className = entry.getValue();

                        final Point.Builder pointBuilder = Point.measurement(INFLUX_SLA_CLASS_MEASUREMENT);

                        // Every point uses timestamp 0. Influx treats a point with the same
                        // measurement, tag set and time as an overwrite, so each index keeps a
                        // single record holding its latest name.
                        return pointBuilder
                                .time(0, TimeUnit.NANOSECONDS)
                                .tag(SLA_CLASS_INDEX, classIndex)
                                .addField(SLA_CLASS_NAME, className)
                                .build();
                    } catch (Exception exception) {
                        LOGGER.info("Unable to map sla class to influx point. Skipping...", exception);
                    }
                    return null;
                })
                .filter(point -> point != null)
                .collect(Collectors.toList());
    }

    /**
     * Inserts into the eternal retention policy of the database created in the constructor. Insert
     * failures are logged and swallowed, so the job keeps running.
     */
    private void storeInfluxPoints(final List<Point> points) {
        ValidationUtils.checkNull(points);
        try {
            if (influx != null) {
                influx.insert("livenx", ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), points);
            }
        } catch (final InfluxException e) {
            LOGGER.error("Error inserting BFD data to Influx.", e);
        }
    }

    /**
     * Returns silently once the manager is closed. Otherwise it clears every map, including the
     * per-device timestamps, so the next poll re-fetches every device.
     */
    @Override
    public void configChanged(ViptelaConfigChangedEvent event) {
        ValidationUtils.checkNull(event);
        if (!shutdownSynchronizer.acquire()) {
            return;
        }
        try {
            // clear all mappings/caches
            synchronized (updateLock) {
                configGeneration++;
                deviceIdToOldClassIndexToNewClassModelMap.clear();
                slaClassNameToNewClassIndexMap.clear();
                newSlaClassIndexToClassNameMap.clear();
                deviceIdToLastUpdatedTime.clear();
            }

            // restart the polling job
            apiPollManager.cancelJob(jobId);
            // Cancelling and re-adding the job makes the first poll under the new configuration
            // wait the one-minute initial delay.
            addPollTask();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Only the call that starts shutdown does the cleanup. It waits for in-flight callers
        // before cancelling the job, then bumps the generation so a poll still running discards
        // its results.
        if (shutdownSynchronizer.shutdown()) {
            viptelaConfigManager.removeConfigChangedListener(this);
            shutdownSynchronizer.waitForShutdown();
            apiPollManager.cancelJob(jobId);
            synchronized (updateLock) {
                configGeneration++;
                deviceIdToOldClassIndexToNewClassModelMap.clear();
                slaClassNameToNewClassIndexMap.clear();
                newSlaClassIndexToClassNameMap.clear();
            }
        }
    }

    /**
     * Manual harness: it builds the manager against a local Influx and a configured controller,
     * waits for a poll, then prints every stored class record and a count every two minutes until
     * the process is killed.
     */
    public static void main(final String[] args) throws Exception {
        final PropNodeStore propNodeStore = new XmlFilePropNodeStore(new File("C:\\dev\\test\\testconfig"), "root");

        // set influx connection parameters
        final String ADDRESS = "http://localhost:8086";
        final String USERNAME = "root";
        final String PASSWORD = "root";
        final boolean LOG_QUERIES = false;

        try (final Influx influx = new InfluxImpl(ADDRESS, USERNAME, PASSWORD, LOG_QUERIES,
                ServerInfluxActivator.getInfluxConnectTimeout(),
                ServerInfluxActivator.getInfluxReadTimeout(),
                ServerInfluxActivator.getInfluxWriteTimeout())) {
            final InfluxManager influxManager = new InfluxManagerImpl(influx);
            final ServerApiPollManager serverApiPollManager = new ServerApiPollManager();
            final ViptelaConfigManager configManager = new ViptelaConfigManager(propNodeStore, null);
            configManager.updateConfiguration(new ViptelaConfiguration("10.1.2.151", "admin", "admin".toCharArray()));

            final ViptelaSlaClassManager slaClassesManager = new ViptelaSlaClassManager(
                    serverApiPollManager,
                    influxManager,
                    influx,
                    configManager,
                    null,
                    null
            );

            Thread.sleep(Duration.ofMinutes(2).toMillis());
            slaClassesManager.getSlaClasses("1.1.11.1");

            // poll influx and display a count + all records for manual inspection each period
            while (true) {
                Thread.sleep(Duration.ofMinutes(2).toMillis());

                System.out.println("Start Debug....");

                final String showAllQueryString = String.format("select * from %s.%s.%s",
                        "livenx",
                        ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(),
                        INFLUX_SLA_CLASS_MEASUREMENT);

                final InfluxQuery showAllQuery = new InfluxQuery(showAllQueryString);
                final InfluxQueryResult showAllResult = influx.query(showAllQuery);

                int totalCount = 0;
                while (showAllResult.hasNext()) {
                    final InfluxRecord record = showAllResult.next();
                    totalCount++;

                    final String result = String.format("time: %s, classIndex: %s, className: %s",
                            new Date(record.getTimeMillis("time")),
                            record.getString(SLA_CLASS_INDEX),
                            record.getString(SLA_CLASS_NAME));
                    System.out.println(result);
                }
                System.out.println("total records: " + totalCount);

                System.out.println("End Debug....");
            }
        }
    }

}
