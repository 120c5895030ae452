package com.melritix.lanet.server.model.cache;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.time.Duration;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Logs all times for each device serial. Results are logged periodically at
 * the specified interval. This timer aggregates device load times between
 * log events.
 *
 * This class is safe for multithreaded use.
 */
@ThreadSafe
public class BatchedDeviceLoadLogger extends AbstractBatchedDeviceLoadLogger {

    private final DeviceLoadTimers deviceTimers = new DeviceLoadTimers();
    private final DeviceLoadTimesCache deviceLoadTimesCache = new DeviceLoadTimesCache();

    /**
     * Constructs a batched logger. The first log is delayed so that log events
     * fall on multiples of {@code logInterval} of the wall clock time.
     *
     * @param sdfConfigManager the source of the device info
     * @param logger the logger to which log events are written
     * @param logLevel the level of the logger events
     * @param logInterval the amount of time between log events
     */
    public BatchedDeviceLoadLogger(SdfConfigManager sdfConfigManager, Logger logger, Level logLevel, Duration logInterval) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(logLevel);
        ValidationUtils.checkNull(logInterval);
        final long logIntervalMillis = logInterval.toMillis();
        // The delay aligns the first run to a wall-clock multiple of the interval. For example,
        // with a 60,000 ms interval and the clock at 15,000 past a multiple, the delay is 45,000
        // ms. At an exact multiple the delay is a full interval. A zero interval throws
        // ArithmeticException from the modulo.
        final long delay = logIntervalMillis - (System.currentTimeMillis() % logIntervalMillis);
        ThreadManagement.getSharedScheduledExecutorService()
                .scheduleAtFixedRate(() -> {
                    // The cache is drained on every run, even when the level is disabled, so load
                    // times never carry over into the next interval.
                    Map<DeviceSerial, Queue<Long>> deviceToLoadTimesMap = this.deviceLoadTimesCache.getCacheStateAndReset();
                    // Only build the message if the level is enabled and there is something to log.
                    if (logger.isEnabled(logLevel) && !deviceToLoadTimesMap.isEmpty()) {
                        // A device is counted as failed when the head of its queue is negative.
                        long failedLoads = deviceToLoadTimesMap.values().stream().filter(loadTimes -> !loadTimes.isEmpty() && loadTimes.peek() < 0).count();
                        logger.log(logLevel, "Device Load Times ({} devices{}): {}", deviceToLoadTimesMap.size(), failedLoads > 0 ? ", " + failedLoads + " failed" : "", createDevicesLoadTimesString(sdfConfigManager.getDeviceInfoMap(), deviceToLoadTimesMap));
                    }
                }, delay, logIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void startDeviceLoad(DeviceSerial deviceSerial) throws IllegalStateException {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceTimers.startDeviceLoad(deviceSerial);
    }

    @Override
    public void stopDeviceLoad(DeviceSerial deviceSerial, boolean loadFailed) throws IllegalStateException {
        ValidationUtils.checkNull(deviceSerial);
        long durationMillis = this.deviceTimers.stopDeviceLoad(deviceSerial);
        this.deviceLoadTimesCache.addLoadTime(deviceSerial, durationMillis, loadFailed);
    }
}
