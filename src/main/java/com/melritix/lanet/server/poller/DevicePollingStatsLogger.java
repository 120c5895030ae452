/*
 * Collects per-task polling statistics from callers and writes them to the polling log on one
 * background thread. The statistics are the last execution duration, runs that exceeded their
 * interval, and delays caused by already running tasks. Each record is keyed by task ID plus the
 * device address from the config manager, and a record is dropped when no DeviceInfo exists for
 * the serial. Runs start once startLogging() is called, aligned to multiples of
 * loggingIntervalMillis in clock time. Durations persist across runs and are reported at debug
 * level, while the exceeds and delay lists are drained and reported at info level. A stopped ID's
 * duration is purged by the first debug run after it is reported.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

import org.apache.logging.log4j.Logger;

class DevicePollingStatsLogger {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * One value per key, overwritten on each report; a negative value is treated as a failed poll
     * when logging. Keys are equal by task ID alone.
     */
    private final Map<ComparableDevicePollTaskId, Long> pollTaskIdToLastExecutionDurationMap = new ConcurrentHashMap<>();
    /**
     * The two maps are drained in place. removedPollTaskIds is volatile because each logging run
     * replaces it with a fresh set and keeps the old one for reporting.
     */
    private final Map<ComparableDevicePollTaskId, List<ExceedsPollingIntervalStats>> pollTaskIdToExecutionDurationExceedsIntervalMap = new ConcurrentHashMap<>();
    private final Map<ComparableDevicePollTaskId, List<Long>> pollTaskIdToExecutionDelayMap = new ConcurrentHashMap<>();
    private volatile Set<DevicePollTaskId> removedPollTaskIds = new ConcurrentHashSet<>();

    /**
     * A single thread, so the three log passes of one run never overlap each other or another run.
     */
    private final ScheduledExecutorService loggingExecutor;

    private final Clock clock;
    private final SdfConfigManager configManager;
    private final long loggingIntervalMillis;

    /**
     * Only creates the executor, whose thread name is built from DevicePollTaskScheduler; nothing
     * runs until startLogging().
     */
    public DevicePollingStatsLogger(Clock clock, SdfConfigManager configManager, long loggingIntervalMillis) {
        ValidationUtils.checkNull(clock);
        ValidationUtils.checkNull(configManager);
        if (loggingIntervalMillis <= 0) {
            throw new IllegalArgumentException("loggingIntervalMillis should be greater than zero");
        }

        this.loggingExecutor = Executors.newSingleThreadScheduledExecutor(new FixedNameThreadFactory(DevicePollTaskScheduler.class.getSimpleName() + "-LoggingExecutor"));
        this.clock = clock;
        this.configManager = configManager;
        this.loggingIntervalMillis = loggingIntervalMillis;
    }

    /**
     * Aligns the first run to the next multiple of the interval. With interval 300000 and clock
     * 1000000, the remainder is 100000 and the delay 200000, so the first run is at 1200000. At
     * remainder 0 the delay is one full interval.
     */
    public void startLogging() {
        long delay = loggingIntervalMillis - (clock.currentTimeMillis() % loggingIntervalMillis);

        // If a run throws, ScheduledExecutorService suppresses all later runs of this task.
        loggingExecutor.scheduleAtFixedRate(() -> {
            // The set is swapped before logging, so IDs removed while this run is in progress land
            // in the fresh set and are purged a run later.
            Set<DevicePollTaskId> removedPollTaskIds = this.removedPollTaskIds;
            this.removedPollTaskIds = new ConcurrentHashSet<>();

            logExecutionDurationStats(removedPollTaskIds);
            logExecutionDurationExceedsIntervalStats();
            logExecutionDelayedStats();
        }, delay, loggingIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The address is looked up on every call, and the report is silently dropped when the config
     * manager has no DeviceInfo for the serial.
     */
    public void setLastPollingDuration(DevicePollTaskId pollTaskId, long lastPollingDuration) {
        ValidationUtils.checkNull(pollTaskId);

        DeviceInfo deviceInfo = configManager.getDeviceInfo(pollTaskId.getDeviceSerial());
        if (deviceInfo != null) {
            pollTaskIdToLastExecutionDurationMap.put(new ComparableDevicePollTaskId(pollTaskId, deviceInfo.getAddress()), lastPollingDuration);
        }
    }

    /**
     * The list is created and appended inside compute, which is atomic per key.
     * ExceedsPollingIntervalStats throws unless pollingDuration exceeds pollingInterval, and that
     * exception leaves compute to the caller.
     */
    public void addPollTaskDurationExceedsInterval(DevicePollTaskId pollTaskId, long pollingInterval, long pollingDuration) {
        ValidationUtils.checkNull(pollTaskId);

        DeviceInfo deviceInfo = configManager.getDeviceInfo(pollTaskId.getDeviceSerial());
        if (deviceInfo != null) {
            pollTaskIdToExecutionDurationExceedsIntervalMap.compute(new ComparableDevicePollTaskId(pollTaskId, deviceInfo.getAddress()), (id, exceedsStats) -> {
                if (exceedsStats == null) {
                    exceedsStats = new ArrayList<>();
                }

                exceedsStats.add(new ExceedsPollingIntervalStats(pollingInterval, pollingDuration));

                return exceedsStats;
            });
        }
    }

    /**
     * Same atomic append as for exceeding durations, with no check on the delay value.
     */
    public void addPollTaskDelayedMillis(DevicePollTaskId pollTaskId, long delayMillis) {
        ValidationUtils.checkNull(pollTaskId);

        DeviceInfo deviceInfo = configManager.getDeviceInfo(pollTaskId.getDeviceSerial());
        if (deviceInfo != null) {
            pollTaskIdToExecutionDelayMap.compute(new ComparableDevicePollTaskId(pollTaskId, deviceInfo.getAddress()), (id, delaysStats) -> {
                if (delaysStats == null) {
                    delaysStats = new ArrayList<>();
                }

                delaysStats.add(delayMillis);

                return delaysStats;
            });
        }
    }

    /**
     * Only clears a pending removal; stats entries are created later by the reporting methods.
     */
    public void addPollTaskId(DevicePollTaskId pollTaskId) {
        ValidationUtils.checkNull(pollTaskId);

        // A poll task ID that is added again before the next logging run must not be purged by that run.
        removedPollTaskIds.remove(pollTaskId);
    }

    /**
     * Has no effect on the exceeds and delay maps, which are emptied on every info-level run
     * anyway.
     */
    public void removePollTaskId(DevicePollTaskId pollTaskId) {
        ValidationUtils.checkNull(pollTaskId);

        // Removal from the duration map is deferred until the next logging run has reported the ID.
        removedPollTaskIds.add(pollTaskId);
    }

    /**
     * Runs only at debug level. It counts negative durations as failures, so Total=4 with one
     * negative value logs "(Total=4 ,1 failed)". Entries are sorted by address, then task ID.
     */
    private void logExecutionDurationStats(Set<DevicePollTaskId> removedPollTaskIds) {
        if (POLLING_LOGGER.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Last Poll Task Execution Durations: ");
            builder.append("Total=").append(pollTaskIdToLastExecutionDurationMap.size());
            if (!pollTaskIdToLastExecutionDurationMap.isEmpty()) {
                long failedCount = pollTaskIdToLastExecutionDurationMap.values().stream()
                    .filter(pollTime -> pollTime < 0)
                    .count();

                POLLING_LOGGER.debug("Last Poll Task Execution Durations (Total={}{}): {}",
                    pollTaskIdToLastExecutionDurationMap.size(),
                    failedCount > 0 ? (" ," + failedCount + " failed") : "",
                    pollTaskIdToLastExecutionDurationMap.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(entry -> createPollingDurationStatisticsString(entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(", ", "[", "]")));

                // Drop removed poll task IDs once they have been reported.
                pollTaskIdToLastExecutionDurationMap.entrySet().removeIf(entry -> removedPollTaskIds.contains(entry.getKey().getDevicePollTaskId()));
            }
        }
    }

    /**
     * Formats one entry as address|id=duration with a "ms" suffix; a failed -250 becomes "*250ms"
     * and a successful 1200 becomes "1200ms".
     */
    private static String createPollingDurationStatisticsString(ComparableDevicePollTaskId devicePollTaskId, long pollingDurationMillis) {
        ValidationUtils.checkNull(devicePollTaskId);

        return devicePollTaskId.getDeviceAddress().format() + "|" +
            devicePollTaskId.devicePollTaskId.getIdString() +
            "=" +
            (pollingDurationMillis < 0 ? ("*" + Math.abs(pollingDurationMillis)) : pollingDurationMillis) +
            "ms";
    }

    private void logExecutionDurationExceedsIntervalStats() {
        if (POLLING_LOGGER.isInfoEnabled()) {
            // Entries are drained only when info logging is enabled; otherwise they keep
            // accumulating. Each removal waits for a running compute on its key.
            Map<ComparableDevicePollTaskId, List<ExceedsPollingIntervalStats>> pollTaskIdToExecutionDurationExceedsIntervalMapPrevious = new HashMap<>();
            // Iterating the key set is weakly consistent, so keys added during the loop may wait
            // for the next run.
            for (ComparableDevicePollTaskId id : pollTaskIdToExecutionDurationExceedsIntervalMap.keySet()) {
                List<ExceedsPollingIntervalStats> exceedsStats = pollTaskIdToExecutionDurationExceedsIntervalMap.remove(id);
                // The null check covers a key whose removal returns null instead of a list.
                if (exceedsStats != null) {
                    pollTaskIdToExecutionDurationExceedsIntervalMapPrevious.put(id, exceedsStats);
                }
            }

            if (!pollTaskIdToExecutionDurationExceedsIntervalMapPrevious.isEmpty()) {

                POLLING_LOGGER.info("Poll Task Duration Exceeds Interval (interval ms/actual polling duration ms) (Total={}): {}",
                    pollTaskIdToExecutionDurationExceedsIntervalMapPrevious.size(),
                    pollTaskIdToExecutionDurationExceedsIntervalMapPrevious.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(entry -> createPollingDurationExceedsIntervalString(entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(", ", "[", "]")));
            }
        }
    }

    /**
     * Gives address|id followed by each record in brackets, for example "=[(60000/75000),
     * (60000/90000)]".
     */
    private static String createPollingDurationExceedsIntervalString(ComparableDevicePollTaskId devicePollTaskId, List<ExceedsPollingIntervalStats> exceedsPollingIntervalStats) {
        ValidationUtils.checkNull(devicePollTaskId);
        ValidationUtils.checkNull(exceedsPollingIntervalStats);

        return devicePollTaskId.getDeviceAddress().format() + "|" +
            devicePollTaskId.devicePollTaskId.getIdString() +
            "=" +
            exceedsPollingIntervalStats.stream()
                .map(DevicePollingStatsLogger::convertExceedsPollingIntervalStatsToString)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Interval first, then actual duration, matching the "interval ms/actual polling duration ms"
     * header.
     */
    private static String convertExceedsPollingIntervalStatsToString(ExceedsPollingIntervalStats stats) {
        ValidationUtils.checkNull(stats);

        return "(" + stats.getPollingInterval() + "/" + stats.getPollingDuration() + ")";
    }

    /**
     * Drains the delay map the same way as the exceeds map, and only when info logging is enabled.
     */
    private void logExecutionDelayedStats() {
        if (POLLING_LOGGER.isInfoEnabled()) {
            Map<ComparableDevicePollTaskId, List<Long>> pollTaskIdToExecutionDelayMapPrevious = new HashMap<>();
            for (ComparableDevicePollTaskId id : pollTaskIdToExecutionDelayMap.keySet()) {
                List<Long> delaysStats = pollTaskIdToExecutionDelayMap.remove(id);
                if (delaysStats != null) {
                    pollTaskIdToExecutionDelayMapPrevious.put(id, delaysStats);
                }
            }

            if (!pollTaskIdToExecutionDelayMapPrevious.isEmpty()) {

                POLLING_LOGGER.info("Poll Tasks Delayed by Already Running Tasks (ms) (Total={}): {}",
                    pollTaskIdToExecutionDelayMapPrevious.size(),
                    pollTaskIdToExecutionDelayMapPrevious.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(entry -> createPollingExecutionDelayedString(entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(", ", "[", "]")));
            }
        }
    }

    /**
     * Lists the delays in order of arrival, for example "=[120, 45]".
     */
    private static String createPollingExecutionDelayedString(ComparableDevicePollTaskId devicePollTaskId, List<Long> delayValuesInMillis) {
        ValidationUtils.checkNull(devicePollTaskId);
        ValidationUtils.checkNull(delayValuesInMillis);

        return devicePollTaskId.getDeviceAddress().format() + "|" +
            devicePollTaskId.devicePollTaskId.getIdString() +
            "=" +
            delayValuesInMillis.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Stops further periodic runs without waiting for a run already in progress.
     */
    public void shutdown() {
        loggingExecutor.shutdown();
    }

    /**
     * Holds one over-interval record; its constructor rejects any duration that does not exceed
     * the interval.
     */
    @Immutable
    private static final class ExceedsPollingIntervalStats {
        private final long pollingInterval;
        private final long pollingDuration;

        public ExceedsPollingIntervalStats(long pollingInterval, long pollingDuration) {
            if (pollingDuration <= pollingInterval) {
                throw new IllegalArgumentException("pollingDuration must be larger than pollingInterval");
            }

            this.pollingInterval = pollingInterval;
            this.pollingDuration = pollingDuration;
        }

        public long getPollingInterval() {
            return pollingInterval;
        }

        public long getPollingDuration() {
            return pollingDuration;
        }
    }

    /**
     * Sorting uses the device address, then the task ID, while equality and hashing use the
     * DevicePollTaskId alone. Two keys with the same ID but different addresses therefore share
     * one map entry.
     */
    private static final class ComparableDevicePollTaskId implements Comparable<ComparableDevicePollTaskId> {
        private final DevicePollTaskId devicePollTaskId;
        private final IpAddress deviceAddress;

        public ComparableDevicePollTaskId(DevicePollTaskId devicePollTaskId, IpAddress deviceAddress) {
            ValidationUtils.checkNull(devicePollTaskId);
            ValidationUtils.checkNull(deviceAddress);

            this.devicePollTaskId = devicePollTaskId;
            this.deviceAddress = deviceAddress;
        }

        public DevicePollTaskId getDevicePollTaskId() {
            return devicePollTaskId;
        }

        public IpAddress getDeviceAddress() {
            return deviceAddress;
        }

        @Override
        public int compareTo(ComparableDevicePollTaskId o) {
            // Orders a null argument after this key.
            if (o == null) {
                return -1;
            }

            int result = deviceAddress.compareTo(o.getDeviceAddress());
            if (result == 0) {
                // Ties on address are broken by comparing getTaskId() values.
                return devicePollTaskId.getTaskId().compareTo(o.getDevicePollTaskId().getTaskId());
            } else {
                return result;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ComparableDevicePollTaskId)) return false;
            ComparableDevicePollTaskId that = (ComparableDevicePollTaskId) o;
            return Objects.equals(devicePollTaskId, that.devicePollTaskId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(devicePollTaskId);
        }
    }
}
