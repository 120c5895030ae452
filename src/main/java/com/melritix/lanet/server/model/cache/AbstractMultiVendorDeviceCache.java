/*
 * Wraps an asynchronous cache of device serial to a (device info, router node) pair so that
 * callers can subscribe with MultiVendorDeviceCacheListener instead of the generic
 * AsyncCacheListener. Adding or removing a listener wraps it in a MultiVendorListenerAdapter and
 * registers that adapter with the base cache. The adapter turns each batch of generic cache events
 * into a list of MultiVendorDeviceCacheEvent and hands the list to the wrapped listener in one
 * call. Adapter equality follows the wrapped listener, which is what lets removal work with a
 * newly built adapter.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.AbstractAsyncCache;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCache;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheEvent;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Base for the multi-vendor device cache.
 *
 * Adapts AsyncCacheListener events to MultiVendorDeviceCacheListener events.
 */
@ThreadSafe
public class AbstractMultiVendorDeviceCache
        extends AbstractAsyncCache<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>>
        implements MultiVendorDeviceCache
{
  /**
   * Passes every argument unchanged to AbstractAsyncCache and adds no state of its own.
   */
  public AbstractMultiVendorDeviceCache(Function<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> loader,
                                        ExecutorService loadExecutor,
                                        Function<ImmutablePair<DeviceInfo, ServerRouterNode>, ImmutablePair<DeviceInfo, ServerRouterNode>> copier,
                                        Clock clock,
                                        boolean dontWaitForTasksOnShutdown,
                                        boolean warnLoadingOnEdt)
  {
    super(
            loader,
            loadExecutor,
            copier,
            clock,
            dontWaitForTasksOnShutdown,
            warnLoadingOnEdt
    );
  }

  @Override
  public void addMultiVendorDeviceCacheListener(MultiVendorDeviceCacheListener multiVendorDeviceInfoCacheListener) {
    // A null listener is rejected here, before an adapter is built, so callers see this message
    // rather than the adapter's.
    if (multiVendorDeviceInfoCacheListener == null) {
      throw new IllegalArgumentException("listener is null");
    }

    AsyncCacheListener<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> asyncCacheListener = new MultiVendorListenerAdapter(multiVendorDeviceInfoCacheListener);

    // The base cache only ever holds the adapter, never the caller's listener.
    addAsyncCacheListener(asyncCacheListener);
  }

  public void removeMultiVendorDeviceCacheListener(MultiVendorDeviceCacheListener multiVendorDeviceInfoCacheListener) {
    if (multiVendorDeviceInfoCacheListener == null) {
      throw new IllegalArgumentException("listener is null");
    }

    // This adapter is a fresh object, so removal finds the registered adapter only through the
    // equals and hashCode below, which compare the wrapped listener.
    AsyncCacheListener<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> asyncCacheListener = new MultiVendorListenerAdapter(multiVendorDeviceInfoCacheListener);

    removeAsyncCacheListener(asyncCacheListener);
  }


  /**
   * Simple adapter AsyncCacheListener -> MultiVendorDeviceCacheListener
   */

  private static class MultiVendorListenerAdapter implements AsyncCacheListener<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> {
    /**
     * This is the wrapped target of every converted batch, and also the sole basis for equals and
     * hashCode.
     */
    private final MultiVendorDeviceCacheListener multiVendorDeviceCacheListener;

    public MultiVendorListenerAdapter(MultiVendorDeviceCacheListener listener) {
      if (listener == null) {
        throw new IllegalArgumentException("multi vendor device cache listener is null");
      }
      multiVendorDeviceCacheListener = listener;
    }

    // Adapters wrapping the same listener are equal, so a new adapter can remove a registered one
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof MultiVendorListenerAdapter)) {
        return false;
      }
      return multiVendorDeviceCacheListener.equals(((MultiVendorListenerAdapter) obj).multiVendorDeviceCacheListener);
    }

    @Override
    public int hashCode() {
      // Uses the wrapped listener's hash so that adapters equal under equals also hash alike in
      // hash-based listener collections.
      return multiVendorDeviceCacheListener.hashCode();
    }

    @Override
    public void asyncCacheEvents(List<AsyncCacheEvent<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>>> cacheEvents) {
      // An empty batch produces no call at all, so the wrapped listener never sees an empty list.
      if (!cacheEvents.isEmpty()) {
        // The list is sized to the incoming batch because each generic event yields exactly one
        // converted event, in the same order.
        List<MultiVendorDeviceCacheEvent> multiVendorDeviceInfoCacheEvents = new ArrayList<>(cacheEvents.size());

        for (AsyncCacheEvent<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> cacheEvent : cacheEvents) {
          AsyncCacheEvent.Type type;
          // Each known type maps to the constant of the same name. Any other type throws, and
          // because that happens inside the loop the wrapped listener receives nothing from that
          // batch.
          switch (cacheEvent.getType()) {
            case LOAD_FAILED:type = AsyncCacheEvent.Type.LOAD_FAILED;
            break;
            case LOADED_CHANGED:type = AsyncCacheEvent.Type.LOADED_CHANGED;
              break;
            case LOADED_UNCHANGED:type = AsyncCacheEvent.Type.LOADED_UNCHANGED;
              break;
            case INVALIDATED:type = AsyncCacheEvent.Type.INVALIDATED;
              break;
            case VALID_EXISTING_ENTRY:type = AsyncCacheEvent.Type.VALID_EXISTING_ENTRY;
              break;
            case INVALID_EXISTING_ENTRY:type = AsyncCacheEvent.Type.INVALID_EXISTING_ENTRY;
              break;
            default:throw new RuntimeException("unhandled event type: " + cacheEvent.getType());
          }
          // Time, key and value are copied across as they are, so a LOAD_FAILED or INVALIDATED
          // event carries whatever value the base event carries.
          multiVendorDeviceInfoCacheEvents.add(new MultiVendorDeviceCacheEvent(
                  type,
                  cacheEvent.getTimeMillis(),
                  cacheEvent.getKey(),
                  cacheEvent.getValue()
          ));
        }

        // The whole batch reaches the listener in one call, on whatever thread the base cache uses
        // to deliver events.
        multiVendorDeviceCacheListener.multivendorDeviceCacheEvents(multiVendorDeviceInfoCacheEvents);
      }
    }
  }

}
