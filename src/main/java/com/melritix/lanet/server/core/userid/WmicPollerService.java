/*
 * Schedules a repeating job that polls events from every configured provider through the event
 * poller and inserts each event into the user id manager's store. It also runs connection tests
 * and domain-name checks against a single provider. Every public entry point first acquires the
 * shutdown synchronizer, fails with IllegalStateException when that is refused, and releases it in
 * a finally block. This lets shutdown stop the timer and then wait on the synchronizer. The timer
 * reference is guarded by timerLock, and eventPollerLock keeps polls, connection tests and domain
 * checks from running at the same time.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.collect.Lists;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WmicPollerService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserIdManager userIdManager;
    @GuardedBy("eventPollerLock") private final WmicEventPoller wmicEventPoller;
    /**
     * Null until start schedules a timer. Each start call replaces it, and shutdown stops it and
     * sets it back to null.
     */
    @GuardedBy("timerLock") private StrictSingleScheduledTaskExecutor wmicPollerTimer;

    private final Object timerLock = new Object();
    private final Object eventPollerLock = new Object();
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private static final String ERROR_WMIC_POLLER_SERVICE_CLOSED = "WMIC Poller Service is closed";

    public WmicPollerService(UserIdManager userIdManager, WmicEventPoller wmicEventPoller) {
        ValidationUtils.checkNull(userIdManager, "user id manager cannot be null");
        ValidationUtils.checkNull(wmicEventPoller, "wmic event poller cannot be null");
        this.userIdManager = userIdManager;
        this.wmicEventPoller = wmicEventPoller;
    }

    public void start() {
        LOGGER.info("Starting WMIC Poller timer");
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_WMIC_POLLER_SERVICE_CLOSED);
        }
        try {
            final WmicPollerGeneralConfig generalConfig = userIdManager.getWmicPollerGeneralConfig();
            // The provider map is read again on every tick, but generalConfig is captured once
            // here, so changes to the general settings only take effect after start is called
            // again. If one provider's poll throws, forEach stops and the remaining providers are
            // skipped for that tick.
            final Runnable wmicPollerTask = () -> userIdManager.getWmicProviderConfigMap().values()
                .forEach((wmicServer) -> pollAndInsertPacketsToStore(generalConfig, wmicServer));
            // Create a new timer that polls all WMIC servers (if the poller is supported and enabled)
            synchronized (timerLock) {
                // terminate the existing timer
                if (wmicPollerTimer != null) {
                    // Stopping the previous timer first means a repeated start never leaves two
                    // timers polling. If the poller is now disabled or the interval is invalid,
                    // the old timer stays stopped and nothing replaces it.
                    wmicPollerTimer.shutdownNow();
                }
                if (UserIdUtils.isWmicPollerSupported() && generalConfig.isEnabled()) {
                    final int interval = generalConfig.getPollIntervalMinutes();
                    if (interval > 0) {
                        wmicPollerTimer = StrictSingleScheduledTaskExecutor.newInstance(
                            new SequentialNameThreadFactory("WmicPollerTimer"));
                        wmicPollerTimer.scheduleAtFixedRate(wmicPollerTask,
                            TimeUnit.MINUTES.toMillis(interval), interval, TimeUnit.MINUTES, true);
                    } else {
                        // Zero or negative intervals end here, so the poller stays off rather than
                        // being scheduled with a non-positive period.
                        LOGGER.warn("WMIC Poller timer was not started. Invalid poll interval: " +
                            interval + " " + TimeUnit.MINUTES.toString());
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void shutdown() {
        LOGGER.info("Stopping WMIC Poller");
        // The timer is stopped before waiting, so no new tick begins polling while earlier calls
        // still hold the synchronizer. Nothing is done when the synchronizer's shutdown call
        // returns false.
        if (shutdownSynchronizer.shutdown()) {
            synchronized (timerLock) {
                if (wmicPollerTimer != null) {
                    wmicPollerTimer.shutdownNow();
                    wmicPollerTimer = null;
                }
            }
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Both arguments must be non-null. The lock is held across the poll and all inserts, so a
     * timer tick and a manual call cannot interleave their inserts. Events are stored in the
     * reverse of the order poll returns them: a result [a, b, c] is inserted as c, then b, then a.
     * A failure in poll or insert propagates to the caller after the synchronizer is released.
     */
    public void pollAndInsertPacketsToStore(final WmicPollerGeneralConfig generalConfig, final WmicProviderConfig wmicServer) {
        ValidationUtils.checkNull(generalConfig);
        ValidationUtils.checkNull(wmicServer);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_WMIC_POLLER_SERVICE_CLOSED);
        }
        try {
            // a simple locking mechanism so that two invocations of poll()
            // will not be done at the same time
            synchronized (eventPollerLock) {
                // insert each polled event record into the store, in reverse order
                for (WmicEvent event : Lists.reverse(wmicEventPoller.poll(generalConfig, wmicServer))) {
                    userIdManager.insertRecordToStore(wmicServer, event);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Only wmicServer is null-checked; generalConfig is passed to the poller as given. Because it
     * shares eventPollerLock, a test waits for any running poll to finish.
     */
    public void testConnection(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer)
        throws IOException, ParseException {
        ValidationUtils.checkNull(wmicServer);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_WMIC_POLLER_SERVICE_CLOSED);
        }
        try {
            synchronized (eventPollerLock) {
                wmicEventPoller.testConnection(generalConfig, wmicServer);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Uses the same guard and locking as testConnection, but both arguments are null-checked. The
     * poller's exceptions pass straight through.
     */
    public void validateDomainName(WmicPollerGeneralConfig generalConfig, WmicProviderConfig wmicServer)
        throws AccessDeniedException, IOException, ParseException, ConnectionRefusedException {
        ValidationUtils.checkNull(wmicServer);
        ValidationUtils.checkNull(generalConfig);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_WMIC_POLLER_SERVICE_CLOSED);
        }
        try {
            synchronized (eventPollerLock) {
                wmicEventPoller.validateDomainName(generalConfig, wmicServer);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }
}
