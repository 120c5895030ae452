/*
 * Akka actor that sits between one invoker actor for NodeReplicateHistoricalDeviceInfoService and
 * any number of listener actors. When it is constructed, it registers a listener proxy aimed at
 * itself with the invoker, so listener callbacks arrive here as InvocationMsg. It fans those
 * callbacks out to every registered listener and forwards service calls to the invoker. Listeners
 * join by sending the string "AddListener" and are dropped or added back as reachability messages
 * report them unreachable or reachable again.
 */
package com.melritix.lanet.server.device.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AggRxHistoricalDeviceInfoServiceActor extends AbstractActor {

  private static final AtomicInteger INSTANCE_NUM = new AtomicInteger(0);

  /**
   * Looked up once by reflection and reused to ask the invoker to register a listener.
   */
  private static final Method ADD_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(NodeReplicateHistoricalDeviceInfoService.class, "addNodeReplicateListener", NodeReplicateHistoricalDeviceInfoListener.class);

  private final ActorRef invokerActorRef;
  private final Set<ActorRef> listeners;

  private final int instanceNum;

  /**
   * Registration happens in the constructor, so the invoker learns about this actor as soon as it
   * is created, before any listener has joined.
   */
  private AggRxHistoricalDeviceInfoServiceActor(ActorRef invokerActorRef) {
    this.instanceNum = 0;
    this.listeners = new HashSet<>();

    ValidationUtils.checkNull(invokerActorRef);
    this.invokerActorRef = invokerActorRef;

    // A NodeReplicateHistoricalDeviceInfoListener built on this actor's own reference; it is the
    // argument passed to the invoker's addNodeReplicateListener.
    NodeReplicateHistoricalDeviceInfoListener replicateListener = AsyncInvocationSender.create(getSelf(), NodeReplicateHistoricalDeviceInfoListener.class);
    tell(this.invokerActorRef, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[]{replicateListener}));

  }

  /**
   * Checks for null before Props.create, so a bad reference fails at the caller rather than later
   * inside actor creation.
   */
  public static Props props(ActorRef invokerActorRef) {
    ValidationUtils.checkNull(invokerActorRef);
    return Props.create(AggRxHistoricalDeviceInfoServiceActor.class, invokerActorRef);
  }


  @Override
  protected boolean handleMsg(Object msg) throws Exception {
    // The sender becomes a listener and is also watched, so a later Unreachable can remove it;
    // since listeners is a set, adding the same sender twice keeps one entry.
    if (msg.equals("AddListener")) {
      ActorRef listenerActor = getSender();
      watchReachable(listenerActor);
      listeners.add(listenerActor);

      return true;
    } else if (msg instanceof Reachable) {
      ActorRef listener = ((Reachable) msg).actorRef();
      listeners.add(listener);
      return true;
    } else if (msg instanceof Unreachable) {
      ActorRef listener = ((Unreachable) msg).actorRef();
      listeners.remove(listener);
      return true;
    } else if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;

      // Calls on either listener interface are relayed to every current listener; with no
      // listeners the message is consumed and dropped.
      if (invocationMsg.getMethod().getDeclaringClass().equals(NodeReplicateHistoricalDeviceInfoListener.class) ||
        invocationMsg.getMethod().getDeclaringClass().equals(HistoricalDeviceInfoListener.class)) {

        Method method = invocationMsg.getMethod();
        Object[] args = invocationMsg.getArgs();

        for (ActorRef listener : listeners) {
          // Each listener gets its own message with a fresh id but the same method and argument
          // array, so with three listeners the same args object is shared by three messages.
          int msgId = nextMsgId();
          InvocationMsg updatedInvocationMsg = new InvocationMsg(msgId, method, args);
          tell(listener, updatedInvocationMsg);
        }

        return true;
      } else if (invocationMsg.getMethod().getDeclaringClass().equals(NodeReplicateHistoricalDeviceInfoService.class)) {
        forward(invokerActorRef, invocationMsg);
        return true;
      } else {
        return false;
      }
    } else if (msg instanceof ResultMsg) {
      ResultMsg resultMsg = (ResultMsg) msg;
      // A failed result is only logged at debug; whether it fails or not, false reports the
      // message as not handled.
      if (resultMsg.getResult().isFailure()) {
        logger.debug("", resultMsg.getResult().getThrowable());
      }

      return false;
    } else {
      return false;
    }
  }
}
