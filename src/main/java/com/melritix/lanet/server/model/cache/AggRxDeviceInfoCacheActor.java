/*
 * Actor that receives cache snapshots from remote AggTx actors, writes them into a delegate
 * DeviceInfoCache actor and relays the delegate's listener events to those remote actors. Calls to
 * the delegate go through a proxy that sends invocation messages. The delegate's events come back
 * to this actor as InvocationMsg, which is replayed on a local handler that fans the events out to
 * a proxy per remote listener. The listener map is read and changed only during message handling,
 * and an entry is removed through the onUnreachable callback.
 */
package com.melritix.lanet.server.model.cache;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Akka-enabled DeviceInfoCache wrapper, receiving aggregation cache data
 * and forwarding them to a delegate DeviceInfoCache.
 *
 * Listens to AsyncCacheListener events from the delegate DeviceInfoCache and fires
 * to listening AggTxDeviceInfoCacheActor actors.
 */
public class AggRxDeviceInfoCacheActor extends AbstractActor {
  private final ActorRef delegate;
  /**
   * Keyed by remote actor, so a repeated snapshot from the same sender replaces its proxy instead
   * of adding one. Insertion order fixes the order in which listeners receive each batch.
   */
  private final Map<ActorRef, AsyncCacheListener<DeviceSerial, DeviceInfo>> listeners = new LinkedHashMap<>();
  private final DeviceInfoCache delegateInvoker;

  private AggRxDeviceInfoCacheActor(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    this.delegate = delegate;
    this.delegateInvoker = proxySendingInvocations(delegate, DeviceInfoCache.class);

    // This self-targeted proxy subscribes to the delegate, so the delegate's AsyncCacheListener
    // calls arrive here as InvocationMsg.
    AsyncCacheListener<DeviceSerial, DeviceInfo> listener =
            proxySendingInvocationsToSelf(AsyncCacheListener.class);
    delegateInvoker.addAsyncCacheListener(listener);
  }


  /********************
   *   Public API     *
   ******************/

  public static Props props(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    return Props.create(AggRxDeviceInfoCacheActor.class, delegate);
  }


  /***********************
   *   AbstractActor API *
   ***********************/

  @Override
  protected boolean handleMsg(Object msg) throws Exception {
    if (msg instanceof AggTxDeviceInfoCacheActor.AddRemoteListenerMsg) {
      AggTxDeviceInfoCacheActor.AddRemoteListenerMsg addRemoteListenerMsg = (AggTxDeviceInfoCacheActor.AddRemoteListenerMsg) msg;
      // Valid entries are stored with their timestamp and invalid ones are invalidated, one proxy
      // call per entry, in list order.
      for (AggTxDeviceInfoCacheActor.CacheEntry cacheEntry : addRemoteListenerMsg.getCacheEntries()) {
        if (cacheEntry.isValid()) {
          delegateInvoker.storeCachedValue(cacheEntry.getDeviceSerial(), cacheEntry.getValue(), cacheEntry.getTimeMillis());
        } else {
          delegateInvoker.invalidateCachedValue(cacheEntry.getDeviceSerial(), cacheEntry.getTimeMillis());
        }
      }

      ActorRef listenerActorRef = getSender();
      // Events reach the remote actor through this proxy as invocation messages.
      AsyncCacheListener<DeviceSerial, DeviceInfo> listener =
              AsyncInvocationSender.builder(listenerActorRef, AsyncCacheListener.class).build();
      // When the sender becomes unreachable its entry is removed, so later batches are no longer
      // sent to it.
      onUnreachable(listenerActorRef, unreachableMsg -> listeners.remove(listenerActorRef));
      listeners.put(listenerActorRef, listener);

      // Issued after the per-entry calls through the same proxy, so the delegate processes the
      // snapshot before firing its state.
      delegateInvoker.fireState();
      return true;

    } else if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;

      if (invocationMsg.getMethod().getDeclaringClass().equals(AsyncCacheListener.class)) {
        // AsyncCacheListener -> forward to registered listeners
        AsyncCacheListener<DeviceSerial, DeviceInfo> handler = new AsyncCacheListenerInvocationHandlers();
        // Replays the delegate's listener call on a local handler rather than passing the message
        // on. Each remote listener then receives it through its own proxy.
        invocationMsg.getInvocation().invoke(handler);
      } else {
        // Forward everything else to delegate
        forward(delegate, invocationMsg);
      }
      return true;

    } else {
      return false;
    }
  }


  /*************************
   * AsyncCacheListener API *
   *************************/

  private class AsyncCacheListenerInvocationHandlers implements AsyncCacheListener<DeviceSerial, DeviceInfo> {
    @Override
    public void asyncCacheEvents(List<AsyncCacheEvent<DeviceSerial, DeviceInfo>> events) {
      // Empty batches are dropped here and never reach remote listeners.
      if (!events.isEmpty()) {
        // Iterates the live map, which is safe because this only runs inside handleMsg, where the
        // map is also changed.
        for (AsyncCacheListener<DeviceSerial, DeviceInfo> listener : listeners.values()) {
          listener.asyncCacheEvents(events);
        }
      }
    }
  }

}
