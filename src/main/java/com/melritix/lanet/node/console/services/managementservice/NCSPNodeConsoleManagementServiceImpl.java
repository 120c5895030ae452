/*
 * Turns each node-management call into a message that the async actor bridge delivers to one
 * actor, with every message id taken from the bridge's nextMsgId(). Commands such as shutdown,
 * restart, reconnect and password reset are sent with tell and get no reply. Queries use
 * tellWithOnResponse, where a MsgProcessor picks the expected result type and passes its payload
 * to the caller's AsyncCallback. Connection listeners are kept in a map guarded by synchronizing
 * on the map. Each listener is wrapped in an InvocationActor whose reference is what the actor
 * receives, so add and remove messages depend on that reference having been created.
 */
package com.melritix.lanet.node.console.services.managementservice;

import akka.actor.ActorRef;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.node.console.NodeConnectionListener;
import com.melritix.lanet.node.console.NodeConnectionState;
import com.melritix.lanet.node.console.actor.NodeConsoleConnectionProtocol;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.util.bridge.AsyncActorBridge;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NCSPNodeConsoleManagementServiceImpl implements NodeConsoleManagementService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Target of every message this class sends; the constructor rejects null through checkNull,
     * while the bridge is stored without a check.
     */
    private final ActorRef actor;
    private final AsyncActorBridge asyncActorBridge;
    /**
     * Maps each listener to its InvocationActor; a null value marks a listener whose actor has not
     * been created yet. All reads and writes lock on this map because the actor-creation callback
     * can run on another thread.
     */
    private final Map<NodeConnectionListener, ActorRef> nodeConnectionListeners = new HashMap<>();

    public NCSPNodeConsoleManagementServiceImpl(ActorRef actor, AsyncActorBridge asyncActorBridge) {
        ValidationUtils.checkNull(actor, "actor ref cannot be null!");
        this.actor = actor;
        this.asyncActorBridge = asyncActorBridge;
    }

    /**
     * Sends a reconnect request from NodeConsoleConnectionProtocol and returns at once; any
     * outcome reaches callers only through the connection listeners.
     */
    public void initiateNodeConnection() {
        NodeConsoleConnectionProtocol.InitiateReconnectNodeConsoleMsg initiateReconnectMsg =
                new NodeConsoleConnectionProtocol.InitiateReconnectNodeConsoleMsg(asyncActorBridge.nextMsgId());
        asyncActorBridge.tell(actor, initiateReconnectMsg);
    }

    @Override
    public void shutdown() {
        // Fire-and-forget, so a node that never gets the message goes unnoticed here.
        NodeConsoleManagementServiceProtocol.ShutdownNodeMsg msg = new NodeConsoleManagementServiceProtocol.ShutdownNodeMsg(asyncActorBridge.nextMsgId());
        asyncActorBridge.tell(actor, msg);
    }

    @Override
    public void addNodeConnectionListener(NodeConnectionListener listener) {

        // The pending entry is recorded before the actor is requested, so a remove call that
        // arrives while creation is in flight can cancel registration.
        synchronized (nodeConnectionListeners) {
            nodeConnectionListeners.putIfAbsent(listener, null);
        }
        // The actor is created asynchronously; the callback below finishes registration only once
        // its reference exists.
        asyncActorBridge.actorOf(InvocationActor.props(listener), new AsyncCallback<ActorRef>() {
            @Override
            public void onSuccess(ActorRef result) {
                // A null ActorRef means no add message is sent and the pending entry gets no actor,
                // so the listener stays unregistered.
                if (result != null) {
                    synchronized (nodeConnectionListeners) {
                        // A remove call made before this callback runs drops the pending entry,
                        // and then nothing is registered.
                        if (!nodeConnectionListeners.containsKey(listener)) {
                            return;
                        }
                        // The message carries the wrapper actor's reference, not the listener
                        // object, since AddNodeConnectionListenerMsg takes an ActorRef.
                        NodeConsoleManagementServiceProtocol.AddNodeConnectionListenerMsg msg = new NodeConsoleManagementServiceProtocol.AddNodeConnectionListenerMsg(asyncActorBridge.nextMsgId(),  result);
                        asyncActorBridge.tell(actor, msg);
                        // The entry is stored after the add message is sent.
                        nodeConnectionListeners.put(listener, result);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });


    }

    @Override
    public void removeNodeConnectionListener(NodeConnectionListener listener) {
        // The removal happens under the lock, so the add callback sees either the entry or its
        // absence, never a half-done state.
        ActorRef actorRef;
        synchronized (nodeConnectionListeners) {
            actorRef = nodeConnectionListeners.remove(listener);
        }
        // Null when the listener was never added or is still pending; no message is sent then, and
        // the pending add callback later finds no key and stops.
        if (actorRef != null) {
            NodeConsoleManagementServiceProtocol.RemoveNodeConnectionListenerMsg msg = new NodeConsoleManagementServiceProtocol.RemoveNodeConnectionListenerMsg(asyncActorBridge.nextMsgId(), actorRef);
            asyncActorBridge.tell(actor, msg);
        }
    }

    @Override
    public void getNodeConnectionState(AsyncCallback<NodeConnectionState> callback) {
        NodeConsoleManagementServiceProtocol.GetNodeConnectionStateRequestMsg msg = new NodeConsoleManagementServiceProtocol.GetNodeConnectionStateRequestMsg(asyncActorBridge.nextMsgId());
        // Replies of any other type are ignored and the callback is not called; a null callback
        // turns the request into fire-and-forget.
        asyncActorBridge.tellWithOnResponse(actor, msg, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
                if (msg instanceof NodeConsoleManagementServiceProtocol.GetNodeConnectionStateResultMsg) {
                    NodeConsoleManagementServiceProtocol.GetNodeConnectionStateResultMsg gmsg = (NodeConsoleManagementServiceProtocol.GetNodeConnectionStateResultMsg) msg;
                    final NodeConnectionState state = gmsg.getNodeConnectionState();
                    if (callback != null) {
                        callback.onSuccess(state);
                    }
                }
            }
        });
    }

    @Override
    public void getRemoteLogLevel(final AsyncCallback<Level> callback) {
        NodeConsoleManagementServiceProtocol.GetRemoteLogLevelRequestMsg msg = new NodeConsoleManagementServiceProtocol.GetRemoteLogLevelRequestMsg(asyncActorBridge.nextMsgId());
        // Same request and response pattern as getNodeConnectionState, but here an exception from
        // onSuccess is passed back to the same callback's onFailure.
        asyncActorBridge.tellWithOnResponse(actor, msg, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
                if (msg instanceof NodeConsoleManagementServiceProtocol.GetRemoteLogLevelResultMsg) {
                    NodeConsoleManagementServiceProtocol.GetRemoteLogLevelResultMsg rmsg = (NodeConsoleManagementServiceProtocol.GetRemoteLogLevelResultMsg) msg;
                    final Level remoteLogLevel = rmsg.getRemoteLogLevel();
                    if (callback != null) {
                        try {
                            callback.onSuccess(remoteLogLevel);
                        } catch (Exception e) {
                            callback.onFailure(e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Level getRemoteLogLevel() {
        // Only the asynchronous form works here, because answers come back as actor messages.
        throw new UnsupportedOperationException("Unsupported operation: use getRemoteLogLevel(AsyncCallback<Level>) instead");
    }

    @Override
    public void setRemoteLogLevel(Level newRootLogLevel) {
        NodeConsoleManagementServiceProtocol.SetRemoteLogLevelRequestMsg msg = new NodeConsoleManagementServiceProtocol.SetRemoteLogLevelRequestMsg(asyncActorBridge.nextMsgId(), newRootLogLevel);
        // The reply's level is only logged at info; the caller gets nothing back and the method
        // returns before the level changes.
        asyncActorBridge.tellWithOnResponse(actor, msg, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
                if (msg instanceof NodeConsoleManagementServiceProtocol.SetRemoteLogLevelResultMsg) {
                    NodeConsoleManagementServiceProtocol.SetRemoteLogLevelResultMsg rmsg = (NodeConsoleManagementServiceProtocol.SetRemoteLogLevelResultMsg) msg;
                    final Level remoteLogLevel = rmsg.getRemoteLogLevel();
                    LOGGER.info("Set node's log level to " + remoteLogLevel);
                }
            }
        });
    }

    @Override
    public void restart() {
        // Fire-and-forget; the node side decides whether a restart actually happens.
        NodeConsoleManagementServiceProtocol.RestartNodeMsg msg = new NodeConsoleManagementServiceProtocol.RestartNodeMsg(asyncActorBridge.nextMsgId());
        asyncActorBridge.tell(actor, msg);
    }

    @Override
    public void getLicensePropertiesSet(AsyncCallback<LicensePropertiesSet> callback) {
        NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetMsg msg = new NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetMsg(asyncActorBridge.nextMsgId());
        asyncActorBridge.tellWithOnResponse(actor, msg, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
                if (msg instanceof NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetResponseMsg) {
                    NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetResponseMsg rmsg = (NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetResponseMsg) msg;
                    final LicensePropertiesSet propertiesSet = rmsg.getLicensePropertiesSet();
                    if (callback != null) {
                        try {
                            // A null set in the reply means the node could not answer, so the
                            // caller gets NodeUnavailableException instead of a null success.
                            if (propertiesSet != null) {
                                callback.onSuccess(propertiesSet);
                            } else {
                                callback.onFailure(new NodeUnavailableException("Node was unavailable or service was unreachable"));
                            }
                        } catch (Exception e) {
                            callback.onFailure(e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void resetAdminPassword(String userName, String password) {
        // Carries the user name and new password in a NodeConsoleConnectionProtocol message
        // without waiting for a reply, so a failed reset is not reported to this caller.
        NodeConsoleConnectionProtocol.ResetAdminPasswordMsg msg = new NodeConsoleConnectionProtocol.ResetAdminPasswordMsg(asyncActorBridge.nextMsgId(), userName, password);
        asyncActorBridge.tell(actor, msg);
    }


}
