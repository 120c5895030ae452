/*
 * Detects jumps in a node's wall clock. At each fixed-rate tick it compares how far the time
 * service's clock moved with how far the monotonic System.nanoTime counter moved over the same
 * interval. start records both readings and schedules the check task on a private Timer. Each run
 * compares the two, raises an error advisory to all users when the gap exceeds the threshold, and
 * then takes fresh readings for the next interval. startTime and lastCheckTime are written by the
 * caller of start and by the timer thread.
 */
package com.melritix.lanet.server.core.time;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeTimePrecisionMonitorManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ADVISORY_TITLE = "System time moved %s";
    private static final String ADVISORY_MESSAGE_TEMPLATE = "The node [%s]'s system time moved %s by %,.2f seconds.  As a deployment requirement, it is important for the system clock to stay in sync with the current time, therefore the system time should be synchronized to a reliable source on the network.  If this requirement is not met, critical application features which depend on a stable clock (such as but not limited to data collection, reporting, or even license expiring) will behave unreliably or produce inaccurate output.";
    private final AdvisoryForwarder advisoryForwarder;
    private final TimeService timeService;
    private final long timeCheckInterval;
    private final long timeDiffThreshold;
    private final Timer timer;
    private final String nodeName;
    private long startTime;
    private long lastCheckTime;

    /**
     * The interval and the threshold are both in milliseconds. The interval goes to
     * Timer.scheduleAtFixedRate, and the threshold is compared with a difference of millisecond
     * readings. The Timer is created here, so its thread exists from construction, before start is
     * called.
     */
    public NodeTimePrecisionMonitorManager(AdvisoryForwarder advisoryForwarder, TimeService timeService,
                                           String nodeName, long timeCheckInterval, long timeDiffThreshold) {
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNegative(timeCheckInterval);
        ValidationUtils.checkNegative(timeDiffThreshold);

        this.advisoryForwarder = advisoryForwarder;
        this.timeService = timeService;
        this.timeCheckInterval = timeCheckInterval;
        this.timeDiffThreshold = timeDiffThreshold;
        this.nodeName = nodeName;
        this.timer = new Timer();
    }

    /**
     * Takes the baseline pair before scheduling, so the first run, one interval later, measures
     * against it. Calling start after stop fails, because a cancelled Timer rejects new tasks.
     */
    public void start() {
        this.startTime = timeService.getCurrentTimeMillis();
        this.lastCheckTime = System.nanoTime();
        timer.scheduleAtFixedRate(new CheckNodeTimePrecisionTask(), timeCheckInterval, timeCheckInterval);
    }

    /**
     * Cancels the Timer and its scheduled task; a run already in progress is allowed to finish.
     */
    public void stop() {
        timer.cancel();
    }

    private class CheckNodeTimePrecisionTask extends TimerTask {

        @Override
        public void run() {
            long endTime = timeService.getCurrentTimeMillis();
            // Elapsed monotonic time, turned from nanoseconds into whole milliseconds by integer
            // division; unlike the wall clock, it is not moved by clock adjustments.
            long pausedTime = (System.nanoTime() - lastCheckTime) / 1000000;
            long expectedTime = startTime + pausedTime;
            // Example: a startTime of 1,000,000 ms and 60,000 ms elapsed give an expected
            // 1,060,000. A reading of 1,055,000 then gives -5,000, which with a 2,000 ms threshold
            // sends a backwards advisory of 5.00 seconds; a gap exactly equal to the threshold
            // sends nothing.
            long timeDifference = endTime - expectedTime;

            if (Math.abs(timeDifference) > timeDiffThreshold) {
                sendAdvisory(timeDifference);
            }

            // Fresh readings are taken after any advisory, so time spent logging and forwarding
            // falls outside the next comparison and each interval is judged on its own.
            startTime = timeService.getCurrentTimeMillis();
            lastCheckTime = System.nanoTime();
        }

        private void sendAdvisory(long timeDifference) {
            // A positive difference means the clock reads later than the monotonic counter
            // predicts; zero or negative is reported as backwards.
            String direction = "backwards";
            if (timeDifference > 0) {
                direction = "forwards";
            }

            // Dividing by 1000d keeps the fraction, so 1,234 ms prints as 1.23 seconds.
            String advisoryMessage = String.format(ADVISORY_MESSAGE_TEMPLATE, nodeName, direction, Math.abs(timeDifference / 1000d));
            LOGGER.error(advisoryMessage);
            advisoryForwarder.forwardAdvisory(AdvisoryParamsBuilder
                .create(String.format(ADVISORY_TITLE, direction), advisoryMessage)
                .asDurable()
                .asError()
                .finish(), AdvisoryForwarder.Type.ALL_USERS);
        }
    }
}
