/*
 * Supports loggers that time device loads and report them in batches. DeviceLoadTimers measures
 * one load per device serial, DeviceLoadTimesCache gathers the durations per serial, and
 * createDevicesLoadTimesString turns a drained cache map plus a serial-to-DeviceInfo map into one
 * report line. Failed loads travel from the cache to the formatter as negative durations, and the
 * formatter prints them with a leading asterisk. getCacheStateAndReset swaps in an empty map, so
 * each report covers only the loads recorded since the previous one.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.monitor.SingleTaskTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Base class for loggers that record and report device load times in batches.
 */
public abstract class AbstractBatchedDeviceLoadLogger {

  /**
   * Stateless instance shared by all subclasses for ordering report entries.
   */
  protected static final Comparator<DeviceInfo> DEVICE_INFO_COMPARATOR = new DeviceInfoComparator();

  public abstract void startDeviceLoad(DeviceSerial deviceSerial) throws IllegalStateException;

  public abstract void stopDeviceLoad(DeviceSerial deviceSerial, boolean loadFailed) throws IllegalStateException;

  /**
   * Serials that have recorded times but no entry in deviceInfoMap are dropped from the report. An
   * empty times map yields "None" rather than an empty string.
   */
  protected static String createDevicesLoadTimesString(final Map<DeviceSerial, DeviceInfo> deviceInfoMap,
                                                       final Map<DeviceSerial, Queue<Long>> deviceToLoadTimesMap) {
    ValidationUtils.checkNull(deviceInfoMap);
    ValidationUtils.checkNull(deviceToLoadTimesMap);
    if (deviceToLoadTimesMap.isEmpty()) {
      return "None";
    }

    return deviceToLoadTimesMap.keySet().stream()
        .map(deviceInfoMap::get)
        .filter(Objects::nonNull)
        .sorted(DEVICE_INFO_COMPARATOR)
        .map(deviceInfo -> createDeviceLoadTimesString(
            deviceInfo,
            deviceToLoadTimesMap.get(deviceInfo.getSerial()) // Retrieves the queue of recorded loading times
        ))
        .collect(Collectors.joining(", "));
  }

  /**
   * Example: address A, serial S and queue [120, -450] give "A|S=(120ms, *450ms)". An empty queue
   * gives "A|S=()".
   */
  private static String createDeviceLoadTimesString(final DeviceInfo deviceInfo,
                                                    final Queue<Long> deviceLoadTimesQueue) {
    ValidationUtils.checkNull(deviceInfo);
    ValidationUtils.checkNull(deviceLoadTimesQueue);
    return deviceInfo.getAddress().format() + "|" + deviceInfo.getSerial().getSerialString() + "=" +
        deviceLoadTimesQueue.stream()
            .map(duration -> duration < 0 ? "*" + Math.abs(duration) + "ms" : duration + "ms")
            .collect(Collectors.joining(", ", "(", ")"));
  }

  @ThreadSafe
  protected static class DeviceLoadTimesCache {

    /**
     * Replaced by getCacheStateAndReset rather than cleared, so the map handed to the caller is no
     * longer written to after the swap.
     */
    private volatile Map<DeviceSerial, Queue<Long>> deviceLoadTimesMap = new ConcurrentHashMap<>();

    /**
     * Shares a lock with the reset, so each load time lands either in the map already returned or
     * in its replacement and is never lost between them.
     */
    public synchronized void addLoadTime(final DeviceSerial deviceSerial, final long durationMillis, final boolean loadFailed) {
      ValidationUtils.checkNull(deviceSerial);
      final Queue<Long> loadTimes = deviceLoadTimesMap.computeIfAbsent(
          deviceSerial,
          ds -> new ConcurrentLinkedQueue<>()
      );
      if (loadFailed) {
        // When the load fails, its durationMillis is stored as a negative number, allowing
        // the formatted output to distinguish between a successful load and one that failed.
        loadTimes.add(-durationMillis);
      } else {
        loadTimes.add(durationMillis);
      }
    }

    public synchronized Map<DeviceSerial, Queue<Long>> getCacheStateAndReset() {
      final Map<DeviceSerial, Queue<Long>> deviceLoadTimesMap = this.deviceLoadTimesMap;
      this.deviceLoadTimesMap = new ConcurrentHashMap<>();
      return deviceLoadTimesMap;
    }
  }

  @ThreadSafe
  protected static class DeviceLoadTimers {

    /**
     * One timer per serial, created on first use and then kept; it is reset after each stop rather
     * than removed from the map.
     */
    private final Map<DeviceSerial, SingleTaskTimer> deviceTimersMap = new ConcurrentHashMap<>();

    public void startDeviceLoad(final DeviceSerial deviceSerial) {
      ValidationUtils.checkNull(deviceSerial);
      final SingleTaskTimer timer = deviceTimersMap.computeIfAbsent(
          deviceSerial,
          device -> new SingleTaskTimer()
      );
      timer.start();
    }

    /**
     * Stops the serial's timer and returns its total time, then resets the timer so the next start
     * measures a fresh load.
     */
    public long stopDeviceLoad(final DeviceSerial deviceSerial) throws IllegalStateException {
      ValidationUtils.checkNull(deviceSerial);
      final SingleTaskTimer timer = deviceTimersMap.computeIfAbsent(
          deviceSerial,
          device -> new SingleTaskTimer()
      );
      if (timer == null) {
        throw new IllegalStateException("stopDeviceLoad() called on device " + deviceSerial.getSerialString() +
            " without previously calling startDeviceLoad()");
      }
      timer.stop();
      final SingleTaskTimer.TimerState timerState = timer.getTimerStateAndReset();
      return timerState.getTotalTimeMillis();
    }
  }

  private static class DeviceInfoComparator implements Comparator<DeviceInfo> {

    @Override
    public int compare(final DeviceInfo o1, final DeviceInfo o2) {
      if (o1 == null && o2 != null) {
        return -1;
      } else if (o1 != null && o2 == null) {
        return 1;
      }

      // Orders by address first; equal addresses fall back to the serial text, so devices that
      // share an address still get a stable order.
      final int result = o1.getAddress().compareTo(o2.getAddress());
      if (result == 0) {
        return o1.getSerial().getSerialString().compareTo(o2.getSerial().getSerialString());
      } else {
        return result;
      }
    }
  }
}
