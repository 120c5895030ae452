/*
 * Keeps a registry mapping non-null keys to actor references and publishes changes to two kinds of
 * watchers: key watchers, who get RegistrationAddedMsg and RegistrationRemovedMsg events for the
 * keys they watch, and registry watchers, who get a snapshot on subscribing and then the events
 * for every key. Add and remove requests keep the forward map and a reverse map of keys per actor
 * in step, and sendEvent is the one path by which change events fan out. Registered actors and
 * watchers are watched for reachability; an Unreachable notice removes every key the actor held,
 * sending the same events as explicit removals, and drops it from both watcher sets.
 */
package com.melritix.lanet.server.akka.util;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class RegistryActor extends AbstractActor
{
   private RegistryActor() { }

   public static Props props()
   {
      return Props.create(RegistryActor.class);
   }

   @Override
   protected boolean handleMsg(Object msg) throws Exception
   {
      if (msg instanceof Unreachable) {
         Unreachable unreachableMsg = (Unreachable) msg;
         ActorRef actorRef = unreachableMsg.actorRef();
         // Dropping the actor from both watcher sets first means the events below are not sent to
         // it; its entries in the per-key watcher sets stay until sendEvent prunes them.
         allKeyWatchers.remove(actorRef);
         registryWatchers.remove(actorRef);

         // The reverse map yields every key this actor held, so each is unregistered without
         // scanning actorMap; it is null when the actor holds no registration.
         Set<Object> keys = actorKeysMap.remove(actorRef);
         if (keys != null) {
            for (Object key : keys) {
               actorMap.remove(key);
               Set<ActorRef> watchers = keyWatchersMap.get(key);
               sendEvent(new RegistrationRemovedMsg(nextMsgId(), key, actorRef), watchers);
            }
         }

         return true;
      }

      if (msg instanceof AddRegistrationMsg) {
         AddRegistrationMsg registerMsg = (AddRegistrationMsg) msg;
         Object key = registerMsg.getKey();
         ActorRef actorRef = registerMsg.getActorRef();

         // collect watchers
         Set<ActorRef> watchers = keyWatchersMap.get(key);

         // check existence
         ActorRef oldRef = actorMap.remove(key);
         // Replacing a key first unregisters its old actor, so watchers see a remove before the
         // add. Example: with K registered to A, adding K to B sends RegistrationRemovedMsg(K, A)
         // then RegistrationAddedMsg(K, B), and A's reverse entry is dropped if K was its only
         // key; re-adding K to A also sends a remove and then an add.
         if (oldRef != null) {
            Set<Object> keys = actorKeysMap.get(oldRef);
            keys.remove(key);
            // Empty key sets are never left in the reverse map, so an actor has an entry there
            // only while it holds at least one key.
            if (keys.isEmpty()) {
               actorKeysMap.remove(oldRef);
            }

             sendEvent(new RegistrationRemovedMsg(nextMsgId(), key, oldRef), watchers);
         }

         // put in map
         actorMap.put(key, actorRef);

         // put in reverse maps
         Set<Object> keys = actorKeysMap.get(actorRef);
         if (keys == null) {
            keys = new HashSet<>();
            actorKeysMap.put(actorRef, keys);
         }

         keys.add(key);

          // Every add, repeated or not, registers the reachability watch again, and the ack is
          // sent only after both events.
          sendEvent(new RegistrationAddedMsg(nextMsgId(), key, actorRef), watchers);
          watchReachable(actorRef, true);
          ack(registerMsg);
          return true;
      }

      if (msg instanceof RemoveRegistrationMsg) {
         RemoveRegistrationMsg unregisterMsg = (RemoveRegistrationMsg) msg;
         Object key = unregisterMsg.getKey();
         ActorRef oldRef = actorMap.remove(key);
         // Removing an unknown key changes nothing and sends no event, but the request is still
         // acked.
         if (oldRef != null) {
            Set<Object> keys = actorKeysMap.get(oldRef);
            keys.remove(key);
            if (keys.isEmpty()) {
               actorKeysMap.remove(oldRef);
            }

            Set<ActorRef> watchers = keyWatchersMap.get(key);
            sendEvent(new RegistrationRemovedMsg(nextMsgId(), key, oldRef), watchers);
         }

         ack(unregisterMsg);
         return true;
      }

      if (msg instanceof LookupRegistrationMsg) {
         LookupRegistrationMsg lookupMsg = (LookupRegistrationMsg) msg;
         Object key = lookupMsg.getKey();
         ActorRef actorRef = actorMap.get(key);
         // The result echoes the key and carries null when the key is not registered.
         respond(new LookupRegistrationResultMsg(nextMsgId(), lookupMsg.getMsgId(), key, actorRef));
         return true;
      }

      if (msg instanceof WatchRegistrationMsg) {
         WatchRegistrationMsg watchMsg = (WatchRegistrationMsg) msg;
         Object key = watchMsg.getKey();
         ActorRef watcher = getSender();
         // A watcher joins allKeyWatchers, and is watched for reachability, only on its first key.
         // A repeated watch of the same key by a reachable sender only acks.
         Set<ActorRef> watchers = keyWatchersMap.get(key);
         // The per-key watcher set is created on demand and is removed again only by an unwatch
         // that empties it.
         if (watchers == null) {
            watchers = new HashSet<>();
            keyWatchersMap.put(key, watchers);
         }

         ActorRef actorRef = null;
         // The second test covers a sender still in this key's set but dropped from allKeyWatchers
         // as unreachable. Example: W watches K, becomes unreachable, then watches K again; add
         // returns false, contains returns false, so W is re-added, watched again and sent the
         // current registration.
         if (watchers.add(watcher) || !allKeyWatchers.contains(watcher)) {
            if (allKeyWatchers.add(watcher)) {
               watchReachable(watcher, true);
            }

            actorRef = actorMap.get(key);
         }

         // The ack goes out before the current registration, and no event follows when the key has
         // none.
         ack(watchMsg);

         if (actorRef != null) {
            tell(watcher, new RegistrationAddedMsg(nextMsgId(), key, actorRef));
         }

         return true;
      }

      if (msg instanceof UnwatchRegistrationMsg) {
         UnwatchRegistrationMsg unwatchMsg = (UnwatchRegistrationMsg) msg;
         Object key = unwatchMsg.getKey();
         ActorRef watcher = getSender();
         Set<ActorRef> watchers = keyWatchersMap.get(key);
         ActorRef actorRef = null;
         // Unwatching a key leaves the sender in allKeyWatchers; only an Unreachable notice
         // removes it from there.
         if (watchers != null && watchers.remove(watcher)) {
            if (watchers.isEmpty()) {
               keyWatchersMap.remove(key);
            }

            actorRef = actorMap.get(key);
         }

         ack(unwatchMsg);

         // A former watcher of a registered key gets a RegistrationRemovedMsg so it stops treating
         // the key as registered.
         if (actorRef != null) {
            tell(watcher, new RegistrationRemovedMsg(nextMsgId(), key, actorRef));
         }

         return true;
      }

      if (msg instanceof WatchRegistryMsg) {
         WatchRegistryMsg watchMsg = (WatchRegistryMsg) msg;
         ActorRef watcher = getSender();
         // A first subscription gets the whole registry as a RegistryStateMsg whose request id is
         // the watch message's id; that reply stands in for the ack, and a repeated watch gets no
         // reply at all.
         if (registryWatchers.add(watcher)) {
            watchReachable(watcher, true);
            tell(watcher, new RegistryStateMsg(nextMsgId(), watchMsg.getMsgId(), CollectionUtils.toImmutableMap(actorMap)));
         }

         return true;
      }

      if (msg instanceof UnwatchRegistryMsg) {
         UnwatchRegistryMsg unwatchMsg = (UnwatchRegistryMsg) msg;
         ActorRef watcher = getSender();
         // Unwatching when not subscribed still acks, and no closing event is sent.
         registryWatchers.remove(watcher);
         ack(unwatchMsg);
         return true;
      }

      if (msg instanceof GetKeyValuesMsg) {
         GetKeyValuesMsg msgRequest = (GetKeyValuesMsg) msg;
         // The response exposes only the keys of the current registrations.
         respond(new GetKeyValuesResponseMsg(nextMsgId(), msgRequest.getMsgId(), actorMap));
         return true;
      }

      return false;
   }

   /**
    * Sends the event to all registry watchers and, when the key has a watcher set, to those of its
    * members still in allKeyWatchers. Each caller looks up keyWatchersMap for its key itself, and
    * null means the key has no watchers.
    */
   private void sendEvent(Object event, Set<ActorRef> keyWatchers)
   {
      if (event == null) {
         throw new IllegalArgumentException("event is null");
      }

      for (ActorRef watcher : registryWatchers) {
         tell(watcher, event);
      }

      if (keyWatchers != null) {
         // key watchers that are no longer reachable are dropped lazily here
         for (Iterator<ActorRef> iter = keyWatchers.iterator(); iter.hasNext();) {
            ActorRef watcher = iter.next();

            if (allKeyWatchers.contains(watcher)) {
               tell(watcher, event);
            } else {
               iter.remove();
            }
         }
      }
   }

   /**
    * actorMap and actorKeysMap are inverse views: key K maps to actor A exactly when K is in A's
    * key set, and no set in actorKeysMap is empty.
    */
   private final Map<Object, ActorRef> actorMap = new HashMap<>();
   private final Map<ActorRef, Set<Object>> actorKeysMap = new HashMap<>();
   /**
    * Per-key sets may still hold actors that became unreachable; allKeyWatchers decides which key
    * watchers are live.
    */
   private final Map<Object, Set<ActorRef>> keyWatchersMap = new HashMap<>();
   private final Set<ActorRef> registryWatchers = new HashSet<>();
   private final Set<ActorRef> allKeyWatchers = new HashSet<>();

   /**
    * Both key and actor are checked non-null here, so the RegistrationRemovedMsg events built from
    * stored entries always pass their own null checks.
    */
   public static final class AddRegistrationMsg extends BasicRequestMsg
   {
      public AddRegistrationMsg(int msgId, Object key, ActorRef actorRef)
      {
         super(msgId);
         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         if (actorRef == null) {
            throw new IllegalArgumentException("actorRef is null");
         }

         this.key = key;
         this.actorRef = actorRef;
      }

      public Object getKey()
      {
         return key;
      }

      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final Object key;
      private final ActorRef actorRef;
   }

   public static final class RemoveRegistrationMsg extends BasicRequestMsg
   {
      public RemoveRegistrationMsg(int msgId, Object key)
      {
         super(msgId);
         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         this.key = key;
      }

      public Object getKey()
      {
         return key;
      }

      private final Object key;
   }

   public static final class LookupRegistrationMsg extends BasicRequestMsg
   {
      public LookupRegistrationMsg(int msgId, Object key)
      {
         super(msgId);
         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         this.key = key;
      }

      public Object getKey()
      {
         return key;
      }

      private final Object key;
   }

   public static final class LookupRegistrationResultMsg extends BasicResponseMsg
   {
      /**
       * Package-private, so only this package builds results; the actor may be null here, unlike
       * in the event messages.
       */
      LookupRegistrationResultMsg(int msgId, int requestId, Object key, ActorRef actorRef)
      {
         super(msgId, requestId);

         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         this.key = key;
         this.actorRef = actorRef;
      }

      /**
       * @return key
       */
      public Object getKey()
      {
         return key;
      }

      /**
       * @return actor reference or <code>null</code> if the key is unknown
       */
      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final Object key;
      private final ActorRef actorRef;
   }

   public static final class WatchRegistrationMsg extends BasicRequestMsg
   {
      /**
       * The constructor is package-private, so watch requests can only be created inside this
       * package.
       */
      WatchRegistrationMsg(int msgId, Object key)
      {
         super(msgId);
         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }
         this.key = key;
      }

      public Object getKey()
      {
         return key;
      }

      private final Object key;
   }

   public static final class UnwatchRegistrationMsg extends BasicRequestMsg
   {
      /**
       * Package-private like the watch request, so unwatch requests are also created only inside
       * this package.
       */
      UnwatchRegistrationMsg(int msgId, Object key)
      {
         super(msgId);
         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }
         this.key = key;
      }

      public Object getKey()
      {
         return key;
      }

      private final Object key;
   }

   public static final class WatchRegistryMsg extends BasicRequestMsg
   {
      public WatchRegistryMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class UnwatchRegistryMsg extends BasicRequestMsg
   {
      public UnwatchRegistryMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class RegistryStateMsg extends BasicResponseMsg
   {
      /**
       * Sent as the reply to WatchRegistryMsg, with requestId tying the snapshot to that request.
       */
      RegistryStateMsg(int msgId, int requestId, Map<Object, ActorRef> actorMap)
      {
         super(msgId, requestId);
         if (actorMap == null) {
            throw new IllegalArgumentException("actorMap is null");
         }
         this.actorMap = CollectionUtils.toImmutableMap(actorMap);
      }

      /**
       * @return immutable actor map
       */
      public ImmutableMap<Object, ActorRef> getActorMap()
      {
         return actorMap;
      }

      private final ImmutableMap<Object, ActorRef> actorMap;
   }

   public static final class RegistrationAddedMsg extends BasicEventMsg
   {
      /**
       * Sent both on registration and as the initial state to a new key watcher, so a receiver
       * cannot tell the two apart by type.
       */
      RegistrationAddedMsg(int msgId, Object key, ActorRef actorRef)
      {
         super(msgId);

         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         if (actorRef == null) {
            throw new IllegalArgumentException("actorRef is null");
         }

         this.key = key;
         this.actorRef = actorRef;
      }

      /**
       * @return key
       */
      public Object getKey()
      {
         return key;
      }

      /**
       * @return actor reference
       */
      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final Object key;
      private final ActorRef actorRef;
   }

   public static final class RegistrationRemovedMsg extends BasicEventMsg
   {
      /**
       * Sent on explicit removal, on replacement of a key, when the registered actor becomes
       * unreachable, and to a watcher that unwatches a registered key.
       */
      public RegistrationRemovedMsg(int msgId, Object key, ActorRef actorRef)
      {
         super(msgId);

         if (key == null) {
            throw new IllegalArgumentException("key is null");
         }

         if (actorRef == null) {
            throw new IllegalArgumentException("actorRef is null");
         }

         this.key = key;
         this.actorRef = actorRef;
      }

      /**
       * @return key
       */
      public Object getKey()
      {
         return key;
      }

      /**
       * @return actor reference
       */
      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final Object key;
      private final ActorRef actorRef;
   }

   /**
    * The class itself is package-private, so only this package can request the key listing.
    */
   static final class GetKeyValuesMsg extends BasicRequestMsg
   {
      GetKeyValuesMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class GetKeyValuesResponseMsg extends BasicResponseMsg
   {
      GetKeyValuesResponseMsg(int msgId, int requestId, Map<Object, ActorRef> actorMap)
      {
         super(msgId, requestId);
         if (actorMap == null) {
            throw new IllegalArgumentException("actorMap is null");
         }
         this.actorMap = CollectionUtils.toImmutableMap(actorMap);
      }

      /**
       * @return immutable set of registered keys
       */
      public ImmutableSet<Object> getKeys()
      {
         // Only the keys are exposed, although the constructor receives the registered actors as
         // well.
         return actorMap.keySet();
      }

      private final ImmutableMap<Object, ActorRef> actorMap;
   }
}
