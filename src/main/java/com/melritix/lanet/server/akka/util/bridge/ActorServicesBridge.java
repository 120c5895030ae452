package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.RequestMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.GetRegistryMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.GetRegistryResultMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.LookupServiceMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.LookupServiceResultMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartActorMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartActorResultMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartCachingProxyMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartCachingProxyResultMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartServiceMsg;
import com.melritix.lanet.server.akka.util.ActorServicesActor.StartServiceResultMsg;
import com.melritix.lanet.server.akka.util.IdGenerator;

/**
 * Blocking request bridge to the ActorServicesActor.
 */
public final class ActorServicesBridge
{
	// -----------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------
	private final InboxManager inboxManager;
	/**
	 * Each request blocks the calling thread until the reply of the expected class arrives.
	 */
	private final InboxRequestManager requestManager;
	/**
	 * Ids are unique only among requests sent through this bridge.
	 */
	private final IdGenerator msgIds = new IdGenerator();
	
	private final ActorRef actorServices;
	
	// -----------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------
	public ActorServicesBridge(ActorSystem actorSystem, ActorRef actorServices)
	{
		if (actorSystem == null)
		{
			throw new IllegalArgumentException("actorSystem is null");
		}
		if (actorServices == null)
		{
			throw new IllegalArgumentException("actorServices is null");
		}
		
		// One inbox manager per bridge, shared by every request this bridge makes.
		inboxManager = new InboxManager(actorSystem, "ServerActorSystem");
		requestManager = new InboxRequestManager(inboxManager);
		
		this.actorServices = actorServices;
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------
	public void close()
	{
		requestManager.close();
	}
	
	private int nextMsgId()
	{
		return msgIds.next();
	}
	
	public ActorRef getRegistryActor()
		throws UnexpectedResponseException
	{
		RequestMsg request =
			new GetRegistryMsg(
				nextMsgId()); // unique msgId
		
		// A reply of any other class surfaces as UnexpectedResponseException, not as a null or a
		// ClassCastException.
		return requestManager.<GetRegistryResultMsg>request(
			actorServices,
			request,
			GetRegistryResultMsg.class).getRegistry();
	}
	
	/**
	 * Asks ActorServicesActor to create ad hoc actor using the given Props.
	 */
	public ActorRef startActor(Props props)
		throws UnexpectedResponseException
	{
		// A null proposedName passes no name in the StartActorMsg.
		return startActor(
			props,
			null); // proposedName
	}
	
	/**
	 * Asks ActorServicesActor to create ad hoc actor using the given Props
	 * and proposed name for actor.
	 */
	public ActorRef startActor(Props props, String proposedName)
		throws UnexpectedResponseException
	{
		if (props == null)
		{
			throw new IllegalArgumentException("props is null");
		}
		
		RequestMsg request =
			new StartActorMsg(
				nextMsgId(), // unique msgId
				props,
				proposedName);
		
		return requestManager.<StartActorResultMsg>request(
			actorServices,
			request,
			StartActorResultMsg.class).getActorRef();
	}
	
	/**
	 * Asks ActorServicesActor to create a caching proxy for the given actorId,
	 * returning its ActorRef.
	 */
	public ActorRef startCachingProxy(ActorId actorId)
		throws UnexpectedResponseException
	{
		if (actorId == null)
		{
			throw new IllegalArgumentException("actorId is null");
		}
		
		RequestMsg request =
			new StartCachingProxyMsg(
				nextMsgId(), // unique msgId
				actorId);
		
		return requestManager.<StartCachingProxyResultMsg>request(
			actorServices,
			request,
			StartCachingProxyResultMsg.class).getService();
	}
	
	/**
	 * Asks ActorServicesActor to create a service actor using the given Props and
	 * give it the given ActorId. Returns the ActorRef.
	 */
	public ActorRef startService(ActorId actorId, Props props)
		throws UnexpectedResponseException
	{
		// Passes a null proposedName, like the one-argument startActor.
		return startService(
			actorId,
			props,
			null); // proposedName
	}
	
	/**
	 * Asks ActorServicesActor to create a service actor using the given Props and proposed
	 * name, and give it the given ActorId. Returns the ActorRef.
	 */
	public ActorRef startService(ActorId actorId, Props props, String proposedName)
		throws UnexpectedResponseException
	{
		if (actorId == null)
		{
			throw new IllegalArgumentException("actorId is null");
		}
		if (props == null)
		{
			throw new IllegalArgumentException("props is null");
		}
		
		RequestMsg request =
			new StartServiceMsg(
				nextMsgId(), // unique msgId
				actorId,
				props,
				proposedName);
		
		return requestManager.<StartServiceResultMsg>request(
			actorServices,
			request,
			StartServiceResultMsg.class).getService();
	}
	
	/**
	 * Asks ActorServicesActor to lookup the ActorRef of the service actor with the given ActorId.
	 * If no service actor is registered for this ActorId, an exception is thrown.
	 */
	public ActorRef lookupService(ActorId actorId)
		throws ServiceUnavailableException, UnexpectedResponseException
	{
		RequestMsg request =
			new LookupServiceMsg(
				nextMsgId(), // unique msgId
				actorId);
		
		ActorRef actorRef = requestManager.<LookupServiceResultMsg>request(
			actorServices,
			request,
			LookupServiceResultMsg.class).getService();
		
		// A null result means nothing is registered for actorId. It is turned into an exception,
		// so this method never returns null.
		if (actorRef == null)
		{
			throw new ServiceUnavailableException(
				"no registered service actor for: " + actorId);
		}
		
		return actorRef;
	}
}
