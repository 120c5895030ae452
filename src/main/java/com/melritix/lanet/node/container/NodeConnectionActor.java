/*
 * Keeps a node connected to its server by sending ConnectNodeMsg to the server's connection actor
 * until a NodeConnectedMsg with the current session key arrives. It then publishes the server
 * registry through the reference actor. For a remote server it waits for ReachabilityWatch's
 * AddressReachable, whose session key tags each attempt. For a local node it uses key 0 and starts
 * at once. Incoming messages pass through ConnectionProtocol.tryInternalize and outgoing
 * handshakes through externalize. The handlers share sessionKey (null: no usable session),
 * serverRegistry (null: not connected) and reconnectTickTask (non-null while a retry timer runs).
 */
package com.melritix.lanet.node.container;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Address;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.RootActorPath;

import com.melritix.commons.text.StringUtils;
import com.melritix.drawbridge.ConnectionManager;
import com.melritix.drawbridge.ConnectionManagerRequest;
import com.melritix.drawbridge.reachwatch.AddressReachable;
import com.melritix.drawbridge.reachwatch.AddressUnreachable;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.drawbridge.util.AutoConnectActor;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.util.ReferenceActor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public final class NodeConnectionActor extends AbstractActor {

    /**
     * Joined into "/user/server-services/server-connection" for a local node, or appended below
     * the server's root address for a remote one.
     */
    private static final List<String> SERVER_CONNECTION_ACTOR_PATH = Arrays.asList("user", "server-services", "server-connection");
    private static final FiniteDuration AUTO_CONNECT_DELAY = Duration.create(5000, TimeUnit.MILLISECONDS);

    private static final String RECONNECT_TICK = "ReconnectTick";
    private static final long RECONNECT_INTERVAL_MILLIS = 5000;
    /**
     * Used as both the initial delay and the repeat period of the retry timer, so the first retry
     * comes 5 s after the immediate attempt.
     */
    private static final FiniteDuration RECONNECT_DURATION = Duration.create(RECONNECT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

    private final NodeId nodeId;
    private final String appVersion;
    private final Address serverAddress;
    private final ActorSelection serverConnectionSelection;
    private final ActorRef nodeRegistry;
    private ActorRef serverRegistry;
    private ActorRef serverRegistryReference;
    private ActorRef autoConnectActor;
    private Cancellable reconnectTickTask;

    /**
     * Handshakes are sent only while this is non-null. Responses are accepted only when their key
     * equals it, so answers to attempts from an earlier session are ignored.
     */
    private Integer sessionKey;

    /**
     * Checks the same arguments as the constructor so bad input fails when Props are built, before
     * any actor exists. appVersion and serverAddress are not checked.
     */
    public static Props props(NodeId nodeId, String appVersion, Address serverAddress, ActorRef nodeRegistry, ActorRef serverRegistryReference, boolean localNode) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (nodeRegistry == null) {
            throw new IllegalArgumentException("nodeRegistry is null");
        }
        if (serverRegistryReference == null) {
            throw new IllegalArgumentException("serverRegistryReference is null");
        }
        return Props.create(NodeConnectionActor.class, nodeId, appVersion, serverAddress, nodeRegistry, serverRegistryReference, localNode);
    }

    private NodeConnectionActor(NodeId nodeId, String appVersion, Address serverAddress, ActorRef nodeRegistry, ActorRef serverRegistryReference,
            boolean localNode) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (nodeRegistry == null) {
            throw new IllegalArgumentException("nodeRegistry is null");
        }
        if (serverRegistryReference == null) {
            throw new IllegalArgumentException("serverRegistryReference is null");
        }
        this.nodeId = nodeId;
        this.appVersion = appVersion;
        this.serverAddress = serverAddress;
        String path;
        // The local path has no address part, so the selection resolves inside this node's own
        // ActorSystem.
        if (localNode) {
            path = "/" + StringUtils.join(SERVER_CONNECTION_ACTOR_PATH, "/");
        }
        else {
            RootActorPath rootActorPath = new RootActorPath(serverAddress, "/");
            path = rootActorPath.descendant(SERVER_CONNECTION_ACTOR_PATH).toString();
        }
        logger.info("connecting to server using actor path: " + path);
        serverConnectionSelection = context().actorSelection(path);
        this.nodeRegistry = nodeRegistry;
        this.serverRegistryReference = serverRegistryReference;
        // Remote case: an AutoConnectActor child is created for serverAddress with a 5 s delay,
        // and the address is watched. No handshake goes out until AddressReachable sets
        // sessionKey.
        if (!localNode) {
            autoConnectActor = getContext().actorOf(AutoConnectActor.props(serverAddress, AUTO_CONNECT_DELAY));
            ReachabilityWatch.watchAddress(context(), serverAddress);
        }
        else {
            // Local case: no address watch is registered, so the key is fixed at 0 and the first
            // attempt is sent from the constructor.
            sessionKey = 0;
            reconnect();
        }
    }

    /**
     * Does nothing while a retry timer already runs or no session key is known, so repeated
     * triggers never stack timers. Otherwise it sends one attempt now and schedules RECONNECT_TICK
     * to itself every 5 s.
     */
    private void reconnect() {
        if (reconnectTickTask == null && sessionKey != null) {
            logger.info("Initiating connection to server.");
            logger.info("Attempting connection to server...");
            tellPeerExternalized(new ConnectionProtocol.ConnectNodeMsg(nextMsgId(), sessionKey, appVersion, nodeId, nodeRegistry));

            reconnectTickTask = getContext().system().scheduler().schedule(RECONNECT_DURATION, RECONNECT_DURATION, getSelf(), RECONNECT_TICK, getContext().dispatcher(), getSelf());
        }
    }

    /**
     * The field is cleared in finally, so a later reconnect() can schedule a new timer even if
     * cancel throws.
     */
    private void cancelReconnect() {
        if (reconnectTickTask != null) {
            try {
                reconnectTickTask.cancel();
            }
            finally {
                reconnectTickTask = null;
            }
        }
    }

    /**
     * Cancels the retry timer so the scheduler stops sending ticks to the stopped actor.
     */
    @Override
    public void postStop() throws Exception {
        cancelReconnect();
        super.postStop();
    }

    private void tellPeerExternalized(Object msg) {
        serverConnectionSelection.tell(ConnectionProtocol.externalize(msg), getSelf());
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {
        // internalize msg based on internal format
        msg = ConnectionProtocol.tryInternalize(msg);

        if (msg instanceof AddressReachable) {
            AddressReachable reachableMsg = (AddressReachable) msg;
            // Events for other addresses are consumed but ignored.
            if (reachableMsg.address().equals(serverAddress)) {
                logger.info("Detected server address reachable: " + serverAddress);
                // A new reachable event replaces the key even while connected, so later responses
                // tagged with the old key are dropped. When already connected, only the key
                // changes and no handshake is sent.
                sessionKey = reachableMsg.sessionKey();
                if (serverRegistry == null) {
                    reconnect();
                }
            }
            return true;
        }
        if (msg instanceof AddressUnreachable) {
            AddressUnreachable unreachableMsg = (AddressUnreachable) msg;
            if (unreachableMsg.address().equals(serverAddress)) {
                // Clearing both key and timer stops all attempts until the address is reported
                // reachable again.
                sessionKey = null;
                cancelReconnect();
                if (serverRegistry != null) {
                    logger.info("Detected server address unreachable: " + serverAddress);
                    serverRegistry = null;
                }
            }
            return true;
        }
        // While unconnected with a key, each tick resends the handshake. Once connected, or with
        // no key, the tick cancels its own timer.
        if (RECONNECT_TICK.equals(msg)) {
            if (serverRegistry == null && sessionKey != null) {
                logger.info("Attempting connection to server...");
                tellPeerExternalized(new ConnectionProtocol.ConnectNodeMsg(nextMsgId(), sessionKey, appVersion, nodeId, nodeRegistry));
            }
            else {
                cancelReconnect();
            }
            return true;
        }
        // Fires for the registry watched below. Unlike AddressUnreachable, this keeps the session
        // key, so a new round of attempts can start immediately.
        if (msg instanceof Unreachable) {
            Unreachable unreachableMsg = (Unreachable) msg;
            ActorRef actorRef = unreachableMsg.actorRef();
            if (actorRef.equals(serverRegistry)) {
                logger.info("Detected server unreachable!");
                serverRegistry = null;
                if (sessionKey != null) {
                    reconnect();
                }
            }
            return true;
        }
        if (msg instanceof ConnectionProtocol.NodeConnectedMsg) {
            ConnectionProtocol.NodeConnectedMsg connectedMsg = (ConnectionProtocol.NodeConnectedMsg) msg;
            ActorRef serverRegistry = connectedMsg.getServerRegistry();

            // ensure sessionKey matches to be sure response is for latest request
            if (sessionKey != null && sessionKey.equals(connectedMsg.getSessionKey()) &&
                    !Objects.equals(this.serverRegistry, serverRegistry)) {
                logger.info("Connected to server.");
                this.serverRegistry = serverRegistry;
                // Registers the registry for reachability watching; the Unreachable branch above
                // compares against this same field.
                watchReachable(serverRegistry, true);
                cancelReconnect();
                // Publishes the new registry through the reference actor given at construction.
                tell(serverRegistryReference, new ReferenceActor.SetReferenceMsg(nextMsgId(), serverRegistry));
            }
            return true;
        }

        if (msg instanceof ConnectionProtocol.ConnectNodeFailedMsg) {
            ConnectionProtocol.ConnectNodeFailedMsg failedMsg = (ConnectionProtocol.ConnectNodeFailedMsg) msg;

            // ensure sessionKey matches to be sure response is for latest request
            if (sessionKey != null && sessionKey.equals(failedMsg.getSessionKey())) {
                // Transient case: ConnectionManager is asked to disconnect serverAddress, and the
                // retry timer is not cancelled here.
                if (failedMsg.isTransientFailure()) {
                    // we got a transient failure; disconnect so a later reconnect can succeed
                    logger.warning("Transient connection attempt failure.  Reason: " + failedMsg.getReason());
                    ConnectionManager.get(getContext().system()).tell(new ConnectionManagerRequest.Disconnect(serverAddress), self());
                }
                else {
                    // connection rejected; stop trying
                    logger.warning("******************************************************************************");
                    logger.warning("Connection rejected; giving up.  Reason: " + failedMsg.getReason());
                    logger.warning("******************************************************************************");
                    // Stops the retry timer and, for a remote node, the AutoConnectActor.
                    // sessionKey stays set, so a later AddressReachable while unconnected, or
                    // Unreachable for the registry, can still call reconnect().
                    cancelReconnect();
                    if (autoConnectActor != null) {
                        getContext().stop(autoConnectActor);
                        autoConnectActor = null;
                    }
                }
            }
            return true;
        }
        // Messages matched by no branch, including null from a failed decode, are reported as
        // unhandled.
        return false;
    }
}
