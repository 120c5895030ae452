/*
 * Runs a background monitor that checks every session's client stream send queue about once a
 * minute and stops sessions whose queue stays over 100 entries for more than 30 consecutive
 * checks. The activator only owns the monitor and registers nothing, which is why its second sids
 * list is empty. The monitor's scheduled check and its close method share a ShutdownSynchronizer:
 * each check acquires it and releases it in a finally, and close shuts it down, cancels the task
 * and waits on it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.InvalidSessionIdException;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientStreamSenderMonitorActivator extends AutoBundleActivator {

    private ClientStreamSenderMonitor monitor;

    public ClientStreamSenderMonitorActivator() {
        super(
                sids(ServerServicesSids.CLIENT_STREAM_SENDER_SID,
                        ServerServicesSids.SESSION_MANAGER_SID),
                sids()
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ClientStreamSender clientStreamSender = get(ServerServicesSids.CLIENT_STREAM_SENDER_SID);
        final ReplicableSessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);

        monitor = new ClientStreamSenderMonitor(clientStreamSender, sessionManager);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // The null check lets doStop run even if doStart failed before creating the monitor. The
        // finally clears the field even when close throws.
        if (monitor != null) {
            try {
                monitor.close();
            } finally {
                monitor = null;
            }
        }
    }

    /**
     * Periodically checks the client stream queue of every session and stops sessions
     * whose queue has stayed backed up for too long.
     */
    private static class ClientStreamSenderMonitor {

        private static final Logger LOGGER = LogManager.getLogger();

        private static final long BACKLOGGED_DURATION_THRESHOLD_MILLIS = Duration.ofMinutes(30).toMillis();
        private static final long CHECK_INTERVAL_MILLIS = Duration.ofMinutes(1).toMillis();

        /**
         * This is the number of consecutive over-limit checks tolerated: 1,800,000 ms / 60,000 ms
         * = 30. Warnings start once the count passes 15, and the session is stopped once the count
         * passes 30, that is, on the 31st consecutive backlogged check.
         */
        private static final int BACKLOGGED_COUNT_THRESHOLD = (int) (BACKLOGGED_DURATION_THRESHOLD_MILLIS / CHECK_INTERVAL_MILLIS);
        /**
         * The queue size must be strictly greater than this value. A queue of exactly 100 counts
         * as not backlogged and resets that session's count to 0.
         */
        private static final int BACKLOGGED_QUEUE_SIZE_THRESHOLD = 100;

        /**
         * Formatted once when the class loads. It is used both in the stop warning and as the
         * description passed to stopSession.
         */
        private static final String LOGOUT_DESCRIPTION = String.format(
                "slow or hung client (communications backlogged for over %s)", new TimeIntervalFormat().format(BACKLOGGED_DURATION_THRESHOLD_MILLIS));

        private final ClientStreamSender clientStreamSender;
        private final ReplicableSessionManager sessionManager;
        private final ScheduledFuture<?> scheduledTask;
        private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

        /**
         * Holds the consecutive backlogged-check count for each session. Runs of a
         * scheduleWithFixedDelay task do not overlap, and only that task reads or writes this map.
         */
        private final Map<SessionId, MutableInteger> backlogCountMap = new HashMap<>();

        public ClientStreamSenderMonitor(ClientStreamSender clientStreamSender, ReplicableSessionManager sessionManager) {
            super();
            ValidationUtils.checkNull(clientStreamSender);
            ValidationUtils.checkNull(sessionManager);

            this.clientStreamSender = clientStreamSender;
            this.sessionManager = sessionManager;
            // The first check runs one interval after construction. Each later check starts one
            // minute after the previous one ends, so a slow check pushes all following checks
            // back.
            scheduledTask = ThreadManagement.getSharedScheduledExecutorService().scheduleWithFixedDelay(
                    () -> checkBackloggedSessions(), CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }

        private void checkBackloggedSessions() {
            // If acquire returns false, the whole check is skipped. The release in the finally
            // matches every successful acquire, even when a check throws.
            if (shutdown.acquire()) {
                try {
                    Set<SessionId> currentSessionIds = new HashSet<>();
                    for (SessionInfo sessionInfo : sessionManager.getSessionInfos()) {
                        SessionId sessionId = sessionInfo.getSessionId();
                        currentSessionIds.add(sessionId);
                        MutableInteger backloggedCount = backlogCountMap.computeIfAbsent(sessionId, sid -> new MutableInteger());
                        int queueSize = clientStreamSender.getQueueSize(sessionId.getSessionIdString());
                        if (queueSize > BACKLOGGED_QUEUE_SIZE_THRESHOLD) {

                            // The count rises only on an unbroken run of checks with the queue
                            // over 100. Any check at or under the limit resets it in the else
                            // branch below.
                            backloggedCount.increment();

                            if (backloggedCount.get() > BACKLOGGED_COUNT_THRESHOLD / 2) {
                                // The logged span measures gaps between checks, not the number of
                                // checks. At count 16 it is (16 - 1) × 60,000 = 900,000 ms, which
                                // is 15 minutes since the first backlogged check.
                                long backloggedIntervalMillis = (backloggedCount.get() - 1) * CHECK_INTERVAL_MILLIS;
                                LOGGER.warn("client stream sender queue for session {} is backed up for the last {}; queue size is currently {}", sessionId.getSessionIdString(),
                                        new TimeIntervalFormat().format(backloggedIntervalMillis), queueSize);
                            }

                            // Past 30, the count is never reset while the queue stays over 100. So
                            // if the session is still listed by getSessionInfos on later checks,
                            // stopSession is attempted again on each of them.
                            if (backloggedCount.get() > BACKLOGGED_COUNT_THRESHOLD) {
                                LOGGER.warn("stopping session {}: {}", sessionId.getSessionIdString(), LOGOUT_DESCRIPTION);
                                try {
                                    // Exceptions other than InvalidSessionIdException are logged
                                    // and do not abort the loop, so the remaining sessions are
                                    // still checked in this pass.
                                    sessionManager.stopSession(sessionId, LogoutSource.SERVER, LOGOUT_DESCRIPTION);
                                } catch (InvalidSessionIdException e) {
                                    // already stopped; do nothing
                                } catch (Exception e) {
                                    LOGGER.error("", e);
                                }
                            }
                        } else {
                            backloggedCount.set(0);
                        }

                    }
                    // Drops the counters of sessions missing from this pass, so the map never
                    // grows beyond the sessions currently listed.
                    backlogCountMap.keySet().retainAll(currentSessionIds);
                } finally {
                    shutdown.release();
                }
            }
        }

        public void close() {
            // Only the call for which shutdown returns true cancels the task and waits.
            // cancel(false) lets a check that is already running finish instead of interrupting
            // it.
            if (shutdown.shutdown()) {
                scheduledTask.cancel(false);
                shutdown.waitForShutdown();
            }
        }
    }
}
