/*
 * Presents device router nodes as a hierarchy cache keyed by DeviceSerial, backed by two sources:
 * a multi-vendor device cache holding (DeviceInfo, ServerRouterNode) pairs, and a wrapped
 * hierarchy cache. Each read, load, invalidate and store passes the config manager, the key and
 * one operation per source to a MultiVendorDeviceAsyncCacheUtils helper. The multi-vendor
 * operations are lambdas that unwrap or rebuild the pair. Events from both sources flow back
 * through two inner proxy listeners into one dispatcher, and multi-vendor events are converted to
 * HierarchyCacheEvents first. Async cache listeners are attached by wrapping them in an adapter
 * that turns hierarchy events into AsyncCacheEvents.
 */
package com.melritix.lanet.server.model.cache;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyFunction;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyFunctionWithAsyncCacheLoadException;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeFunction;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeFunctionWithAsyncCacheLoadException;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyValueConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyValueMaxAgeConsumer;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCache;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheEvent;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link HierarchyCache} wrapper that loads {@link ServerRouterNode}s through the {@link MultiVendorDeviceCache} or the wrapped {@link HierarchyCache}.
 */
public final class NodeHierarchyCacheWrapper implements HierarchyCache {

  private static final Logger LOGGER = LogManager.getLogger();

  private final SdfConfigManager sdfConfigManager;
  private final HierarchyCache hierarchyCache;
  /**
   * Values here are pairs; this wrapper exposes only the second element, the ServerRouterNode, and
   * keeps the existing DeviceInfo when storing.
   */
  private final MultiVendorDeviceCache multiVendorDeviceCache;

  /**
   * Receives events from both proxy listeners and fans them out to the registered listeners,
   * including async listener adapters.
   */
  private final EventDispatcher<HierarchyCacheListener> listeners;

  /**
   * One proxy per source, each registered on its source in the constructor.
   */
  private final HierarchyCacheListener hierarchyCacheProxyListener;
  private final MultiVendorDeviceCacheListener multiVendorDeviceCacheProxyListener;

  public NodeHierarchyCacheWrapper(final SdfConfigManager sdfConfigManager, final HierarchyCache hierarchyCache, final MultiVendorDeviceCache multiVendorDeviceCache) {
    // The dispatcher and both proxies are built before the proxies are registered below, so a
    // source that calls back during registration finds the dispatcher already set.
    this.listeners = EventDispatcher.makeDispatcher(HierarchyCacheListener.class);
    this.hierarchyCacheProxyListener = new HierarchyCacheProxyListener();
    this.multiVendorDeviceCacheProxyListener = new MultiVendorDeviceCacheProxyListener();

    checkNull(sdfConfigManager);
    checkNull(hierarchyCache);
    checkNull(multiVendorDeviceCache);

    this.sdfConfigManager = sdfConfigManager;
    this.hierarchyCache = hierarchyCache;
    this.hierarchyCache.addHierarchyCacheListener(this.hierarchyCacheProxyListener);
    this.multiVendorDeviceCache = multiVendorDeviceCache;
    this.multiVendorDeviceCache.addMultiVendorDeviceCacheListener(this.multiVendorDeviceCacheProxyListener);
  }

  @Override
  public void addHierarchyCacheListener(final HierarchyCacheListener listener) {
    checkNull(listener);
    this.listeners.addListener(listener);
  }

  @Override
  public void removeHierarchyCacheListener(final HierarchyCacheListener listener) {
    checkNull(listener);
    this.listeners.removeListener(listener);
  }

  public void addAsyncCacheListener(final AsyncCacheListener<DeviceSerial, ServerRouterNode> listener) {
    checkNull(listener);
    // The async listener is wrapped so it receives hierarchy events converted to AsyncCacheEvents.
    this.listeners.addListener(new HierarchyCacheAsyncCacheListenerAdapter(listener));
  }

  public void removeAsyncCacheListener(final AsyncCacheListener<DeviceSerial, ServerRouterNode> listener) {
    checkNull(listener);
    // A new adapter is built for removal; it equals the one added for the same listener because
    // adapter equality and hash depend only on the wrapped listener.
    this.listeners.removeListener(new HierarchyCacheAsyncCacheListenerAdapter(listener));
  }

  @Override
  public void fireState() {
    // Both sources are asked to re-fire; their events reach this wrapper's listeners through the
    // proxy listeners, multi-vendor ones after conversion.
    this.hierarchyCache.fireState();
    this.multiVendorDeviceCache.fireState();
  }

  @Override
  public void syncListeners() {
    // Forwarded to both sources, since this wrapper's listeners are fed by both.
    this.hierarchyCache.syncListeners();
    this.multiVendorDeviceCache.syncListeners();
  }

  @Override
  public ServerRouterNode getCachedValue(final DeviceSerial key) {
    // The multi-vendor lambda returns the ServerRouterNode half of the cached pair, or null when
    // no pair is cached; the hierarchy cache method reference is the other path handed to the
    // helper.
    return invokeKeyFunction(this.sdfConfigManager, key, k -> {
      final ImmutablePair<DeviceInfo, ServerRouterNode> value = this.multiVendorDeviceCache.getCachedValue(k);
      return value != null ? value.getSecond() : null;
    }, this.hierarchyCache::getCachedValue);
  }

  @Override
  public ServerRouterNode getCachedValue(final DeviceSerial key, final long maxAgeMillis) {
    // Same unwrapping as the untimed read, with maxAgeMillis passed through as t to the
    // multi-vendor lookup.
    return invokeKeyMaxAgeFunction(this.sdfConfigManager, key, maxAgeMillis, (k, t) -> {
      final ImmutablePair<DeviceInfo, ServerRouterNode> value = this.multiVendorDeviceCache.getCachedValue(k, t);
      return value != null ? value.getSecond() : null;
    }, this.hierarchyCache::getCachedValue);
  }

  @Override
  public ServerRouterNode getValue(final DeviceSerial key) throws AsyncCacheLoadException {
    // getValue may throw AsyncCacheLoadException, so the exception-propagating helper variant is
    // used; a null pair still yields null.
    return invokeKeyFunctionWithAsyncCacheLoadException(this.sdfConfigManager, key, k -> {
      final ImmutablePair<DeviceInfo, ServerRouterNode> value = this.multiVendorDeviceCache.getValue(k);
      return value != null ? value.getSecond() : null;
    }, this.hierarchyCache::getValue);
  }

  @Override
  public ServerRouterNode getValue(final DeviceSerial key, final long maxAgeMillis) throws AsyncCacheLoadException {
    return invokeKeyMaxAgeFunctionWithAsyncCacheLoadException(this.sdfConfigManager, key, maxAgeMillis, (k, t) -> {
      final ImmutablePair<DeviceInfo, ServerRouterNode> value = this.multiVendorDeviceCache.getValue(k, t);
      return value != null ? value.getSecond() : null;
    }, this.hierarchyCache::getValue);
  }

  @Override
  public ServerRouterNode loadValue(final DeviceSerial key) throws AsyncCacheLoadException {
    // Same shape as getValue, but the multi-vendor side is asked to load rather than read; a null
    // pair yields null.
    return invokeKeyFunctionWithAsyncCacheLoadException(this.sdfConfigManager, key, k -> {
      final ImmutablePair<DeviceInfo, ServerRouterNode> value = this.multiVendorDeviceCache.loadValue(k);
      return value != null ? value.getSecond() : null;
    }, this.hierarchyCache::loadValue);
  }

  @Override
  public void invalidateCachedValue(final DeviceSerial key) {
    // The key is null-checked here for both invalidation overloads, unlike the read, load and
    // reload methods, which make no check of their own.
    checkNull(key);
    invokeKeyConsumer(this.sdfConfigManager, key, this.multiVendorDeviceCache::invalidateCachedValue, this.hierarchyCache::invalidateCachedValue, true);
  }

  @Override
  public void invalidateCachedValue(final DeviceSerial key, final long invalidatedTimeMillis) {
    checkNull(key);
    invokeKeyMaxAgeConsumer(this.sdfConfigManager, key, invalidatedTimeMillis, this.multiVendorDeviceCache::invalidateCachedValue, this.hierarchyCache::invalidateCachedValue, true);
  }

  @Override
  public void loadCachedValue(final DeviceSerial key) {
    // Load and reload take only the key, so both sources' methods are passed as plain method
    // references.
    invokeKeyConsumer(this.sdfConfigManager, key, this.multiVendorDeviceCache::loadCachedValue, this.hierarchyCache::loadCachedValue, false);
  }

  @Override
  public void reloadCachedValue(final DeviceSerial key) {
    invokeKeyConsumer(this.sdfConfigManager, key, this.multiVendorDeviceCache::reloadCachedValue, this.hierarchyCache::reloadCachedValue, false);
  }

  @Override
  public void storeCachedValue(final DeviceSerial key, final ServerRouterNode value) {
    invokeKeyValueConsumer(this.sdfConfigManager, key, value, (k, v) -> {
      // The multi-vendor cache stores pairs, so the DeviceInfo already cached for the key is read
      // and reused; with no cached pair the entry gets a null DeviceInfo, e.g. storing node N for
      // an unseen serial stores (null, N).
      final ImmutablePair<DeviceInfo, ServerRouterNode> multiVendorDeviceCacheValue = this.multiVendorDeviceCache.getCachedValue(k);
      final DeviceInfo deviceInfo = multiVendorDeviceCacheValue != null ? multiVendorDeviceCacheValue.getFirst() : null;
      this.multiVendorDeviceCache.storeCachedValue(k, new ImmutablePair<>(deviceInfo, v));
    }, this.hierarchyCache::storeCachedValue);
  }

  @Override
  public void storeCachedValue(final DeviceSerial key, final ServerRouterNode value, final long loadedTimeMillis) {
    invokeKeyValueMaxAgeConsumer(this.sdfConfigManager, key, value, loadedTimeMillis,
        (k, v, t) -> {
          // The existing pair is read without a max age, and loadedTimeMillis, as t, is passed
          // only to the store.
          final ImmutablePair<DeviceInfo, ServerRouterNode> multiVendorDeviceCacheValue = this.multiVendorDeviceCache.getCachedValue(k);
          final DeviceInfo deviceInfo = multiVendorDeviceCacheValue != null ? multiVendorDeviceCacheValue.getFirst() : null;
          this.multiVendorDeviceCache.storeCachedValue(k, new ImmutablePair<>(deviceInfo, v), t);
        },
        this.hierarchyCache::storeCachedValue,
        false
    );
  }

  /**
   * Forwards hierarchy cache events to this wrapper's dispatcher unchanged.
   */
  private class HierarchyCacheProxyListener implements HierarchyCacheListener {

    @Override
    public void hierarchyCacheEvents(final List<HierarchyCacheEvent> events) {
      NodeHierarchyCacheWrapper.this.listeners.getDispatchingProxy().hierarchyCacheEvents(events);
    }
  }

  /**
   * Converts multi-vendor cache events into hierarchy events before dispatching them.
   */
  private class MultiVendorDeviceCacheProxyListener implements MultiVendorDeviceCacheListener {

    @Override
    public void multivendorDeviceCacheEvents(List<MultiVendorDeviceCacheEvent> events) {
      List<HierarchyCacheEvent> hierarchyCacheEvents;

      // A null or empty batch is still dispatched, as an empty list, so listeners are notified
      // either way.
      if (events != null && !events.isEmpty()) {
        hierarchyCacheEvents = events.stream()
            .map(event -> {
              final Type type;
              // Types map one to one by name; an unknown type throws and aborts conversion of the
              // whole batch, so nothing from it is dispatched.
              switch (event.getType()) {
                case LOAD_FAILED:
                  type = Type.LOAD_FAILED;
                  break;
                case LOADED_CHANGED:
                  type = Type.LOADED_CHANGED;
                  break;
                case LOADED_UNCHANGED:
                  type = Type.LOADED_UNCHANGED;
                  break;
                case INVALIDATED:
                  type = Type.INVALIDATED;
                  break;
                case VALID_EXISTING_ENTRY:
                  type = Type.VALID_EXISTING_ENTRY;
                  break;
                case INVALID_EXISTING_ENTRY:
                  type = Type.INVALID_EXISTING_ENTRY;
                  break;
                default:
                  throw new RuntimeException("unhandled event type: " + event.getType());
              }
              // The router node comes from the ServerRouterNode in the pair; the pair or the node
              // may be absent, giving null.
              final ServerRouterNode serverRouterNode = event.getCacheValue() != null ? event.getCacheValue().getSecond() : null;
              final RouterNode routerNode = serverRouterNode != null ? serverRouterNode.getRouterNode() : null;
              // Events without a router node are dropped unless they are INVALIDATED or
              // LOAD_FAILED, which keep a null node; e.g. a LOADED_CHANGED event whose pair is
              // (info, null) maps to null and is filtered out, while an INVALIDATED event with no
              // value is forwarded.
              if (routerNode != null || type == Type.INVALIDATED || type == Type.LOAD_FAILED) {
                return new HierarchyCacheEvent(type, event.getTimeMillis(), event.getDeviceSerial(), routerNode);
              } else {
                return null;
              }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
      } else {
        hierarchyCacheEvents = Collections.emptyList();
      }
      NodeHierarchyCacheWrapper.this.listeners.getDispatchingProxy().hierarchyCacheEvents(hierarchyCacheEvents);
    }
  }

  /**
   * Lets an AsyncCacheListener keyed by DeviceSerial sit in the hierarchy listener dispatcher.
   */
  private static class HierarchyCacheAsyncCacheListenerAdapter implements HierarchyCacheListener {

    private final AsyncCacheListener<DeviceSerial, ServerRouterNode> asyncCacheListener;

    public HierarchyCacheAsyncCacheListenerAdapter(final AsyncCacheListener<DeviceSerial, ServerRouterNode> asyncCacheListener) {
      checkNull(asyncCacheListener);
      this.asyncCacheListener = asyncCacheListener;
    }

    @Override
    public void hierarchyCacheEvents(List<HierarchyCacheEvent> events) {
      // An empty batch is not forwarded, so the async listener is called only when there is at
      // least one event.
      if (!events.isEmpty()) {
        final List<AsyncCacheEvent<DeviceSerial, ServerRouterNode>> asyncCacheEvents = new ArrayList<>(events.size());
        for (final HierarchyCacheEvent event : events) {
          final AsyncCacheEvent.Type type;
          // Same name-for-name type mapping as the multi-vendor proxy; an unknown type throws
          // before the async listener is called.
          switch (event.getType()) {
            case LOAD_FAILED:
              type = AsyncCacheEvent.Type.LOAD_FAILED;
              break;
            case LOADED_CHANGED:
              type = AsyncCacheEvent.Type.LOADED_CHANGED;
              break;
            case LOADED_UNCHANGED:
              type = AsyncCacheEvent.Type.LOADED_UNCHANGED;
              break;
            case INVALIDATED:
              type = AsyncCacheEvent.Type.INVALIDATED;
              break;
            case VALID_EXISTING_ENTRY:
              type = AsyncCacheEvent.Type.VALID_EXISTING_ENTRY;
              break;
            case INVALID_EXISTING_ENTRY:
              type = AsyncCacheEvent.Type.INVALID_EXISTING_ENTRY;
              break;
            default:
              throw new RuntimeException("unhandled event type: " + event.getType());
          }
          final RouterNode routerNode = event.getRouterNode();
          // raw event: the value carried is the RouterNode, not a ServerRouterNode
          asyncCacheEvents.add(new AsyncCacheEvent(type, event.getTimeMillis(), event.getDeviceSerial(), routerNode));
        }
        // The converted batch is delivered in one call, in input order.
        this.asyncCacheListener.asyncCacheEvents(asyncCacheEvents);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof HierarchyCacheAsyncCacheListenerAdapter)) {
        return false;
      }
      final HierarchyCacheAsyncCacheListenerAdapter other = (HierarchyCacheAsyncCacheListenerAdapter) o;
      // Equality and hash follow only the wrapped listener, so two adapters around one listener
      // are interchangeable, which removeAsyncCacheListener relies on.
      return asyncCacheListener.equals(other.asyncCacheListener);
    }

    @Override
    public int hashCode() {
      return asyncCacheListener.hashCode();
    }
  }
}
