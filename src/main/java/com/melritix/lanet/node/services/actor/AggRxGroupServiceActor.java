/*
 * Receiver-side actor that keeps a set of listener actors and relays ReplicableListener
 * invocations to a wrapped service actor. An "AddListener" message adds its sender to the set and
 * starts reachability watching on it. Reachable and Unreachable messages then re-add or drop that
 * listener. An InvocationMsg whose method is declared by ReplicableListener is forwarded to the
 * wrapped actor, and every other message is reported as unhandled by returning false.
 */
package com.melritix.lanet.node.services.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.util.HashSet;
import java.util.Set;

/**
 * The receiver side group actor that wraps the node service actor.
 */
public class AggRxGroupServiceActor extends AbstractActor {

  /**
   * Listeners are held in a HashSet, so repeated AddListener or Reachable messages for the same
   * actor leave one entry.
   */
  private final Set<ActorRef> listeners = new HashSet<>();
  private final ActorRef invokerActorRef;

  /**
   * Creates a new instance.
   *
   * @param invokerActorRef the {@link ActorRef} of the node service actor to wrap
   */
  private AggRxGroupServiceActor(ActorRef invokerActorRef) {
    logDebugMessage("Constructing " + getClass().getSimpleName());
    // Checked again here because Props.create builds the actor by reflection, apart from the props
    // method.
    ValidationUtils.checkNull(invokerActorRef);

    this.invokerActorRef = invokerActorRef;
    logDebugMessage("Constructed " + getClass().getSimpleName());
  }

  /**
   * Creates a new {@link Props} instance.
   *
   * @param invokerActorRef the {@link ActorRef} of the node service actor to wrap
   * @return the new {@link Props} instance
   */
  public static Props props(ActorRef invokerActorRef) {
    ValidationUtils.checkNull(invokerActorRef);
    return Props.create(AggRxGroupServiceActor.class, invokerActorRef);
  }

  private void logDebugMessage(final String message) {
  }

  private void logDebugInvocationMessage(final String message, final InvocationMsg invocationMsg) {
  }

  @Override
  protected boolean handleMsg(Object msg) throws Exception {
    if (msg.equals("AddListener")) {
      final ActorRef listener = getSender();
      // Registers the sender for reachability watching; the Reachable and Unreachable branches
      // below keep the set in step with it.
      watchReachable(listener);
      listeners.add(listener);
      logDebugMessage("Added AggTxGroupServiceActor " + listener.toString() + " as a listener");
    }
    else if (msg instanceof Reachable) {
      final ActorRef listener = ((Reachable) msg).actorRef();
      listeners.add(listener);
      logDebugMessage("AggTxGroupServiceActor " + listener.toString() +
                      " became reachable and was re-added as a listener");
    }
    else if (msg instanceof Unreachable) {
      final ActorRef listener = ((Unreachable) msg).actorRef();
      listeners.remove(listener);
      logDebugMessage("AggTxGroupServiceActor " + listener.toString() +
                      " became unreachable and was removed as a listener");
    }
    else if (msg instanceof InvocationMsg) {
      final InvocationMsg invocationMsg = (InvocationMsg) msg;
      // Only methods declared on ReplicableListener itself are forwarded; a method declared on any
      // other type, even a subinterface, falls to the unhandled branch.
      if (invocationMsg.getMethod().getDeclaringClass().equals(ReplicableListener.class)) {
        logDebugInvocationMessage(
            "Received ReplicableListener invocation message and forwarding to the node service", invocationMsg);
        forward(invokerActorRef, invocationMsg);
      }
      else {
        logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
        return false;
      }
    }
    else {
      return false;
    }

    // Every handled branch ends here with true; false is returned only for messages this actor
    // does not process.
    return true;
  }
}
