/*
 * Specialises the generic async cache to DeviceInfo values keyed by device serial, and exposes its
 * events to DeviceInfoCacheListeners. Registering wraps each listener in a ListenerAdapter, which
 * rebuilds every event batch as DeviceInfoCacheEvents and hands the list over in a single call.
 * Because adapters are equal whenever their wrapped listeners are equal, removal can construct a
 * new adapter instead of keeping the original one.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.util.AbstractAsyncCache;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Asynchronous cache of <code>DeviceInfo</code> objects keyed by device serial,
 * forwarding its cache events to <code>DeviceInfoCacheListener</code>s.
 */
@ThreadSafe
public class AbstractDeviceInfoCache extends AbstractAsyncCache<DeviceSerial, DeviceInfo> implements DeviceInfoCache {

  /**
   * Every argument goes unchanged to the base cache; nothing is stored here.
   */
  public AbstractDeviceInfoCache(final Function<DeviceSerial, DeviceInfo> loader, final ExecutorService loadExecutor,
                                 final Function<DeviceInfo, DeviceInfo> copier, final Clock clock,
                                 final boolean dontWaitForTasksOnShutdown, final boolean warnLoadingOnEdt) {
    super(loader, loadExecutor, copier, clock, dontWaitForTasksOnShutdown, warnLoadingOnEdt);
  }

  @Override
  public void addDeviceInfoCacheListener(final DeviceInfoCacheListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    addAsyncCacheListener(new ListenerAdapter(listener));
  }

  @Override
  public void removeDeviceInfoCacheListener(final DeviceInfoCacheListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    // A fresh adapter is built for removal, so matching the registered one depends on the equals
    // and hashCode below comparing only the wrapped listener.
    removeAsyncCacheListener(new ListenerAdapter(listener));
  }


  private static class ListenerAdapter implements AsyncCacheListener<DeviceSerial, DeviceInfo> {

    private final DeviceInfoCacheListener listener;

    public ListenerAdapter(final DeviceInfoCacheListener listener) {
      if (listener == null) {
        throw new IllegalArgumentException("listener is null");
      }
      this.listener = listener;
    }

    @Override
    public void asyncCacheEvents(final List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> events) {
      // Skips empty batches, so a listener call always carries at least one event.
      if (!events.isEmpty()) {
        final List<DeviceInfoCacheEvent> deviceInfoCacheEvents = new ArrayList<>(events.size());
        for (final AsyncCacheEvent<DeviceSerial, DeviceInfo> event : events) {
          DeviceInfoCacheEvent.Type type;
          // Same-named translation from the generic event type to DeviceInfoCacheEvent.Type. An
          // unmatched type throws the RuntimeException, and the listener then receives none of
          // that batch.
          switch (event.getType()) {
            case LOAD_FAILED:
              type = DeviceInfoCacheEvent.Type.LOAD_FAILED;
              break;
            case LOADED_CHANGED:
              type = DeviceInfoCacheEvent.Type.LOADED_CHANGED;
              break;
            case LOADED_UNCHANGED:
              type = DeviceInfoCacheEvent.Type.LOADED_UNCHANGED;
              break;
            case INVALIDATED:
              type = DeviceInfoCacheEvent.Type.INVALIDATED;
              break;
            case VALID_EXISTING_ENTRY:
              type = DeviceInfoCacheEvent.Type.VALID_EXISTING_ENTRY;
              break;
            case INVALID_EXISTING_ENTRY:
              type = DeviceInfoCacheEvent.Type.INVALID_EXISTING_ENTRY;
              break;
            default:
              throw new RuntimeException("unhandled event type: " + event.getType());
          }
          // Keeps the original time, key and value; only the type changes.
          deviceInfoCacheEvents.add(new DeviceInfoCacheEvent(
              type, event.getTimeMillis(), event.getKey(), event.getValue()));
        }
        listener.deviceInfoCacheEvents(deviceInfoCacheEvents);
      }
    }

    /**
     * Compares only the wrapped listeners, and hashCode below matches that, so two adapters around
     * one listener are interchangeable.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      } else if (!(o instanceof ListenerAdapter)) {
        return false;
      }
      final ListenerAdapter la = (ListenerAdapter) o;
      return listener.equals(la.listener);
    }

    @Override
    public int hashCode() {
      return listener.hashCode();
    }
  }
}
