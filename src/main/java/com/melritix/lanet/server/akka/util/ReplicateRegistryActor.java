package com.melritix.lanet.server.akka.util;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.util.RegistryActor.AddRegistrationMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.LookupRegistrationMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.LookupRegistrationResultMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.RegistrationAddedMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.RegistrationRemovedMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.RegistryStateMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.RemoveRegistrationMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.UnwatchRegistrationMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.UnwatchRegistryMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.WatchRegistrationMsg;
import com.melritix.lanet.server.akka.util.RegistryActor.WatchRegistryMsg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Local replica of a master registry. Add/Remove requests go to master, while lookups and watches
 * are answered from this actor's own copy of the map. That copy is filled only by master's first
 * RegistryStateMsg.
 */
public final class ReplicateRegistryActor
	extends AbstractActorWithUnboundedStash
{
	// -----------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------
	private final ActorRef master;
	private final Map<Object,Set<ActorRef>> actorKeysMap = new HashMap<Object,Set<ActorRef>>();
	/**
	 * Every branch of handleInitialized relies on this being non-null. It is set exactly once, in
	 * handleUninitialized.
	 */
	private Map<Object,ActorRef> actorMap; // null means "not yet initialized"
	private final Set<ActorRef> registryWatchers = new HashSet<ActorRef>();
	/**
	 * Every sender that watches any key, used as the reachability set for key watchers. A sender
	 * is dropped here on Unreachable but stays in actorKeysMap until sendEvent purges it.
	 */
	private final Set<ActorRef> allKeyWatchers = new HashSet<ActorRef>();
	
	// -----------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------
	private ReplicateRegistryActor(ActorRef master)
	{	
		if (master == null)
		{
			throw new IllegalArgumentException("master is null");
		}
		
		this.master = master;
		
		// don't set actorMap yet; we will wait until we get a RegistryStateMsg from master
		// before processing any events and queries
		
		// -----------------------------------------------------------------------------------------------------------
		watchReachable(master, true); // if master becomes unreachable... suicide!
		// -----------------------------------------------------------------------------------------------------------
		
		tell(
			master, // register with master actor
			new WatchRegistryMsg(nextMsgId())); // subscribe to notifications of registered actors on master
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// Static Methods
	// -----------------------------------------------------------------------------------------------------------
	public static Props props(ActorRef master)
	{
		if (master == null)
		{
			throw new IllegalArgumentException("master is null");
		}
		
		return Props.create(
			ReplicateRegistryActor.class,
			master);
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// AbstractActorWithUnboundedStash Methods
	// -----------------------------------------------------------------------------------------------------------
	@Override
	protected boolean handleMsg(Object msg)
		throws Exception
	{
		if (msg instanceof Unreachable)
		{
			ActorRef actorRef = ((Unreachable)msg).actorRef();
			
			// Dropping master from the watcher sets below still runs after stopSelf.
			if (actorRef.equals(master)) // master actor is down (?)
			{
				stopSelf(); // without master, we have to die
			}
			
			// Only the global sets are cleaned here. The per-key sets are pruned lazily, on the
			// next event for that key.
			allKeyWatchers.remove(actorRef);
			registryWatchers.remove(actorRef);
			
			return true;
		}
		else // not Unreachable
		{
			if (msg instanceof AddRegistrationMsg)
			{
				// Forwarding keeps the original sender, so master replies straight to the
				// requester. The replica changes only when master's broadcast
				// RegistrationAdded/Removed event comes back.
				forward(master, msg); // forward request to master
				
				return true;
			}
			else if (msg instanceof RemoveRegistrationMsg)
			{
				forward(master, msg); // forward request to master
				
				return true;
			}
			else if (actorMap == null) // not yet initialized, so stash message and wait for initial RegistryStateMsg
			{
				// Stashing happens only in this state, so unstashAll in handleUninitialized
				// releases exactly the queries queued before the snapshot.
				return handleUninitialized(msg);
			}
			else // initialized, so handle message, which should be an event notifications of registered actor keys
			{
				return handleInitialized(msg);
			}
		}
	}
	
	private boolean handleUninitialized(Object msg)
		throws Exception
	{
		if (msg instanceof RegistryStateMsg)
		{
			RegistryStateMsg stateMsg = (RegistryStateMsg)msg;
			
			// Copied because later put/remove must not touch the message's map.
			actorMap = new HashMap<Object,ActorRef>(stateMsg.getActorMap());
			// Runs after actorMap is set, so the replayed queries reach handleInitialized.
			unstashAll(); // release msgs stashed in expectation of receiving initial state
			
			return true;
		}
		else if ((msg instanceof LookupRegistrationMsg)
			|| (msg instanceof WatchRegistrationMsg)
			|| (msg instanceof UnwatchRegistrationMsg)
			|| (msg instanceof WatchRegistryMsg)
			|| (msg instanceof UnwatchRegistryMsg))
		{
			stash();
			
			return true;
		}
		else
		{
			if ((msg instanceof RegistrationAddedMsg)
				|| (msg instanceof RegistrationRemovedMsg))
			{
				// Events before the snapshot are dropped, not stashed. State comes from the
				// snapshot alone.
				return true; // ignore these messages until the initial state is received
			}
			
			return false;
		}
	}
	
	private boolean handleInitialized(Object msg)
		throws Exception
	{
		if (msg instanceof LookupRegistrationMsg)
		{
			LookupRegistrationMsg lookupMsg = (LookupRegistrationMsg)msg;
			
			Object key = lookupMsg.getKey();
			ActorRef actorRef = actorMap.get(key); // could be null
			
			respond(
				new LookupRegistrationResultMsg(
					nextMsgId(),
					lookupMsg.getMsgId(),
					key,
					actorRef));
			
			return true;
		}
		else if (msg instanceof WatchRegistrationMsg)
		{
			WatchRegistrationMsg watchMsg = (WatchRegistrationMsg)msg;
			
			Object key = watchMsg.getKey();
			ActorRef watcher = getSender();
			
			Set<ActorRef> watchers = actorKeysMap.get(key);
			if (watchers == null)
			{
				watchers = new HashSet<ActorRef>();
				actorKeysMap.put(key, watchers);
			}
			// A repeated watch of the same key by a reachable sender only acks, with no second initial event.
			if (watchers.add(watcher) || !allKeyWatchers.contains(watcher))
			{
				// Reachability is watched once per sender, however many keys it watches.
				if (allKeyWatchers.add(watcher))
				{
					watchReachable(watcher, true); // if this sender becomes unreachable... remove watchers
				}
				
				// immediately respond with present state of this actor key
				ActorRef actorRef = actorMap.get(key); // could be null
				if (actorRef != null)
				{
					tell(
						watcher,
						new RegistrationAddedMsg(
							nextMsgId(),
							key,
							actorRef));
				}
			}
			
			ack(watchMsg); // end transaction
			
			return true;
		}
		else if (msg instanceof UnwatchRegistrationMsg)
		{
			UnwatchRegistrationMsg unwatchMsg = (UnwatchRegistrationMsg)msg;
			
			Object key = unwatchMsg.getKey();
			ActorRef watcher = getSender();
			
			Set<ActorRef> watchers = actorKeysMap.get(key);
			// Unwatching an unknown key or a non-watcher only acks. A set is removed once empty,
			// so actorKeysMap holds no empty sets.
			if ((watchers != null) && watchers.remove(watcher))
			{
				if (watchers.isEmpty())
				{
					actorKeysMap.remove(key);
				}
				
				// immediately respond with present state of this actor key
				ActorRef actorRef = actorMap.get(key); // could be null
				// A current registration is reported as removed, so from the watcher's view the
				// key is gone.
				if (actorRef != null)
				{
					tell(
						watcher,
						new RegistrationRemovedMsg(
							nextMsgId(),
							key,
							actorRef));
				}
			}
			
			ack(unwatchMsg); // end transaction
			
			return true;
		}
		else if (msg instanceof WatchRegistryMsg)
		{
			WatchRegistryMsg watchMsg = (WatchRegistryMsg)msg;
			
			ActorRef watcher = getSender();
			
			// A repeated subscription gets no second snapshot and, unlike the other requests, no
			// ack. The snapshot carries the request's msgId as its requestId.
			if (registryWatchers.add(watcher))
			{
				watchReachable(watcher, true); // if this sender becomes unreachable... remove watcher
				
				tell(
					watcher,
					new RegistryStateMsg(
						nextMsgId(),
						watchMsg.getMsgId(),
						CollectionUtils.toImmutableMap(actorMap)));
			}
			
			return true;
		}
		else if (msg instanceof UnwatchRegistryMsg)
		{
			UnwatchRegistryMsg unwatchMsg = (UnwatchRegistryMsg)msg;
			
			ActorRef watcher = getSender();
			
			registryWatchers.remove(watcher);
			
			ack(unwatchMsg); // end transaction
			
			return true;
		}
		else if (msg instanceof RegistryStateMsg)
		{
			// After initialization, master's state is never reapplied. Only events update
			// actorMap.
			logger.warning("ignoring repeated registry state"); // ignore
			
			return true;
		}
		else if (msg instanceof RegistrationAddedMsg)
		{
			// ignore Added event if we currently lack RegistryState from master
			if (actorMap != null)
			{
				RegistrationAddedMsg addedMsg = (RegistrationAddedMsg)msg;
				
				Object key = addedMsg.getKey();
				ActorRef actorRef = addedMsg.getActorRef();
				
				// Replaces any existing mapping for the key.
				actorMap.put(key,actorRef);
				Set<ActorRef> watchers = actorKeysMap.get(key);
				
				sendEvent(
					new RegistrationAddedMsg(
						nextMsgId(),
						key,
						actorRef),
					watchers);
			}
			
			return true;
		}
		else if (msg instanceof RegistrationRemovedMsg)
		{
			// ignore Removed event if we currently lack RegistryState from master
			if (actorMap != null)
			{
				RegistrationRemovedMsg removedMsg = (RegistrationRemovedMsg)msg;
				
				Object key = removedMsg.getKey();
				ActorRef actorRef = removedMsg.getActorRef();
				
				// Removes the key whatever actorRef it currently maps to.
				actorMap.remove(key);
				Set<ActorRef> watchers = actorKeysMap.get(key);
				
				sendEvent(
					new RegistrationRemovedMsg(
						nextMsgId(),
						key,
						actorRef),
					watchers);
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void sendEvent(Object event, Set<ActorRef> keyWatchers)
	{
		if (event == null)
		{
			throw new IllegalArgumentException("event is null");
		}
		
		// A sender that is both a registry watcher and a key watcher receives the event twice.
		for (ActorRef watcher : registryWatchers)
		{
			tell(watcher, event);
		}
		
		if (keyWatchers != null)
		{
			Iterator<ActorRef> iter = keyWatchers.iterator();
			while (iter.hasNext())
			{
				ActorRef watcher = iter.next();
				
				// A key watcher missing from allKeyWatchers has gone unreachable. It is dropped
				// through the iterator, because removing it from the set during the loop would
				// throw ConcurrentModificationException.
				if (allKeyWatchers.contains(watcher))
				{
					tell(watcher, event);
				}
				else
				{
					iter.remove(); // purge key watcher that is no longer reachable
				}
			}
		}
	}
}
