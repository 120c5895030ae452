/*
 * Holds one shared actor reference, possibly null, and pushes each change of it to a set of
 * watching actors. SetReferenceMsg changes it, LookupReferenceMsg reads it once, and
 * WatchReferenceMsg and UnwatchReferenceMsg subscribe the sender to ReferenceChangedMsg events,
 * where a null reference means none is set. The reference and every watcher are watched for
 * reachability, and an Unreachable notice drops the watcher or clears the reference as a set to
 * null would.
 */
package com.melritix.lanet.server.akka.util;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Reference actor for sharing actor references.
 */
public final class ReferenceActor extends AbstractActor
{
   private ReferenceActor() { }

   @Override
   protected boolean handleMsg(Object msg) throws Exception
   {
      if (msg instanceof Unreachable) {
         Unreachable unreachableMsg = (Unreachable) msg;
         ActorRef actorRef = unreachableMsg.actorRef();
         // The sender is removed from the watchers first so that, if it was also the reference, it
         // is not sent the change event about itself.
         watchers.remove(actorRef);

         if (actorRef.equals(this.actorRef)) {
            this.actorRef = null;
            if (!watchers.isEmpty()) {
               Object event = new ReferenceChangedMsg(nextMsgId(), null);
               for (ActorRef watcher : watchers) {
                  tell(watcher, event);
               }
            }
         }

         return true;
      }

      if (msg instanceof SetReferenceMsg) {
         SetReferenceMsg setMsg = (SetReferenceMsg) msg;
         // The request is acked whether or not the reference changes; setting the current value
         // again sends no event.
         ack(setMsg);
         ActorRef actorRef = setMsg.getActorRef();
         if (!Objects.equals(this.actorRef, actorRef)) {
            this.actorRef = actorRef;
            if (actorRef != null) {
               watchReachable(actorRef, true);
            }

            if (!watchers.isEmpty()) {
               // One event object, with one message id, goes to every watcher, and it carries null
               // when the reference was cleared.
               Object event = new ReferenceChangedMsg(nextMsgId(), actorRef);
               for (ActorRef watcher : watchers) {
                  tell(watcher, event);
               }
            }
         }

         return true;
      }

      if (msg instanceof LookupReferenceMsg) {
         LookupReferenceMsg lookupMsg = (LookupReferenceMsg) msg;
         // The result carries the lookup's own id as its request id and holds null when no
         // reference is set.
         respond(new LookupReferenceResultMsg(nextMsgId(), lookupMsg.getMsgId(), actorRef));
         return true;
      }

      if (msg instanceof WatchReferenceMsg) {
         WatchReferenceMsg watchMsg = (WatchReferenceMsg) msg;
         ack(watchMsg);
         ActorRef watcher = getSender();
         // Only a first watch registers the reachability watch and sends the current reference; a
         // repeated watch only acks, and with no reference set the watcher hears nothing until one
         // is set.
         if (watchers.add(watcher)) {
            watchReachable(watcher, true);
            if (this.actorRef != null) {
               tell(watcher, new ReferenceChangedMsg(nextMsgId(), this.actorRef));
            }
         }

         return true;
      }

      if (msg instanceof UnwatchReferenceMsg) {
         UnwatchReferenceMsg unwatchMsg = (UnwatchReferenceMsg) msg;
         ack(unwatchMsg);
         ActorRef watcher = getSender();
         // A sender that was watching while a reference is set is told it is now null, so its view
         // is reset; a sender that was not watching only gets the ack.
         if (watchers.remove(watcher)) {
            if (this.actorRef != null) {
               tell(watcher, new ReferenceChangedMsg(nextMsgId(), null));
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Null until set, and again after a set to null or after the referenced actor becomes
    * unreachable.
    */
   private ActorRef actorRef;
   private final Set<ActorRef> watchers = new HashSet<>();

   public static Props props()
   {
      return Props.create(ReferenceActor.class);
   }

   public static final class SetReferenceMsg extends BasicRequestMsg
   {
      public SetReferenceMsg(int msgId, ActorRef actorRef)
      {
         super(msgId);
         this.actorRef = actorRef;
      }

      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final ActorRef actorRef;
   }

   public static final class LookupReferenceMsg extends BasicRequestMsg
   {
      public LookupReferenceMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class LookupReferenceResultMsg extends BasicResponseMsg
   {
      public LookupReferenceResultMsg(int msgId, int requestId, ActorRef actorRef)
      {
         super(msgId, requestId);
         this.actorRef = actorRef;
      }

      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final ActorRef actorRef;
   }

   public static final class WatchReferenceMsg extends BasicRequestMsg
   {
      public WatchReferenceMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class UnwatchReferenceMsg extends BasicRequestMsg
   {
      public UnwatchReferenceMsg(int msgId)
      {
         super(msgId);
      }
   }

   public static final class ReferenceChangedMsg extends BasicEventMsg
   {
      public ReferenceChangedMsg(int msgId, ActorRef actorRef)
      {
         super(msgId);
         this.actorRef = actorRef;
      }

      public ActorRef getActorRef()
      {
         return actorRef;
      }

      private final ActorRef actorRef;
   }
}
