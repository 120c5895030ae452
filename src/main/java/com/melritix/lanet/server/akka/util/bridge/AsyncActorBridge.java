/*
 * Lets code outside any actor drive actor operations. Each public call wraps its work in a task
 * object and sends it, with no sender, to the single bridge actor created in the constructor. That
 * actor runs each task one at a time on its own message thread, so children, selections, tells and
 * response handlers are all handled in actor context. Every public method returns at once; its
 * effects happen later. A result or failure reaches the caller's AsyncCallback when one is given,
 * and otherwise a failure is only logged.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorPath;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.RequestMsg;
import com.melritix.lanet.server.akka.util.IdGenerator;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a simple thread-safe bridging API that lets non-actor code interact with actors;
 * each request is executed asynchronously inside a dedicated bridge actor.
 */
@ThreadSafe
public final class AsyncActorBridge
{
	// -----------------------------------------------------------------------------------------------------------
	// Static Fields
	// -----------------------------------------------------------------------------------------------------------
	private static final Logger LOGGER = LogManager.getLogger();
	
	// -----------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------
	private final ActorSystem system;
	/**
	 * Every request runs through this one actor, so tasks never run concurrently with each other.
	 */
	private final ActorRef bridgeActor;
	/**
	 * Supplies ids through nextMsgId; they are counted per bridge instance.
	 */
	private final IdGenerator idGenerator = new IdGenerator();
	
	// -----------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * Creates a bridge actor using default actor dispatcher.
	 */
	public AsyncActorBridge(ActorSystem actorSystem, String actorName)
	{
		this(
			actorSystem,
			actorName,
			null); // dispatcherName
	}
	
	/**
	 * Creates a bridge actor with the given actor dispatcher name.
	 */
	public AsyncActorBridge(ActorSystem actorSystem, String actorName, String dispatcherName)
	{
		if (actorSystem == null)
		{
			throw new IllegalArgumentException("actorSystem is null");
		}
		if (actorName == null)
		{
			throw new IllegalArgumentException("actorName is null");
		}
		
		system = actorSystem;
		
		// BridgeActor is a nested class with no constructor arguments, so Props creates it by
		// reflection.
		Props props = Props.create(BridgeActor.class);
		// A null dispatcherName keeps the system's default dispatcher.
		if (dispatcherName != null)
		{
			props = props.withDispatcher(dispatcherName);
		}
		
		// Creates a top-level actor; if actorName is already taken in the system, Akka throws here
		// and the bridge is never built.
		bridgeActor = actorSystem.actorOf(
			props,
			actorName);
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------
	private <T> void request(BridgeTask<T> task, AsyncCallback<T> callback)
	{
		if (task == null)
		{
			throw new IllegalArgumentException("task is null");
		}
		
		// The callback may be null, which is how the tell and onResponse methods ask for
		// fire-and-forget.
		bridgeActor.tell(
			new BridgeTaskWithCallback<T>(task,callback),
			null); // noSender
	}
	
	public void actorOf(final Props props, AsyncCallback<ActorRef> callback)
	{
		request(
			new BridgeTask<ActorRef>()
			{
				@Override
				public ActorRef perform(BridgeActor bridge)
				{
					// Uses the bridge actor's context, so the new actor is its child and stops
					// when the bridge actor stops.
					return bridge.actorOf(props);
				}
			},
			callback);
	}
	
	public void actorOf(final Props props, final String name, AsyncCallback<ActorRef> callback)
	{
		request(
			new BridgeTask<ActorRef>()
			{
				@Override
				public ActorRef perform(BridgeActor bridge)
				{
					return bridge.actorOf(props,name);
				}
			},
			callback);
	}
	
	public void actorSelection(final ActorPath path, AsyncCallback<ActorSelection> callback)
	{
		request(
			new BridgeTask<ActorSelection>()
			{
				@Override
				public ActorSelection perform(BridgeActor bridge)
				{
					// Resolved through the bridge actor's context, so a relative path is taken
					// relative to that actor.
					return bridge.actorSelection(path);
				}
			},
			callback);
	}
	
	public void actorSelection(final String path, AsyncCallback<ActorSelection> callback)
	{
		request(
			new BridgeTask<ActorSelection>()
			{
				@Override
				public ActorSelection perform(BridgeActor bridge)
				{
					return bridge.actorSelection(path);
				}
			},
			callback);
	}
	
	public void tell(final ActorRef recipient, final Object msg)
	{
		request(
			new BridgeTask<Void>()
			{
				@Override
				public Void perform(BridgeActor bridge)
				{
					// With no callback, any exception from this send is only logged.
					bridge.tell(recipient,msg);
					
					return null;
				}
			},
			null); // no callback
	}
	
	public void tell(final ActorRef recipient, final Object msg, final ActorRef sender)
	{
		request(
			new BridgeTask<Void>()
			{
				@Override
				public Void perform(BridgeActor bridge)
				{
					bridge.tell(recipient,msg,sender);
					
					return null;
				}
			},
			null); // no callback
	}
	
	public void onResponse(final int requestId, final MsgProcessor processor)
	{
		request(
			new BridgeTask<Void>()
			{
				@Override
				public Void perform(BridgeActor bridge)
				{
					bridge.onResponse(requestId,processor);
					
					return null;
				}
			},
			null); // no callback
	}
	
	public void tellWithOnResponse(
		final ActorRef recipient,
		final RequestMsg msg,
		final MsgProcessor processor)
	{
		request(
			new BridgeTask<Void>()
			{
				@Override
				public Void perform(BridgeActor bridge)
				{
					// The send and the handler registration run inside one message, so the bridge
					// actor cannot process the reply before the handler is in place.
					bridge.tell(recipient,msg);
					bridge.onResponse(msg.getMsgId(),processor);
					
					return null;
				}
			},
			null); // no callback
	}
	
	public void tellWithOnResponse(
		final ActorRef recipient,
		final RequestMsg msg,
		final ActorRef sender,
		final MsgProcessor processor)
	{
		request(
			new BridgeTask<Void>()
			{
				@Override
				public Void perform(BridgeActor bridge)
				{
					bridge.tell(recipient,msg,sender);
					bridge.onResponse(msg.getMsgId(),processor);
					
					return null;
				}
			},
			null); // no callback
	}
	
	/**
	 * Lets callers give each RequestMsg passed to tellWithOnResponse a distinct id within this
	 * bridge.
	 */
	public int nextMsgId()
	{
		return idGenerator.next();
	}
	
	/**
	 * Work to be run inside the bridge actor, with access to its context.
	 */
	private static interface BridgeTask<T>
	{
		public T perform(BridgeActor bridge);
	}
	
	private static final class BridgeTaskWithCallback<T>
	{
		private final BridgeTask<T> task;
		private final AsyncCallback<T> callback;
		
		public BridgeTaskWithCallback(BridgeTask<T> task, AsyncCallback<T> callback)
		{
			this.task = task;
			this.callback = callback;
		}
		
		/**
		 * An exception thrown by onSuccess is caught and logged in its own block, so it never
		 * reaches onFailure.
		 */
		public void perform(BridgeActor bridge)
		{
			try
			{
				T result = task.perform(bridge);
				
				if (callback != null)
				{
					try
					{
						callback.onSuccess(result);
					}
					catch (Exception exception)
					{
						LOGGER.error("failure in callback",exception);
					}
				}
			}
			catch (Exception exception)
			{
				if (callback != null)
				{
					try
					{
						callback.onFailure(exception);
					}
					catch (Exception exception2)
					{
						LOGGER.error("failure in callback",exception2);
					}
				}
				else
				{
					// No callback to report to, so logging is the only trace of the failure.
					LOGGER.error("",exception);
				}
			}
		}
	}
	
	private static class BridgeActor
		extends AbstractActor
	{
		/**
		 * context() is only valid on the actor's own thread; tasks keep to that because they run
		 * from handleMsg.
		 */
		protected ActorRef actorOf(Props props)
		{
			return context().actorOf(props);
		}
		
		protected ActorRef actorOf(Props props, String name)
		{
			return context().actorOf(props,name);
		}
		
		protected ActorSelection actorSelection(ActorPath path)
		{
			return context().actorSelection(path);
		}
		
		protected ActorSelection actorSelection(String path)
		{
			return context().actorSelection(path);
		}
		
		/**
		 * These overrides only delegate. Declaring them in this package lets the anonymous tasks
		 * above call these protected methods, which are inherited from a class in another package.
		 */
		@Override
		protected void tell(ActorRef recipient, Object msg)
		{
			super.tell(recipient,msg);
		}
		
		@Override
		protected void tell(ActorRef recipient, Object msg, ActorRef sender)
		{
			super.tell(recipient,msg,sender);
		}
		
		@Override
		protected void onResponse(int requestId, MsgProcessor processor)
		{
			super.onResponse(requestId,processor);
		}
		
		@Override
		protected boolean handleMsg(Object msg)
			throws Exception
		{
			// Only task objects are handled here; returning false for anything else reports it as
			// unhandled.
			if (msg instanceof BridgeTaskWithCallback)
			{
				try
				{
					((BridgeTaskWithCallback<?>)msg).perform(this);
				}
				catch (Exception exception)
				{
					// Keeps the actor running if anything still escapes the task's own handling.
					LOGGER.error("",exception);
				}
				
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}
