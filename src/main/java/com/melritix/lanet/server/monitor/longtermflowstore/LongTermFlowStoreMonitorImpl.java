/*
 * Watches the size of the long-term flow store on its own background thread and sends every user a
 * durable advisory when the size reaches a configured threshold. The thread wakes every
 * monitorInterval milliseconds. It checks only while the longtermstore-fivemin directory exists
 * under the application data directory. It reads the threshold from a volatile field, which is set
 * once at construction and again by a config listener on each long-term store config change; null
 * means the warning is off. Advisories are limited to one per day-resolution timestamp. doStart
 * creates the thread, and doStop or doShutDown interrupt it and wait for it to end.
 */
package com.melritix.lanet.server.monitor.longtermflowstore;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.AbstractService;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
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
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.io.File;
import java.text.Format;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LongTermFlowStoreMonitorImpl extends AbstractService implements LongTermFlowStoreMonitor {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Format BYTE_FORMAT = Formats.getMetricSystemFormat("B", true);
    private static final long FREE_SPACE_THRESHOLD = 5368709120L;

    private FlowStore longTermFlowStore;
    private SdfConfigManager configManager;
    private final AdvisoryForwarder advisoryForwarder;
    private final FileLocations fileLocations;
    private final SdfConfigListener configListener = new ConfigListener();
    private final long monitorInterval;
    /**
     * Null turns the check off. It is volatile because config events write it while the monitor
     * thread reads it.
     */
    private volatile Long bytesUsedThreshold;
    private Thread monitorThread;
    /**
     * Day-resolution time of the last advisory sent. It starts at zero, so the first exceedance
     * always fires. Only the monitor thread reads or writes it.
     */
    private long timestampOfLastAdvisoryDayResolution;

    /**
     * Rejects null collaborators and a negative interval, loads the initial threshold, then
     * registers the listener so later config changes replace that threshold. An interval of zero
     * is allowed and makes the monitor loop without sleeping.
     */
    public LongTermFlowStoreMonitorImpl(
            SdfConfigManager configManager, FlowStore longTermFlowStore, FileLocations fileLocations,
            AdvisoryForwarder advisoryForwarder, long monitorInterval) {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (longTermFlowStore == null) {
            throw new IllegalArgumentException("longTermFlowStore is null");
        }
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        if (advisoryForwarder == null) {
            throw new IllegalArgumentException("advisoryForwarder is null");
        }
        if (monitorInterval < 0) {
            throw new IllegalArgumentException("monitorInterval is negative");
        }
        this.configManager = configManager;
        this.longTermFlowStore = longTermFlowStore;
        this.fileLocations = fileLocations;
        this.monitorInterval = monitorInterval;
        this.advisoryForwarder = advisoryForwarder;
        setSampleBaseConfig(configManager.getLongTermFlowStoreConfig());
        configManager.addSdfConfigListener(configListener);
    }

    private void setSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        // Reads the config manager's current long-term store config and takes the warning
        // threshold when the warning is enabled; otherwise it stores null, which stops all checks.
        bytesUsedThreshold =
              configManager.getLongTermFlowStoreConfig().isEnableBytesUsedWarning()
                ? Long.valueOf(configManager.getLongTermFlowStoreConfig().getBytesUsedWarningThreshold())
                : null;
    }

    private void fireBytesUsedThresholdExceeded(long bytesUsed, long threshold) {
        // at most one advisory per day
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 86400000L);
        // A new advisory goes out only when the day-resolution time differs from the last one
        // recorded, so repeated exceedances on the same day are logged and forwarded once.
        if (timestamp != timestampOfLastAdvisoryDayResolution) {
            final String title = "Long Term Database Warning:  High Disk Usage";
            String message = String.format(
                    "The current long term database size (%s), excluding the currently loaded file, exceeds the configured warning threshold of %s.",
                    BYTE_FORMAT.format(Long.valueOf(bytesUsed)),
                    BYTE_FORMAT.format(threshold)
            );
            message += " \n\nPlease notify the Administrator to adjust the database options.";
            LOGGER.warn(message);
            final AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asDurable().asWarning().finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            timestampOfLastAdvisoryDayResolution = timestamp;
        }
    }

    @Override
    protected void doStart() {
        // A new thread is created on each start because a Java thread that has finished cannot be
        // started again.
        monitorThread = ThreadManagement.createThread(new MonitorTask(), "LongTermStoreMonitor.MonitorTask Thread");
        monitorThread.start();
    }

    @Override
    protected void doStop() {
        // The interrupt ends MonitorTask through InterruptedException from sleep. If it arrives
        // during a check, the interrupt flag stays set and the next sleep throws at once. The join
        // ensures no check runs after stop returns.
        monitorThread.interrupt();
        ThreadUtils.joinUninterruptibly(monitorThread);
        monitorThread = null;
    }

    @Override
    protected void doShutDown() {
        // monitorThread is null when stop has already run or the service never started, so the
        // interrupt and join are skipped then.
        if (monitorThread != null) {
            monitorThread.interrupt();
            ThreadUtils.joinUninterruptibly(monitorThread);
            monitorThread = null;
        }
        // After the listener is removed, no further config event reaches this instance.
        configManager.removeSdfConfigListener(configListener);
        configManager = null;
    }

    private class MonitorTask implements Runnable {

        /**
         * Until this directory exists, each pass only sleeps.
         */
        private final File storeDir = new File(fileLocations.getAppDataDir(), "longtermstore-fivemin");

        @Override
        public void run() {
            try {
                while (true) {
                    long startTime = System.currentTimeMillis();
                    if (storeDir.exists()) {
                        long bytesUsed = longTermFlowStore.getStoredSize();
                        // The volatile field is read once so the null check and the comparison use
                        // the same value even if a config event changes it in between. A size
                        // equal to the threshold counts as exceeding it.
                        Long threshold = bytesUsedThreshold;
                        if (threshold != null && bytesUsed >= threshold) {
                            fireBytesUsedThresholdExceeded(bytesUsed, threshold);
                        }
                    }
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    // Subtracting the check time keeps passes about one interval apart. For
                    // example, a 60000 ms interval and a 2000 ms check give a 58000 ms sleep, and
                    // a check longer than the interval gives a zero sleep.
                    Thread.sleep(Math.max(0L, monitorInterval - elapsedTime));
                }
            } catch (InterruptedException e) {
                // Interruption from doStop or doShutDown is the only way out of the loop.
                return;
            }
        }
    }

    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            // Recomputes the threshold whenever the long-term store configuration changes.
            setSampleBaseConfig(event.getLongTermFlowStoreConfig());
        }
    }
}
