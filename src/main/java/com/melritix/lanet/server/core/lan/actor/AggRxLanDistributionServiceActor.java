package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.node.distribution.lan.NodeLanDistributionService;
import com.melritix.lanet.node.distribution.lan.NodeLanDistributionServiceImpl;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Sits between callers and the node distribution invoker. It re-sends each request under a new
 * message ID and remembers who asked. When the asynchronous result arrives, it is routed back to
 * that caller as a ResultMsg carrying the caller's original message ID.
 */
public class AggRxLanDistributionServiceActor extends AbstractActor {

  private final ActorRef nodeServiceInvokerActor;

  // Maps the request ID of each outstanding request to the original invocation message ID and the original sender actor,
  // so that the result can be returned to the original sender.
  private final Map<UUID, Pair<Integer, ActorRef>> requestIdToMsgIdActorPairMap = new HashMap<>();

  private AggRxLanDistributionServiceActor(final ActorRef nodeServiceInvokerActor) {
    ValidationUtils.checkNull(nodeServiceInvokerActor);

    logDebugMessage("Constructing " + getClass().getSimpleName());

    this.nodeServiceInvokerActor = nodeServiceInvokerActor;

    // Get a reference to the node service via a bridge dynamic proxy
    final NodeLanDistributionServiceImpl.AsyncNodeDistributionResultsListener listener = AsyncInvocationSender.create(getSelf(), NodeLanDistributionServiceImpl.AsyncNodeDistributionResultsListener.class);
    // Results from process() come back to this actor as listener invocations, handled in
    // handleMsg.
    final NodeLanDistributionService nodeService = AsyncInvocationSender.create(this.nodeServiceInvokerActor, NodeLanDistributionService.class);
    // Use the dynamic proxy to add ourselves as a results listener
    nodeService.addListener(listener);

    logDebugMessage("Constructed " + getClass().getSimpleName());
  }

  public static Props props(final ActorRef nodeServiceInvokerActor) {
    ValidationUtils.checkNull(nodeServiceInvokerActor);
    return Props.create(AggRxLanDistributionServiceActor.class, new Object[]{nodeServiceInvokerActor});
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
    // Termination is only logged. Map entries for a terminated caller remain until their result
    // arrives or the server goes down.
    if (msg instanceof Terminated) {
      final ActorRef actorRef = ((Terminated) msg).getActor();

      logDebugMessage(actorRef.toString() + " was terminated");

      return true;
    }

    if (msg instanceof InvocationMsg) {
      final InvocationMsg invocationMsg = (InvocationMsg) msg;
      logDebugInvocationMessage("", invocationMsg);
      final Method method = invocationMsg.getMethod();

      // Handle process() result
      if (method.getDeclaringClass() == NodeLanDistributionServiceImpl.AsyncNodeDistributionResultsListener.class) {
        final Object[] args = invocationMsg.getArgs();
        // Listener invocations carry the request ID first and the node results second.
        final UUID requestId = (UUID) args[0];
        @SuppressWarnings("unchecked")
        final Collection<NodeResult> nodeResults = (Collection<NodeResult>) args[1];
        final int msgId = nextMsgId();

        // Removing the entry makes routing one-shot. A second result for the same request ID finds
        // no entry and is reported as unhandled.
        final Pair<Integer, ActorRef> msgIdSenderPair = requestIdToMsgIdActorPairMap.remove(requestId);
        if (msgIdSenderPair != null) {
          final int originalMsgId = msgIdSenderPair.getFirst();
          final ActorRef originalSender = msgIdSenderPair.getSecond();

          // Every routed result is wrapped as a success; the node results are passed on as
          // received.
          final Result<Collection<NodeResult>> result = Result.success(nodeResults);
          final ResultMsg<Collection<NodeResult>> resultMsg = new ResultMsg<>(msgId, originalMsgId, result);

          logDebugInvocationMessage("Sending NodeLanDistributionService process() result message with requestId=" + requestId.toString() + " (" + resultMsg + ") to the original sender actor", invocationMsg);
          tell(originalSender, resultMsg);

          return true;
        }

        // No return information is known for this request ID
        logger.warning("***LanDistributionService*** Asynchronous result returned for requestID=" + requestId + ", but return information is null");

        return false;
      }

      // Handle any cancelRequest invocation messages specially
      if (method.getName().equals("cancelRequest")) {
        final int msgId = invocationMsg.getMsgId();
        final Object[] args = invocationMsg.getArgs();
        final UUID requestId = (UUID) args[0];

        // If the request is still outstanding, forward the cancelRequest() invocation to the node service invoker actor;
        // otherwise the request has already completed and the cancelRequest() invocation is dropped.
        if (requestIdToMsgIdActorPairMap.containsKey(requestId)) {
          logDebugInvocationMessage("Forwarding NodeLanDistributionService cancelRequest() invocation message to the invoker actor", invocationMsg);
          forward(nodeServiceInvokerActor, invocationMsg);
        } else {
          logDebugInvocationMessage("Handling cancelRequest() invocation message since that request was already completed on this node", invocationMsg);
        }

        return true;
      }

      // Record the original message ID and sender for the request ID and relay the invocation with a new message ID
      final Object[] args = invocationMsg.getArgs();
      // Any invocation with arguments is treated as a request whose first argument is a UUID
      // request ID. Any other first argument throws ClassCastException.
      if (args.length > 0) {
        final UUID requestId = (UUID) args[0];
        logDebugInvocationMessage("Sending NodeLanDistributionService invocation message with requestId=" + requestId.toString() + " to the node service invoker actor", invocationMsg);

        final int originalMsgId = invocationMsg.getMsgId();
        final ActorRef originalSender = getSender();

        // Map the request ID to the original invocation message ID and sender actor.
        final Pair<Integer, ActorRef> msgIdSenderPair = ImmutablePair.makePair(originalMsgId, originalSender);
        // A repeated request ID replaces the earlier caller, so only the latest caller receives
        // the result.
        requestIdToMsgIdActorPairMap.put(requestId, msgIdSenderPair);

        // The invoker sees only this actor's message ID. The caller's ID is kept solely in the map
        // and restored when the result is sent back.
        final int msgId = nextMsgId();
        final InvocationMsg modifiedInvocationMsg = new InvocationMsg(msgId, method, args);
        tell(nodeServiceInvokerActor, modifiedInvocationMsg);
      } else {
        // Invocations without arguments are passed on untracked, keeping their original message
        // ID.
        tell(nodeServiceInvokerActor, invocationMsg);
      }

      return true;
    }

    if (msg instanceof ResultMsg) {
      // Replies addressed to this actor itself are only logged.
      final ResultMsg resultMsg = (ResultMsg) msg;
      logDebugMessage("Received result message: " + resultMsg);

      return true;
    }

    // Every outstanding request is dropped and cancelled, so the original callers receive no
    // result.
    if (msg.equals("ServerDown")) {
      // Cancel any outstanding requests when the server goes down
      final ServerNodeDistributionService nodeDistributionServiceInvoker = AsyncInvocationSender.create(nodeServiceInvokerActor, ServerNodeDistributionService.class);

      for (final Iterator<Map.Entry<UUID, Pair<Integer, ActorRef>>> iterator = requestIdToMsgIdActorPairMap.entrySet().iterator(); iterator.hasNext(); ) {
        final Map.Entry<UUID, Pair<Integer, ActorRef>> entry = iterator.next();
        // The entry is removed through the iterator before the cancel is sent. A result that
        // arrives later finds no entry and is reported as unhandled.
        iterator.remove();

        final UUID requestId = entry.getKey();

        logDebugMessage("Sending cancelRequest invocation with requestId=" + requestId.toString() + " to the node service invoker actor");
        nodeDistributionServiceInvoker.cancelRequest(requestId, null);
      }

      return true;
    }

    logDebugMessage("Unhandled message: " + msg);

    // Message has not been handled
    return false;
  }
}
