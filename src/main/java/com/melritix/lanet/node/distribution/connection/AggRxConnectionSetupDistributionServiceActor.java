/*
 * Relays connection-setup service invocations to the node service invoker actor and routes the
 * asynchronous results back to whoever asked. The constructor registers a proxy of this actor as a
 * results listener on the invoker's service. As a result, each result reaches handleMsg as an
 * InvocationMsg whose method is declared by AsyncConnectionSetupResultsListener. Each relayed
 * invocation that has arguments is recorded in requestIdToMsgIdActorPairMap under its request
 * UUID, together with the caller's message id and actor. The matching result removes that entry
 * and is answered with a ResultMsg that carries the original message id. cancelRequest is
 * forwarded only while an entry exists, and "ServerDown" cancels and drops every entry.
 */
package com.melritix.lanet.node.distribution.connection;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.util.Result;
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

public class AggRxConnectionSetupDistributionServiceActor extends AbstractActor
{
	/**
	 * Target of every relayed invocation, cancelRequest forward and ServerDown cancellation.
	 */
	private final ActorRef nodeServiceInvokerActor;
	
	/**
	 * Request UUID to (caller's message id, caller actor). An entry is added when an invocation
	 * with arguments is relayed, and removed when its result arrives or on ServerDown. Only
	 * handleMsg and the constructor touch it, and Akka runs handleMsg one message at a time.
	 */
	private final Map<UUID, Pair<Integer, ActorRef>> requestIdToMsgIdActorPairMap = new HashMap<>();

	/**
	 * Static construction method used by the factory
	 * @param nodeServiceInvokerActor Reference to the actor that handles invoking the local service
	 * @return Props for creating a new AggRxConnectionSetupDistributionServiceActor
	 */
	public static Props props(ActorRef nodeServiceInvokerActor)
	{
		ValidationUtils.checkNull(nodeServiceInvokerActor);
		return Props.create(AggRxConnectionSetupDistributionServiceActor.class, nodeServiceInvokerActor);
	}

	private AggRxConnectionSetupDistributionServiceActor(ActorRef nodeServiceInvokerActor)
	{
		ValidationUtils.checkNull(nodeServiceInvokerActor);
		logDebugMessage("Constructing " + getClass().getSimpleName());
		this.nodeServiceInvokerActor = nodeServiceInvokerActor;
		
		// Create an asynchronous listener that will send the results back to this actor, and hook it up to the invoker
		NodeConnectionSetupDistributionService.AsyncConnectionSetupResultsListener serviceResultsListener = AsyncInvocationSender.create(getSelf(), NodeConnectionSetupDistributionService.AsyncConnectionSetupResultsListener.class);
		// Calls on this proxy are sent as messages to the invoker actor, so addListener below does
		// not pass through handleMsg.
		NodeConnectionSetupDistributionService nodeService = AsyncInvocationSender.create(nodeServiceInvokerActor, NodeConnectionSetupDistributionService.class);
		nodeService.addListener(serviceResultsListener);

		logDebugMessage("Constructed " + getClass().getSimpleName());
	}

	private void logDebugMessage(String message)
	{
		if (NodeConnectionSetupDebugLogging.SHOW_ACTOR_INVOCATIONS)
		{
			logger.info(NodeConnectionSetupDebugLogging.NODE_CONNECTION_SETUP_LOGGING_ID + message + " - " + getClass() + " actor path = " + getSelf().path());
		}
	}

	private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg)
	{
		if (NodeConnectionSetupDebugLogging.SHOW_ACTOR_INVOCATIONS)
		{
			String fullMessage = NodeConnectionSetupDebugLogging.NODE_CONNECTION_SETUP_LOGGING_ID + message + "\n\tInvocation msg = " + invocationMsg +" - " + getClass() + " actor path = " + getSelf().path();
			logger.info(fullMessage);
		}
	}
	
	@Override
	protected boolean handleMsg(Object msg) throws Exception
	{
		if (msg instanceof Terminated)
		{
			final Terminated terminated = (Terminated)msg;
			ActorRef actorRef = terminated.getActor();
			logDebugMessage(actorRef.toString() + " was terminated");
			return true;
		}
		
		
		if (msg instanceof InvocationMsg)
		{
			InvocationMsg invocationMsg = (InvocationMsg)msg;
			logDebugInvocationMessage("", invocationMsg);

			Method method = invocationMsg.getMethod();
			// Results are recognised by the method's declaring class, not by its name.
			if (method.getDeclaringClass() == NodeConnectionSetupDistributionService.AsyncConnectionSetupResultsListener.class)
			{
				// This invocation is an asynchronous result from the node service invoker actor.  Send it on to the original invoker.
				Object[] args = invocationMsg.getArgs();
				// The arguments follow resultsFired(UUID requestId, Collection nodeResults).
				UUID requestId = (UUID)args[0];
				@SuppressWarnings("unchecked") Collection<NodeResult> nodeResults = (Collection<NodeResult>)args[1];
				int msgId = nextMsgId();
				// remove makes each request answerable once: a second result for the same UUID
				// finds no entry, logs the warning below and returns false as unhandled.
				@SuppressWarnings("unchecked") Pair<Integer, ActorRef> msgIdSenderPair = requestIdToMsgIdActorPairMap.remove(requestId);
				if (msgIdSenderPair != null)
				{
					int originalMsgId = msgIdSenderPair.getFirst();
					ActorRef originalSender = msgIdSenderPair.getSecond();
					Result result = Result.success(nodeResults);
					// The reply gets a fresh id of its own, and the caller correlates it through
					// originalMsgId.
					ResultMsg resultMsg = new ResultMsg<>(msgId, originalMsgId, result);
					logDebugInvocationMessage("Sending NodeConnectionSetupDistributionService process() result message with requestId=" + requestId.toString() + " (" + resultMsg + ") to the original sender actor", invocationMsg);
					tell(originalSender, resultMsg);
					return true;
				}
				else
				{
					logger.warning("***NodeConnectionSetup*** Asynchronous result returned for requestID=" + requestId + ", but return information is null");
				}
				return false;
			}
			
			
			// Matched by name alone, whatever interface declares the method.
			if (method.getName().equals("cancelRequest"))
			{
				// The cancelRequest() message is only forwarded if the requestId is still in the map; otherwise the request
				// was already completed on this node.
				Object[] args = invocationMsg.getArgs();
				UUID requestId = (UUID)args[0];
				
				// The entry is left in place, so the later result (the service fires an empty one
				// for a cancelled task) can still be routed to the caller.
				if (requestIdToMsgIdActorPairMap.containsKey(requestId))
				{
					logDebugInvocationMessage("Forwarding NodeConnectionSetupDistributionService cancelRequest() invocation message to the invoker actor", invocationMsg);
					forward(nodeServiceInvokerActor, invocationMsg);
				}
				else
				{
					logDebugInvocationMessage("Handling cancelRequest() invocation message since that request was already completed on this node", invocationMsg);
				}
				return true;
			}
			
			Object [] args = invocationMsg.getArgs();
			if (args.length > 0)
			{
				// Keep track of the message ID so we can send back the results when we get them
				UUID requestId = (UUID)args[0];
				logDebugInvocationMessage("Sending NodeConnectionSetupDistributionService invocation message with requestId=" + requestId.toString() + " to the node service invoker actor", invocationMsg);
				int originalMsgId = invocationMsg.getMsgId();
				ActorRef originalSender = getSender();
				@SuppressWarnings("unchecked") Pair<Integer, ActorRef> msgIdSenderPair = ImmutablePair.makePair(originalMsgId, originalSender);
				requestIdToMsgIdActorPairMap.put(requestId, msgIdSenderPair);
				
				// Re-send the message to the invoker actor as a new invocation
				int msgId = nextMsgId();
				// Sent as a new invocation with its own id, while the caller's id waits in the map
				// for the asynchronous result.
				InvocationMsg modifiedInvocationMsg = new InvocationMsg(msgId, method, args);
				tell(nodeServiceInvokerActor, modifiedInvocationMsg);
			}
			else
			{
				// Without arguments there is no request UUID to correlate, so the message goes on
				// unchanged and untracked.
				tell(nodeServiceInvokerActor, invocationMsg);
			}
			return true;
		}
			
		
		// Replies from the invoker are only logged; callers are answered through the resultsFired
		// path above.
		if (msg instanceof ResultMsg)
		{
			ResultMsg resultMsg = (ResultMsg)msg;
			logDebugMessage("Received result message: " + resultMsg);
			return true;
		}
		

		if (msg.equals("ServerDown"))
		{
			// Cancel all outstanding requests
			ServerNodeDistributionService nodeDistributionServiceInvoker = AsyncInvocationSender.create(nodeServiceInvokerActor, ServerNodeDistributionService.class);
			Iterator<Map.Entry<UUID, Pair<Integer, ActorRef>>> iterator = requestIdToMsgIdActorPairMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<UUID, Pair<Integer, ActorRef>> entry = iterator.next();
				// Removing the entry before cancelling means any result that still arrives for it
				// takes the warning branch and is not delivered.
				iterator.remove();
				UUID requestId = entry.getKey();
				logDebugMessage("Sending cancelRequest invocation with requestId=" + requestId.toString() + " to the node service invoker actor");
				// The NodeRequest is passed as null
				nodeDistributionServiceInvoker.cancelRequest(requestId, null);
			}
			return true;
		}
		
		
		// Message was not handled
		logDebugMessage("Unhandled message: " + msg);
		// Returning false tells AbstractActor the message was not handled here.
		return false;
	}
}
