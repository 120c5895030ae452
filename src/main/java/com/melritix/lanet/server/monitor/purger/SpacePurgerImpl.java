/*
 * Keeps usable space on the volume holding the application data directory at or above a fixed
 * floor by purging the oldest data from several stores. A PurgeTask runs on the shared scheduled
 * executor one minute after start and then one minute after each run ends. When space is below the
 * floor, it warns all users and purges the shortfall in priority order: flow store, then long-term
 * store with Influx, then alert store, then SNMP with bandwidth store. Each pair splits its part
 * in proportion to its purgeable sizes. Archive-before-purge settings are pushed into four stores
 * at construction and again on matching config events, and the constructor starts the service
 * itself.
 */
package com.melritix.lanet.server.monitor.purger;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.AbstractService;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpacePurgerImpl extends AbstractService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used both as the initial delay and as the delay between the end of one run and the start of
     * the next, because the task is scheduled with fixed delay.
     */
    private static final long PURGE_INTERVAL_MILLIS = Duration.ofMinutes(1).toMillis();

    private final FlowStore flowStore;
    private final FlowStore snmpStore;
    private final FlowStore alertStore;
    private final FlowStore longtermStore;
    private final FlowStore bandwidthStore;
    private final InfluxManager influxManager;
    private final FileLocations fileLocations;
    private final AdvisoryForwarder advisoryForwarder;

    private final SdfConfigListener configListener = new ConfigListener();

    /**
     * Created by doStart and cleared by doStop or doShutDown; a null value means no run is
     * scheduled.
     */
    private PurgeTask purgeTask;
    private ScheduledFuture<?> future;
    /**
     * The executor is shared, so stopping cancels only this service's future and never shuts the
     * executor down.
     */
    private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();

    public SpacePurgerImpl(
            FlowStore flowStore, FlowStore snmpStore, FlowStore alertStore, FlowStore longtermStore,
            FlowStore bandwidthStore, InfluxManager influxManager, FileLocations fileLocations,
            AdvisoryForwarder advisoryForwarder, SdfConfigManager configManager) {
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(alertStore);
        ValidationUtils.checkNull(longtermStore);
        ValidationUtils.checkNull(bandwidthStore);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkNull(configManager);
        this.flowStore = flowStore;
        this.snmpStore = snmpStore;
        this.alertStore = alertStore;
        this.longtermStore = longtermStore;
        this.bandwidthStore = bandwidthStore;
        this.influxManager = influxManager;
        this.fileLocations = fileLocations;
        this.advisoryForwarder = advisoryForwarder;
        // The listener is registered before the initial settings are pushed, so a config change
        // arriving during construction is applied as well. Only four stores get backup settings;
        // the bandwidth store and Influx are only ever purged.
        configManager.addSdfConfigListener(configListener);

        // get the parameters from the configuration and use them to set the directories in the stores.
        setBackupDir(flowStore, configManager.getFlowStoreConfig());
        setBackupDir(snmpStore, configManager.getSnmpStoreConfig());
        setBackupDir(alertStore, configManager.getAlertStoreConfig());
        setBackupDir(longtermStore, configManager.getLongTermFlowStoreConfig());

        // The purger starts itself as the last step, after every store has received its backup
        // setting.
        start();
    }

    /**
     * With archiving on and a non-blank directory, the store gets that directory. With archiving
     * on but a null or empty directory, the store is not called and keeps whatever it had. With
     * archiving off, it gets null. A failure is sent to all users as an advisory when archiving is
     * on, and is only logged when archiving is off.
     */
    private void setBackupDir(FlowStore store, SampleBaseConfig config) {
        ValidationUtils.checkNull(store);
        ValidationUtils.checkNull(config);
        if (config.isArchiveOnPurge()) {
            // archiving is on.
            try {
                String dirPath = config.getArchiveDirectory();
                if (dirPath != null && !dirPath.isEmpty()) {
                    File dir = new File(dirPath);
                    store.backupBeforePurge(dir);
                }
            } catch (FlowStoreException e) {
                sendBackupError(e);
            }
        } else {
            // archiving is off.
            try {
                store.backupBeforePurge(null);
            } catch (FlowStoreException e) {
                LOGGER.error("", e);
            }
        }
    }

    @Override
    protected void doStart() {
        // A new task is created on each start so that the cancelled flag of a previous task does
        // not carry over.
        purgeTask = new PurgeTask();
        future = scheduler.scheduleWithFixedDelay(purgeTask, PURGE_INTERVAL_MILLIS, PURGE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void doStop() {
        // cancel(false) does not interrupt a run in progress. purgeTask.cancel() then takes the
        // task's lock, so it waits for that run to finish, and any run that starts later returns
        // at once.
        future.cancel(false);
        future = null;
        purgeTask.cancel();
        purgeTask = null;
    }

    @Override
    protected void doShutDown() {
        // Both fields are null after doStop or before any start, so each step is guarded.
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        if (purgeTask != null) {
            purgeTask.cancel();
            purgeTask = null;
        }
    }

    private void sendBackupError(FlowStoreException e) {
        final String title = "Error encountered when setting backup directory";
        final String errorMsg = "Error setting backup directory.";
        // The full stack trace is rendered to a string and attached as the payload of a durable
        // error advisory.
        StringWriter detailBuffer = new StringWriter();
        PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
        e.printStackTrace(detailPrintWriter);
        detailPrintWriter.close();
        final String detail = detailBuffer.toString();
        LOGGER.warn(errorMsg, e);
        AdvisoryParams params = AdvisoryParamsBuilder.create(title, errorMsg).asDurable().asError().withPayload(detail).finish();
        advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
    }

    private class PurgeTask implements Runnable {

        /**
         * Free-space floor in bytes. Each run below it tries to purge exactly the gap between this
         * floor and the measured usable space.
         */
        private static final long FREE_SPACE_THRESHOLD = 21474836480L;

        private boolean cancelled = false;
        private final File storeDir;

        public PurgeTask() {
            // The directory is captured once per task, and only its volume's usable space is
            // measured.
            storeDir = fileLocations.getAppDataDir();
        }

        @Override
        public void run() {
            // Runs hold the task's own lock so that cancel() cannot complete while a purge is in
            // progress.
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                try {
                    long freeSpace = storeDir.getUsableSpace();
                    // A usable-space reading of zero or less is treated as bogus, and the run is
                    // skipped rather than purging as though the disk were full.
                    if (freeSpace <= 0) {
                        LOGGER.warn(String.format("getUsableSpace() reported %,d bytes free for volume containing %s; ignoring!!", freeSpace, storeDir));
                        return;
                    }
                    if (freeSpace < FREE_SPACE_THRESHOLD) {
                        warnUser(freeSpace);
                        // For example, if free space is 3000 bytes under the floor, bytesToPurge
                        // is 3000. If the flow store then has 1000 purgeable bytes, it purges 1000
                        // and 2000 remain for the next priorities.
                        long bytesToPurge = FREE_SPACE_THRESHOLD - freeSpace;
                        // Priority 1: flow store
                        long flowStoreBytesToPurge = Math.min(bytesToPurge, flowStore.getPurgeableStoredSize());
                        // When the flow store has nothing purgeable, the run moves on to the next
                        // priority without purging it.
                        if (flowStoreBytesToPurge > 0) {
                            flowStore.purgeOldest(flowStoreBytesToPurge);
                            bytesToPurge -= flowStoreBytesToPurge;
                            if (bytesToPurge <= 0) {
                                return;
                            }
                        }
                        // Priority 2: long-term store and Influx, in proportion to their purgeable sizes
                        long longTermStorePurgeableSize = longtermStore.getPurgeableStoredSize();
                        long influxPurgeableSize = influxManager.getPurgeableStoredSize();
                        long totalPurgeableSize = longTermStorePurgeableSize + influxPurgeableSize;
                        if (totalPurgeableSize > 0) {
                            // Each share is rounded up and capped at that store's purgeable size.
                            // For example, needing 2000 with long-term 3000 and Influx 1000
                            // purgeable gives 1500 and 500, which covers the need, so the run
                            // returns. With long-term 300 and Influx 100, both are drained fully
                            // and 1600 remain. Rounding up can overshoot the need by a byte per
                            // store.
                            long longTermStoreBytesToPurge = Math.min(longTermStorePurgeableSize, (long) Math.ceil(bytesToPurge * ((double) longTermStorePurgeableSize / (double) totalPurgeableSize)));
                            long influxBytesToPurge = Math.min(influxPurgeableSize, (long) Math.ceil(bytesToPurge * ((double) influxPurgeableSize / (double) totalPurgeableSize)));
                            longtermStore.purgeOldest(longTermStoreBytesToPurge);
                            influxManager.purgeOldest(influxBytesToPurge);
                            bytesToPurge = bytesToPurge - longTermStoreBytesToPurge;
                            bytesToPurge = bytesToPurge - influxBytesToPurge;
                            if (bytesToPurge <= 0) {
                                return;
                            }
                        }
                        // The alert store takes at most what is still needed and at most what it
                        // can purge.
                        long alertStoreBytesToPurge = Math.min(bytesToPurge, alertStore.getPurgeableStoredSize());
                        // Priority 3: Alert store
                        if (alertStoreBytesToPurge > 0) {
                            alertStore.purgeOldest(alertStoreBytesToPurge);
                            bytesToPurge -= alertStoreBytesToPurge;
                            if (bytesToPurge <= 0) {
                                return;
                            }
                        }
                        // Priority 4: SNMP / Bandwidth stores
                        long snmpStoreStorePurgeableSize = snmpStore.getPurgeableStoredSize();
                        long bandwidthPurgeableSize = bandwidthStore.getPurgeableStoredSize();
                        totalPurgeableSize = snmpStoreStorePurgeableSize + bandwidthPurgeableSize;
                        // This step uses the same rounded-up proportional split, but the shares
                        // are passed to purgeOldest without capping. It is the last step, so any
                        // shortfall left is handled by the next run from a fresh free-space
                        // reading.
                        if (totalPurgeableSize > 0) {
                            long bytesPurgeSnmpStore = (long) Math.ceil(bytesToPurge * ((double) snmpStoreStorePurgeableSize / (double) totalPurgeableSize));
                            long bytesPurgeBandwidthStore = (long) Math.ceil(bytesToPurge * ((double) bandwidthPurgeableSize / (double) totalPurgeableSize));
                            snmpStore.purgeOldest(bytesPurgeSnmpStore);
                            bandwidthStore.purgeOldest(bytesPurgeBandwidthStore);
                        }
                    }
                } catch (Exception e) {
                    // Catching here ends the current run at the failing step but keeps the task
                    // scheduled. With fixed-delay scheduling, an exception escaping run would stop
                    // all later runs.
                    handleException(e);
                }
            }
        }

        /**
         * Called before any purging on every run below the floor, so while space stays low, users
         * get a non-durable warning each minute even if nothing could be purged.
         */
        private void warnUser(long freeSpace) {
            final String title = "Data purging";
            Format bytesFormat = new MetricSystemFormat("b", true);
            final String message = String.format(
                    "Low disk space: %s.  Some data was purged to meet minimum disk space threshold.  Please notify the Administrator to adjust the database options. ",
                    bytesFormat.format(freeSpace)
            );
            LOGGER.warn(message);
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asWarning().finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
        }

        private void handleException(Exception e) {
            final String title = "Error encountered during background purge";
            final String errorMsg = "Purge failed.";
            StringWriter detailBuffer = new StringWriter();
            PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
            e.printStackTrace(detailPrintWriter);
            detailPrintWriter.close();
            final String detail = detailBuffer.toString();
            LOGGER.warn(errorMsg, e);
            // Purge failures are sent as durable error advisories carrying the stack trace, unlike
            // the low-space warning.
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, errorMsg).asDurable().asError().withPayload(detail).finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
        }

        /**
         * The flag is set under the same lock run holds, so this waits for a run in progress and
         * later runs see it.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }
    }

    /**
     * Re-applies the archive-before-purge setting of a single store whenever that store's
     * configuration changes.
     */
    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
            setBackupDir(alertStore, event.getAlertStoreSampleBaseConfig());
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
            setBackupDir(flowStore, event.getFlowStoreSampleBaseConfig());
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
            setBackupDir(snmpStore, event.getSnmpStoreSampleBaseConfig());
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            setBackupDir(longtermStore, event.getLongTermFlowStoreConfig());
        }
    }
}
