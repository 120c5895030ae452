/*
 * Runs a periodic purge of one flow store, deleting data older than a configured age, and turns it
 * on or off as configuration changes. The constructor applies the initial config and then
 * subscribes to config events. A ConfigListener passes only the event kind matching the purger
 * type to setConfig, which stores the age and starts or stops scheduling. Starting schedules a
 * PurgeTask on the shared scheduler, and stopping cancels both the future and the task. A failed
 * purge is logged and sent to all users as a durable error advisory.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.service.AbstractService;
import com.melritix.epic.BackupFailedException;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provide scheduled purging for flow store if configuration has enabled the feature.
 */
@ThreadSafe
public final class FlowStorePurgerImpl extends AbstractService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The amount of time to wait after the purge task is started, before the first purge is performed.
     */
    private static final long INITIAL_PURGE_INTERVAL_MILLIS = 300000;

    /**
     * The amount of time to wait between purge executions.
     */
    private static final long PURGE_INTERVAL_MILLIS = 3600000;

    private final FlowStore flowStore;
    private final SdfConfigManager configManager;
    private final AdvisoryForwarder advisoryForwarder;
    private final SdfConfigListener configListener = new ConfigListener();
    private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Volatile because config events write it while the scheduler thread reads it in
     * PurgeTask.run.
     */
    private volatile long purgeAge;
    /**
     * Set by doStart and cleared by doStop or doShutDown; doStop dereferences it and future
     * without a null check, so it relies on a preceding doStart.
     */
    private PurgeTask purgeTask;
    private ScheduledFuture<?> future;
    /**
     * Decides which of the three config event kinds this instance follows.
     */
    private final PurgerType purgerType;

    public enum PurgerType {

        FLOW("Flow Store"),
        SNMP("SNMP Store"),
        DASHBOARD("LongTerm Store");

        private final String displayString;

        PurgerType(String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }

    }

    /**
     * The initial config is applied before the listener is registered, so a purge can already be
     * scheduled when the constructor returns; a null sampleBaseConfig fails inside setConfig after
     * the fields are assigned.
     */
    public FlowStorePurgerImpl(FlowStore flowStore, SdfConfigManager configManager, AdvisoryForwarder advisoryForwarder, SampleBaseConfig sampleBaseConfig, PurgerType purgerType) {
        if (flowStore == null) throw new IllegalArgumentException("flowStore is null");
        if (configManager == null) throw new IllegalArgumentException("configManager is null");
        if (advisoryForwarder == null) throw new IllegalArgumentException("advisoryManager is null");
        if (purgerType == null) throw new IllegalArgumentException("purgerType is null");

        this.flowStore = flowStore;
        this.configManager = configManager;
        this.advisoryForwarder = advisoryForwarder;
        this.purgerType = purgerType;

        setConfig(sampleBaseConfig);

        configManager.addSdfConfigListener(configListener);
    }

    private void setConfig(SampleBaseConfig config) {
        if (config == null) throw new IllegalArgumentException("config is null");
        // The age is written before start or stop, so the next run computes its cutoff from the
        // new value.
        purgeAge = config.getPurgeAge();
        if (config.isPurgeAutomatically()) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void doStart() {
        purgeTask = new PurgeTask();
        // The first run comes 5 minutes after start, and each later run starts 1 hour after the
        // previous one finishes, so a slow purge pushes the next one back rather than overlapping
        // it.
        future = scheduler.scheduleWithFixedDelay(purgeTask, INITIAL_PURGE_INTERVAL_MILLIS, PURGE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void doStop() {
        // cancel(false) does not interrupt a purge in progress; purgeTask.cancel then takes the
        // task's monitor, so it waits for that run to end and turns any later run into a no-op.
        future.cancel(false);
        future = null;

        purgeTask.cancel();
        purgeTask = null;
    }

    @Override
    protected void doShutDown() {
        // The listener is removed first so a config event cannot start purging again after
        // shutdown; the null checks cover a purger that never started or was already stopped.
        configManager.removeSdfConfigListener(configListener);
        if (future != null) {
            future.cancel(false);
            future = null;
        }

        if (purgeTask != null) {
            purgeTask.cancel();
            purgeTask = null;
        }
    }

    private class PurgeTask implements Runnable {

        /**
         * Guarded by the task's own monitor, which run and cancel both hold.
         */
        private boolean cancelled;

        @Override
        public void run() {
            synchronized (this) {
                if (!cancelled) {
                    try {
                        // For example, with a purgeAge of 86,400,000 ms (one day) and the clock at
                        // T, everything before T minus one day is purged.
                        final long purgeBeforeMillis = System.currentTimeMillis() - purgeAge;

                        // %tc formats the long cutoff as a full date and time.
                        LOGGER.info(String.format(
                                "Performing background %s purge for data older than %tc.",
                                flowStore.getInstanceName(),
                                purgeBeforeMillis
                        ));

                        flowStore.purgeBefore(purgeBeforeMillis);

                        LOGGER.info(String.format("Background %s purge complete.", flowStore.getInstanceName()));
                    } catch (Exception e) {
                        // Catching here matters, because an exception escaping a
                        // scheduleWithFixedDelay task suppresses all of its later runs.
                        handleFailure(e);
                    }
                }
            }
        }

        private void handleFailure(Throwable t) {
            final String title = "Error Encountered During Background Purge";

            String errorMsg;
            // A BackupFailedException anywhere in the cause chain selects the archive-specific
            // message.
            if (ExceptionUtils.containsNestedException(t, BackupFailedException.class)) {
                errorMsg = "Scheduled purge failed, because the archive-before-purge feature is enabled, and the archive operation failed.  Please ensure that (1) the configured archive directories exist; and (2) the LiveNX Server has write-access for the configured archive directories.";
            } else {
                errorMsg = "Scheduled purge failed.";
            }

            // The full stack trace is rendered to a string so it can travel as the advisory
            // payload.
            final StringWriter detailBuffer = new StringWriter();
            final PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);

            t.printStackTrace(detailPrintWriter);
            detailPrintWriter.close();

            final String detail = detailBuffer.toString();

            LOGGER.warn(errorMsg, t);

            final AdvisoryParams params = AdvisoryParamsBuilder.create(title, errorMsg).asDurable().asError().withPayload(detail).finish();

            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
        }

        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

    }

    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
            if (purgerType == PurgerType.FLOW) {
                setConfig(event.getFlowStoreSampleBaseConfig());
            }
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
            if (purgerType == PurgerType.SNMP) {
                setConfig(event.getSnmpStoreSampleBaseConfig());
            }
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            if (purgerType == PurgerType.DASHBOARD) {
                setConfig(event.getLongTermFlowStoreConfig());
            }
        }
    }

}
