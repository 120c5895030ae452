/*
 * Schedules a repeating layer 2 QoS poll for each device of one fixed vendor whose settings enable
 * both general and QoS polling. initPolling covers devices already configured, and ConfigListener
 * starts or stops polls as devices are added, removed or re-set. Each poll run borrows an SNMP
 * target from the caching target manager, runs a Layer2QosPollingTask, and releases the target.
 * Unless the run was canceled, it passes supported data to the consumer. Start, stop and error
 * events go to registered listeners through the event dispatcher. After shutdown, isPolling and
 * the listener add and remove methods throw IllegalStateException.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.snmp.CachingSnmpTargetManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.poller.CancellableDevicePollTaskImpl;
import com.melritix.lanet.server.poller.DevicePollTaskId;
import com.melritix.lanet.server.poller.DevicePollTaskScheduler;

import java.time.Duration;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Layer2QosPollingManager {
  private static final Logger POLLER_LOGGER = SDFLoggerUtil.getPollingLogger();

  /**
   * Collects the serials of devices without SNMP credentials and logs the distinct ones in one
   * WARN line per fixed five-minute batch, instead of one line per failed poll.
   */
  private static final BatchingItemLogger SNMP_CREDENTIALS_NOT_CONFIGURED_BATCH_LOGGER = new BatchingItemLogger(
          new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLER_LOGGER, Level.WARN, "The following devices could not be polled because SNMP credentials were not configured: {}", Duration.ofMinutes(5).toMillis())
                  .withBatchingMillisAsFixedBatchDuration(true)
                  .withRoundedScheduling(true)
                  .withDistinctItems(true)
                  .build()
  );

  private static final String L2_QOS_POLL_TASK_ID = "Layer2Qos";
  /**
   * Each device is re-polled every five minutes by the scheduler.
   */
  private static final long POLL_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
  private static final Duration POLL_PERMIT_WARNING_INTERVAL = Duration.ofMinutes(1);

  private final Clock clock;
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  private final SdfConfigListener configListener;
  private final SdfConfigManager configManager;
  private final CachingSnmpTargetManager snmpTargetManager;
  private final DevicePollTaskScheduler scheduler;
  private final Consumer<QosQueueThresholdData> pollDataProcessor;
  /**
   * Concurrent set of devices this manager scheduled. shutdown uses it to know which poll tasks to
   * stop. isPolling asks the scheduler instead of this set.
   */
  private final Set<DeviceSerial> pollingDevices = new ConcurrentHashSet<>();
  private final EventDispatcher<Layer2QosPollingManagerListener> eventDispatcher = new EventDispatcher<>(Layer2QosPollingManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
  private final String POLLING_MANAGER_CLOSED_MSG = "Layer 2 Qos Polling Manager closed";

  public Layer2QosPollingManager(final Clock clock,
                                 SdfConfigManager configManager,
                                 ConnectionSettingsManager connectionSettingsManager,
                                 final SnmpManager snmpManager,
                                 DevicePollTaskScheduler scheduler,
                                 Consumer<QosQueueThresholdData> pollDataProcessor) {

    ValidationUtils.checkNull(clock);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(connectionSettingsManager);
    ValidationUtils.checkNull(snmpManager);
    ValidationUtils.checkNull(scheduler);
    ValidationUtils.checkNull(pollDataProcessor);

    this.clock = clock;
    this.configListener = new ConfigListener();
    this.configManager = configManager;
    // The target manager is created and owned here, so shutdown must shut it down too.
    this.snmpTargetManager = new CachingSnmpTargetManager(configManager, connectionSettingsManager, snmpManager, POLL_PERMIT_WARNING_INTERVAL, new SystemClock(), ThreadManagement.getSharedScheduledExecutorService());
    this.scheduler = scheduler;
    this.pollDataProcessor = pollDataProcessor;
    // The listener is registered in the constructor, so config events can start polls before or
    // while initPolling runs.
    configManager.addSdfConfigListener(configListener);
  }

  /**
   * A device is skipped when its info or settings are null, when its vendor is not the supported
   * one, or when polling is disabled.
   */
  public void initPolling() {
    for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
      DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
      if (deviceInfo != null && deviceSettings != null && isSupportedDevice(deviceInfo)
              && shouldPoll(deviceSettings)) {
        startPolling(deviceSerial);
      }
    }
  }

  /**
   * Answers from the scheduler's state for this device's task id. Holding the synchronizer permit
   * keeps shutdown from completing during the check.
   */
  public boolean isPolling(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(POLLING_MANAGER_CLOSED_MSG);
    }

    try {
      DevicePollTaskId pollTaskId = getDevicePollTaskId(deviceSerial);
      return scheduler.isPolling(pollTaskId);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * The id pairs the serial with a fixed task name, so every call for the same device yields an id
   * that names the same scheduled task.
   */
  public static DevicePollTaskId getDevicePollTaskId(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);
    return new DevicePollTaskId(deviceSerial, L2_QOS_POLL_TASK_ID);
  }

  /**
   * Removing the config listener first keeps new polls from being started while the scheduled ones
   * are stopped. The synchronizer is shut down before the target manager.
   */
  public void shutdown() {
    configManager.removeSdfConfigListener(configListener);

    pollingDevices.stream().forEach(deviceSerial -> scheduler.stopPollTask(getDevicePollTaskId(deviceSerial)));

    shutdownSynchronizer.shutdown();
    snmpTargetManager.shutdown();
  }

  /**
   * Each device gets one Layer2QosPollingTask that is reused on every scheduled run, so the data
   * it accumulates carries over between runs. cancel marks this wrapper and the inner task, so a
   * run already in flight discards its result.
   */
  private Cancellable<Void> createPollTask(final DeviceSerial deviceSerial) throws NoSuchDeviceException {
    ValidationUtils.checkNull(deviceSerial);

    return new Cancellable<Void>() {
      private final Layer2QosPollingTask snmpQueryTask = new Layer2QosPollingTask(clock, deviceSerial);
      private volatile boolean canceled = false;

      @Override
      public Void call() throws Exception {
        QosQueueThresholdData data;
        try {
          // A target is fetched before every run, and the finally block returns it whether the
          // query succeeded or failed.
          snmpQueryTask.setSnmpTarget(snmpTargetManager.getSnmpTarget(deviceSerial));
          data = snmpQueryTask.call();
        } catch (ConnectionUnconfiguredException e) {
          // Missing credentials go to the batch logger rather than a warning per run. Both error
          // paths fire an error event and skip the data processor.
          SNMP_CREDENTIALS_NOT_CONFIGURED_BATCH_LOGGER.addItem(deviceSerial.getSerialString());
          fireDevicePollStateEvent(DevicePollStateEvent.newErrorPollEventInstance(deviceSerial, e, clock.currentTimeMillis()));
          return null;
        } catch (Exception e) {
          POLLER_LOGGER.warn("Unable to complete query operation: {}", e::getMessage);
          fireDevicePollStateEvent(DevicePollStateEvent.newErrorPollEventInstance(deviceSerial, e, clock.currentTimeMillis()));
          return null;
        } finally {
          snmpTargetManager.releaseSnmpTarget(deviceSerial);
        }

        // super slight window where is could be canceled after the device data has been queried but before it's added
        // could introduce synchronized block on cancel but not worth it
        if (!canceled && data != null && data.getType() != QosQueueThresholdData.DataType.UNSUPPORTED) {
          pollDataProcessor.accept(data);
        }

        return null;
      }

      @Override
      public void cancel() {
        canceled = true;
        snmpQueryTask.cancel();
      }
    };
  }

  /**
   * The device is added to pollingDevices and the start event is fired only after scheduling
   * succeeds. Any failure is logged and swallowed, so a config event or initPolling never sees it.
   */
  private void startPolling(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    try {
      Cancellable<Void> pollTask = createPollTask(deviceSerial);
      scheduler.schedulePollTask(new CancellableDevicePollTaskImpl(getDevicePollTaskId(deviceSerial), pollTask), POLL_INTERVAL_MILLIS);
      pollingDevices.add(deviceSerial);
      fireDevicePollStateEvent(DevicePollStateEvent.newStartPollEventInstance(deviceSerial, clock.currentTimeMillis()));
    } catch (Exception e) {
      POLLER_LOGGER.error(String.format("Unable to schedule layer 2 QoS polling for %s", deviceSerial.getSerialString()), e);
    }
  }

  /**
   * Does nothing, and fires no stop event, when the scheduler has no task for this device.
   */
  private void stopPolling(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);
    DevicePollTaskId pollTaskId = getDevicePollTaskId(deviceSerial);
    if (scheduler.isPolling(pollTaskId)) {
      pollingDevices.remove(deviceSerial);
      scheduler.stopPollTask(pollTaskId);
      fireDevicePollStateEvent(DevicePollStateEvent.newStopPollEventInstance(deviceSerial, clock.currentTimeMillis()));
    }
  }

  /**
   * The vendor name must exactly equal one fixed string; the comparison is case-sensitive.
   */
  private boolean isSupportedDevice(DeviceInfo deviceInfo) {
    ValidationUtils.checkNull(deviceInfo);
    return "Cisco".equals(deviceInfo.getVendorProduct().getVendor().getVendorName());
  }

  private boolean shouldPoll(final DeviceSettings deviceSettings) {
    ValidationUtils.checkNull(deviceSettings);
    return deviceSettings.isEnablePoll() && deviceSettings.isEnableQosPoll();
  }

  public void addLayer2QosPollingManagerListener(Layer2QosPollingManagerListener listener) {
    ValidationUtils.checkNull(listener);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(POLLING_MANAGER_CLOSED_MSG);
    }

    try {
      eventDispatcher.addListener(listener);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  public void removeLayer2QosPollingManagerListener(Layer2QosPollingManagerListener listener) {
    ValidationUtils.checkNull(listener);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(POLLING_MANAGER_CLOSED_MSG);
    }

    try {
      eventDispatcher.removeListener(listener);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  private void fireDevicePollStateEvent(DevicePollStateEvent event) {
    ValidationUtils.checkNull(event);
    eventDispatcher.getDispatchingProxy().devicePollStateEvent(event);
  }

  /**
   * A device whose info is not from the supported vendor has any running poll stopped, whatever
   * the event type. Other event types fall through the switch and are ignored.
   */
  private class ConfigListener extends SdfConfigAdapter {
    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      if (!isSupportedDevice(event.getDeviceInfo())) {
        if (isPolling(event.getSerial())) {
          stopPolling(event.getSerial());
        }
      } else {
        switch (event.getType()) {
          case DEVICE_ADDED:
            if (shouldPoll(event.getDeviceSettings())) {
              startPolling(event.getSerial());
            }
            break;
          case DEVICE_REMOVED:
            stopPolling(event.getSerial());
            break;
          case DEVICE_SETTINGS_CHANGED:
            // Only a change in whether polling is allowed acts here. Settings that stay enabled or
            // stay disabled leave the current poll as it is.
            if (!shouldPoll(event.getOldDeviceSettings()) && shouldPoll(event.getDeviceSettings())) {
              startPolling(event.getSerial());
            } else if (shouldPoll(event.getOldDeviceSettings()) && !shouldPoll(event.getDeviceSettings())) {
              stopPolling(event.getSerial());
            }
            break;
        }
      }
    }
  }
}
