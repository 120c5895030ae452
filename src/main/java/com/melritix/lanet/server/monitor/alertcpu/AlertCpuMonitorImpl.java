/*
 * Samples the operating system's CPU load on its own thread every intervalTime milliseconds and
 * keeps the last 60 non-NaN samples in a rolling window. Once the window is full, each pass
 * reports the window mean and the newest raw sample to the registered NodeCpuUtilizationListener
 * instances. When the mean is above 95 percent, it also forwards a durable warning advisory to all
 * users, at most once per day-resolution timestamp. doStart creates the thread, and doStop or
 * doShutDown interrupt it and join it.
 */
package com.melritix.lanet.server.monitor.alertcpu;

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
import com.melritix.lanet.server.monitor.NodeCpuUtilizationListener;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;

import java.text.DecimalFormat;
import java.text.Format;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitors the cpu and manages firing of advisory and notifies ui event listeners
 */

public class AlertCpuMonitorImpl extends AbstractService implements AlertCpuMonitor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The reported average spans 60 × intervalTime ms, so a 5000 ms interval averages over five
     * minutes.
     */
    private static final int WINDOW_SIZE = 60; // number of samples averaged
    /**
     * Renders the average with two decimals, so 97.456 prints as 97.46.
     */
    private static final Format FORMAT = new DecimalFormat("##0.00");
    /**
     * The comparison is strict, so an average of exactly 95.0 sends no advisory.
     */
    private static final double THRESHOLD = 95.0;
    private final EventDispatcher<NodeCpuUtilizationListener> eventDispatcher = EventDispatcher.makeDispatcher(NodeCpuUtilizationListener.class);

    private AdvisoryForwarder advisoryForwarder;
    private Thread monitorThread;

    /**
     * Day-resolution timestamp of the last advisory sent; it starts at 0 and is read and written
     * only by the monitor thread.
     */
    private long timestampOfLastAdvisoryDayResolution;
    private long intervalTime;
    private final String node;

    /**
     * Constructs a new AlertCpuMonitorImpl instance.
     *
     * @param advisoryForwarder AdvisoryForwarder
     * @param intervalTime long
     * @param node String
     */
    public AlertCpuMonitorImpl(AdvisoryForwarder advisoryForwarder, long intervalTime, String node) {
        // advisoryForwarder must be non-null and node non-empty; intervalTime is not checked here,
        // but Thread.sleep in the loop needs it to be non-negative.
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkEmptyString(node);

        this.advisoryForwarder = advisoryForwarder;
        this.intervalTime = intervalTime;
        this.node = node;
    }

    /**
     * Forwards a high CPU usage advisory to all users, at most once per day
     */
    private void fireCpuLoadThresholdExceeded(double cpuLoad) {
        // The current time is reduced to a resolution of 86,400,000 ms (one day); only an
        // exceedance whose result differs from the stored one sends an advisory, and later ones
        // with the same result are dropped.
        long timestamp = FileNameUtils.adjustTimeToResolution(System.currentTimeMillis(), 86400000L);
        if (timestamp != timestampOfLastAdvisoryDayResolution) {
            String title = "CPU usage Warning: High CPU Usage";
            // The minutes figure uses integer division: a 5000 ms interval gives 5000 × 60 / 60000
            // = 5, while 500 ms gives 0.
            String message = "Average CPU usage on " + node + " over the last " + (intervalTime * WINDOW_SIZE) / 60000L + " minutes is " + FORMAT.format(cpuLoad) + "%, exceeding the " + THRESHOLD + "% threshold.";
            LOGGER.warn(message);

            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message)
                    .asDurable()
                    .asWarning()
                    .finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);

            // Recorded after forwarding, so further exceedances with the same day value are
            // suppressed.
            timestampOfLastAdvisoryDayResolution = timestamp;
        }
    }

    @Override
    protected void doStart() {
        // Each start builds a fresh task, so the sample window always begins empty.
        monitorThread = ThreadManagement.createThread(new MonitorTask(), "AlertCpuMonitorImpl.MonitorTask Thread");
        monitorThread.start();
    }

    @Override
    protected void doStop() {
        // The interrupt wakes the thread from Thread.sleep, and the resulting InterruptedException
        // ends the loop; the join waits for it to finish. Unlike doShutDown, this assumes doStart
        // has set the thread.
        monitorThread.interrupt();
        ThreadUtils.joinUninterruptibly(monitorThread);
        monitorThread = null;
    }

    @Override
    protected void doShutDown() {
        // The null check lets shutdown run after doStop has already cleared the thread, or when
        // the thread was never started.
        if (monitorThread != null) {
            monitorThread.interrupt();
            ThreadUtils.joinUninterruptibly(monitorThread);
            monitorThread = null;
        }
    }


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
                // In a rolling window of 60, each new value displaces the oldest once the window
                // is full, so N stays at 60 from then on.
                DescriptiveStatistics ds = new DescriptiveStatistics(WINDOW_SIZE);
                while (true) {
                    double cpuLoadPercent = SystemUtils.getOsCpuLoadPercent();
                    // This is tested before the current sample is added, so the first report comes
                    // on the 61st pass, and the average never includes the sample sent as the
                    // percentage.
                    if (ds.getN() == ds.getWindowSize()) {
                        final double average = ds.getMean();
                        if (average > THRESHOLD) {
                            fireCpuLoadThresholdExceeded(average);
                        }
                        // The NaN test comes after this call, so the raw percentage handed to
                        // listeners can be NaN even though the window never holds one.
                        eventDispatcher.getDispatchingProxy().nodeCpuUtilizationChanged(new NodeUtilizationStats(AlertIdentifierType.NODE_CPU_UTILIZATION,  average, cpuLoadPercent, node));
                    }
                    // Ignore NaN samples
                    if (!Double.isNaN(cpuLoadPercent)) {
                        // NaN readings do not count toward filling the window and do not shift the
                        // mean.
                        ds.addValue(cpuLoadPercent);
                    }
                    Thread.sleep(intervalTime);
                }
            } catch (InterruptedException e) {
                // Only an interrupt leads here; any other exception from sampling, listeners or
                // forwarding is not caught and ends the thread.
                LOGGER.info("Cpu usage monitor has been stopped monitoring"); // $NON-NLS
            }
        }
    }

    /**
     * This method adds a nodeCpuUtilizationListener to the current event manager.
     *
     * @param listener the nodeCpuUtilizationListener to be added.
     */
    @Override
    public void addNodeCpuUtilizationListener(final NodeCpuUtilizationListener listener) {
        // A null listener is rejected with IllegalArgumentException before it reaches the
        // dispatcher.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); // $NON-NLS
        }
        eventDispatcher.addListener(listener);
    }

    /**
     * This method removes a nodeCpuUtilizationListener to the current event manager.
     *
     * @param listener the nodeCpuUtilizationListener to be removed.
     */
    @Override
    public void removeNodeCpuUtilizationListener(final NodeCpuUtilizationListener listener) {
        // The same null rule applies to removal.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); // $NON-NLS
        }
        eventDispatcher.removeListener(listener);
    }
}
