/*
 * Presents device info as one DeviceInfoCache backed by two stores: a plain DeviceInfo cache and a
 * multi-vendor cache whose values pair a DeviceInfo with a ServerRouterNode. Each cache operation
 * passes the config manager, the key and one lambda per store to a helper from
 * MultiVendorDeviceAsyncCacheUtils, and that helper chooses which store serves the call. Lambdas
 * aimed at the multi-vendor cache unwrap the pair on read and rebuild it on write. The constructor
 * registers proxy listeners on both stores, so their events, converted to DeviceInfoCacheEvent
 * where needed, reach listeners added to this wrapper through one shared dispatcher.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCache;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheEvent;
import com.melritix.lanet.commons.model.cache.MultiVendorDeviceCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyFunction;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyFunctionWithAsyncCacheLoadException;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeFunction;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyMaxAgeFunctionWithAsyncCacheLoadException;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyValueConsumer;
import static com.melritix.lanet.server.model.cache.MultiVendorDeviceAsyncCacheUtils.invokeKeyValueMaxAgeConsumer;

/**
 * Callers see only DeviceSerial keys and DeviceInfo values, so the ServerRouterNode half of a
 * multi-vendor entry is hidden on reads and kept intact on writes.
 */
public final class NodeDeviceInfoCacheWrapper implements DeviceInfoCache {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager sdfConfigManager;
    private final DeviceInfoCache deviceInfoCache;
    private final MultiVendorDeviceCache multiVendorDeviceCache;

    /**
     * Single dispatcher for all outside listeners; async listeners are stored here too, wrapped in
     * adapters.
     */
    private final EventDispatcher<DeviceInfoCacheListener> listeners = EventDispatcher.makeDispatcher(DeviceInfoCacheListener.class);
    /**
     * Kept in fields so the same proxy instances are registered in the constructor; they are inner
     * classes because they dispatch through the outer listeners field.
     */
    private final DeviceInfoCacheListener deviceInfoCacheProxyListener = new DeviceInfoCacheProxyListener();
    private final MultiVendorDeviceCacheListener multiVendorDeviceCacheProxyListener = new MultiVendorDeviceCacheProxyListener();

    /**
     * All three arguments are checked before any field is set, and the proxies are registered
     * last, after both caches are stored.
     */
    public NodeDeviceInfoCacheWrapper(final SdfConfigManager sdfConfigManager, final DeviceInfoCache deviceInfoCache,
                                      final MultiVendorDeviceCache multiVendorDeviceCache) {
        checkNull(sdfConfigManager);
        checkNull(deviceInfoCache);
        checkNull(multiVendorDeviceCache);
        this.sdfConfigManager = sdfConfigManager;
        this.deviceInfoCache = deviceInfoCache;
        this.multiVendorDeviceCache = multiVendorDeviceCache;
        this.deviceInfoCache.addDeviceInfoCacheListener(deviceInfoCacheProxyListener);
        this.multiVendorDeviceCache.addMultiVendorDeviceCacheListener(multiVendorDeviceCacheProxyListener);
    }

    @Override
    public void addDeviceInfoCacheListener(final DeviceInfoCacheListener listener) {
        checkNull(listener);
        listeners.addListener(listener);
    }

    @Override
    public void removeDeviceInfoCacheListener(final DeviceInfoCacheListener listener) {
        checkNull(listener);
        listeners.removeListener(listener);
    }

    /**
     * Wraps the async listener so it can share the DeviceInfoCacheListener dispatcher; the adapter
     * converts each event batch to AsyncCacheEvent.
     */
    @Override
    public void addAsyncCacheListener(final AsyncCacheListener<DeviceSerial, DeviceInfo> listener) {
        checkNull(listener);
        listeners.addListener(new DeviceInfoCacheAsyncCacheListenerAdapter(listener));
    }

    /**
     * Removal works with a fresh adapter because the adapter's equals and hashCode depend only on
     * the wrapped listener, so it matches the one created in addAsyncCacheListener.
     */
    public void removeAsyncCacheListener(final AsyncCacheListener<DeviceSerial, DeviceInfo> listener) {
        checkNull(listener);
        listeners.removeListener(new DeviceInfoCacheAsyncCacheListenerAdapter(listener));
    }

    /**
     * Asks both stores to fire their state; any events they emit come back through the proxy
     * listeners and are dispatched to this wrapper's listeners.
     */
    @Override
    public void fireState() {
        deviceInfoCache.fireState();
        multiVendorDeviceCache.fireState();
    }

    @Override
    public void syncListeners() {
        deviceInfoCache.syncListeners();
        multiVendorDeviceCache.syncListeners();
    }

    @Override
    public DeviceInfo getCachedValue(final DeviceSerial key) {
        // The first lambda reads the multi-vendor store and the method reference reads the plain
        // store; the helper decides, with the config manager, which one runs.
        return invokeKeyFunction(sdfConfigManager, key, k -> {
            final ImmutablePair<DeviceInfo, ServerRouterNode> value = multiVendorDeviceCache.getCachedValue(k);
            // Returns only the DeviceInfo half of the pair, and null when the multi-vendor store
            // has no entry for the key.
            return value != null ? value.getFirst() : null;
        }, deviceInfoCache::getCachedValue);
    }

    @Override
    public DeviceInfo getCachedValue(final DeviceSerial key, final long maxAgeMillis) {
        // Same unwrapping as the single-argument form, with maxAgeMillis forwarded to whichever
        // store is chosen.
        return invokeKeyMaxAgeFunction(sdfConfigManager, key, maxAgeMillis, (k, t) -> {
            final ImmutablePair<DeviceInfo, ServerRouterNode> value = multiVendorDeviceCache.getCachedValue(k, t);
            return value != null ? value.getFirst() : null;
        }, deviceInfoCache::getCachedValue);
    }

    @Override
    public DeviceInfo getValue(final DeviceSerial key) throws AsyncCacheLoadException {
        // Unlike getCachedValue, the chosen store may load the value, and an
        // AsyncCacheLoadException from it propagates to the caller.
        return invokeKeyFunctionWithAsyncCacheLoadException(sdfConfigManager, key, k -> {
            final ImmutablePair<DeviceInfo, ServerRouterNode> value = multiVendorDeviceCache.getValue(k);
            return value != null ? value.getFirst() : null;
        }, deviceInfoCache::getValue);
    }

    @Override
    public DeviceInfo getValue(final DeviceSerial key, final long maxAgeMillis) throws AsyncCacheLoadException {
        return invokeKeyMaxAgeFunctionWithAsyncCacheLoadException(sdfConfigManager, key, maxAgeMillis, (k, t) -> {
            final ImmutablePair<DeviceInfo, ServerRouterNode> value = multiVendorDeviceCache.getValue(k, t);
            return value != null ? value.getFirst() : null;
        }, deviceInfoCache::getValue);
    }

    @Override
    public DeviceInfo loadValue(final DeviceSerial key) throws AsyncCacheLoadException {
        // Same routing as getValue, but calls loadValue on the chosen store; a null pair from the
        // multi-vendor store becomes a null DeviceInfo.
        return invokeKeyFunctionWithAsyncCacheLoadException(sdfConfigManager, key, k -> {
            final ImmutablePair<DeviceInfo, ServerRouterNode> value = multiVendorDeviceCache.loadValue(k);
            return value != null ? value.getFirst() : null;
        }, deviceInfoCache::loadValue);
    }

    @Override
    public void invalidateCachedValue(final DeviceSerial key) {
        // The key is checked here before routing, whereas the load and store methods pass it to
        // the helper unchecked.
        checkNull(key);
        invokeKeyConsumer(sdfConfigManager, key, multiVendorDeviceCache::invalidateCachedValue,
                deviceInfoCache::invalidateCachedValue, true);
    }

    @Override
    public void invalidateCachedValue(final DeviceSerial key, final long invalidatedTimeMillis) {
        checkNull(key);
        // Passes the invalidation time and both invalidate methods with the same true flag as the
        // single-argument form.
        invokeKeyMaxAgeConsumer(sdfConfigManager, key, invalidatedTimeMillis,
                multiVendorDeviceCache::invalidateCachedValue, deviceInfoCache::invalidateCachedValue, true);
    }

    @Override
    public void loadCachedValue(final DeviceSerial key) {
        // Both loadCachedValue and reloadCachedValue pass false where the invalidate methods pass
        // true.
        invokeKeyConsumer(sdfConfigManager, key, multiVendorDeviceCache::loadCachedValue, deviceInfoCache::loadCachedValue,
                false);
    }

    @Override
    public void reloadCachedValue(final DeviceSerial key) {
        invokeKeyConsumer(sdfConfigManager, key, multiVendorDeviceCache::reloadCachedValue,
                deviceInfoCache::reloadCachedValue, false);
    }

    /**
     * Stores a DeviceInfo while preserving whatever router node the multi-vendor entry already
     * holds.
     */
    @Override
    public void storeCachedValue(final DeviceSerial key, final DeviceInfo value) {
        invokeKeyValueConsumer(sdfConfigManager, key, value, (k,v) -> {
            // Reads the current pair first so the ServerRouterNode survives the write; if the key
            // has no entry, the new pair carries a null node.
            final ImmutablePair<DeviceInfo, ServerRouterNode> multiVendorDeviceCacheValue = multiVendorDeviceCache.getCachedValue(k);
            final ServerRouterNode serverRouterNodeValue = multiVendorDeviceCacheValue != null ? multiVendorDeviceCacheValue.getSecond() : null;
            // For example, an entry (oldInfo, nodeA) stored with newInfo becomes (newInfo, nodeA),
            // and a missing entry becomes (newInfo, null).
            multiVendorDeviceCache.storeCachedValue(k, new ImmutablePair<>(v, serverRouterNodeValue));
        }, deviceInfoCache::storeCachedValue);
    }

    @Override
    public void storeCachedValue(final DeviceSerial key, final DeviceInfo value, final long loadedTimeMillis) {
        invokeKeyValueMaxAgeConsumer(sdfConfigManager, key, value, loadedTimeMillis, (k,v,t) -> {
            // The existing pair is read without a max age; only the write below gets
            // loadedTimeMillis.
            final ImmutablePair<DeviceInfo, ServerRouterNode> multiVendorDeviceCacheValue = multiVendorDeviceCache.getCachedValue(k);
            final ServerRouterNode serverRouterNodeValue = multiVendorDeviceCacheValue != null ? multiVendorDeviceCacheValue.getSecond() : null;
            multiVendorDeviceCache.storeCachedValue(k, new ImmutablePair<>(v, serverRouterNodeValue), t);
        }, deviceInfoCache::storeCachedValue, false);
    }

    /**
     * Forwards plain-cache event batches unchanged to every listener of this wrapper.
     */
    private class DeviceInfoCacheProxyListener implements DeviceInfoCacheListener {

        @Override
        public void deviceInfoCacheEvents(final List<DeviceInfoCacheEvent> events) {
            listeners.getDispatchingProxy().deviceInfoCacheEvents(events);
        }

    }

    /**
     * Converts multi-vendor event batches into DeviceInfoCacheEvent batches before dispatching
     * them to this wrapper's listeners.
     */
    private class MultiVendorDeviceCacheProxyListener implements MultiVendorDeviceCacheListener {

        @Override
        public void multivendorDeviceCacheEvents(final List<MultiVendorDeviceCacheEvent> events) {
            final List<DeviceInfoCacheEvent> deviceInfoCacheEvents;
            // A null or empty batch skips conversion, and an empty list is still dispatched.
            if (events != null && !events.isEmpty()) {
                deviceInfoCacheEvents =
                        events.stream().map(event -> {
                            final DeviceInfoCacheEvent.Type type;
                            // Maps each multi-vendor event type one to one onto the
                            // DeviceInfoCacheEvent type of the same name.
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
                                // A type not listed here throws while the stream runs, so that
                                // whole batch is never dispatched.
                                default:
                                    throw new RuntimeException("unhandled event type: "
                                            + event.getType());
                            }
                            // Takes the DeviceInfo half of the pair; a null pair and a pair with a
                            // null first element both give null.
                            final DeviceInfo deviceInfo = event.getCacheValue() != null ? event.getCacheValue().getFirst() : null;
                            // INVALIDATED and LOAD_FAILED events pass through with a null
                            // DeviceInfo, while other types without one are returned as null and
                            // removed by the nonNull filter.
                            if (deviceInfo == null
                                    && type != DeviceInfoCacheEvent.Type.INVALIDATED
                                    && type != DeviceInfoCacheEvent.Type.LOAD_FAILED) {
                                // ignore any events referencing missing DeviceInfo
                                return null;
                            }
                            return new DeviceInfoCacheEvent(type, event.getTimeMillis(), event.getDeviceSerial(),
                                                            deviceInfo);
                        }).filter(Objects::nonNull).collect(Collectors.toList());
            } else {
                deviceInfoCacheEvents = Collections.emptyList();
            }
            // The result can be shorter than the input batch, or empty, after the filter has
            // removed events.
            listeners.getDispatchingProxy().deviceInfoCacheEvents(deviceInfoCacheEvents);
        }

    }

    /**
     * Lets an AsyncCacheListener be registered on the DeviceInfoCacheListener dispatcher by
     * translating each event batch into AsyncCacheEvent form.
     */
    private static class DeviceInfoCacheAsyncCacheListenerAdapter implements DeviceInfoCacheListener {

        private final AsyncCacheListener<DeviceSerial, DeviceInfo> asyncCacheListener;

        public DeviceInfoCacheAsyncCacheListenerAdapter(final AsyncCacheListener<DeviceSerial, DeviceInfo> asyncCacheListener) {
            checkNull(asyncCacheListener);
            this.asyncCacheListener = asyncCacheListener;
        }

        @Override
        public void deviceInfoCacheEvents(final List<DeviceInfoCacheEvent> events) {
            final List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> asyncCacheEvents;
            // As in the multi-vendor proxy, a null or empty batch becomes an empty list that is
            // still delivered.
            if (events != null && !events.isEmpty()) {
                asyncCacheEvents =
                        events.stream().map(event -> {
                            final AsyncCacheEvent.Type type;
                            // Maps each DeviceInfoCacheEvent type to the AsyncCacheEvent type of
                            // the same name; an unlisted type throws and stops the batch.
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
                                    throw new RuntimeException("unhandled event type: "
                                            + event.getType());
                            }
                            // No events are filtered here, so a null DeviceInfo on an INVALIDATED
                            // or LOAD_FAILED event reaches the async listener as a null value.
                            return new AsyncCacheEvent<>(type, event.getTimeMillis(), event.getDeviceSerial(),
                                                         event.getDeviceInfo());
                        }).collect(Collectors.toList());
            } else {
                asyncCacheEvents = Collections.emptyList();
            }
            asyncCacheListener.asyncCacheEvents(asyncCacheEvents);
        }

        /**
         * Two adapters are equal when their wrapped listeners are equal, which is what lets
         * removeAsyncCacheListener find the registered adapter.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            final DeviceInfoCacheAsyncCacheListenerAdapter that = (DeviceInfoCacheAsyncCacheListenerAdapter) o;
            return asyncCacheListener.equals(that.asyncCacheListener);
        }

        @Override
        public int hashCode() {
            // Matches equals, so hash-based lookups in the dispatcher treat adapters around the
            // same listener as one.
            return asyncCacheListener.hashCode();
        }
    }

}
