/*
 * Watches the disk use of the SNMP store and fires warning advisories. It adds the stored sizes of
 * two flow stores and compares the total with a bytes-used threshold, and it compares the usable
 * space of the app data directory with a free-space threshold. Each kind of warning goes to all
 * users as a durable advisory at most once per day. The thresholds are loaded when the object is
 * built and reloaded on every SNMP store config event. A null threshold means that warning is
 * disabled, and its check is skipped. doStart runs the checks on a background thread every
 * monitorInterval ms until doStop or doShutDown interrupts it.
 */
package com.melritix.lanet.server.monitor.snmpstore;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.AbstractService;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.text.Formats;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.io.File;
import java.text.Format;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides an implementation of SnmpStoreMonitor.
 */
public class SnmpStoreMonitorImpl extends AbstractService implements SnmpStoreMonitor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Formats byte counts with the "B" unit in metric-system style for the advisory and log
     * messages.
     */
    private static final Format BYTE_FORMAT = Formats.getMetricSystemFormat("B", true);

    /**
     * 5 × 1073741824 = 5,368,709,120 bytes (5 GiB).
     */
    private static final long FREE_SPACE_THRESHOLD = 5 * 1073741824L;
    private FlowStore snmpStore;
    private FlowStore bandwidthStore;
    private SdfConfigManager configManager;
    private final FileLocations fileLocations;
    private final AdvisoryForwarder advisoryForwarder;
    private final SdfConfigListener configListener;
    private final long monitorInterval;
    /**
     * Written by the config listener and read by the monitor thread; volatile makes a new value
     * visible to the monitor on its next check, and null turns the matching check off.
     */
    private volatile Long bytesUsedThreshold;
    private volatile Long freeDiskSpaceThreshold;
    private Thread monitorThread;
    /**
     * Day buckets of the last used-space and free-space advisories; they start at 0, so the first
     * breach after start fires.
     */
    private long timestampOfLastUsedAdvisoryDayResolution;
    private long timestampOfLastFreeAdvisoryDayResolution;

    /**
     * The listener object is built before validation, but it is registered last, only after every
     * argument has passed and the thresholds are loaded. Loading the thresholds already runs one
     * check on the caller's thread, so advisories can fire during construction.
     */
    public SnmpStoreMonitorImpl(SdfConfigManager configManager, FlowStore snmpStore, FlowStore bandwidthStore, FileLocations fileLocations, AdvisoryForwarder advisoryForwarder, long monitorInterval) {
        this.configListener = new ConfigListener();

        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        if (snmpStore == null) {
            throw new IllegalArgumentException("snmpStore is null");
        }

        if (bandwidthStore == null) {
            throw new IllegalArgumentException("bandwidthStore is null");
        }

        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }

        if (advisoryForwarder == null) {
            throw new IllegalArgumentException("advisoryManager is null");
        }

        if (monitorInterval < 0L) {
            throw new IllegalArgumentException("monitorInterval is negative");
        }

        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.bandwidthStore = bandwidthStore;
        this.fileLocations = fileLocations;
        this.monitorInterval = monitorInterval;
        this.advisoryForwarder = advisoryForwarder;

        setSampleBaseConfig(configManager.getSnmpStoreConfig());

        configManager.addSdfConfigListener(this.configListener);
    }

    /**
     * Both thresholds come from the config manager's current SNMP store config. Each threshold is
     * null unless its enable flag is set, and a full check follows at once so a lowered threshold
     * takes effect without waiting for the next interval.
     */
    private void setSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        this.bytesUsedThreshold = (configManager.getSnmpStoreConfig().isEnableBytesUsedWarning()) ? Long.valueOf(this.configManager.getSnmpStoreConfig().getBytesUsedWarningThreshold()) : null;

        this.freeDiskSpaceThreshold = (configManager.getSnmpStoreConfig().isEnableBytesFreeWarning()) ? Long.valueOf(this.configManager.getSnmpStoreConfig().getBytesFreeWarningThreshold()) : null;

        checkUsedAndFreeSpace();
    }

    /**
     * The time is cut to a one-day (86,400,000 ms) resolution, and an advisory fires only when
     * that bucket differs from the one last recorded. Synchronization keeps the monitor thread and
     * a config-triggered check from both firing in the same bucket.
     */
    private synchronized void fireBytesUsedThresholdExceeded(long bytesUsed, long threshold) {
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 86400000L);

        if (timestamp != this.timestampOfLastUsedAdvisoryDayResolution) {
            String title = "SNMP Database Warning:  High Disk Usage";
            String message = String.format("The current SNMP database size (%s), excluding the currently loaded file, exceeds the configured warning threshold of %s.", new Object[]{
                    BYTE_FORMAT.format(Long.valueOf(bytesUsed)), BYTE_FORMAT.format(threshold)
            }) +
                    " \n\nPlease notify the Administrator to adjust the database options.";
            LOGGER.warn(message);
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asDurable().asWarning().finish();
            this.advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            this.timestampOfLastUsedAdvisoryDayResolution = timestamp;
        }
    }

    /**
     * Same once-per-day rule as the used-space advisory, with its own timestamp, so the two
     * warnings are throttled separately.
     */
    private synchronized void fireBytesFreeThresholdExceeded(long freeSpace, long threshold) {
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 86400000L);

        if (timestamp != this.timestampOfLastFreeAdvisoryDayResolution) {
            String title = "Free Disk Space Warning:  Low Disk Space";
            String message = String.format("The current free disk space is %s, below the configured warning threshold of %s.", new Object[]{
                    BYTE_FORMAT.format(Long.valueOf(freeSpace)), BYTE_FORMAT.format(threshold)
            }) +
                    " \n\nPlease notify the Administrator to adjust the database options.";
            LOGGER.warn(message);
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asDurable().asWarning().finish();
            this.advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            this.timestampOfLastFreeAdvisoryDayResolution = timestamp;
        }
    }

    private void checkUsedAndFreeSpace() {
        // Combine snmp and bandwidth store sizes to check against the threshold
        long bytesUsed = snmpStore.getStoredSize() + bandwidthStore.getStoredSize();
        // The volatile field is copied once, so the null test and the comparison see the same
        // value even if the config changes in between. Reaching the limit counts as a breach: with
        // a 10 GB threshold, 6 GB + 4 GB = 10 GB fires.
        Long usedThreshold = this.bytesUsedThreshold;
        if (usedThreshold != null && bytesUsed >= usedThreshold) {
            fireBytesUsedThresholdExceeded(bytesUsed, usedThreshold);
        }

        File appDataDir = this.fileLocations.getAppDataDir();
        long freeSpace = appDataDir.getUsableSpace();
        Long freeThreshold = this.freeDiskSpaceThreshold;
        // The free-space check is strict: free space exactly equal to the threshold does not fire.
        if (freeThreshold != null && freeSpace < freeThreshold) {
            fireBytesFreeThresholdExceeded(freeSpace, freeThreshold);
        }
    }

    protected void doStart() {
        // Each start creates and starts a new thread.
        this.monitorThread = ThreadManagement.createThread(new MonitorTask(), SnmpStoreMonitor.class.getSimpleName() + ".MonitorTask Thread");
        this.monitorThread.start();
    }

    protected void doStop() {
        // doStop expects a running thread from doStart; the interrupt ends the monitor loop, and
        // the join waits until the thread has exited.
        this.monitorThread.interrupt();
        ThreadUtils.joinUninterruptibly(this.monitorThread);
        this.monitorThread = null;
    }

    protected void doShutDown() {
        // The null check lets shutdown follow a stop, or happen without a start. After it,
        // configManager is null and no further config events reach this object.
        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
            ThreadUtils.joinUninterruptibly(this.monitorThread);
            this.monitorThread = null;
        }

        this.configManager.removeSdfConfigListener(this.configListener);
        this.configManager = null;
    }

    private class ConfigListener extends SdfConfigAdapter {
        private ConfigListener() {
        }

        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
            // Runs on whichever thread delivers the event, so the check inside setSampleBaseConfig
            // also runs there, beside the monitor thread.
            SnmpStoreMonitorImpl.this.setSampleBaseConfig(event.getSnmpStoreSampleBaseConfig());
        }
    }

    private class MonitorTask implements Runnable {
        public void run() {
            try {
                while (true) {
                    // The check's own duration is taken off the sleep so that checks start about
                    // every monitorInterval ms. With a 60000 ms interval and a 2000 ms check, the
                    // thread sleeps 58000 ms; a check longer than the interval, or an interval of
                    // 0, gives a sleep of 0, so checks run back to back.
                    long startTime = System.currentTimeMillis();
                    SnmpStoreMonitorImpl.this.checkUsedAndFreeSpace();
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Thread.sleep(Math.max(0L, SnmpStoreMonitorImpl.this.monitorInterval - elapsedTime));
                }
            } catch (InterruptedException interrupted) {
            }
        }
    }
}
