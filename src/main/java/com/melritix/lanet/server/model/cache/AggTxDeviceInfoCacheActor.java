/*
 * Keeps an in-memory cache of device info keyed by device serial inside an actor, and serves cache
 * calls that arrive as invocation messages. Each stored entry carries a timestamp, and a write is
 * applied only when it is strictly newer than what is held. Accepted changes go out as event lists
 * to two groups of listeners through child dispatcher actors. When the helper actor reports a
 * newly added service, the actor asks the device map actor which devices belong to that service's
 * node and sends the service the matching entries. All state is touched only from message handling
 * and the reply callbacks it registers.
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
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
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

public final class AggTxDeviceInfoCacheActor extends AbstractAggTxActor {

    /**
     * Services known to this actor; entries are removed here when the helper reports a service
     * gone.
     */
    private final Set<ActorRef> services = new HashSet<>();

    /**
     * Child dispatcher actor for AsyncCacheListener listeners; listener add and remove requests
     * are sent to it.
     */
    private final ActorRef asyncCacheListeners;
    /**
     * Child dispatcher actor for DeviceInfoCacheListener listeners, kept apart from the async
     * group so each group gets its own event type.
     */
    private final ActorRef deviceInfoCacheListeners;
    private final ActorRef deviceMapActor;
    /**
     * Proxy bound to asyncCacheListeners; calling it hands an event list to that dispatcher as a
     * message instead of calling listeners directly.
     */
    private final AsyncCacheListener<DeviceSerial, DeviceInfo> asyncCacheListenersInvoker;
    private final DeviceInfoCacheListener deviceInfoCacheListenersInvoker;
    private final Clock clock;

    /**
     * At most one entry per serial, because each write replaces the previous entry; an entry may
     * be invalid yet still hold the last known value.
     */
    private final Map<DeviceSerial, CacheEntry> cacheMap = new HashMap<>();

    private AggTxDeviceInfoCacheActor(ActorRef aggTxHelperActor,
                                      ActorRef deviceMapActor,
                                      ActorId serviceId,
                                      Clock clock) {
        super(aggTxHelperActor, serviceId);

        this.clock = clock;
        this.deviceMapActor = deviceMapActor;

        // Both dispatchers are children of this actor, so the proxies below can be built right
        // after.
        this.asyncCacheListeners = getContext().actorOf(EventDispatcherActor.props(AsyncCacheListener.class));
        this.deviceInfoCacheListeners = getContext().actorOf(EventDispatcherActor.props(DeviceInfoCacheListener.class));

        this.asyncCacheListenersInvoker = AsyncInvocationSender.create(asyncCacheListeners, AsyncCacheListener.class);
        this.deviceInfoCacheListenersInvoker = AsyncInvocationSender.create(deviceInfoCacheListeners, DeviceInfoCacheListener.class);

        // Asks the helper to watch this service id; ServiceAddedMsg and ServiceRemovedMsg are then
        // handled in handleMsg.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), serviceId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorRef deviceMapActor, ActorId serviceId) {
        // Uses the system clock; the four-argument factory lets another Clock be supplied.
        return props(aggTxHelperActor, deviceMapActor, serviceId, new SystemClock());
    }

    public static Props props(ActorRef aggTxHelperActor,
                              ActorRef deviceMapActor,
                              ActorId serviceId,
                              Clock clock) {
        return Props.create(AggTxDeviceInfoCacheActor.class, aggTxHelperActor, deviceMapActor, serviceId, clock);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();

            // Look up the devices of the new service's node and send it the matching cache entries
            int devicesForNodeMapMsgId = nextMsgId();
            // The lookup is asynchronous: the callback below reads cacheMap when the reply
            // arrives, so it sends the entries as they are then, not as they were when the service
            // was added.
            DeviceNodeMapActor.LookupDevicesForNodeMsg devicesForNodeMapMsg =
                    new DeviceNodeMapActor.LookupDevicesForNodeMsg(devicesForNodeMapMsgId, addedMsg.getNodeId());
            tell(deviceMapActor, devicesForNodeMapMsg);
            onResponseOrUnreachable(devicesForNodeMapMsgId, deviceMapActor,
                    new MsgProcessor() {
                        @Override
                        public void process(final Object msg) throws Exception {
                            // If the device map actor cannot be reached, the node's devices are
                            // unknown, so the whole cache is sent instead of a subset.
                            if (msg instanceof Unreachable) {
                                logger.error("Unable to lookup devices for node. " + deviceMapActor +
                                        " is unreachable. Attempting reload of all values");

                                // Fall back to sending every cached entry
                                tell(service, new AddRemoteListenerMsg(nextMsgId(), CollectionUtils.toImmutableList(cacheMap.values())));
                            } else if (msg instanceof DeviceNodeMapActor.LookupDevicesForNodeResultMsg) {
                                DeviceNodeMapActor.LookupDevicesForNodeResultMsg result =
                                        (DeviceNodeMapActor.LookupDevicesForNodeResultMsg) msg;

                                List<DeviceSerial> deviceSerials = result.getDeviceSerials();

                                // Collect the device info values for the active devices connected to the node
                                List<CacheEntry> cacheEntries = new ArrayList<>();
                                // Serials with no entry are skipped, so a node with devices A, B
                                // and C where only B is cached yields a one-entry list; an empty
                                // list is still sent.
                                for (DeviceSerial serial : deviceSerials) {
                                    CacheEntry entry = cacheMap.get(serial);
                                    if (entry != null) {
                                        cacheEntries.add(entry);
                                    }
                                }

                                tell(service, new AddRemoteListenerMsg(nextMsgId(), CollectionUtils.toImmutableList(cacheEntries)));
                            }
                        }
                    }
            );
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef service = removedMsg.getService();
            services.remove(service);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // Calls on AsyncCacheListener carry events from a cache source and need no reply;
            // every other invocation is treated as a DeviceInfoCache call, which gets the sender
            // so it can answer.
            if (method.getDeclaringClass().equals(AsyncCacheListener.class)) {
                AsyncCacheListener<DeviceSerial, DeviceInfo> handler = new AsyncCacheListenerInvocationHandlers();
                invocationMsg.getInvocation().invoke(handler);
            } else {
                DeviceInfoCache handler = new DeviceInfoCacheInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps each AsyncCacheEvent type one to one onto the DeviceInfoCacheEvent type of the same
     * name, keeping time, key and value; a type not listed throws.
     */
    private static DeviceInfoCacheEvent getDeviceInfoCacheEvent(AsyncCacheEvent<DeviceSerial, DeviceInfo> event) {
        final DeviceInfoCacheEvent.Type type;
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
        return new DeviceInfoCacheEvent(type, event.getTimeMillis(), event.getKey(), event.getValue());
    }

    /**
     * Merges incoming events into cacheMap. Only events newer than the stored entry are kept and
     * forwarded, and their types are normalized before forwarding.
     */
    private class AsyncCacheListenerInvocationHandlers implements AsyncCacheListener<DeviceSerial, DeviceInfo> {

        @Override
        public void asyncCacheEvents(List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> events) {
            // An empty list is ignored entirely, but a non-empty list whose events are all stale
            // still sends two empty lists to the listeners.
            if (!events.isEmpty()) {
                List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> asyncCacheEvents = new ArrayList<>(events.size());
                List<DeviceInfoCacheEvent> deviceInfoCacheEvents = new ArrayList<>(events.size());
                for (AsyncCacheEvent<DeviceSerial, DeviceInfo> event : events) {
                    final DeviceSerial key = event.getKey();
                    CacheEntry oldEntry = cacheMap.get(key);
                    // Strictly newer wins: with an entry at 1000, an event at 1000 is dropped and
                    // one at 1001 is applied, so replayed or out-of-order events cannot overwrite
                    // fresher data.
                    if (oldEntry == null || oldEntry.getTimeMillis() < event.getTimeMillis()) {
                        final AsyncCacheEvent.Type eventType;
                        final boolean valid;
                        switch (event.getType()) {
                            case LOAD_FAILED:
                                eventType = event.getType();
                                valid = false;
                                break;
                            case LOADED_CHANGED:
                            case LOADED_UNCHANGED:
                            // Existing-entry events are treated as loads, and the change flag is
                            // recomputed against this cache's own value. For example, if A is held
                            // at 100 and VALID_EXISTING_ENTRY brings A at 200, A is stored as
                            // valid and forwarded as LOADED_UNCHANGED.
                            case VALID_EXISTING_ENTRY:
                                DeviceInfo oldValue = oldEntry != null ? oldEntry.getValue() : null;
                                boolean changed = !Objects.equals(oldValue, event.getValue());
                                eventType = changed ? AsyncCacheEvent.Type.LOADED_CHANGED : AsyncCacheEvent.Type.LOADED_UNCHANGED;
                                valid = true;
                                break;
                            case INVALIDATED:
                                eventType = event.getType();
                                valid = false;
                                break;
                            // An existing invalid entry from the source is forwarded as a plain
                            // invalidation, and the value it carries is stored with valid set to
                            // false.
                            case INVALID_EXISTING_ENTRY:
                                eventType = AsyncCacheEvent.Type.INVALIDATED;
                                valid = false;
                                break;
                            default:
                                throw new RuntimeException("unhandled event type: " + event.getType());
                        }
                        // The value is stored even for failed or invalidated events, so later
                        // readers can still see it while the valid flag keeps it from being
                        // returned as current.
                        cacheMap.put(key, new CacheEntry(event.getKey(), event.getValue(), event.getTimeMillis(), valid));
                        AsyncCacheEvent<DeviceSerial, DeviceInfo> asyncCacheEvent =
                                new AsyncCacheEvent<>(eventType, event.getTimeMillis(), event.getKey(), event.getValue());
                        asyncCacheEvents.add(asyncCacheEvent);
                        deviceInfoCacheEvents.add(getDeviceInfoCacheEvent(asyncCacheEvent));
                    }
                }
                // The async and device-info lists are built in step, so both listener groups see
                // the same events in the same order.
                asyncCacheListenersInvoker.asyncCacheEvents(asyncCacheEvents);
                deviceInfoCacheListenersInvoker.deviceInfoCacheEvents(deviceInfoCacheEvents);
            }
        }
    }

    /**
     * Serves DeviceInfoCache calls. Results go back to the original sender through
     * respondWithSuccessResult or a failure message, which is why the methods that return a value
     * return null.
     */
    private class DeviceInfoCacheInvocationHandlers extends AbstractAggTxInvocationHandlers implements DeviceInfoCache {

        public DeviceInfoCacheInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addDeviceInfoCacheListener(DeviceInfoCacheListener listener) {
            // The reply to the caller waits until the dispatcher answers or is found unreachable,
            // and it reports success in both cases.
            int msgId = nextMsgId();
            tell(deviceInfoCacheListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, deviceInfoCacheListeners, null);
        }

        @Override
        public void removeDeviceInfoCacheListener(DeviceInfoCacheListener listener) {
            int msgId = nextMsgId();
            tell(deviceInfoCacheListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, deviceInfoCacheListeners, null);
        }

        @Override
        public void addAsyncCacheListener(AsyncCacheListener<DeviceSerial, DeviceInfo> listener) {
            int msgId = nextMsgId();
            tell(asyncCacheListeners, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, asyncCacheListeners, null);
        }

        public void removeAsyncCacheListener(AsyncCacheListener<DeviceSerial, DeviceInfo> listener) {
            int msgId = nextMsgId();
            tell(asyncCacheListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, asyncCacheListeners, null);
        }

        @Override
        public void fireState() {
            // Replays the whole cache as existing-entry events, VALID_EXISTING_ENTRY or
            // INVALID_EXISTING_ENTRY by flag. An empty cache sends no events, and the caller gets
            // success either way.
            if (!cacheMap.isEmpty()) {
                List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> asyncCacheEvents = new ArrayList<>();
                List<DeviceInfoCacheEvent> deviceInfoCacheEvents = new ArrayList<>();
                for (Map.Entry<DeviceSerial, CacheEntry> entry : cacheMap.entrySet()) {
                    CacheEntry cacheEntry = entry.getValue();
                    AsyncCacheEvent.Type type = cacheEntry.isValid() ?
                            AsyncCacheEvent.Type.VALID_EXISTING_ENTRY :
                            AsyncCacheEvent.Type.INVALID_EXISTING_ENTRY;
                    AsyncCacheEvent<DeviceSerial, DeviceInfo> asyncCacheEvent =
                            new AsyncCacheEvent<>(type, cacheEntry.getTimeMillis(), entry.getKey(), cacheEntry.getValue());
                    asyncCacheEvents.add(asyncCacheEvent);
                    deviceInfoCacheEvents.add(getDeviceInfoCacheEvent(asyncCacheEvent));
                }
                asyncCacheListenersInvoker.asyncCacheEvents(asyncCacheEvents);
                deviceInfoCacheListenersInvoker.deviceInfoCacheEvents(deviceInfoCacheEvents);
            }
            respondWithSuccessResult(null);
        }

        @Override
        public void syncListeners() {
            respondWithSuccessResult(new UnsupportedOperationException());
        }

        @Override
        public DeviceInfo getCachedValue(DeviceSerial key) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // Invalid entries answer null just like missing ones, even though they may still hold
            // a value.
            DeviceInfo result = cacheEntry != null && cacheEntry.isValid() ? cacheEntry.getValue() : null;
            respondWithSuccessResult(result);
            return null;
        }

        @Override
        public DeviceInfo getCachedValue(DeviceSerial key, long maxAgeMillis) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // Age is measured with the actor's clock and the bound is inclusive: with now at 5000
            // and the entry at 4000, a maximum of 1000 returns the value and 999 returns null.
            DeviceInfo result = (cacheEntry != null && cacheEntry.isValid() &&
                    clock.currentTimeMillis() - cacheEntry.getTimeMillis() <= maxAgeMillis) ?
                    cacheEntry.getValue() : null;
            respondWithSuccessResult(result);
            return null;
        }

        @Override
        public DeviceInfo getValue(final DeviceSerial key) throws AsyncCacheLoadException {
            // An age limit of Long.MAX_VALUE, which a non-negative age can never exceed, so only a
            // missing or invalid entry leads to a node service call.
            return getValue(key, Long.MAX_VALUE);
        }

        @Override
        public DeviceInfo getValue(final DeviceSerial key, final long maxAgeMillis) throws AsyncCacheLoadException {
            long now = clock.currentTimeMillis();
            final CacheEntry cacheEntry = cacheMap.get(key);
            // The age check here is the inverse of getCachedValue's, so an entry exactly
            // maxAgeMillis old is still answered locally.
            if (cacheEntry == null || !cacheEntry.isValid() || now - cacheEntry.getTimeMillis() > maxAgeMillis) {
                // The device info is either unknown, invalid, or requires a refresh
                invokeDeviceNodeServiceSyncOrElse(key,
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // This callable is the only place in getValue that answers with a
                                // failure: an AsyncCacheLoadException naming the key.
                                String errorMsg = "node service unavailable for device: " + key;
                                tell(sender, createFailureResultMsg(new AsyncCacheLoadException(errorMsg)));
                                return null;
                            }
                        }
                );
            } else {
                // The device info is available and valid so get the value from the node's local cache
                respondWithSuccessResult(cacheEntry.getValue());
            }
            return null;
        }

        @Override
        public DeviceInfo loadValue(final DeviceSerial key) throws AsyncCacheLoadException {
            // Always goes to the node service, whatever the cache holds; the callable answers with
            // a load failure.
            invokeDeviceNodeServiceSyncOrElse(key,
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            String errorMsg = "node service unavailable for device: " + key;
                            tell(sender, createFailureResultMsg(new AsyncCacheLoadException(errorMsg)));
                            return null;
                        }
                    }
            );
            return null;
        }

        @Override
        public void invalidateCachedValue(DeviceSerial key) {
            invalidateCachedValue(key, clock.currentTimeMillis());
        }

        @Override
        public void invalidateCachedValue(DeviceSerial key, long invalidatedTimeMillis) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // As with events, the invalidation applies only when strictly newer than the stored
            // entry, and the old value is kept but marked invalid. The node service is called
            // either way.
            if (cacheEntry == null || cacheEntry.getTimeMillis() < invalidatedTimeMillis) {
                DeviceInfo oldValue = cacheEntry != null ? cacheEntry.getValue() : null;
                cacheMap.put(key, new CacheEntry(key, oldValue, invalidatedTimeMillis, false));

                AsyncCacheEvent<DeviceSerial, DeviceInfo> asyncCacheEvent = new AsyncCacheEvent<>(
                        AsyncCacheEvent.Type.INVALIDATED, invalidatedTimeMillis, key, oldValue);
                asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));

                deviceInfoCacheListenersInvoker.deviceInfoCacheEvents(Arrays.asList(getDeviceInfoCacheEvent(asyncCacheEvent)));
            }
            invokeDeviceNodeServiceAsync(key);
        }

        @Override
        public void loadCachedValue(DeviceSerial key) {
            // A valid entry is answered at once with success and no value, whatever its age;
            // otherwise the work goes to reloadCachedValue.
            CacheEntry cacheEntry = cacheMap.get(key);
            if (cacheEntry != null && cacheEntry.isValid()) {
                respondWithSuccessResult(null);
            } else {
                reloadCachedValue(key);
            }
        }

        @Override
        public void reloadCachedValue(final DeviceSerial key) {
            // The request time is taken before the call, so if the callable runs, it can tell
            // whether a newer entry arrived in the meantime.
            final long timeMillis = clock.currentTimeMillis();
            invokeDeviceNodeServiceSyncOrElse(key,
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            CacheEntry currentEntry = cacheMap.get(key);
                            // If the callable runs, it records a LOAD_FAILED invalid entry with
                            // the previous value, but only when nothing newer than the request
                            // time is stored. The caller still gets success.
                            if (currentEntry == null || currentEntry.getTimeMillis() < timeMillis) {
                                DeviceInfo currentValue = currentEntry != null ? currentEntry.getValue() : null;
                                cacheMap.put(key, new CacheEntry(key, currentValue, timeMillis, false));

                                AsyncCacheEvent<DeviceSerial, DeviceInfo> asyncCacheEvent = new AsyncCacheEvent<>(
                                        AsyncCacheEvent.Type.LOAD_FAILED, timeMillis, key, currentValue);
                                asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));

                                deviceInfoCacheListenersInvoker.deviceInfoCacheEvents(Arrays.asList(getDeviceInfoCacheEvent(asyncCacheEvent)));
                            }
                            respondWithSuccessResult(null);
                            return null;
                        }
                    }
            );
        }

        @Override
        public void storeCachedValue(DeviceSerial key, DeviceInfo value) {
            storeCachedValue(key, value, clock.currentTimeMillis());
        }

        @Override
        public void storeCachedValue(DeviceSerial key, DeviceInfo value, long loadedTimeMillis) {
            CacheEntry cacheEntry = cacheMap.get(key);
            // Same strictly-newer rule as elsewhere. The new value is stored as valid, and
            // LOADED_CHANGED or LOADED_UNCHANGED is chosen by comparing it with the old value
            // using Objects.equals, so storing null over null counts as unchanged.
            if (cacheEntry == null || cacheEntry.getTimeMillis() < loadedTimeMillis) {
                DeviceInfo oldValue = cacheEntry != null ? cacheEntry.getValue() : null;
                cacheMap.put(key, new CacheEntry(key, value, loadedTimeMillis, true));

                boolean changed = !Objects.equals(oldValue, value);
                AsyncCacheEvent.Type type = changed ?
                        AsyncCacheEvent.Type.LOADED_CHANGED :
                        AsyncCacheEvent.Type.LOADED_UNCHANGED;
                AsyncCacheEvent<DeviceSerial, DeviceInfo> asyncCacheEvent = new AsyncCacheEvent<>(
                        type, loadedTimeMillis, key, value);
                asyncCacheListenersInvoker.asyncCacheEvents(Arrays.asList(asyncCacheEvent));

                deviceInfoCacheListenersInvoker.deviceInfoCacheEvents(Arrays.asList(getDeviceInfoCacheEvent(asyncCacheEvent)));
            }
            // Runs even when the store was rejected as stale.
            invokeDeviceNodeServiceAsync(key);
        }
    }

    /**
     * One cached device record. It is serializable so it can travel inside AddRemoteListenerMsg;
     * the serial must not be null, but the value may be null, as after invalidating a key that was
     * never loaded.
     */
    public static final class CacheEntry implements Serializable {

        private final DeviceSerial deviceSerial;
        private final DeviceInfo value;
        /**
         * The time of the load, failure or invalidation that produced this entry; every later
         * write is checked against it.
         */
        private final long timeMillis;
        /**
         * False after a failed load or an invalidation. Reads treat a false entry as absent, while
         * fireState and the node snapshot still send it.
         */
        private final boolean valid;

        public CacheEntry(DeviceSerial deviceSerial, DeviceInfo value, long timeMillis, boolean valid) {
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

        public DeviceInfo getValue() {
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
     * Carries a snapshot of cache entries to a newly added service: the entries for its node's
     * devices, or all of them if the device map actor is unreachable.
     */
    public static final class AddRemoteListenerMsg extends BasicRequestMsg {

        private final List<CacheEntry> cacheEntries;

        public AddRemoteListenerMsg(int msgId, List<CacheEntry> cacheEntries) {
            super(msgId);

            // A null list is rejected but an empty one is allowed, since a node with no cached
            // devices still gets a message.
            if (cacheEntries == null) {
                throw new IllegalArgumentException("cacheEntries is null");
            }
            // Copied into an immutable list so the message cannot change after it is sent.
            this.cacheEntries = CollectionUtils.toImmutableList(cacheEntries);
        }

        public List<CacheEntry> getCacheEntries() {
            return cacheEntries;
        }
    }
}
