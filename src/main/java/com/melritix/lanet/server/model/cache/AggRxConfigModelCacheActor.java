/*
 * Actor that receives cache snapshots from remote AggTx actors and feeds them into a delegate
 * ConfigModelCache actor. It also relays the delegate's listener callbacks back to every remote
 * actor that has sent a snapshot. The delegate is reached only through messages: InvocationMsg
 * objects built from reflected Method handles, or a proxy that turns ConfigModelCache calls into
 * such messages. The listener set is touched only in handleMsg, so it is confined to the actor's
 * message processing. Sender actors are dropped from the set when an Unreachable message names
 * them.
 */
package com.melritix.lanet.server.model.cache;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.AsyncCache;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Akka-enabled ConfigModelCache wrapper, receiving aggregation cache data
 * and forwarding them to a delegate ConfigModelCache.
 *
 * Listens to AsyncCacheListener events from the delegate ConfigModelCache and fires
 * to listening AggTxConfigModelCacheActor actors.
 */
public final class AggRxConfigModelCacheActor extends AbstractActor {
  /**
   * Method handles are resolved once per class load and reused to build InvocationMsg objects for
   * the delegate.
   */
  private static final Method ADD_LISTENER_METHOD =
          InvocationUtils.getDeclaredMethod(AsyncCache.class, "addAsyncCacheListener", AsyncCacheListener.class);
  private static final Method FIRE_STATE_METHOD =
          InvocationUtils.getDeclaredMethod(AsyncCache.class, "fireState");


  private final ActorRef delegate;
  /**
   * A HashSet, so repeated snapshot messages from the same sender keep a single entry and a single
   * copy of each callback.
   */
  private final Set<ActorRef> listeners = new HashSet<>();
  /**
   * Each call on this proxy becomes a message to the delegate rather than a direct call.
   */
  private final ConfigModelCache delegateInvoker;


  private AggRxConfigModelCacheActor(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    this.delegate = delegate;

    // A proxy whose method calls come back to this actor as InvocationMsg. Subscribing it to the
    // delegate makes the delegate's events arrive in handleMsg.
    AsyncCacheListener<DeviceSerial, ConfigModel> listener =
            AsyncInvocationSender.create(getSelf(), AsyncCacheListener.class);
    tell(delegate, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[]{listener}));

    delegateInvoker = AsyncInvocationSender.create(delegate, ConfigModelCache.class);
  }


  /********************
   *   Public API     *
   ******************/

  public static Props props(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    return Props.create(AggRxConfigModelCacheActor.class, delegate);
  }


  /***********************
   *   AbstractActor API *
   ***********************/

  @Override
  protected boolean handleMsg(Object msg) throws Exception {
    if (msg instanceof AggTxConfigModelCacheActor.AddRemoteListenerMsg) {
      AggTxConfigModelCacheActor.AddRemoteListenerMsg addRemoteListenerMsg = (AggTxConfigModelCacheActor.AddRemoteListenerMsg) msg;
      // Each entry is applied with its own timestamp, as a store when valid and as an invalidation
      // when not.
      for (AggTxConfigModelCacheActor.CacheEntry cacheEntry : addRemoteListenerMsg.getCacheEntries()) {
        if (cacheEntry.isValid()) {
          delegateInvoker.storeCachedValue(cacheEntry.getDeviceSerial(), cacheEntry.getValue(), cacheEntry.getTimeMillis());
        } else {
          delegateInvoker.invalidateCachedValue(cacheEntry.getDeviceSerial(), cacheEntry.getTimeMillis());
        }
      }

      ActorRef listener = getSender();
      // Registers for reachability so that an Unreachable message later removes this listener.
      watchReachable(listener, true);
      listeners.add(listener);

      // Sent after the store and invalidate messages above, so the delegate queues it behind them.
      // The state it fires then includes the entries just received.
      tell(delegate, new InvocationMsg(nextMsgId(), FIRE_STATE_METHOD, new Object[0]));
      return true;

    } else if (msg instanceof Unreachable) {
      ActorRef actorRef = ((Unreachable) msg).actorRef();
      listeners.remove(actorRef);
      return true;

    } else if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;

      // Listener callbacks come from the delegate's subscription made in the constructor. Anything
      // else is treated as a cache call meant for the delegate.
      if (invocationMsg.getMethod().getDeclaringClass().equals(AsyncCacheListener.class)) {
        // AsyncCacheListener -> forward to registered listeners
        for (ActorRef listener : listeners) {
          tell(listener, invocationMsg);
        }
      } else {
        // Forward everything else to delegate
        forward(delegate, invocationMsg);
      }
      return true;

    } else {
      // Unmatched messages are reported as unhandled to AbstractActor.
      return false;
    }
  }

}
