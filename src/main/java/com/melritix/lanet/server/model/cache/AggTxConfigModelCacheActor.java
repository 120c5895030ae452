/*
 * Keeps an in-memory cache of device configuration models, keyed by device serial, inside one
 * actor. It answers ConfigModelCache calls that arrive as InvocationMsg, and it applies
 * AsyncCacheListener events that arrive the same way. Every write is accepted only when its
 * timestamp is strictly newer than the stored entry: local stores, invalidations, failed reloads
 * and incoming events alike. Each accepted change is announced to two listener sets held by child
 * EventDispatcherActors, once as an AsyncCacheEvent and once as the matching
 * ConfigModelCacheEvent. When the helper actor reports an added service, the actor asks the device
 * map actor for that node's devices and sends the service the cached entries for them. Cache
 * misses, stores and invalidations are passed on to the device's node service through base-class
 * helpers.
 */
package com.melritix.lanet.server.model.cache;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.clock.Clock;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AbstractAggTxActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Handler methods reply to callers through the base class's response helpers. So methods that
 * declare a return value return null and send the real result as a message.
 */
public final class AggTxConfigModelCacheActor extends AbstractAggTxActor {
    /**
     * Services reported by the helper actor; entries are removed here on ServiceRemovedMsg.
     */
    private final Set<ActorRef> services = new HashSet<>();
    /**
     * Answers LookupDevicesForNodeMsg; it is used only when a service is added.
     */
    private final ActorRef deviceMapActor;
    /**
     * Child dispatcher that fans AsyncCacheListener events out to its registered listeners; being
     * a child actor, it stops with this actor.
     */
    private final ActorRef asyncCacheListeners;
    private final ActorRef configModelCacheListeners;
    /**
     * Proxy that turns each AsyncCacheListener call into a message to asyncCacheListeners, so
     * firing events does not call listener code directly.
     */
    private final AsyncCacheListener<DeviceSerial, ConfigModel> asyncCacheListenersInvoker;
    private final ConfigModelCacheListener configModelCacheListenersInvoker;
    /**
     * Source of "now" for age checks and default timestamps; the four-argument props lets any
     * Clock be supplied.
     */
    private final Clock clock;
    /**
     * Latest known entry per device. A key may map to an invalid entry that still carries its last
     * value, and no code here removes entries.
     */
    private final Map<DeviceSerial, CacheEntry> cacheMap = new HashMap<>();

    private AggTxConfigModelCacheActor(ActorRef aggTxHelperActor, ActorRef deviceMapActor, ActorId serviceId, Clock clock) {
        super(aggTxHelperActor, serviceId);
        this.clock = clock;
        this.deviceMapActor = deviceMapActor;

        // The dispatchers must exist before the invokers below wrap them.
        asyncCacheListeners = getContext().actorOf(EventDispatcherActor.props(AsyncCacheListener.class));
        configModelCacheListeners = getContext().actorOf(EventDispatcherActor.props(ConfigModelCacheListener.class));

        asyncCacheListenersInvoker = AsyncInvocationSender.create(asyncCacheListeners, AsyncCacheListener.class);
        configModelCacheListenersInvoker = AsyncInvocationSender.create(configModelCacheListeners, ConfigModelCacheListener.class);

        // register ourselves as an actor service with the agg tx helper actor
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), serviceId));
    }

    /**
     * Uses the system clock.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorRef deviceMapActor, ActorId serviceId) {
        return props(aggTxHelperActor, deviceMapActor, serviceId, new SystemClock());
    }

    public static Props props(ActorRef aggTxHelperActor, ActorRef deviceMapActor, ActorId serviceId, Clock clock) {
        // The arguments are passed positionally to the private constructor, so their order and
        // types must match it.
        return Props.create(AggTxConfigModelCacheActor.class, aggTxHelperActor, deviceMapActor, serviceId, clock);
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        // An added service gets an AddRemoteListenerMsg carrying cache entries; which entries
        // depends on the device map's answer below.
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            final ActorRef service = addedMsg.getService();

            // look up the devices that belong to the added service's node
            int devicesForNodeMapMsgId = nextMsgId();
            DeviceNodeMapActor.LookupDevicesForNodeMsg devicesForNodeMapMsg = new DeviceNodeMapActor.LookupDevicesForNodeMsg(devicesForNodeMapMsgId, addedMsg.getNodeId());
            tell(deviceMapActor, devicesForNodeMapMsg);
            // The answer is handled after handleMsg has returned, so service is captured as a
            // final local for the callback.
            onResponseOrUnreachable(devicesForNodeMapMsgId, deviceMapActor, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    // With the device map unreachable the entries cannot be filtered by node, so
                    // every cached entry is sent, invalid ones included.
                    if (msg instanceof Unreachable) {
                        logger.error("Unable to lookup devices for node. " + deviceMapActor + " is unreachable." +
                                     " Attempting reload of all values");

                        // send a list of all cached entries to the service
                        tell(service, new AddRemoteListenerMsg(nextMsgId(), CollectionUtils.toImmutableList(cacheMap.values())));
                    } else if (msg instanceof DeviceNodeMapActor.LookupDevicesForNodeResultMsg) {
                        DeviceNodeMapActor.LookupDevicesForNodeResultMsg result = (DeviceNodeMapActor.LookupDevicesForNodeResultMsg) msg;
                        List<DeviceSerial> deviceSerials = result.getDeviceSerials();

                        // build the list of cache entries that the node is interested in
                        List<CacheEntry> cacheEntries = new ArrayList<>();
                        // Devices of the node with no cache entry are skipped, so the list may be
                        // empty; an empty list is still sent.
                        for (DeviceSerial serial : deviceSerials) {
                            CacheEntry entry = cacheMap.get(serial);
                            if (entry != null) {
                                cacheEntries.add(entry);
                            }
                        }

                        // send a list of all cached entries related to this node to the service
                        tell(service, new AddRemoteListenerMsg(nextMsgId(), CollectionUtils.toImmutableList(cacheEntries)));
                    }
                }
            });

            // Reports the message as handled before the device map has answered.
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef service = removedMsg.getService();
            // Removing a service that is not in the set changes nothing.
            services.remove(service);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Dispatches on the interface that declared the invoked method. AsyncCacheListener
            // calls are event deliveries that update the cache; any other method is treated as a
            // ConfigModelCache request.
            if (method.getDeclaringClass().equals(AsyncCacheListener.class)) {
                // A fresh handler per message; it keeps no state of its own and works on the
                // actor's fields.
                AsyncCacheListener<DeviceSerial, ConfigModel> handler = new AsyncCacheListenerInvocationHandlers();
                invocationMsg.getInvocation().invoke(handler);
            } else {
                // must be a ConfigModelCache
                ConfigModelCache handler = new ConfigModelCacheInvocationHandlers(getSender(), invocationMsg);
                // The sender and the message are captured so the handler's replies reach the
                // caller of this request.
                invocationMsg.getInvocation().invoke(handler);
            }

            return true;
        } else {
            // Unrecognised messages are left for the base class.
            return false;
        }
    }

    /**
     * Maps each AsyncCacheEvent type to the ConfigModelCacheEvent type of the same name, keeping
     * time, key and value. A type without a case here throws a RuntimeException.
     */
    private static ConfigModelCacheEvent getConfigModelCacheEvent(AsyncCacheEvent<DeviceSerial, ConfigModel> event) {
        ConfigModelCacheEvent.Type type;
        // convert the event type
        switch (event.getType()) {
            case LOAD_FAILED:
                type = ConfigModelCacheEvent.Type.LOAD_FAILED;
                break;
            case LOADED_CHANGED:
                type = ConfigModelCacheEvent.Type.LOADED_CHANGED;
                break;
            case LOADED_UNCHANGED:
                type = ConfigModelCacheEvent.Type.LOADED_UNCHANGED;
                break;
            case INVALIDATED:
                type = ConfigModelCacheEvent.Type.INVALIDATED;
                break;
            case VALID_EXISTING_ENTRY:
                type = ConfigModelCacheEvent.Type.VALID_EXISTING_ENTRY;
                break;
            case INVALID_EXISTING_ENTRY:
                type = ConfigModelCacheEvent.Type.INVALID_EXISTING_ENTRY;
                break;
            default:
                throw new RuntimeException("unhandled event type: " + event.getType());
        }
        return new ConfigModelCacheEvent(type, event.getTimeMillis(), event.getKey(), event.getValue());
    }

    /**
     * Immutable, serializable snapshot of one cache slot that can travel inside
     * AddRemoteListenerMsg. The value may be null, for example after invalidating a key that was
     * never loaded. The valid flag says whether the value may be served.
     */
    public static final class CacheEntry implements Serializable {
        private final DeviceSerial deviceSerial;
        private final ConfigModel value;
        /**
         * Time of the last accepted change; each update compares against it with a strict
         * less-than.
         */
        private final long timeMillis;
        private final boolean valid;

        public CacheEntry(DeviceSerial deviceSerial, ConfigModel value, long timeMillis, boolean valid) {
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }

            this.deviceSerial = deviceSerial;
            this.value = value;
            this.timeMillis = timeMillis;
            this.valid = valid;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public ConfigModel getValue() {
            return value;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Carries cache entries to a newly added service; a null list is rejected.
     */
    public static final class AddRemoteListenerMsg extends BasicRequestMsg {
        private final List<CacheEntry> cacheEntries;

        public AddRemoteListenerMsg(int msgId, List<CacheEntry> cacheEntries) {
            super(msgId);

            if (cacheEntries == null) {
                throw new IllegalArgumentException("cacheEntries is null");
            }

            this.cacheEntries = CollectionUtils.toImmutableList(cacheEntries);
        }

        public List<CacheEntry> getCacheEntries() {
            return cacheEntries;
        }
    }

    /**
     * Implements ConfigModelCache on the actor's state for a single request. Methods answer the
     * caller with respondWithSuccessResult, a failure message or the node service call, and their
     * declared return values are ignored.
     */
    private class ConfigModelCacheInvocationHandlers extends AbstractAggTxActor.AbstractAggTxInvocationHandlers implements ConfigModelCache {
        public ConfigModelCacheInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addConfigModelCacheListener(ConfigModelCacheListener listener) {
            // A new message id ties the dispatcher's reply to this request; the caller is answered
            // once the dispatcher responds or turns out to be unreachable.
            int msgId = nextMsgId();
            tell(configModelCacheListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, configModelCacheListeners, null);
        }

        @Override
        public void removeConfigModelCacheListener(ConfigModelCacheListener listener) {
            int msgId = nextMsgId();
            tell(configModelCacheListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, configModelCacheListeners, null);
        }

        /**
         * Same flow as the ConfigModelCacheListener methods, but against the AsyncCacheListener
         * dispatcher.
         */
        public void addAsyncCacheListener(AsyncCacheListener<DeviceSerial, ConfigModel> listener) {
            int msgId = nextMsgId();
            tell(asyncCacheListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, asyncCacheListeners, null);
        }

        public void removeAsyncCacheListener(AsyncCacheListener<DeviceSerial, ConfigModel> listener) {
            int msgId = nextMsgId();
            tell(asyncCacheListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, asyncCacheListeners, null);
        }

        /**
         * Replays the whole cache: each entry becomes a VALID_EXISTING_ENTRY or
         * INVALID_EXISTING_ENTRY event. Both event lists go to all registered listeners, not only
         * to the caller.
         */
        @Override
        public void fireState() {
            // With an empty cache no events are sent, but the caller still gets a success reply.
            if (!cacheMap.isEmpty()) {
                List<AsyncCacheEvent<DeviceSerial, ConfigModel>> asyncCacheEvents = new ArrayList<>();
                List<ConfigModelCacheEvent> configModelCacheEvents = new ArrayList<>();
                for (Map.Entry<DeviceSerial, CacheEntry> entry : cacheMap.entrySet()) {
                    CacheEntry cacheEntry = entry.getValue();
                    AsyncCacheEvent.Type type;
                    if (cacheEntry.isValid()) {
                        type = AsyncCacheEvent.Type.VALID_EXISTING_ENTRY;
                    } else {
                        type = AsyncCacheEvent.Type.INVALID_EXISTING_ENTRY;
                    }

                    // Events carry the entry's stored time and value, so an invalid entry still
                    // reports its last known model.
                    AsyncCacheEvent<DeviceSerial, ConfigModel> asyncCacheEvent = new AsyncCacheEvent<>(type, cacheEntry.getTimeMillis(), entry.getKey(), cacheEntry.getValue());
                    asyncCacheEvents.add(asyncCacheEvent);

                    // create the matching ConfigModelCacheEvent as well
                    configModelCacheEvents.add(getConfigModelCacheEvent(asyncCacheEvent));
                }
                asyncCacheListenersInvoker.asyncCacheEvents(asyncCacheEvents);
                configModelCacheListenersInvoker.configModelCacheEvents(configModelCacheEvents);
            }
            respondWithSuccessResult(null);
        }

        public void syncListeners() {
            // Replies with a success result whose value is a new UnsupportedOperationException; no
            // state changes.
            respondWithSuccessResult(new UnsupportedOperationException());
        }

        @Override
        public ConfigModel getCachedValue(DeviceSerial key) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // Invalid entries count as misses, so the reply is null both for an unknown key and
            // for an invalidated one.
            ConfigModel result = cacheEntry != null && cacheEntry.isValid() ? cacheEntry.getValue() : null;
            respondWithSuccessResult(result);
            // The real answer has already been sent as a message; this return value is discarded.
            return null;
        }

        @Override
        public ConfigModel getCachedValue(DeviceSerial key, long maxAgeMillis) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // An entry qualifies when its age is at most maxAgeMillis. Stored at 1000 with now at
            // 1500, a maxAgeMillis of 500 returns the value and 499 returns null.
            ConfigModel result = cacheEntry != null && cacheEntry.isValid() && clock.currentTimeMillis() - cacheEntry.getTimeMillis() <= maxAgeMillis ? cacheEntry.getValue() : null;
            respondWithSuccessResult(result);
            return null;
        }

        // The getValue methods respond with a valid cached value that is recent enough, otherwise forward the request to the node
        @Override
        public ConfigModel getValue(DeviceSerial key) throws AsyncCacheLoadException {
            // Long.MAX_VALUE lets any valid entry with a non-negative timestamp pass the age
            // check.
            return getValue(key, Long.MAX_VALUE);
        }

        @Override
        public ConfigModel getValue(final DeviceSerial key, long maxAgeMillis) throws AsyncCacheLoadException {
            // Now is read once, so the whole check uses one consistent time.
            long now = clock.currentTimeMillis();
            CacheEntry cacheEntry = cacheMap.get(key);
            if (cacheEntry != null && cacheEntry.isValid() && now - cacheEntry.getTimeMillis() <= maxAgeMillis) {
                respondWithSuccessResult(cacheEntry.getValue());
            } else {
                // A missing, invalid or too-old entry sends the request to the device's node
                // service. The fallback replies to the sender with an AsyncCacheLoadException
                // failure instead of a value. Neither path changes the cache here.
                invokeDeviceNodeServiceSyncOrElse(key, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        String errorMsg = "node service unavailable for device: " + key;
                        tell(sender, createFailureResultMsg(new AsyncCacheLoadException(errorMsg)));
                        return null;
                    }
                });
            }
            return null;
        }

        @Override
        public ConfigModel loadValue(final DeviceSerial key) throws AsyncCacheLoadException {
            // Always bypasses the local cache, even when a valid fresh entry exists.
            invokeDeviceNodeServiceSyncOrElse(key, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String errorMsg = "node service unavailable for device: " + key;
                    tell(sender, createFailureResultMsg(new AsyncCacheLoadException(errorMsg)));
                    return null;
                }
            });
            return null;
        }

        @Override
        public void invalidateCachedValue(DeviceSerial key) {
            invalidateCachedValue(key, clock.currentTimeMillis());
        }

        @Override
        public void invalidateCachedValue(DeviceSerial key, long invalidatedTimeMillis) {
            // invalidate value until loaded
            CacheEntry cacheEntry = cacheMap.get(key);
            // Only an invalidation newer than the stored entry is applied. An entry stamped 2000
            // ignores an invalidation at 2000 or 1500, but one at 2500 keeps the old value with
            // valid false and time 2500.
            if (cacheEntry == null || cacheEntry.getTimeMillis() < invalidatedTimeMillis) {
                ConfigModel oldValue = cacheEntry != null ? cacheEntry.getValue() : null;
                cacheMap.put(key, new CacheEntry(key, oldValue, invalidatedTimeMillis, false));

                // notify listeners
                AsyncCacheEvent<DeviceSerial, ConfigModel> asyncCacheEvent = new AsyncCacheEvent<>(AsyncCacheEvent.Type.INVALIDATED, invalidatedTimeMillis, key, oldValue);
                // Listeners hear of an invalidation only when the entry was replaced; a stale one
                // notifies nobody but is still forwarded below.
                asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));
                configModelCacheListenersInvoker.configModelCacheEvents(Arrays.asList(getConfigModelCacheEvent(asyncCacheEvent)));
            }

            // forward the request to the node
            invokeDeviceNodeServiceAsync(key);
        }

        @Override
        public void loadCachedValue(DeviceSerial key) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // A valid entry is enough regardless of its age; otherwise the call behaves exactly as
            // reloadCachedValue.
            if (cacheEntry != null && cacheEntry.isValid()) {
                respondWithSuccessResult(null);
            } else {
                reloadCachedValue(key);
            }
        }

        @Override
        public void reloadCachedValue(final DeviceSerial key) {
            // Captured before the node call, so a failure is stamped with the request time and
            // cannot overwrite a newer entry stored meanwhile.
            final long timeMillis = clock.currentTimeMillis();
            invokeDeviceNodeServiceSyncOrElse(key, new Callable<Void>() {
                @Override
                public Void call() {
                    // node service unavailable: mark the entry as failed to load
                    CacheEntry currentEntry = cacheMap.get(key);
                    // The same strict newer-than rule as every other write.
                    if (currentEntry == null || currentEntry.getTimeMillis() < timeMillis) {
                        ConfigModel currentValue = currentEntry != null ? currentEntry.getValue() : null;
                        // The previous value is kept but marked invalid, so getCachedValue returns
                        // null for this key until a later load.
                        cacheMap.put(key, new CacheEntry(key, currentValue, timeMillis, false));

                        // notify listeners
                        AsyncCacheEvent<DeviceSerial, ConfigModel> asyncCacheEvent = new AsyncCacheEvent<>(AsyncCacheEvent.Type.LOAD_FAILED, timeMillis, key, currentValue);
                        asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));
                        configModelCacheListenersInvoker.configModelCacheEvents(Arrays.asList(getConfigModelCacheEvent(asyncCacheEvent)));
                    }
                    // The caller gets a success reply even though the load failed. The failure
                    // shows up only as a LOAD_FAILED event, and only when the entry was older.
                    respondWithSuccessResult(null);
                    return null;
                }
            });
        }

        @Override
        public void storeCachedValue(DeviceSerial key, ConfigModel value) {
            storeCachedValue(key, value, clock.currentTimeMillis());
        }

        @Override
        public void storeCachedValue(DeviceSerial key, ConfigModel value, long loadedTimeMillis) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // A store is accepted only when strictly newer. A stale store changes nothing and
            // sends no events, but it is still forwarded below.
            if (cacheEntry == null || cacheEntry.getTimeMillis() < loadedTimeMillis) {
                ConfigModel oldValue = cacheEntry != null ? cacheEntry.getValue() : null;
                cacheMap.put(key, new CacheEntry(key, value, loadedTimeMillis, true));

                // notify listeners
                boolean changed = !Objects.equals(oldValue, value);
                // Compares against the previous value with equals, where either may be null.
                // Storing an equal model again yields LOADED_UNCHANGED; a different or first model
                // yields LOADED_CHANGED.
                AsyncCacheEvent.Type type = changed ? AsyncCacheEvent.Type.LOADED_CHANGED : AsyncCacheEvent.Type.LOADED_UNCHANGED;
                AsyncCacheEvent<DeviceSerial, ConfigModel> asyncCacheEvent = new AsyncCacheEvent<>(type, loadedTimeMillis, key, value);
                asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));
                configModelCacheListenersInvoker.configModelCacheEvents(Arrays.asList(getConfigModelCacheEvent(asyncCacheEvent)));
            }
            // Forwarded to the node service whether or not the local entry changed.
            invokeDeviceNodeServiceAsync(key);
        }
    }

    /**
     * Applies events delivered as AsyncCacheListener invocations to the cache and re-announces the
     * accepted ones to this actor's own listeners.
     */
    private class AsyncCacheListenerInvocationHandlers implements AsyncCacheListener<DeviceSerial, ConfigModel> {
        @Override
        public void asyncCacheEvents(List<AsyncCacheEvent<DeviceSerial, ConfigModel>> events) {
            // An empty batch is ignored. A non-empty batch always causes one send to each listener
            // set, even when every event was stale and both lists are empty.
            if (!events.isEmpty()) {
                List<AsyncCacheEvent<DeviceSerial, ConfigModel>> asyncCacheEvents = new ArrayList<>(events.size());
                List<ConfigModelCacheEvent> configModelCacheEvents = new ArrayList<>(events.size());

                for (AsyncCacheEvent<DeviceSerial, ConfigModel> event : events) {
                    // check if the event's time has passed the cache entry's time stamp
                    DeviceSerial key = event.getKey();
                    // Events for one key within a batch are checked in order, so a later event
                    // whose time is equal to or older than an earlier one in the same batch is
                    // dropped.
                    CacheEntry oldEntry = cacheMap.get(key);
                    if (oldEntry == null || oldEntry.getTimeMillis() < event.getTimeMillis()) {

                        AsyncCacheEvent.Type eventType;
                        boolean valid;

                        // handle the event type and cache entry
                        switch (event.getType()) {
                            // LOAD_FAILED and INVALIDATED keep their type. The entry becomes
                            // invalid but takes the event's value, which may differ from the old
                            // one.
                            case LOAD_FAILED:
                                eventType = event.getType();
                                valid = false;
                                break;
                            // Every valid kind is reclassified against the local previous value. A
                            // VALID_EXISTING_ENTRY with an equal model becomes LOADED_UNCHANGED;
                            // one with a different model becomes LOADED_CHANGED.
                            case LOADED_CHANGED:
                            case LOADED_UNCHANGED:
                            case VALID_EXISTING_ENTRY:
                                ConfigModel oldValue = oldEntry != null ? oldEntry.getValue() : null;
                                boolean changed = !Objects.equals(oldValue, event.getValue());
                                eventType = changed ? AsyncCacheEvent.Type.LOADED_CHANGED : AsyncCacheEvent.Type.LOADED_UNCHANGED;
                                valid = true;
                                break;
                            case INVALIDATED:
                                eventType = event.getType();
                                valid = false;
                                break;
                            // An invalid replayed entry is announced locally as INVALIDATED.
                            case INVALID_EXISTING_ENTRY:
                                eventType = AsyncCacheEvent.Type.INVALIDATED;
                                valid = false;
                                break;
                            default:
                                throw new RuntimeException("unhandled event type: " + event.getType());
                        }

                        // the event is newer, so replace the cache entry
                        cacheMap.put(key, new CacheEntry(event.getKey(), event.getValue(), event.getTimeMillis(), valid));

                        // The rewritten event keeps the incoming time, key and value; only its
                        // type may differ from the original.
                        AsyncCacheEvent<DeviceSerial, ConfigModel> asyncCacheEvent = new AsyncCacheEvent<>(eventType, event.getTimeMillis(), event.getKey(), event.getValue());
                        asyncCacheEvents.add(asyncCacheEvent);
                        configModelCacheEvents.add(getConfigModelCacheEvent(asyncCacheEvent));
                    }
                }

                // Both listener sets receive the accepted events in batch order.
                asyncCacheListenersInvoker.asyncCacheEvents(asyncCacheEvents);
                configModelCacheListenersInvoker.configModelCacheEvents(configModelCacheEvents);
            }
        }
    }
}
