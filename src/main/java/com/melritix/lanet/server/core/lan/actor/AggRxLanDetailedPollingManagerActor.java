package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.NodeLanDetailedPollingManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class registers itself as a {@link LanDetailedPollingManagerListener} with the detailed polling manager invoker actor,
 * relays the listener invocation messages it receives to all registered listener actors, and forwards
 * {@link NodeLanDetailedPollingManager} invocation messages to the invoker actor.
 */
public class AggRxLanDetailedPollingManagerActor extends AbstractActor {

  private static final AtomicInteger INSTANCE_NUM = new AtomicInteger(0);

  private final ActorRef invokerActorRef;
  private final Set<ActorRef> listeners = new HashSet<>();
  private final int instanceNum;

  /**
   * Registers this actor as a listener with the invoker at construction, so listener callbacks
   * arrive here from the start.
   */
  private AggRxLanDetailedPollingManagerActor(final ActorRef invokerActorRef) {
    instanceNum = 0;

    logDebugMessage("Constructing " + getClass().getSimpleName() + " " + instanceNum);

    ValidationUtils.checkNull(invokerActorRef);

    this.invokerActorRef = invokerActorRef;

    // Get a reference to the invoker actor's NodeLanDetailedPollingManager via a bridge dynamic proxy
    final NodeLanDetailedPollingManager invocationProxy = AsyncInvocationSender.create(this.invokerActorRef, NodeLanDetailedPollingManager.class);
    // Use the dynamic proxy to add ourselves as a listener
    final LanDetailedPollingManagerListener listener = AsyncInvocationSender.create(getSelf(), LanDetailedPollingManagerListener.class);
    // The listener proxy targets this actor, so the invoker's callbacks arrive here as
    // InvocationMsg and are relayed below.
    invocationProxy.addListener(listener);

    logDebugMessage("Constructed " + getClass().getSimpleName() + " " + instanceNum);
  }

  /**
   * The argument is checked here as well, so a null reference fails when the Props are made rather
   * than when the actor starts.
   */
  public static Props props(final ActorRef invokerActorRef) {
    ValidationUtils.checkNull(invokerActorRef);
    return Props.create(AggRxLanDetailedPollingManagerActor.class, new Object[]{invokerActorRef});
  }

  @SuppressWarnings("SameParameterValue")
  private void logDebugMessage(final String message) {
    // TODO: Replace with debug logging.
  }

  @SuppressWarnings({"SameParameterValue", "UnusedParameters"})
  private void logDebugInvocationMessage(final String message, final InvocationMsg invocationMsg) {
    // TODO: Replace with debug logging.
  }

  /**
   * Handles a received message.
   *
   * @param msg The received message.
   */
  @Override
  protected boolean handleMsg(final Object msg) throws Exception {
    // Register the sending AggTxLanDetailedPollingManagerActor as a listener and watch its reachability.
    if (msg.equals("AddListener")) {
      // The sender is the listener. Watching it is what later produces the Reachable and
      // Unreachable messages for it.
      final ActorRef listener = getSender();
      watchReachable(listener);
      // Listeners are kept in a set, so a repeated AddListener from the same actor registers it
      // once.
      listeners.add(listener);

      logDebugMessage("Added AggTxLanDetailedPollingManagerActor " + listener.toString() + " as a listener");

      return true;
    }

    if (msg instanceof Reachable) {
      final ActorRef listener = ((Reachable) msg).actorRef();
      // Re-adding relies on the watch set up at AddListener; reachability is only tracked for
      // actors being watched.
      listeners.add(listener);

      logDebugMessage("AggTxLanDetailedPollingManagerActor " + listener.toString() + " became reachable and was re-added as a listener");

      return true;
    }

    if (msg instanceof Unreachable) {
      final ActorRef listener = ((Unreachable) msg).actorRef();
      // Removing an actor that is not in the set has no effect.
      listeners.remove(listener);

      logDebugMessage("AggTxLanDetailedPollingManagerActor " + listener.toString() + " became unreachable and was removed as a listener");

      /* In addition to removing the listener, set an empty set of polling devices to stop all polling. */

      // Get a reference to a NodeLanDetailedPollingManager proxy that sends invocations to ourselves
      NodeLanDetailedPollingManager nodeServiceProxy = AsyncInvocationSender.create(getSelf(), NodeLanDetailedPollingManager.class);
      // Use the dynamic proxy to invoke setPollingDevices() with no devices
      Set<DeviceSerial> pollingDevices = Collections.emptySet();
      // The call is sent to this actor as a NodeLanDetailedPollingManager invocation, so it is
      // forwarded to the invoker like any other. The empty set stops polling for all devices, not
      // only those of the lost listener.
      nodeServiceProxy.setPollingDevices(pollingDevices);

      logDebugMessage("Invoked setPollingDevices() to stop all polling");

      return true;
    }

    if (msg instanceof InvocationMsg) {
      final InvocationMsg invocationMsg = (InvocationMsg) msg;
      final Class<?> declaringClass = invocationMsg.getMethod().getDeclaringClass();

      // Handle detailed polling listener messages
      if (declaringClass.equals(LanDetailedPollingManagerListener.class)) {
        logDebugInvocationMessage("Received LanDetailedPollingManagerListener invocation message", invocationMsg);

        // Relay the listener invocation to all registered listeners
        for (ActorRef listener : listeners) {
          // With no registered listeners, the invocation is dropped.
          tell(listener, invocationMsg);
        }

        return true;
      }

      if (declaringClass.equals(NodeLanDetailedPollingManager.class)) {
        logDebugInvocationMessage("Forwarding NodeLanDetailedPollingManager invocation message to invoker actor", invocationMsg);

        // Forward the NodeLanDetailedPollingManager invocation message to the invoker actor unchanged.
        forward(invokerActorRef, invocationMsg);

        return true;
      }

      // Invocations declared by any other interface fall through and are reported as unhandled.
      logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
    }

    // Message has not been handled
    return false;
  }
}
