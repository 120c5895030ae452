/*
 * Forwards every message other than its two control messages to a single delegate actor, or
 * stashes it while no delegate is set, so senders can address the proxy before a delegate exists
 * or after it has become unreachable. A SetDelegateMsg installs or replaces the delegate and
 * releases the stash, and an Unreachable notice for the current delegate clears it, so later
 * messages queue again until the next SetDelegateMsg.
 */
package com.melritix.lanet.server.akka.util;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;

public final class CachingProxyActor extends AbstractActorWithUnboundedStash
{
   private CachingProxyActor(ActorRef delegate)
   {
      this.delegate = delegate;
      // The no-argument props passes null here, which starts the proxy stashing and without any
      // reachability watch.
      if (delegate != null) {
         watchReachable(delegate, true);
      }
   }

   public static Props props()
   {
      return props(null);
   }

   public static Props props(ActorRef delegate)
   {
      return Props.create(CachingProxyActor.class, delegate);
   }

   @Override
   protected boolean handleMsg(Object msg)
   {
      if (msg instanceof Unreachable) {
         Unreachable unreachableMsg = (Unreachable) msg;
         ActorRef actorRef = unreachableMsg.actorRef();

         // an unreachable delegate is dropped; further messages are stashed until a new one is set
         if (actorRef.equals(delegate)) {
            delegate = null;
         }

         return true;
      }

      if (msg instanceof SetDelegateMsg) {
         SetDelegateMsg setMsg = (SetDelegateMsg) msg;
         ActorRef delegate = ((SetDelegateMsg) msg).getDelegate();
         // Setting the same delegate again only acks; the stash is released only on the step from
         // no delegate to one, since messages are stashed only while the delegate is null.
         if (!delegate.equals(this.delegate)) {
            if (this.delegate != null) {
               logger.warning("reinitializing delegate");
            } else {
               unstashAll();
            }

            this.delegate = delegate;
            watchReachable(delegate, true);
         }

         ack(setMsg);
         return true;
      }

      if (delegate == null) {
         stash();
      } else {
         forward(delegate, msg);
      }

      return true;
   }

   private ActorRef delegate;

   public static final class SetDelegateMsg extends BasicRequestMsg
   {
      SetDelegateMsg(int msgId, ActorRef delegate)
      {
         super(msgId);
         if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
         }

         this.delegate = delegate;
      }

      public ActorRef getDelegate()
      {
         return delegate;
      }

      private final ActorRef delegate;
   }
}
