/*
 * Keeps the latest spanning-tree data for each device and relays STP data events to registered
 * listeners. Incoming events arrive through dataFired, which updates the cache and then
 * redispatches the same event through an event dispatcher on the shared dispatch executor. A newly
 * added listener first receives a replay of the cached data on a private serial executor, and
 * fireDataCache replays the cache to every current listener. A shutdown synchronizer gates
 * listener registration, and shutdown stops the serial executor before waiting on the
 * synchronizer.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.StpLastChangeDataCache;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.StpDataListener;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ServerLanStpServiceImpl implements LanStpService, StpDataListener {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Once shutdown has begun, acquire returns false, so later add and remove calls are silently
   * skipped.
   */
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  private final EventDispatcher<StpDataListener> eventDispatcher =
          new EventDispatcher<>(StpDataListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

  private final StpLastChangeDataCache dataCache = new StpLastChangeDataCache();

  private final SerialExecutor serialExecutor = new SerializingExecutor("LAN STP Server Service");

  public ServerLanStpServiceImpl() {
    LOGGER.debug(() -> "***LanStpService*** Constructing " + getClass().getSimpleName());
    LOGGER.debug(() -> "***LanStpService*** Constructed " + getClass().getSimpleName());
  }

  @Override
  public synchronized void addDataListener(final StpDataListener listener) {
    LOGGER.debug(() -> "***LanStpService*** Invoked addDataListener()");
    ValidationUtils.checkNull(listener);
    if (shutdownSynchronizer.acquire()) {
      try {
        eventDispatcher.addListener(listener);
        // The replay calls only this listener directly and does not go through the dispatcher, so
        // the other listeners receive no duplicates.
        final Runnable runnable = new Runnable() {
          public void run() {
            final Map<DeviceSerial, StpDeviceDataDto> dataMap = dataCache.getDeviceDataMap();
            for (final StpDeviceDataDto stpDeviceData : dataMap.values()) {
              final DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
              listener.dataFired(DeviceDataEvent.newDataInstance(deviceSerial, stpDeviceData));
            }
          }
        };
        serialExecutor.execute(runnable);
      } finally {
        // Released in finally, so an exception from addListener or execute cannot leave an
        // acquisition outstanding.
        shutdownSynchronizer.release();
      }
    }
  }

  @Override
  public synchronized void removeDataListener(final StpDataListener listener) {
    LOGGER.debug(() -> "***LanStpService*** Invoked removeDataListener()");
    ValidationUtils.checkNull(listener);
    if (shutdownSynchronizer.acquire()) {
      try {
        eventDispatcher.removeListener(listener);
      } finally {
        shutdownSynchronizer.release();
      }
    }
  }

  @Override
  public void fireDataCache() {
    LOGGER.debug(() -> "***LanStpService*** Invoked fireDataCache()");
    for (final StpDeviceDataDto stpDeviceData : dataCache.getDeviceDataMap().values()) {
      final DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
      final DeviceDataEvent<StpDeviceDataDto> event = DeviceDataEvent.newDataInstance(deviceSerial, stpDeviceData);
      eventDispatcher.getDispatchingProxy().dataFired(event);
    }
  }

  public void shutdown() {
    // Only the call for which shutdown() returns true does the teardown. The serial executor is
    // stopped first so that queued replays end before the synchronizer wait.
    if (shutdownSynchronizer.shutdown()) {
      serialExecutor.shutdownAndWait();
      shutdownSynchronizer.waitForShutdown();
    }
  }

  // StpDataListener interface method
  @Override
  public void dataFired(final DeviceDataEvent<StpDeviceDataDto> event) {
    final DeviceDataEvent.EventType eventType = event.getType();
    LOGGER.debug(() -> "***LanStpService*** Invoked dataFired() of type " + eventType + " for "
            + event.getDeviceSerial().getSerialString());
    // DATA stores the device's STP data, and REMOVE_DATA clears that device's entry; any other
    // type throws before dispatch, so listeners never see it.
    switch (eventType) {
      case DATA:
        dataCache.addStpDeviceData(event.getData());
        break;
      case REMOVE_DATA:
        final DeviceSerial deviceSerial = event.getDeviceSerial();
        dataCache.clearDeviceData(deviceSerial);
        break;
      default:
        throw new IllegalArgumentException(eventType + " is not a currently supported type");
    }
    // The cache is updated before listeners are notified, so a listener added afterwards gets this
    // change in its replay.
    eventDispatcher.getDispatchingProxy().dataFired(event);
  }

  private static Object describeEvent(final DeviceDataEvent event) {
    return "***LanStpService*** " + event;
  }
}
