/*
 * Measures used heap as a percentage of the committed heap on its own thread every intervalTime
 * milliseconds and keeps the last 60 readings in a rolling window. Once the window is full, each
 * pass sends the window mean and the newest reading to the registered
 * NodeMemoryUtilizationListener instances. A mean above 95 percent also forwards a durable warning
 * advisory to all users, at most once per day-resolution timestamp. doStart launches the thread,
 * and doStop or doShutDown interrupt it and join it.
 */
package com.melritix.lanet.server.monitor.alertmemory;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.AbstractService;
import com.melritix.commons.util.SystemUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.monitor.NodeMemoryUtilizationListener;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;

import java.text.DecimalFormat;
import java.text.Format;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitors the memory and manages firing of advisory and notifies ui event listeners
 */

public class AlertMemoryMonitorImpl extends AbstractService implements AlertMemoryMonitor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The average covers 60 × intervalTime ms; with a 1000 ms interval that is one minute.
     */
    private static final int WINDOW_SIZE = 60; // number of samples averaged
    /**
     * The test is strict, so a mean of exactly 95.0 raises nothing.
     */
    private static final double THRESHOLD = 95.0;
    /**
     * Two decimals in the message, so 96.125 is shown as 96.12 under the format's half-even
     * rounding.
     */
    private static final Format FORMAT = new DecimalFormat("##0.00");

    private final EventDispatcher<NodeMemoryUtilizationListener> eventDispatcher = EventDispatcher.makeDispatcher(NodeMemoryUtilizationListener.class);

    private AdvisoryForwarder advisoryForwarder;
    private Thread monitorThread;

    /**
     * Day-resolution value of the last advisory sent; it starts at 0 and is touched only by the
     * monitor thread.
     */
    private long timestampOfLastAdvisoryDayResolution;
    private long intervalTime;
    private final String node;

    /**
     * Constructs a new AlertMemoryMonitorImpl instance.
     *
     * @param advisoryForwarder AdvisoryForwarder
     * @param intervalTime long
     * @param node String
     */
    public AlertMemoryMonitorImpl(AdvisoryForwarder advisoryForwarder, long intervalTime, String node) {
        // advisoryForwarder must be non-null and node non-empty; intervalTime goes unchecked,
        // though Thread.sleep later needs it to be non-negative.
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkEmptyString(node);

        this.advisoryForwarder = advisoryForwarder;
        this.intervalTime = intervalTime;
        this.node = node;
    }

    /**
     * Forwards a high memory usage advisory to all users, at most once per day
     */
    private void fireMemoryUsedThresholdExceeded(double jvmUsedMem) {
        // The current time is reduced to a one-day resolution (86,400,000 ms); an advisory goes
        // out only when the result differs from the stored one.
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 86400000L);
        if (timestamp != timestampOfLastAdvisoryDayResolution) {
            String title = "Memory Usage Warning: High Memory Usage";
            // The minutes value is integer division: 1000 ms × 60 / 60000 = 1, while 700 ms gives
            // 0.
            String message = "Average Memory usage on " + node + " over the last " + (intervalTime * WINDOW_SIZE) / 60000L + " minutes is " + FORMAT.format(jvmUsedMem) + "%, exceeding the " + THRESHOLD + "% threshold.";
            LOGGER.warn(message);

            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message)
                    .asDurable()
                    .asWarning()
                    .finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);

            // Saved after forwarding, so further exceedances with the same day value stay silent.
            timestampOfLastAdvisoryDayResolution = timestamp;
        }
    }

    @Override
    protected void doStart() {
        // A new task per start means the window is rebuilt from empty after every restart.
        monitorThread = ThreadManagement.createThread(new MonitorTask(), "AlertMemoryMonitorImpl.MonitorTask Thread");
        monitorThread.start();
    }

    @Override
    protected void doStop() {
        // The interrupt breaks Thread.sleep and ends the loop, and the join waits for the thread
        // to exit; this path expects doStart to have set the thread.
        monitorThread.interrupt();
        ThreadUtils.joinUninterruptibly(monitorThread);
        monitorThread = null;
    }

    @Override
    protected void doShutDown() {
        // Guarded, so shutdown works after doStop has cleared the thread or when the thread never
        // started.
        if (monitorThread != null) {
            monitorThread.interrupt();
            ThreadUtils.joinUninterruptibly(monitorThread);
            monitorThread = null;
        }
    }


    /**
     * Runs on the monitor thread and uses the outer instance's interval, node, dispatcher and
     * advisory state.
     */
    private class MonitorTask implements Runnable {
        /**
         * Constructs a new MonitorTask instance.
         */
        public MonitorTask() {
            // no-op
        }

        @Override
        public void run() {
            try {
                // This rolling window keeps only the latest 60 values; once full, each addition
                // drops the oldest.
                DescriptiveStatistics ds = new DescriptiveStatistics(WINDOW_SIZE);
                while (true) {
                    // Used bytes over committed heap bytes, scaled to percent: for example, 3 GiB
                    // used of 4 GiB committed gives 75.0.
                    double memoryPercentage = SystemUtils.getUsedMemoryBytes() * 100.0 / SystemUtils.getCommittedHeapSize();
                    
                    // The test runs before the current reading is added, so reports begin on the
                    // 61st pass, and the mean excludes the reading sent alongside it.
                    if (ds.getN() == ds.getWindowSize()) {
                        final double average = ds.getMean();
                        if (average > THRESHOLD) {
                            fireMemoryUsedThresholdExceeded(average);
                        }
                        // Listeners receive the window mean as the average and the just-taken
                        // reading as the percentage.
                        eventDispatcher.getDispatchingProxy().nodeMemoryUtilizationChanged(new NodeUtilizationStats(AlertIdentifierType.NODE_MEMORY_UTILIZATION, average, memoryPercentage, node));
                    }                                      
                    // Unlike the CPU monitor, every reading enters the window with no NaN filter.
                    ds.addValue(memoryPercentage);
                    Thread.sleep(intervalTime);                      
                }
            } catch (InterruptedException e) {
                // Only an interrupt lands here; any other exception from measuring, listeners or
                // the advisory forwarder ends the thread uncaught.
                LOGGER.info("JVM memory monitor has been stopped monitoring"); // $NON-NLS
            }
        }
    }

    /**
     * This method adds a nodeMemoryUtilizationListener to the current event manager.
     *
     * @param listener the nodeMemoryUtilizationListener to be added.
     */
    @Override
    public void addNodeMemoryUtilizationListener(final NodeMemoryUtilizationListener listener) {
        // A null listener fails with IllegalArgumentException and is never passed to the
        // dispatcher.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); // $NON-NLS
        }
        eventDispatcher.addListener(listener);
    }

    /**
     * This method removes a nodeMemoryUtilizationListener to the current event manager.
     *
     * @param listener the nodeMemoryUtilizationListener to be removed.
     */
    @Override
    public void removeNodeMemoryUtilizationListener(final NodeMemoryUtilizationListener listener) {
        // Removal applies the same null rule.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); // $NON-NLS
        }
        eventDispatcher.removeListener(listener);
    }
}
