/*
 * Acts as the console-side proxy for one node's management actor, which it finds by a fixed actor
 * path under the node's address. At construction it sends a connect request and repeats it on a
 * 2-second tick, and a NodeConsoleConnectedMsg reply sets service, which marks the connection as
 * live. Reachability events for the node address and Unreachable messages clear service, tell
 * listeners the node is disconnected and, in the Unreachable case, start reconnecting. Shutdown,
 * restart, password-reset, log-level and licence requests go through the actor selection only
 * while connected, keeping the original sender so the node replies to the caller directly.
 * Registered listener actors learn of state changes through InvocationMsg calls to
 * updateNodeConnectionEvent, and the last state sent is cached for
 * GetNodeConnectionStateRequestMsg.
 */
package com.melritix.lanet.node.console.services.managementservice;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Address;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.RootActorPath;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.text.StringUtils;
import com.melritix.drawbridge.reachwatch.AddressReachable;
import com.melritix.drawbridge.reachwatch.AddressUnreachable;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.drawbridge.util.AutoConnectActor;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.console.NodeConnectionEvent;
import com.melritix.lanet.node.console.NodeConnectionListener;
import com.melritix.lanet.node.console.NodeConnectionState;
import com.melritix.lanet.node.console.actor.NodeConsoleConnectionProtocol;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.AddNodeConnectionListenerMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetResponseMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetNodeConnectionStateRequestMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetNodeConnectionStateResultMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetRemoteLogLevelRequestMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.RemoveNodeConnectionListenerMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.SetRemoteLogLevelRequestMsg;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Node console forwarder actor exposing the managementService
 */
public class AggTxNodeConsoleManagementServiceActor extends AbstractActor {
    /**
     * Path elements below the root; with no node address they join to
     * "/user/node-console-service-forwarder".
     */
    private static final List<String> NODE_CONNECTION_ACTOR_PATH = Arrays.asList("user", "node-console-service-forwarder");

    /**
     * Sent to self by the scheduler and matched in handleMsg with equals.
     */
    private static final String RECONNECT_TICK = "ReconnectTick";

	// How often should we attempt to reconnect once the connection has been lost.
	private static final long RECONNECT_INTERVAL_MILLIS = 2 * 1000;

	// @see RECONNECT_INTERVAL_MILLIS
	private static final FiniteDuration RECONNECT_DELAY = Duration.create(RECONNECT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

    /**
     * Passed to AutoConnectActor as a 5000 ms delay.
     */
    private static final FiniteDuration AUTO_CONNECT_DELAY = Duration.create(5 * 1000, TimeUnit.MILLISECONDS);

    private Address nodeAddress;
    private String appVersion;
    /**
     * A selection resolves the path on each tell, so forwarded requests go to whatever actor lives
     * at that path, not necessarily the ref held in service.
     */
    private final ActorSelection nodeConnectionSelection;
    /**
     * Non-null while the periodic tick is scheduled; reconnect checks it so that repeated calls
     * never stack a second schedule.
     */
    private Cancellable reconnectTickTask;

    /**
     * Sender of the last NodeConsoleConnectedMsg; null means not connected and blocks forwarding
     * of node requests.
     */
    private ActorRef service;
    private NodeId nodeId;
    private String nodeName;

    /**
     * Replaced with a new list on each add or remove rather than changed in place.
     */
    private ImmutableList<ActorRef> nodeConnectionListeners = CollectionUtils.emptyImmutableList();
    /**
     * Answer for GetNodeConnectionStateRequestMsg; updated whenever listeners are notified and on
     * each connect.
     */
    private NodeConnectionState currentNodeConnectionState = NodeConnectionState.DISCONNECTED;
    /**
     * Resolved once when the class loads and shared by every notification.
     */
    private static final Method updateNodeConnectionEventMethod = InvocationUtils.getDeclaredMethod(NodeConnectionListener.class, "updateNodeConnectionEvent", NodeConnectionEvent.class);
    private static final Method resetAdminPasswordEventMethod = InvocationUtils.getDeclaredMethod(NodeConsoleManagementService.class, "resetAdminPassword", String.class, String.class);

    /**
     * nodeAddress may be null, which makes the constructor use a local path and no remote prefix.
     */
    public static Props props( final String appVersion, final Address nodeAddress) {
        return Props.create(AggTxNodeConsoleManagementServiceActor.class, appVersion, nodeAddress);
    }

    /**
     * The selection must be created before reconnect runs, because tryConnect sends through it.
     */
    private AggTxNodeConsoleManagementServiceActor(final String appVersion, final Address nodeAddress) {
        this.appVersion = appVersion;
        this.nodeAddress = nodeAddress;

        String nodeConnectionPath;
        if (nodeAddress != null) {
            // A remote address gives its full root path plus the two elements, which reaches the
            // forwarder on that node.
            nodeConnectionPath = new RootActorPath(nodeAddress, "/").descendant(NODE_CONNECTION_ACTOR_PATH).toString();
        } else {
            nodeConnectionPath = "/" + StringUtils.join(NODE_CONNECTION_ACTOR_PATH, "/");
        }

        logger.info("connecting to node using actor path: " + nodeConnectionPath);
        // Every connect attempt and forwarded request is sent through this selection.
        this.nodeConnectionSelection = context().actorSelection(nodeConnectionPath);

        // Allow auto connection
        this.getContext().actorOf(AutoConnectActor.props(nodeAddress, AUTO_CONNECT_DELAY));

        // Start watching node address
        ReachabilityWatch.watchAddress(context(), this.nodeAddress);

        // Get started immediately, don't wait for the reachability watch
        reconnect();
    }

    /**
     * One attempt is made at once, then the scheduler repeats it every 2000 ms, starting 2000 ms
     * from now.
     */
    private void reconnect() {
        tryConnect();

        // schedule periodic reconnect task (cancelled once the connection is reestablished)
        if (this.reconnectTickTask == null) {
            this.reconnectTickTask = getContext().system().scheduler()
                    .schedule(RECONNECT_DELAY, RECONNECT_DELAY, getSelf(), RECONNECT_TICK, getContext().dispatcher(), getSelf());
        }
    }

    private void tryConnect() {
        logger.debug("Attempting connect to " + this.nodeConnectionSelection);
        // Sends without waiting for an answer; a success arrives later as NodeConsoleConnectedMsg,
        // and the message carries appVersion.
        nodeConnectionSelection.tell(new NodeConsoleConnectionProtocol.ConnectNodeConsoleMsg(nextMsgId(), this.appVersion), getSelf());
    }

    private void cancelReconnect() {
        if (this.reconnectTickTask != null) {
            this.reconnectTickTask.cancel();
            // Setting the field to null lets a later reconnect schedule the tick again.
            this.reconnectTickTask = null;
        }
    }

    @Override
    public void postStop() throws Exception {
        // Without this the scheduler would keep sending ticks to the stopped actor.
        cancelReconnect();
        super.postStop();
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets one notification per event.
     */
    private void addNodeConnectionListener(ActorRef listener) {
    	if(listener != null && !this.nodeConnectionListeners.contains(listener)) {
    		this.nodeConnectionListeners = CollectionUtils.immutableAdd(this.nodeConnectionListeners, listener);
    	}    	
    }

    private void removeNodeConnectionListener(ActorRef listener) {
    	if(listener != null && this.nodeConnectionListeners.contains(listener)) {
        	this.nodeConnectionListeners = CollectionUtils.immutableRemove(this.nodeConnectionListeners, listener);
    	}
    }

    /**
     * The state is cached before anyone is notified; the loop runs over a copy and sends one
     * shared Invocation to each listener under its own message id.
     */
    private void updateNodeConnectionListeners(final NodeConnectionEvent nce) {
    	this.currentNodeConnectionState = nce.getConnectionState();
    	List<ActorRef> listenersSnapshot = new ArrayList<ActorRef>(this.nodeConnectionListeners);
    	final Invocation invocation = new Invocation(updateNodeConnectionEventMethod, nce);
    	for (ActorRef listener : listenersSnapshot) {
            tell(listener, new InvocationMsg(nextMsgId(), invocation));
		}
    }
    
    /**
     * The event carries the last known id and name, which are then cleared, so events until the
     * next connect carry nulls.
     */
    private void updateDisconnected() {
    	NodeId tempNodeId = this.nodeId; 
    	String tempNodeName = this.nodeName;
    	updateNodeConnectionListeners(new NodeConnectionEvent(tempNodeId, tempNodeName, "No connection to the node", NodeConnectionState.DISCONNECTED));
    	this.nodeId = null;
    	this.nodeName = null;
    }
    
    @Override
    protected boolean handleMsg(Object msg) {
        logger.debug("*** " + getSelf() + ", " + msg);

        // Compared by equals, so msg must be non-null.
        if (msg.equals(RECONNECT_TICK)) {
        	tryConnect();

        } else if (msg instanceof AddressReachable) {
            AddressReachable reachable = (AddressReachable)msg;
            // Events for any other address are ignored.
            if (reachable.address().equals( nodeAddress )) {
                logger.info("Detected node address reachable: " + nodeAddress);

                // when reachable, try and reconnect
                if (this.service==null) {
                    reconnect();
                }
            }

        } else if(msg instanceof AddressUnreachable) {
            AddressUnreachable unreachable = (AddressUnreachable)msg;
            if (unreachable.address().equals( nodeAddress )) {
                if (this.service!=null) {
                    logger.info("Detected node address unreachable: " + nodeAddress);

                    // when unreachable, disconnect
                    this.service = null;
                }

                // Listeners are notified for every unreachable event on this address, even when
                // already disconnected.
                updateDisconnected();
            }

        } else if (msg instanceof NodeConsoleConnectionProtocol.NodeConsoleConnectedMsg) {
        	NodeConsoleConnectionProtocol.NodeConsoleConnectedMsg nccm = (NodeConsoleConnectionProtocol.NodeConsoleConnectedMsg)msg;

            // The sender of the reply is the node-side actor, and it becomes the live connection.
            this.service = getSender();
            this.nodeId = nccm.getNodeId();
            this.nodeName = nccm.getNodeName();

            // The reply is watched only when it comes from the expected address; with a null
            // nodeAddress no watch is set up, so the Unreachable case below never fires for it.
            if (nodeAddress != null && nodeAddress.equals(service.path().address())) {
                watchReachable(service, true);
            }

            // The state becomes CONNECTED in every case, but the reconnect tick is cancelled and
            // an event sent only when at least one listener is registered; with none the tick
            // keeps sending connect requests.
            this.currentNodeConnectionState = NodeConnectionState.CONNECTED;

            if(!this.nodeConnectionListeners.isEmpty()) {
                cancelReconnect();
                NodeConnectionEvent nce = new NodeConnectionEvent(this.nodeId, this.nodeName, "Node is currently running", NodeConnectionState.CONNECTED);
                updateNodeConnectionListeners(nce);
    		}

        } else if (msg instanceof NodeConsoleConnectionProtocol.InitiateReconnectNodeConsoleMsg ) {
            // Safe to repeat, since reconnect never schedules a second tick.
            reconnect();

        } else if (msg instanceof NodeConsoleManagementServiceProtocol.ShutdownNodeMsg) {
            if(this.service!= null){
                // Listeners hear of the shutdown before the request is forwarded; when not
                // connected the request is dropped with no reply.
                NodeConnectionEvent nce = new NodeConnectionEvent(this.nodeId, this.nodeName, "Node is shutting down", NodeConnectionState.SHUTTING_DOWN);
                updateNodeConnectionListeners(nce);
                nodeConnectionSelection.tell(msg, getSender());
            }
        } else if (msg instanceof NodeConsoleConnectionProtocol.ResetAdminPasswordMsg) {
            if(this.service!= null){
                // Passed on with the caller as sender; dropped silently when not connected.
                nodeConnectionSelection.tell(msg, getSender());
            }
        } else if (msg instanceof NodeConsoleManagementServiceProtocol.ShuttingDownNodeMsg) {
            // Sent by the node to every connected console when it starts shutting down.
            NodeConnectionEvent nce = new NodeConnectionEvent(this.nodeId, this.nodeName, "Node is shutting down", NodeConnectionState.SHUTTING_DOWN);
            updateNodeConnectionListeners(nce);

        } else if(msg instanceof Unreachable) {
            // Comes from the watch set on service: the connection is cleared, listeners are told
            // it is gone, and connect attempts start again.
            this.service = null;
            updateDisconnected();
            reconnect();

        } else if (msg instanceof NodeConsoleManagementServiceProtocol.RestartNodeMsg) {
            if (this.service != null) {
                nodeConnectionSelection.tell(msg, getSender());
            }

        } else if (msg instanceof NodeConsoleManagementServiceProtocol.RestartedNodeMsg) {
            // A restart is reported to listeners as SHUTTING_DOWN, the same state a shutdown uses.
            NodeConnectionEvent nce = new NodeConnectionEvent(this.nodeId, this.nodeName, "Node is shutting down", NodeConnectionState.SHUTTING_DOWN);
            updateNodeConnectionListeners(nce);

        } else if (msg instanceof AddNodeConnectionListenerMsg) {
            AddNodeConnectionListenerMsg amsg = (AddNodeConnectionListenerMsg)msg;
            addNodeConnectionListener(amsg.getListener());

        } else if (msg instanceof RemoveNodeConnectionListenerMsg) {
            RemoveNodeConnectionListenerMsg amsg = (RemoveNodeConnectionListenerMsg)msg;
            removeNodeConnectionListener(amsg.getListener());

        } else if(msg instanceof GetNodeConnectionStateRequestMsg) {
        	GetNodeConnectionStateRequestMsg gncsrmsg = (GetNodeConnectionStateRequestMsg)msg;
        	// Answered from the cached state without contacting the node.
        	respond(new GetNodeConnectionStateResultMsg(nextMsgId(), gncsrmsg.getMsgId(), currentNodeConnectionState));

        } else if (msg instanceof GetRemoteLogLevelRequestMsg || msg instanceof SetRemoteLogLevelRequestMsg) {
            // Forwarded with the original sender so the node answers the caller; otherwise the
            // message is returned as not handled.
            if (this.service != null) {
                nodeConnectionSelection.tell(msg, getSender());
            } else {
                // node is not available, so we can't rx back to client.
                return false;
            }
        } else if (msg instanceof GetLicensePropertiesSetMsg) {
            GetLicensePropertiesSetMsg lpsmsg = (GetLicensePropertiesSetMsg)msg;
            // When not connected the caller is answered at once with a null licence set, and the
            // message is still returned as not handled.
            if(this.service == null) {
                // if we are not connected send null
                respond(new GetLicensePropertiesSetResponseMsg(nextMsgId(), lpsmsg.getMsgId(), null));
                return false;
            }
            nodeConnectionSelection.tell(msg, getSender());
        } else if(msg instanceof ResultMsg) {
            // ignore result from node, as we already sent that to the caller
        } else {
            // Any other type is logged and returned as not handled.
            logger.error("Unhandled msg type: " + msg);
            return false;
        }
        return true;
    }
}
