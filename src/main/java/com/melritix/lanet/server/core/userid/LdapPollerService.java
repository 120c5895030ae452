/*
 * Schedules periodic polling of every configured LDAP provider and search base, with settings read
 * from the user id manager. start builds the polling task and stops any existing timer. When
 * polling is enabled, it then creates a new single-task timer whose first run is the next
 * occurrence of the configured time of day and which repeats every configured number of days.
 * Calling start again therefore reschedules with the current settings. Failed queries are logged
 * and raise a durable error advisory for all users. shutdown stops the timer and waits on the
 * shutdown synchronizer.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timer which polls Ldap servers.
 */
public class LdapPollerService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserIdManager userIdManager;
    private final Clock clock;

    /**
     * Replaced on each start and cleared on shutdown. All access goes through timerLock, so start
     * and shutdown never act on the timer at the same time.
     */
    @GuardedBy("timerLock")
    private StrictSingleScheduledTaskExecutor ldapPollerTimer;
    private final Object timerLock = new Object();
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final AdvisoryForwarder advisoryForwarder;

    private static final String ERROR_LDAP_POLLER_SERVICE_CLOSED = "LDAP Poller Service is closed";

    public LdapPollerService(final UserIdManager userIdManager,
                             final Clock clock, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(userIdManager, "user id manager cannot be null");
        ValidationUtils.checkNull(clock, "clock cannot be null");
        ValidationUtils.checkNull(advisoryForwarder, "advisory forwarder can not be null");
        this.userIdManager = userIdManager;
        this.clock = clock;
        this.advisoryForwarder = advisoryForwarder;
    }

    public void start() {
        LOGGER.info("Starting LDAP Poller timer");

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_LDAP_POLLER_SERVICE_CLOSED);
        }

        try {
            final Runnable ldapPollerTask = () -> {
                int changeCount = 0;
                // Providers and search bases are read from the manager on each run, so their
                // changes apply without rescheduling; only timing changes need a new start.
                for (final LdapProviderConfig ldapServer : userIdManager.getLdapProviderConfigMap().values()) {
                    for (final LdapSearchBaseConfig ldapSearchBaseConfig : ldapServer.getLdapSearchBaseConfigs()) {
                        try {
                            // Each search base is polled on its own and its change count added. A
                            // UserIdException stops only that search base, and the loop moves on
                            // to the next.
                            changeCount += userIdManager.pollLdapServer(ldapServer, ldapSearchBaseConfig.getSearchBase(),
                                    false, ldapSearchBaseConfig.getAutoAddUsers(), ldapSearchBaseConfig.getRoleOfAutoAddUsers());
                        } catch (final UserIdManager.UserIdException e) {
                            LOGGER.error("LDAP query failed", e);
                            fireAdvisoryOnPollingFailed();
                        }
                    }
                }
                // Saving once after all polls, and only when at least one change was counted,
                // avoids a write on runs that found nothing.
                if (changeCount > 0) {
                    userIdManager.save();
                }
            };

            final LdapPollerGeneralConfig generalConfig = userIdManager.getLdapPollerGeneralConfig();

            synchronized (timerLock) {
                // Shutting down the previous timer first keeps at most one timer alive. If polling
                // is now disabled, the old timer stays stopped and no new one is created.
                if (ldapPollerTimer != null) {
                    ldapPollerTimer.shutdownNow();
                }

                if (generalConfig.isEnabled()) {
                    ldapPollerTimer = StrictSingleScheduledTaskExecutor.newInstance(new SequentialNameThreadFactory("LdapPollerTimer"));
                    ldapPollerTimer.scheduleAtFixedRate(ldapPollerTask,
                            getNextPollTime(generalConfig.getPollTime(), generalConfig.getTimeZone(), generalConfig.isDstEnabled()),
                            generalConfig.getPollIntervalDays(), TimeUnit.DAYS, true);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void shutdown() {
        LOGGER.info("Stopping LDAP Poller");

        // Only when the synchronizer's shutdown reports true is the timer stopped and cleared and
        // the wait performed; otherwise nothing is done.
        if (shutdownSynchronizer.shutdown()) {

            synchronized (timerLock) {
                if (ldapPollerTimer != null) {
                    ldapPollerTimer.shutdownNow();
                    ldapPollerTimer = null;
                }
            }
            shutdownSynchronizer.waitForShutdown();
        }
    }

    // determines the next poll date: today at the poll time of day, or tomorrow if that time has passed
    Date getNextPollTime(final LocalTime pollTimeOfDay, ZoneId zoneId, final boolean enableDst) {
        ValidationUtils.checkNull(pollTimeOfDay);
        ValidationUtils.checkNull(zoneId);

        // The zone is resolved from its id, the current instant and the DST flag. That same
        // resolved zone drives both the calendar and the current-time check below.
        Instant instant = Instant.ofEpochMilli(clock.currentTimeMillis());
        zoneId = TimeZoneUtils.resolveZoneId(zoneId.getId(), instant, enableDst);

        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(instant.toEpochMilli());
        // The calendar starts at the current instant in that zone and keeps today's date. Its time
        // is then replaced with the poll hour and minute, and seconds and milliseconds are zeroed.
        calendar.set(Calendar.HOUR_OF_DAY, pollTimeOfDay.getHour());
        calendar.set(Calendar.MINUTE, pollTimeOfDay.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // is the poll time before the current time?
        final LocalTime currentTime = LocalDateTime.ofInstant(instant, zoneId).toLocalTime();
        // Example: a poll time of 02:00 at a current time of 14:30 gives tomorrow at 02:00, while
        // at 01:15 it gives today at 02:00. A poll time equal to the current time stays on today.
        if (pollTimeOfDay.isBefore(currentTime)) {
            calendar.add(Calendar.DATE, 1);
        }

        return calendar.getTime();
    }

    /**
     * Fires once per failed search base, so several failures in one run produce several
     * advisories.
     */
    private void fireAdvisoryOnPollingFailed(){
        AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create("Alert: LDAP polling Failed", "LDAP query failed due to incorrect server configuration.")
                .asDurable()
                .asError()
                .finish();
        advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
    }
}
