/*
 * Keeps the node's device refresh settings and, while auto refresh is enabled, runs a task that
 * re-arms itself and asks the device cache to refresh every configured device serial. The
 * constructor loads settings from the property store, falling back to defaults on failure, writes
 * them back, and arms the first refresh for the next local midnight. setDeviceRefreshSettings
 * persists changed settings, then either cancels the task or replaces it with one whose first
 * delay counts time already elapsed in the old one. The outer lock guards the settings and the
 * task reference, while each task guards its own future with a separate lock.
 */
package com.melritix.lanet.node.settings;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.text.ThrowableToStringParser;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSetter;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSettings;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.core.configmanager.ConfigPropNodeDeviceRefreshUtils.getDeviceRefreshSettingsFromPropNodeStore;
import static com.melritix.lanet.server.core.configmanager.ConfigPropNodeDeviceRefreshUtils.persistDeviceRefreshSettingsToPropNodeStore;

public class NodeDeviceRefreshServiceImpl implements DeviceRefreshSetter {

    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Zero does double duty: it is the start time of a task that is not scheduled, and an elapsed
     * duration of zero, which makes the delay equal the full interval.
     */
    private static final long DEFAULT_START_TIME = 0L;

    private final ThrowableToStringParser throwableToStringParser = new ThrowableToStringParser(null);

    private final PropNodeStore propNodeStore;
    private final SdfConfigManager configManager;
    private final DeviceCacheManager deviceCacheManager;
    private final AdvisoryForwarder advisoryForwarder;
    private final Object lock = new Object();
    private final TimeService timeService;
    /**
     * In the setter this is replaced only after persisting returns without an exception, so it
     * stays equal to what was last stored.
     */
    @GuardedBy("lock") private DeviceRefreshSettings deviceRefreshSettings;
    /**
     * Null while auto refresh is off or cancelled; otherwise the one task that owns the pending
     * refresh, since scheduleAutoDeviceRefresh cancels the old task before creating a new one.
     */
    @GuardedBy("lock") private DeviceRefreshTask deviceRefreshTask = null;

    public NodeDeviceRefreshServiceImpl(PropNodeStore propNodeStore, SdfConfigManager configManager, DeviceCacheManager deviceCacheManager, TimeService timeService, AdvisoryForwarder advisoryForwarder) {
        checkNull(propNodeStore);
        checkNull(configManager);
        checkNull(deviceCacheManager);
        checkNull(timeService);
        checkNull(advisoryForwarder);

        this.propNodeStore = propNodeStore;
        this.configManager = configManager;
        this.deviceCacheManager = deviceCacheManager;
        this.timeService = timeService;
        this.advisoryForwarder = advisoryForwarder;
        synchronized (lock) {
            try {
                deviceRefreshSettings = getDeviceRefreshSettingsFromPropNodeStore(this.propNodeStore);
            } catch (Exception e) {
                LOGGER.error("An exception occurred while reading in the device refresh settings. Using the defaults.", e);
                deviceRefreshSettings = DeviceRefreshSettings.getDefaultSettings();
            }
            LOGGER.info("Initializing device refresh settings: {}", deviceRefreshSettings);

            // Writes back whatever was chosen, so the store also holds the defaults when reading
            // failed.
            persistDeviceRefreshSettingsToPropNodeStore(this.propNodeStore, deviceRefreshSettings);

            // Scheduling happens inside the lock because scheduleAutoDeviceRefresh reads and
            // replaces lock-guarded state.
            if (deviceRefreshSettings.isEnableAutoRefresh()) {
                scheduleAutoDeviceRefresh();
            }
        }
    }

    @Override
    public void setDeviceRefreshSettings(DeviceRefreshSettings deviceRefreshSettings) {
        checkNull(deviceRefreshSettings);

        try {
            synchronized (lock) {
                // Equal settings are a no-op: nothing is persisted, and a running task keeps its
                // schedule instead of being restarted.
                if (!this.deviceRefreshSettings.equals(deviceRefreshSettings)) {
                    // Persisting before assigning means that if the store throws, the field keeps
                    // the previous settings and the task schedule is not touched.
                    persistDeviceRefreshSettingsToPropNodeStore(propNodeStore, deviceRefreshSettings);
                    this.deviceRefreshSettings = deviceRefreshSettings;
                    LOGGER.info("Received updated settings from the server: {}", deviceRefreshSettings);

                    if (!this.deviceRefreshSettings.isEnableAutoRefresh()) {
                        cancelDeviceRefreshTask();
                    }
                    else {
                        // generic settings update
                        // if refresh task already existing: set schedule with the remaining elapsed time
                        // if refresh task not existing: set schedule for the upcoming midnight
                        scheduleAutoDeviceRefresh();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the locked block, including one from scheduling, ends here and is
            // reported to all users as a durable error advisory carrying the stack trace text.
            LOGGER.error("An exception occurred while persisting the device refresh settings", e);
            try {
                String epochTitle = "Node Error";
                String epochMessage = "An exception occurred while persisting some settings to the node. It is recommended that the node be restarted.";
                String payload = throwableToStringParser.parse(e);

                AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create(epochTitle, epochMessage)
                        .asDurable()
                        .asError()
                        .withPayload(payload)
                        .finish();
                advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
            }catch (ServiceUnavailableException ignored){
                // Nothing to report if the advisory service is unavailable.
            } catch (Exception advisoryException){
                LOGGER.error("An exception occurred while creating an advisory message.", advisoryException);
            }
        }
    }

    // no task yet: schedule for the upcoming midnight
    // task already running: reschedule using the time elapsed since the current task's start
    private void scheduleAutoDeviceRefresh(){
        // Callers must hold lock, and both do. The interval is read fresh because each task keeps
        // its interval fixed from construction, so a changed interval needs a new task rather than
        // an update.
        int autoRefreshIntervalInDays = deviceRefreshSettings.getAutoRefreshIntervalInDays();
        long currentTimeMillis = timeService.getCurrentTimeMillis();

        if (deviceRefreshTask == null) {
            deviceRefreshTask = new DeviceRefreshTask(configManager, deviceCacheManager, timeService, autoRefreshIntervalInDays);
            deviceRefreshTask.scheduleDeviceRefreshTask(currentTimeMillis, DEFAULT_START_TIME, true);
        }
        else {
            // The old start time is when that task was last armed or when its last refresh began.
            // Example: it was set three days ago and the new interval is seven days, so
            // 604,800,000 - 259,200,000 gives a delay of 345,600,000 ms (four days).
            long elapsedDurationMillis = currentTimeMillis - deviceRefreshTask.getSchedulerStartTime();
            // The elapsed time must be computed before this call, because cancel resets the old
            // task's start time to zero.
            cancelDeviceRefreshTask();
            deviceRefreshTask = new DeviceRefreshTask(configManager, deviceCacheManager, timeService, autoRefreshIntervalInDays);
            // Passing false selects the interval-based delay; if the elapsed time already exceeds
            // the new interval, the delay falls back to the next midnight.
            deviceRefreshTask.scheduleDeviceRefreshTask(currentTimeMillis, elapsedDurationMillis, false);
        }
    }

    /**
     * Does nothing when no task exists. Otherwise it stops the pending run without interrupting a
     * refresh in progress, and drops the reference so the next enable goes back to the midnight
     * branch.
     */
    private void cancelDeviceRefreshTask(){
        if (deviceRefreshTask != null) {
            deviceRefreshTask.cancel();
            deviceRefreshTask = null;
        }
    }

    /**
     * A one-shot runnable that re-arms itself on a shared scheduler after each run, always with
     * the interval it was built with.
     */
    static class DeviceRefreshTask implements Runnable {

        private final SdfConfigManager configManager;
        private final DeviceCacheManager deviceCacheManager;
        private final int autoRefreshIntervalInDays;
        private final TimeService timeService;

        private final Object scheduleLock = new Object();
        /**
         * Shared by every task of every instance; tasks only cancel their own futures and never
         * shut the scheduler down.
         */
        private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

        /**
         * The most recently scheduled run of this task; null until the first schedule.
         */
        @GuardedBy("scheduleLock") private ScheduledFuture<?> future;
        /**
         * Volatile because the outer class reads it under its own lock, not under scheduleLock.
         */
        private volatile long schedulerStartTime = DEFAULT_START_TIME;

        public DeviceRefreshTask(SdfConfigManager configManager, DeviceCacheManager deviceCacheManager, TimeService timeService, int autoRefreshIntervalInDays){
            checkNull(configManager);
            checkNull(deviceCacheManager);
            checkNull(timeService);

            this.configManager = configManager;
            this.deviceCacheManager = deviceCacheManager;
            this.autoRefreshIntervalInDays = autoRefreshIntervalInDays;
            this.timeService = timeService;
        }

        private void setSchedulerStartTime(long schedulerStartTime) {
            this.schedulerStartTime = schedulerStartTime;
        }

        private long getSchedulerStartTime() {
            return this.schedulerStartTime;
        }

        @Override
        public void run() {
            LOGGER.info("Auto device refresh - refreshing all the devices.");
            // Captured before refreshing, so the next start time marks when this refresh began,
            // not when it ended.
            long beforeDeviceRefreshTimeMillis = timeService.getCurrentTimeMillis();
            try {
                // The serials are copied into a new set for the cache manager. If the refresh
                // throws, the finally block still re-arms before the exception leaves run.
                deviceCacheManager.refreshDevices(new HashSet<>(configManager.getDeviceSerials()));
            } finally {
                // An elapsed time of zero gives a delay of the full interval, counted from when the
                // refresh returns. A task cancelled during the refresh does not re-arm itself.
                synchronized (scheduleLock) {
                    // Reading the future under scheduleLock pairs with cancel, which takes the
                    // same lock.
                    if (!future.isCancelled()) {
                        scheduleDeviceRefreshTask(beforeDeviceRefreshTimeMillis, DEFAULT_START_TIME, false);
                    }
                }
            }
        }

        /**
         * The lock is reentrant, so scheduleDeviceRefreshTask can call this while already holding
         * it; cancel(false) lets a refresh in progress finish.
         */
        private void cancel(){
            synchronized (scheduleLock) {
                if (future != null) {
                    future.cancel(false);
                    setSchedulerStartTime(DEFAULT_START_TIME);
                    LOGGER.info("Auto device refresh - cancelled the current device refresh task if any.");
                }
            }
        }

        private void scheduleDeviceRefreshTask(long epochTimeMillis, long elapsedDurationMillis, boolean runAtUpcomingMidnight){
            synchronized (scheduleLock) {
                // Cancelling first keeps at most one pending run per task. It also zeroes the
                // start time, which is why the start time is set only after it.
                cancel();
                setSchedulerStartTime(epochTimeMillis);

                // Only the first schedule of a new task uses midnight; the elapsed duration is
                // then just logged.
                if (runAtUpcomingMidnight){
                    long remainingTime = getNextMidnightMillis(epochTimeMillis) - epochTimeMillis;
                    LOGGER.debug("Auto device refresh - elapsed duration(in milliseconds): " + elapsedDurationMillis);
                    LOGGER.debug("Auto device refresh - remaining time(in milliseconds): " + remainingTime);
                    future = SCHEDULER.schedule(this, remainingTime, TimeUnit.MILLISECONDS);
                }
                else{
                    future = SCHEDULER.schedule(this, getDeviceRefreshSchedulerDelay(autoRefreshIntervalInDays, epochTimeMillis, elapsedDurationMillis), TimeUnit.MILLISECONDS);
                }
            }
        }

        /**
         * Example: an interval of 7 days (604,800,000 ms) with 2 days elapsed (172,800,000 ms)
         * gives 432,000,000 ms. A zero or negative interval, or a large elapsed time, makes the
         * remainder negative.
         */
        static long getDeviceRefreshSchedulerDelay(int autoRefreshIntervalInDays, long epochTimeMillis, long elapsedDurationMillis){
            long autoRefreshIntervalMillis = Duration.ofDays(autoRefreshIntervalInDays).toMillis();
            long initialDelayForNextMidnightTask = getNextMidnightMillis(epochTimeMillis) - epochTimeMillis;
            // An elapsed time equal to the interval gives a delay of 0, so the run starts at once;
            // only a strictly negative remainder switches to midnight.
            long remainingTimeMillis = autoRefreshIntervalMillis - elapsedDurationMillis;

            LOGGER.debug("Auto device refresh - elapsed duration(in milliseconds): " + elapsedDurationMillis);

            // starts midnight auto device refresh if the time elapsed is longer than the interval
            if (remainingTimeMillis < 0){
                LOGGER.debug("Auto device refresh - remaining time(in milliseconds): " + initialDelayForNextMidnightTask);
                // Example: with a 1 day interval and 30 hours elapsed the remainder is -21,600,000
                // ms, so the delay becomes the time until the next local midnight.
                return initialDelayForNextMidnightTask;
            }
            else{
                LOGGER.debug("Auto device refresh - remaining time(in milliseconds): " + remainingTimeMillis);
                return remainingTimeMillis;
            }
        }

        // epoch millis of the next local midnight after the given time
        static long getNextMidnightMillis(long currentTimeMillis) {
            // Uses the JVM default zone, so midnight is local to the node.
            ZoneId zoneId = ZoneId.systemDefault();
            // Truncating to days gives today's local 00:00, and adding a day gives the next one.
            // At exactly midnight the result is a full day later. Example: at 23:30 local the
            // delay is 1,800,000 ms.
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), zoneId)
                    .truncatedTo(ChronoUnit.DAYS).plusDays(1)
                    .atZone(zoneId).toInstant().toEpochMilli();
        }
    }
}
