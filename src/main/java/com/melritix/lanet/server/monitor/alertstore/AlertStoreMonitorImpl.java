/*
 * Polls the alert store's stored size on a background thread and raises a warning advisory when it
 * reaches a configurable byte threshold. The constructor seeds the threshold and subscribes a
 * listener that refreshes it on alert-store config events. doStart runs MonitorTask, whose loop
 * checks the size every monitorInterval ms and hands exceedances to
 * fireBytesUsedThresholdExceeded, which sends at most one advisory per day bucket. doStop and
 * doShutDown interrupt and join the thread.
 */
package com.melritix.lanet.server.monitor.alertstore;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.AbstractService;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.text.Formats;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

import java.io.File;
import java.text.Format;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertStoreMonitorImpl extends AbstractService implements AlertStoreMonitor {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Format BYTE_FORMAT = Formats.getMetricSystemFormat("B", true);
    private static final long FREE_SPACE_THRESHOLD = 5L * 1024 * 1024 * 1024;


    private AlertStoreManager alertStore;
    private SdfConfigManager configManager;
    private final AdvisoryForwarder advisoryForwarder;
    private final SdfConfigListener configListener = new ConfigListener();
    private final FileLocations fileLocations;
    private final long monitorInterval;
    /**
     * Null while the bytes-used warning is disabled; volatile because the config listener writes
     * it and the monitor thread reads it.
     */
    private volatile Long bytesUsedThreshold;
    private Thread monitorThread;
    /**
     * Day bucket of the last advisory, starting at 0; only the monitor thread reads or writes it.
     */
    private long timestampOfLastAdvisoryDayResolution;

    public AlertStoreMonitorImpl(
            SdfConfigManager configManager,
            AlertStoreManager alertStore,
            AdvisoryForwarder advisoryForwarder,
            long monitorInterval,
            FileLocations fileLocations) {

        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertStore == null) {
            throw new IllegalArgumentException("alertStore is null");
        }
        if (advisoryForwarder == null) {
            throw new IllegalArgumentException("advisoryManager is null");
        }
        if (monitorInterval < 0) {
            throw new IllegalArgumentException("monitorInterval is negative");
        }
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }

        this.configManager = configManager;
        this.alertStore = alertStore;
        this.monitorInterval = monitorInterval;
        this.advisoryForwarder = advisoryForwarder;
        this.fileLocations = fileLocations;
        // Seeds the threshold before subscribing, so it is set even if no config event ever
        // arrives.
        setSampleBaseConfig(configManager.getAlertStoreConfig());
        configManager.addSdfConfigListener(configListener);
    }

    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
            setSampleBaseConfig(event.getAlertStoreSampleBaseConfig());
        }
    }

    /**
     * Reads the config manager's current alert-store config, keeping the warning threshold only
     * when the warning is enabled and null otherwise.
     */
    private void setSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        bytesUsedThreshold = configManager.getAlertStoreConfig().isEnableBytesUsedWarning()
                ? configManager.getAlertStoreConfig().getBytesUsedWarningThreshold()
                : null;
    }

    private void fireBytesUsedThresholdExceeded(long bytesUsed, long threshold) {
        // at most one advisory per day
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 24
                * 60 * 60 * 1000L);
        // The time is bucketed at an 86,400,000 ms (24*60*60*1000) resolution; further exceedances
        // in the same bucket send nothing, while the first in a new bucket sends one advisory.
        if (timestamp != timestampOfLastAdvisoryDayResolution) {
            String title = "Alert Database Warning:  High Disk Usage";
            String message = String
                    .format(
                            "The current Alert database size (%s), excluding the currently loaded"
                                    + " file, exceeds the configured warning threshold of %s.",
                            BYTE_FORMAT.format(bytesUsed), BYTE_FORMAT.format(threshold))
                    + " \n\nPlease notify the Administrator to adjust" + " the database options.";
            LOGGER.warn(message);
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asDurable()
                    .asWarning().finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            // Marked only after forwarding, so if forwardAdvisory throws, the bucket stays
            // unmarked and the next check tries again.
            timestampOfLastAdvisoryDayResolution = timestamp;
        }
    }

    @Override
    protected void doStart() {
        monitorThread = ThreadManagement.createThread(new MonitorTask(),
                "AlertStoreMonitor.MonitorTask Thread");
        monitorThread.start();
    }

    @Override
    protected void doStop() {
        // The interrupt ends MonitorTask's loop; the join waits for the thread to exit before the
        // reference is dropped.
        monitorThread.interrupt();
        ThreadUtils.joinUninterruptibly(monitorThread);
        monitorThread = null;
    }

    @Override
    protected void doShutDown() {
        // The null check covers a shutdown after doStop, which already cleared the thread;
        // removing the listener ends threshold updates.
        if (monitorThread != null) {
            monitorThread.interrupt();
            ThreadUtils.joinUninterruptibly(monitorThread);
            monitorThread = null;
        }
        configManager.removeSdfConfigListener(configListener);
        configManager = null;
    }

    private class MonitorTask implements Runnable {
        private final File dataDir = new File(fileLocations.getAppDataDir(), "alertStore");

        @Override
        public void run() {
            // Only an InterruptedException from Thread.sleep ends the loop; an interrupt during a
            // check leaves the flag set, so the next sleep throws at once.
            try {
                while (true) {
                    long startTime = System.currentTimeMillis();
                    try {
                        long bytesUsed = alertStore.getStoredSize();
                        // Read once so the null check and the comparison see one value; equality
                        // fires, so a 10,000-byte threshold with 10,000 bytes stored alerts.
                        Long threshold = bytesUsedThreshold;
                        if (threshold != null && bytesUsed >= threshold) {
                            fireBytesUsedThresholdExceeded(bytesUsed, threshold);
                        }
                    } catch (RuntimeException e) {
                        LOGGER.error("Alert store size check failed", e);
                    }
                    // Sleeping the interval's remainder keeps checks about one interval apart: a
                    // 60,000 ms interval minus a 1,500 ms check sleeps 58,500 ms; a check longer
                    // than the interval sleeps 0.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Thread.sleep(Math.max(0, monitorInterval - elapsedTime));
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

}
