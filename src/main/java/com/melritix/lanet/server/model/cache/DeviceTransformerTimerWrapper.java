/*
 * Wraps a device-to-value function so that every call is timed and logged, without changing its
 * result or its exception. Serials that pass the filter when the wrapper is built form a group,
 * logged at INFO by a group logger. All other loads go to a DEBUG per-device logger batched over
 * logInterval. apply starts a timer, runs the transformer, and stops the timer in finally with a
 * failure flag. Timer errors are only warned about and never affect the load.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class DeviceTransformerTimerWrapper<V> implements Function<DeviceSerial, V> {

  private final Logger logger;
  private final BatchedDeviceGroupLoadLogger deviceGroupLoadLogger;
  private final BatchedDeviceLoadLogger deviceLoadLogger;
  private final Function<DeviceSerial, V> transformer;

  public DeviceTransformerTimerWrapper(
      SdfConfigManager sdfConfigManager,
      Logger logger,
      Duration logInterval,
      Predicate<DeviceSerial> deviceFilter,
      Function<DeviceSerial, V> transformer) {
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(logger);
    ValidationUtils.checkNull(deviceFilter);
    ValidationUtils.checkNull(transformer);
    this.logger = logger;
    this.transformer = transformer;
    // The group is a snapshot of the serials at construction, so devices added later are never
    // group members.
    this.deviceGroupLoadLogger =
        new BatchedDeviceGroupLoadLogger(
            sdfConfigManager,
            logger,
            Level.INFO,
            sdfConfigManager.getDeviceSerials().stream()
                .filter(deviceFilter)
                .collect(Collectors.toList()));
    this.deviceLoadLogger =
        new BatchedDeviceLoadLogger(sdfConfigManager, logger, Level.DEBUG, logInterval);
  }

  @Override
  public V apply(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);
    try {
      // The logger is chosen by asking the group logger whether the device is still not loaded.
      // The stop step asks again rather than reusing this answer.
      if (deviceGroupLoadLogger.isDeviceNotLoaded(deviceSerial)) {
        deviceGroupLoadLogger.startDeviceLoad(deviceSerial);
      } else {
        deviceLoadLogger.startDeviceLoad(deviceSerial);
      }
    } catch (IllegalStateException | IllegalArgumentException e) {
      logger.warn(
          "{} while attempting to start a timer: {}", e.getClass().getSimpleName(), e.getMessage());
    }
    boolean failed = false;
    try {
      return this.transformer.apply(deviceSerial);
    } catch (Exception e) {
      failed = true;
      throw e;
    } finally {
      try {
        if (deviceGroupLoadLogger.isDeviceNotLoaded(deviceSerial)) {
          deviceGroupLoadLogger.stopDeviceLoad(deviceSerial, failed);
        } else {
          deviceLoadLogger.stopDeviceLoad(deviceSerial, failed);
        }
      } catch (IllegalStateException | IllegalArgumentException e) {
        logger.warn(
            "{} while attempting to stop a timer: {}", e.getClass().getSimpleName(), e.getMessage());
      }
    }
  }
}
