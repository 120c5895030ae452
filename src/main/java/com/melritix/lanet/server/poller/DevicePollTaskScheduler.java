/*
 * Schedules recurring poll tasks, each keyed by a DevicePollTaskId, on a caller-supplied
 * ScheduledExecutorService, and keeps every active task's settings in a concurrent map. The
 * scheduled task gets a supplier that looks up the task's current interval in that map, so
 * setPollTaskInterval only has to update the stored value. All task IDs of one device serial share
 * one SerialExecutor, which is created on first use and shut down when the last ID for that serial
 * is stopped. A ShutdownSynchronizer brackets every mutator, and those mutators throw
 * IllegalStateException once shutdown() has run. Each added or stopped ID is also reported to a
 * DevicePollingStatsLogger.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;

@ThreadSafe
public class DevicePollTaskScheduler {

    /**
     * Log4j logger for the polling category, used by the executor manager to report a missing
     * executor.
     */
    private static final Logger POLLER_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Five minutes, which is 300000 ms, passed to the stats logger as its reporting period.
     */
    private static final long LOG_STATS_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();

    /**
     * Registry of active tasks: a key's presence is what isPolling reports, and its value holds
     * the interval the scheduled task reads.
     */
    private final Map<DevicePollTaskId, DevicePollTaskSettings> pollTaskIdToSettingsMap = new ConcurrentHashMap<>();
    private final DeviceSerialExecutorManager serialExecutorManager = new DeviceSerialExecutorManager();
    private final Clock clock;
    private final ScheduledExecutorService scheduler;
    /**
     * Passed unchanged to every CancellableScheduledPollTask; the scheduler does not use it
     * itself.
     */
    private final long minPollIntervalGapMillis;
    private final DevicePollingStatsLogger devicePollingStatsLogger;
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Null checks cover clock, config manager and scheduler; the stats logger thread starts here,
     * so logging runs from construction until shutdown().
     */
    public DevicePollTaskScheduler(Clock clock, SdfConfigManager configManager, ScheduledExecutorService scheduler, long minPollIntervalGapMillis) {
        ValidationUtils.checkNull(clock);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(scheduler);

        this.clock = clock;
        this.scheduler = scheduler;
        this.minPollIntervalGapMillis = minPollIntervalGapMillis;
        this.devicePollingStatsLogger = new DevicePollingStatsLogger(this.clock, configManager, LOG_STATS_INTERVAL_MILLIS);
        this.devicePollingStatsLogger.startLogging();
    }

    /**
     * Not synchronized: it reads the concurrent map directly, so a concurrent schedule or stop may
     * or may not be visible yet.
     */
    public boolean isPolling(DevicePollTaskId pollTaskId) {
        ValidationUtils.checkNull(pollTaskId);

        return pollTaskIdToSettingsMap.containsKey(pollTaskId);
    }

    /**
     * Order matters: reject duplicates, clear any pending removal in the stats logger, store the
     * settings before the supplier can be called, register the ID with its device's executor, then
     * schedule the first run.
     */
    public synchronized void schedulePollTask(CancellableDevicePollTask cancellableDevicePollTask, long pollInterval) {
        ValidationUtils.checkNull(cancellableDevicePollTask);
        if (pollInterval <= 0) {
            throw new IllegalArgumentException("pollInterval must be larger than zero");
        }
        // Every successful acquire is paired with the release in the finally block, even when a
        // check below throws.
        if (!shutdown.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
        }

        try {
            DevicePollTaskId devicePollTaskId = cancellableDevicePollTask.getDevicePollTaskId();
            if (pollTaskIdToSettingsMap.containsKey(devicePollTaskId)) {
                throw new IllegalStateException(String.format("schedulePollTask() called for already existing poll task ID %s.", devicePollTaskId.getIdString()));
            }

            // Re-adding an ID that was stopped since the last logging run keeps that run from
            // purging its duration entry.
            devicePollingStatsLogger.addPollTaskId(devicePollTaskId);

            pollTaskIdToSettingsMap.put(devicePollTaskId, new DevicePollTaskSettings(cancellableDevicePollTask, pollInterval));

            SerialExecutor executor = serialExecutorManager.getSerialExecutor(devicePollTaskId);

            // The lambda reads the map at call time, and getPollingInterval throws once the ID has
            // been stopped or the scheduler shut down.
            CancellableScheduledPollTask scheduledPollTask = new CancellableScheduledPollTask(cancellableDevicePollTask,
                executor,
                pollInterval,
                () -> getPollingInterval(devicePollTaskId),
                minPollIntervalGapMillis,
                scheduler,
                devicePollingStatsLogger);

            // Spreads first runs over one interval; for pollInterval 60000 the delay falls in 0 to
            // 59999 ms, because Math.random() is below 1 and the cast truncates.
            long delayMillis = getRandomDelayMillis(pollInterval);
            scheduler.schedule(scheduledPollTask, delayMillis, TimeUnit.MILLISECONDS);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Removing the settings first makes later interval lookups for this ID fail. The task is then
     * cancelled, its stats purge is deferred, and the device executor is shut down if this was its
     * last ID. An unknown ID throws IllegalStateException.
     */
    public synchronized void stopPollTask(DevicePollTaskId pollTaskId) {
        ValidationUtils.checkNull(pollTaskId);
        if (!shutdown.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
        }

        try {
            DevicePollTaskSettings settings = pollTaskIdToSettingsMap.remove(pollTaskId);
            if (settings == null) {
                throw new IllegalStateException(String.format("stopPollTask() called for missing poll task ID %s.", pollTaskId.getIdString()));
            }

            settings.getDevicePollTask().cancel();
            devicePollingStatsLogger.removePollTaskId(pollTaskId);
            serialExecutorManager.removeDevicePollTaskId(pollTaskId);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Only the volatile field changes; nothing is rescheduled, and the new value is seen the next
     * time the supplier is called.
     */
    public synchronized void setPollTaskInterval(DevicePollTaskId pollTaskId, long pollInterval) {
        ValidationUtils.checkNull(pollTaskId);
        if (pollInterval <= 0) {
            throw new IllegalArgumentException("pollInterval must be larger than zero");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
        }

        try {
            DevicePollTaskSettings settings = pollTaskIdToSettingsMap.get(pollTaskId);
            if (settings == null) {
                throw new IllegalStateException(String.format("setPollTaskInterval() called for missing poll task ID %s.", pollTaskId));
            }

            settings.setPollingInterval(pollInterval);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Marking the synchronizer shut down first makes any later mutator throw. Every registered
     * task is then cancelled, and each device executor is shut down and awaited. The scheduler
     * passed to the constructor is not shut down here.
     */
    public synchronized void shutdown() {
        shutdown.shutdown();

        pollTaskIdToSettingsMap.values().forEach(settings -> settings.getDevicePollTask().cancel());
        pollTaskIdToSettingsMap.clear();

        serialExecutorManager.shutdown();
        devicePollingStatsLogger.shutdown();
    }

    /**
     * Backs the supplier given to each scheduled task, and throws IllegalStateException when the
     * ID is no longer registered.
     */
    private long getPollingInterval(DevicePollTaskId devicePollTaskId) {
        ValidationUtils.checkNull(devicePollTaskId);

        DevicePollTaskSettings devicePollTaskSettings = pollTaskIdToSettingsMap.get(devicePollTaskId);
        if (devicePollTaskSettings != null) {
            return devicePollTaskSettings.getPollingInterval();
        }

        throw new IllegalStateException(String.format("Poll interval setting does not exist for %s.", devicePollTaskId.getDeviceSerial()));
    }

    /**
     * Returns a value in [0, pollingIntervalMillis), for example 0.25 * 40000 = 10000.
     */
    private static long getRandomDelayMillis(long pollingIntervalMillis) {
        return (long) (Math.random() * pollingIntervalMillis);
    }

    /**
     * The interval is volatile because it is written under the scheduler's lock but read by the
     * supplier from polling threads that do not hold it.
     */
    @ThreadSafe
    private final class DevicePollTaskSettings {
        private final CancellableDevicePollTask devicePollTask;
        private volatile long pollingInterval;

        public DevicePollTaskSettings(CancellableDevicePollTask devicePollTask, long pollingInterval) {
            ValidationUtils.checkNull(devicePollTask);

            this.devicePollTask = devicePollTask;
            this.pollingInterval = pollingInterval;
        }

        public CancellableDevicePollTask getDevicePollTask() {
            return devicePollTask;
        }

        public long getPollingInterval() {
            return pollingInterval;
        }

        public void setPollingInterval(long pollingInterval) {
            this.pollingInterval = pollingInterval;
        }
    }

    /**
     * Maps each DeviceSerial to one SerialExecutor shared by all of that device's task IDs, with a
     * reference set deciding when the executor can be shut down.
     */
    @ThreadSafe
    private static class DeviceSerialExecutorManager {
        private final Map<DeviceSerial, SerialExecutorAndPollTaskIds> deviceSerialExecutorMap = new ConcurrentHashMap<>();

        /**
         * Synchronized so that a removal cannot shut down and unmap an executor between the lookup
         * here and the ID being added to it.
         */
        public synchronized SerialExecutor getSerialExecutor(DevicePollTaskId devicePollTaskId) {
            ValidationUtils.checkNull(devicePollTaskId);

            SerialExecutorAndPollTaskIds serialExecutorAndPollTaskIds = deviceSerialExecutorMap.computeIfAbsent(devicePollTaskId.getDeviceSerial(),
                deviceSerial -> new SerialExecutorAndPollTaskIds(deviceSerial));
            serialExecutorAndPollTaskIds.addDevicePollTaskId(devicePollTaskId);

            return serialExecutorAndPollTaskIds.getSerialExecutor();
        }

        /**
         * The entry is unmapped before its executor is shut down, so a later schedule for the same
         * serial creates a fresh executor. A missing entry is only logged, not thrown.
         */
        public synchronized void removeDevicePollTaskId(DevicePollTaskId devicePollTaskId) {
            ValidationUtils.checkNull(devicePollTaskId);

            SerialExecutorAndPollTaskIds serialExecutorAndPollTaskIds = deviceSerialExecutorMap.get(devicePollTaskId.getDeviceSerial());
            if (serialExecutorAndPollTaskIds != null) {
                serialExecutorAndPollTaskIds.removeDevicePollTaskId(devicePollTaskId);
                if (serialExecutorAndPollTaskIds.isEmpty()) {
                    deviceSerialExecutorMap.remove(devicePollTaskId.getDeviceSerial());
                    serialExecutorAndPollTaskIds.getSerialExecutor().shutdown();
                }
            } else {
                POLLER_LOGGER.error("", new IllegalStateException(String.format("Executor is missing for poll task %s.", devicePollTaskId.getIdString())));
            }
        }

        /**
         * Unlike single-ID removal, this waits for each executor through shutdownAndWait before
         * clearing the map.
         */
        public synchronized void shutdown() {
            deviceSerialExecutorMap.values().forEach(serialExecutorAndPollTaskIds -> serialExecutorAndPollTaskIds.getSerialExecutor().shutdownAndWait());
            deviceSerialExecutorMap.clear();
        }
    }

    /**
     * Pairs a device's executor with the IDs that still use it; the executor is released once
     * isEmpty() returns true.
     */
    @ThreadSafe
    private static class SerialExecutorAndPollTaskIds {

        private final SerialExecutor executor;
        /**
         * A set, so adding the same ID twice still needs only one removal to empty it.
         */
        private final Set<DevicePollTaskId> activeDevicePollTaskIds = new ConcurrentHashSet<>();

        public SerialExecutorAndPollTaskIds(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            // The thread name is the serial string followed by "-PollTaskExecutor".
            executor = new SerializingExecutor(deviceSerial.getSerialString() + "-PollTaskExecutor");
        }

        public SerialExecutor getSerialExecutor() {
            return executor;
        }

        public void addDevicePollTaskId(DevicePollTaskId devicePollTaskId) {
            ValidationUtils.checkNull(devicePollTaskId);

            activeDevicePollTaskIds.add(devicePollTaskId);
        }

        public void removeDevicePollTaskId(DevicePollTaskId devicePollTaskId) {
            ValidationUtils.checkNull(devicePollTaskId);

            activeDevicePollTaskIds.remove(devicePollTaskId);
        }

        public boolean isEmpty() {
            return activeDevicePollTaskIds.isEmpty();
        }
    }
}
