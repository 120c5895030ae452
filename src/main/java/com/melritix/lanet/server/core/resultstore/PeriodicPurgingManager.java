/*
 * Runs each given Purgeable's purge on a background java.util.Timer, once at start() and then
 * every period at a fixed rate. Nothing is scheduled until start() is called. Both stop() and
 * shutdown() cancel the timer for good.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple wrapper around a {@link Timer} which executes a set of {@link Purgeable} objects on a
 * regular interval. During construction a millisecond interval is provided when the timer will
 * execute {@link Purgeable#purge()} on the objects.
 * 
 */
public class PeriodicPurgingManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Timer timer;
    private final TimerTask purgeTask;
    private final long timerPeriodMillis;

    public PeriodicPurgingManager(final Collection<Purgeable<?>> purgables,
            final long periodMillis) {
        ValidationUtils.checkNull(purgables);
        ValidationUtils.checkEmptyCollection(purgables);
        ValidationUtils.checkNegative(periodMillis);
        this.timer = new Timer();
        this.purgeTask = new PurgeTask(purgables);
        this.timerPeriodMillis = periodMillis;
    }

    public void start() {
        // scheduleAtFixedRate needs a period above zero and accepts this task only once. So a zero
        // period, a second start(), or start() after stop() all throw.
        timer.scheduleAtFixedRate(purgeTask, 0, timerPeriodMillis);
    }

    public void stop() {
        timer.cancel();
    }

    public void shutdown() {
        this.stop();
    }

    private class PurgeTask extends TimerTask {
        private final Collection<Purgeable<?>> purgables;

        public PurgeTask(final Collection<Purgeable<?>> purgeables) {
            ValidationUtils.checkNull(purgeables);
            ValidationUtils.checkEmptyCollection(purgeables);
            // Copied so that later changes to the caller's collection do not change what gets
            // purged.
            this.purgables = new ArrayList<>(purgeables);
        }

        @Override
        public void run() {
            for (Purgeable<?> purgeable : purgables) {
                // Caught per object so that one failing purge neither skips the rest nor kills the
                // timer thread.
                try {
                    purgeable.purge();
                } catch (Exception e) {
                    LOGGER.error("Unable to perform purge", e);
                }
            }
        }
    }
}
