/*
 * Fronts a forwarding-table manager held by a delegate actor and multiplexes its events and async
 * replies back to many client actors. Each incoming InvocationMsg takes one of three paths:
 * listener events are fanned out to registered clients, AsyncCallback invocations are routed to
 * the one client waiting under that source id, and all other calls go through an inner
 * ForwardingTableManager handler that relays them to the delegate. Client-supplied listeners and
 * callbacks are never passed on; each is replaced by a proxy that calls back into this actor. The
 * listener set and the two pending-request maps are shared between handleMsg and the handler.
 */
package com.melritix.lanet.server.core.tech.routing.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AggRxForwardingTableManagerActor extends AbstractActor {

	/**
	 * Senders registered through addForwardingTableListener, who receive every listener event;
	 * entries leave on Unreachable, on removeForwardingTableListener or on ServiceRemovedMsg.
	 */
	private final Set<ActorRef> listeners = new HashSet<>();

	/**
	 * The client waiting for an async result, keyed by the request's source id, so one source id
	 * holds at most one pending request and a second request replaces the first.
	 */
	private final Map<Object, ActorRef> asyncListeners = new HashMap<>();
	/**
	 * The caller's original request msg id under the same source id, used to acknowledge that
	 * request once its callback arrives.
	 */
	private final Map<Object, Integer> asyncResponses = new HashMap<>();

	private final ActorRef delegate;

	/**
	 * The constructor asks the helper actor to watch the service named by actorId; the
	 * ServiceRemovedMsg branch in handleMsg clears the client state.
	 */
	private AggRxForwardingTableManagerActor(ActorRef aggRxHelperActor, ActorRef delegate, ActorId actorId) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		if (aggRxHelperActor == null) {
			throw new IllegalArgumentException("aggRxHelperActor is null");
		}
		if (actorId == null) {
			throw new IllegalArgumentException("actorId is null");
		}
		this.delegate = delegate;
		tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
	}

	/**
	 * Repeating the null checks here makes bad arguments fail in the caller's thread rather than
	 * later, during actor creation.
	 */
	public static Props props(ActorRef aggRxHelperActor, ActorRef delegate, ActorId actorId) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		if (aggRxHelperActor == null) {
			throw new IllegalArgumentException("aggRxHelperActor is null");
		}
		if (actorId == null) {
			throw new IllegalArgumentException("actorId is null");
		}
		return Props.create(AggRxForwardingTableManagerActor.class, aggRxHelperActor, delegate, actorId);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {

		// Only event subscribers are dropped here; a pending async request stays mapped.
		if (msg instanceof Unreachable) {
			ActorRef actorRef = ((Unreachable) msg).actorRef();
			listeners.remove(actorRef);
			return true;
		}
		if (msg instanceof InvocationMsg) {

			InvocationMsg invocationMsg = (InvocationMsg) msg;
			Method method = invocationMsg.getMethod();

			// These events come from the proxy registered with the delegate, and each one is
			// acknowledged with an empty success after the fan-out.
			if (method.getDeclaringClass().equals(ForwardingTableEventListener.class)) {
				// forward event to all listeners
				for (ActorRef listener : listeners) {
					tell(listener, invocationMsg);
				}
				respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
			} else if (method.getDeclaringClass().equals(AsyncCallback.class)) {
				// forward callback events to the listening client
				ActorRef asyncListener = this.asyncListeners.remove(invocationMsg.getSourceId());
				Integer removedMsgId = this.asyncResponses.remove(invocationMsg.getSourceId());
				if (asyncListener != null && removedMsgId != null) {
					tell(asyncListener, new ResultMsg(nextMsgId(), removedMsgId.intValue(), Result.success(null)));
					tell(asyncListener, invocationMsg);
				}
				respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));

			} else {
				// Any other method runs on a fresh handler, and the invocation calls the matching
				// ForwardingTableManager method on it.
				ForwardingTableManagerInvocationHandlers handler = new ForwardingTableManagerInvocationHandlers(getSender(), invocationMsg);
				invocationMsg.getInvocation().invoke(handler);
			}
			return true;
		}
		if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
			listeners.clear();
			asyncListeners.clear();
			return true;
		}
		// Replies from the delegate to messages sent with tell are swallowed here.
		if (msg instanceof ResultMsg) {
			return true;
		}
		return false;
	}

	/**
	 * Built per message, so sender and invocationMsg refer to the call being handled; return
	 * values are discarded, and any real answer has to come from the delegate.
	 */
	private class ForwardingTableManagerInvocationHandlers extends AbstractInvocationHandlers implements ForwardingTableManager {

	public ForwardingTableManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
		super(sender, invocationMsg);
	}

	@Override
	public void shutdown() {
		// Plain pass-through: the message goes to the delegate unchanged, and no reply is sent
		// from this actor.
		forward(delegate, invocationMsg);
	}

	@Override
	public void addForwardingTableListener(ForwardingTableEventListener eventListener) {
		// The sender is watched and recorded, and the delegate receives a proxy that targets this
		// actor instead of the caller's listener, so one delegate subscription serves every client
		// through the fan-out in handleMsg.
		int msgId = nextMsgId();
		watchReachable(sender);
		listeners.add(sender);
		ForwardingTableEventListener listener = AsyncInvocationSender.create(getSelf(), ForwardingTableEventListener.class, invocationMsg.getSourceId());
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void removeForwardingTableListener(ForwardingTableEventListener eventListener) {
		int msgId = nextMsgId();
		// Mirrors registration: the sender is unwatched and dropped, and the delegate receives a
		// fresh proxy built with the same source id.
		unwatchReachable(sender);
		listeners.remove(sender);
		ForwardingTableEventListener listener = AsyncInvocationSender.create(getSelf(), ForwardingTableEventListener.class, invocationMsg.getSourceId());
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
	}

	@Override
	public boolean isRoutingRefreshErrored(NodeId nodeID, DeviceSerial deviceSerial) {
		// The false returned here is ignored; the caller's answer comes from the delegate.
		forward(delegate, invocationMsg);
		return false;
	}

	@Override
	public void reloadDeviceAbbreviatedForwardingTables(Map<NodeId, List<DeviceSerial>> nodeToDeviceSerialsMapping, List<DeviceSerial> deviceSerials, AddressMaskPrefix prefixToReturn) {
		forward(delegate, invocationMsg);
	}

	@Override
	public void reloadDeviceForwardingTables(Map<NodeId, List<DeviceSerial>> nodeToDeviceSerialsMapping, List<DeviceSerial> deviceSerials) {
		forward(delegate, invocationMsg);
	}

	@Override
	public void reloadDeviceForwardingTable(NodeId nodeID, DeviceSerial deviceSerial) {
		forward(delegate, invocationMsg);
	}

	@Override
	public void reloadDeviceAbbreviatedForwardingTable(NodeId nodeID, DeviceSerial deviceSerial, AddressMaskPrefix prefixToReturn) {
		forward(delegate, invocationMsg);
	}

	@Override
	public FullForwardingTableResults reloadDeviceVrfTable(NodeId nodeID, DeviceSerial deviceSerial, String vrfName) {
		forward(delegate, invocationMsg);
		// Like the false above, this null never reaches the caller.
		return null;
	}

	@Override
	public void cancelReloadDeviceForwardingTables() {
		forward(delegate, invocationMsg);
	}

	@Override
	public void getFullForwardingTableResults(NodeId nodeID, DeviceSerial deviceSerial, boolean completeTable, AsyncCallback<FullForwardingTableResults> callback) {
		// Async pattern shared by the getters below: remember who asked and under which msg id,
		// then swap the trailing callback for a proxy tagged with the source id. Here args are
		// nodeID, deviceSerial, completeTable and callback, so args[0] to args[2] are kept and
		// args[3] becomes the proxy.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<FullForwardingTableResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], args[2], listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void getMostRecentFullForwardingTableResults(NodeId nodeID, DeviceSerial deviceSerial, AsyncCallback<FullForwardingTableResults> callback) {
		// Same pattern with two leading arguments, nodeID and deviceSerial.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<FullForwardingTableResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void getMostRecentFullForwardingTableResults(NodeId nodeID, DeviceSerial deviceSerial, RouteFilterSettings filterSettings, int pageSize, AsyncCallback<FilteredForwardingTableResults> callback) {
		// Four leading arguments are kept, up to pageSize, and the callback is the fifth.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<FilteredForwardingTableResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], args[2], args[3], listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void getForwardingTableResults(NodeId nodeID, DeviceSerial deviceSerial, boolean completeTable, AsyncCallback<ForwardingTableResults> callback) {
		// Same shape as getFullForwardingTableResults: three kept arguments followed by the proxy.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<ForwardingTableResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], args[2], listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void getForwardingTableEntriesByProtocol(NodeId nodeID, DeviceSerial deviceSerial, RouteFilterSettings filterSettings,	AsyncCallback<RoutingProtocolFilteredResults> callback) {
		// Keeps nodeID, deviceSerial and filterSettings and puts the proxy last.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<RoutingProtocolFilteredResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], args[2],listener}, invocationMsg.getSourceId()));
	}

	@Override
	public void getVrfFullForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial, String vrf,
			RouteFilterSettings filterSettings, int pageNumber, AsyncCallback<FilteredForwardingTableResults> callback) {
		// Keeps five arguments, from nodeId to pageNumber, and appends the proxy as the sixth.
		int msgId = nextMsgId();
		Object sourceId = invocationMsg.getSourceId();
		asyncListeners.put(sourceId, sender);
		asyncResponses.put(sourceId, invocationMsg.getMsgId());
		AsyncCallback<FilteredForwardingTableResults> listener = AsyncInvocationSender.create(getSelf(), AsyncCallback.class, sourceId);
		Object[] args = invocationMsg.getArgs();
		tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{args[0], args[1], args[2], args[3], args[4], listener}, invocationMsg.getSourceId()));
	}
	}
}
