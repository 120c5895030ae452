package com.melritix.lanet.server.model.cache;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Logs device timing results for a group of devices. This group logger logs
 * the result of a batch of device loads once every device of the group has
 * been loaded. It is safe to use this class from multiple threads.
 */
@ThreadSafe
public class BatchedDeviceGroupLoadLogger extends AbstractBatchedDeviceLoadLogger {
    private final SdfConfigManager sdfConfigManager;
    private final Logger logger;
    private final Level logLevel;
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * The remaining DeviceSerials that are waiting to be loaded. When this set
     * becomes empty, logging occurs.
     */
    private final Set<DeviceSerial> devicesToLoad;

    /**
     * The initial time of the batch load, set after the first call to
     * startDeviceLoad. Using an atomic reference allows the value to be null
     * without the need for a separate boolean field.
     */
    private final AtomicReference<Long> initialLoadTimeMillis = new AtomicReference<>();

    /**
     * The devices being loaded by this instance, each with a start time and
     * stop time after a call to startDeviceLoad has been made.
     */
    private final DeviceLoadTimers deviceTimers = new DeviceLoadTimers();

    /**
     * Caches the load times of the individual devices in the group.
     */
    private final DeviceLoadTimesCache deviceLoadTimesCache = new DeviceLoadTimesCache();


    /**
     * The serials are copied, so later changes to the caller's collection do not affect the group.
     * With an empty collection every start and stop throws, and nothing is ever logged.
     */
    public BatchedDeviceGroupLoadLogger(SdfConfigManager sdfConfigManager, Logger logger, Level logLevel, Collection<DeviceSerial> devicesToLoad) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(logLevel);
        ValidationUtils.checkNull(devicesToLoad);
        this.sdfConfigManager = sdfConfigManager;
        this.logger = logger;
        this.logLevel = logLevel;
        // this implementation will allow multiple threads to remove elements,
        // so the set can be decremented by multiple threads.
        this.devicesToLoad = new ConcurrentHashSet<>(devicesToLoad);
    }

    @Override
    public void startDeviceLoad(DeviceSerial deviceSerial) throws IllegalStateException, IllegalArgumentException {
        ValidationUtils.checkNull(deviceSerial);
        // A device is accepted only while it is still waiting. Once its stop has removed it from
        // the set, any further start or stop for that serial throws IllegalArgumentException.
        if (this.devicesToLoad.contains(deviceSerial)) {
            // Only the first start in a batch records the start time; later starts leave it
            // unchanged because the reference is no longer null. The value comes from
            // System.nanoTime(), so it is converted from nanoseconds where it is read.
            this.initialLoadTimeMillis.compareAndSet(null, System.nanoTime());
            this.deviceTimers.startDeviceLoad(deviceSerial);
        } else throw new IllegalArgumentException(deviceSerial.getSerialString() + " is not a device in the group");
    }

    @Override
    public void stopDeviceLoad(DeviceSerial deviceSerial, boolean loadFailed) throws IllegalStateException, IllegalArgumentException {
        ValidationUtils.checkNull(deviceSerial);
        if (this.devicesToLoad.contains(deviceSerial)) {
            // Store the result in the cache for future logging.
            long durationMillis = this.deviceTimers.stopDeviceLoad(deviceSerial);
            this.deviceLoadTimesCache.addLoadTime(deviceSerial, durationMillis, loadFailed);
            // Remove the device from the set. If we removed the device and the set is empty, AND
            // we're the last to remove a device successfully, log the results.
            boolean isGroupLoaded;
            synchronized (this.devicesToLoad) {
                isGroupLoaded = this.devicesToLoad.remove(deviceSerial) && this.devicesToLoad.isEmpty();
            }
            // If finished, log and clean up.
            if (logger.isEnabled(logLevel) && isGroupLoaded) {
                // getAndSet(null) reads and clears the start time in one step. For example, a
                // difference of 2,500,000,000 ns gives 2,500 ms.
                long groupLoadTimeMillis = Duration.ofNanos(System.nanoTime() - this.initialLoadTimeMillis.getAndSet(null)).toMillis();
                Map<DeviceSerial, Queue<Long>> deviceLoadTimesMap = this.deviceLoadTimesCache.getCacheStateAndReset();
                logResults(groupLoadTimeMillis, deviceLoadTimesMap);
            }
        } else throw new IllegalArgumentException(deviceSerial.getSerialString() + " is not a device in the group");
    }

    /**
     * Returns true while the device is still waiting to be stopped.
     */
    public boolean isDeviceNotLoaded(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return this.devicesToLoad.contains(deviceSerial);
    }

    private void logResults(long groupLoadTimeMillis, Map<DeviceSerial, Queue<Long>> deviceLoadTimesMap) {
        ValidationUtils.checkNull(deviceLoadTimesMap);
        // A device counts as failed when the first time in its queue is negative. Empty queues are
        // skipped before peek() is called.
        long failedLoads = deviceLoadTimesMap.values().stream().filter(loadTime -> !loadTime.isEmpty() && loadTime.peek() < 0).count();
        logger.log(logLevel, "{} devices loaded{} in {}: [{}]", deviceLoadTimesMap.size(), failedLoads > 0 ? " (" + failedLoads + " failed)" : "", timeIntervalFormat.format(groupLoadTimeMillis), createDevicesLoadTimesString(this.sdfConfigManager.getDeviceInfoMap(), deviceLoadTimesMap));
    }
}
