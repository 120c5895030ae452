/*
 * Keeps an analytics node connected to the connection actor at a fixed path on a remote node and
 * publishes that node's registry ActorRef once connected. Reachability events for the node address
 * supply a session key; while a key is set and no registry is held, a connect request goes out at
 * once and is resent on a 5-second tick. A success reply carrying the current key stores the
 * registry, stops the ticks and passes the registry to the reference actor. Losing the address or
 * the registry clears state and, if a session remains, starts the loop again, while a permanent
 * rejection stops the ticks and the auto-connect child.
 */
package com.melritix.lanet.analyticsnode.remote;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Address;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.RootActorPath;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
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

/**
 * Node connection actor running locally on an analytics node
 * that connects to Node remote connection actor.
 */
public final class AnalyticsNodeToNodeConnectionActor extends AbstractActor {

    /**
     * Path of the remote connection actor inside the remote actor system; the constructor appends
     * it to the node address.
     */
    private static final List<String> NODE_CONNECTION_ACTOR_PATH =
            Arrays.asList("user", "node-services", "analytics-node-connection");

    /**
     * The auto-connect child and the resend loop both use 5 seconds.
     */
    private static final FiniteDuration AUTO_CONNECT_DELAY = Duration.create(5000, TimeUnit.MILLISECONDS);

    private static final String RECONNECT_TICK = "ReconnectTick";
    private static final long RECONNECT_INTERVAL_MILLIS = 5000;
    private static final FiniteDuration RECONNECT_DURATION = Duration.create(RECONNECT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

    private final NodeId nodeId;
    private final String appVersion;
    private final Address nodeAddress;
    private final ActorSelection nodeConnectionSelection;

    private final ActorRef analyticsNodeRegistry;
    /**
     * Registry from the last accepted success reply; null whenever not connected, which is the
     * condition the reconnect checks test.
     */
    private ActorRef nodeRegistry;
    /**
     * Receives each newly connected registry through SetReferenceMsg.
     */
    private ActorRef nodeRegistryReference;

    private ActorRef autoConnectActor;

    /**
     * Handle of the repeating RECONNECT_TICK schedule; null means no loop is running, which lets
     * reconnect start one and prevents it from starting a second.
     */
    private Cancellable reconnectTickTask;
    /**
     * Key from the last AddressReachable for nodeAddress, null while the address is unreachable.
     * It is sent with every connect request, and replies carrying any other key are ignored, for
     * example a late reply for key 6 after the address came back with key 7.
     */
    private Integer sessionKey;


    /**
     * The constructor repeats these checks and also checks nodeAddress.
     */
    public static Props props(NodeId nodeId, String appVersion, Address nodeAddress,
                              ActorRef analyticsNodeRegistry, ActorRef nodeRegistryReference) {

        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(analyticsNodeRegistry);
        ValidationUtils.checkNull(nodeRegistryReference);
        return Props.create(AnalyticsNodeToNodeConnectionActor.class,
                nodeId, appVersion, nodeAddress, analyticsNodeRegistry, nodeRegistryReference);
    }

    private AnalyticsNodeToNodeConnectionActor(NodeId nodeId, String appVersion, Address nodeAddress,
                                               ActorRef analyticsNodeRegistry, ActorRef nodeRegistryReference) {

        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeAddress);
        ValidationUtils.checkNull(analyticsNodeRegistry);
        ValidationUtils.checkNull(nodeRegistryReference);

        this.nodeId = nodeId;
        this.appVersion = appVersion;

        this.nodeAddress = nodeAddress;

        String path;
        if (nodeAddress != null) {
            // Gives the node address followed by /user/node-services/analytics-node-connection, so
            // messages reach that actor on the remote node.
            path = new RootActorPath(nodeAddress, "/")
                    .descendant(NODE_CONNECTION_ACTOR_PATH)
                    .toString();
        }
        else {
            path = "/" + StringUtils.join(NODE_CONNECTION_ACTOR_PATH, "/");
        }
        logger.info("connecting to node using actor path: " + path);

        // A selection is resolved on each send, so a request sent while the remote actor is absent
        // is not delivered, and the tick loop sends it again.
        this.nodeConnectionSelection = context().actorSelection(path);

        this.analyticsNodeRegistry = analyticsNodeRegistry;
        this.nodeRegistryReference = nodeRegistryReference;

        // Child created with the node address and the 5-second delay; it is stopped and cleared
        // only on a permanent rejection.
        this.autoConnectActor = getContext().actorOf(AutoConnectActor.props(nodeAddress, AUTO_CONNECT_DELAY));

        // Registers nodeAddress with ReachabilityWatch; handleMsg acts on AddressReachable and
        // AddressUnreachable only for this address.
        ReachabilityWatch.watchAddress(context(), nodeAddress);
    }

    /**
     * Does nothing while a loop already runs or when there is no session. Otherwise it sends one
     * connect request now and schedules RECONNECT_TICK to self every 5 seconds, the first after 5
     * seconds.
     */
    private void reconnect() {
        if (reconnectTickTask == null && sessionKey != null) {
            logger.info("Initiating connection to node.");

            logger.info("Attempting connection to node...");
            tellPeerExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg(nextMsgId(),
                    sessionKey, appVersion, nodeId, analyticsNodeRegistry));

            // Setup a re-connection task..
            reconnectTickTask = getContext().system().scheduler()
                    .schedule(RECONNECT_DURATION,
                            RECONNECT_DURATION, getSelf(),
                            RECONNECT_TICK,
                            getContext().dispatcher(), getSelf());
        }
    }

    private void cancelReconnect() {

        if (reconnectTickTask != null) {
            try {
                reconnectTickTask.cancel();
            }
            finally {
                // Clearing in finally keeps the rule that null means no loop even if cancel
                // throws, so reconnect can schedule again later.
                reconnectTickTask = null;
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        // Stops the repeating schedule, which would otherwise keep sending ticks after this actor
        // has stopped.
        cancelReconnect();
        super.postStop();
    }

    private void tellPeerExternalized(Object msg) {
        // Each outgoing protocol message is flattened by externalize before it crosses to the
        // peer, with self as sender so that replies come back to this actor.
        nodeConnectionSelection.tell(AnalyticsNodeConnectionProtocol.externalize(msg), getSelf());
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {

        // Flat arrays from the peer become typed messages here; an array that fails to parse
        // becomes null, matches no branch below and is reported as unhandled.
        msg = AnalyticsNodeConnectionProtocol.tryInternalize(msg);

        //
        // Reachability Events
        //

        if (msg instanceof AddressReachable) {

            AddressReachable reachable = (AddressReachable)msg;

            if (reachable.address().equals(nodeAddress)) {

                logger.info("Detected node address reachable: " + nodeAddress);

                // The new key replaces any older one even while connected; a new loop starts only
                // when no registry is held.
                sessionKey = reachable.sessionKey();

                // Attempt to re-connect if we're not already connected...
                if (nodeRegistry == null) {
                    reconnect();
                }
            }

            return true;
        }
        else if (msg instanceof AddressUnreachable) {

            AddressUnreachable unreachable = (AddressUnreachable)msg;

            if (unreachable.address().equals(nodeAddress)) {
                // With the key cleared, later replies from the lost session fail the key checks
                // below and are ignored.
                sessionKey = null;
                cancelReconnect();

                if (nodeRegistry != null) {
                    logger.info("Detected node address unreachable: " + nodeAddress);
                    nodeRegistry = null;
                }
            }

            return true;
        }

        //
        // Node Connection Messages
        //

        else if (RECONNECT_TICK.equals(msg)) {

            // Attempt to re-connect if we're not already connected...
            if (nodeRegistry == null && sessionKey != null) {
                // Once the key is gone or a registry is held, the else branch cancels the loop, so
                // the loop also ends itself after a connection.
                logger.info("Attempting connection to node...");
                tellPeerExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg(nextMsgId(),
                        sessionKey, appVersion, nodeId, analyticsNodeRegistry));
            }
            // Otherwise if connected, cancel any repeating re-connect attempts
            else {
                cancelReconnect();
            }

            return true;
        }
        else if (msg instanceof Unreachable) {

            // An actor has become unreachable.
            Unreachable unreachable = (Unreachable)msg;
            ActorRef actorRef = unreachable.actorRef();

            // When no registry is held this compares against null and never matches, so only the
            // loss of the connected registry is acted on.
            if (actorRef.equals(nodeRegistry)) {
                logger.info("Detected node unreachable!");
                nodeRegistry = null;

                // Attempt to re-connect if we're not already connected...
                if (sessionKey != null) {
                    // The loop restarts only while the address is still reachable; otherwise the
                    // next AddressReachable starts it.
                    reconnect();
                }
            }

            return true;
        }
        else if (msg instanceof AnalyticsNodeConnectionProtocol.AnalyticsNodeConnectedMsg) {

            AnalyticsNodeConnectionProtocol.AnalyticsNodeConnectedMsg connectedMsg =
                    (AnalyticsNodeConnectionProtocol.AnalyticsNodeConnectedMsg)msg;
            ActorRef nodeRegistry = connectedMsg.getNodeRegistry();

            // The tick loop can leave several connect requests in flight, so a reply is taken only
            // if it belongs to the current session and brings a registry different from the one
            // held; a repeat reply for the same registry is ignored.
            if (sessionKey != null &&
                    sessionKey.equals(connectedMsg.getSessionKey()) &&
                    !Objects.equals(this.nodeRegistry, nodeRegistry)) {

                logger.info("Connected to node.");

                this.nodeRegistry = nodeRegistry;

                // If this registry is later lost, the Unreachable branch above clears it and
                // restarts the loop.
                watchReachable(nodeRegistry, true);

                // Cancel any ongoing reconnect loops
                cancelReconnect();

                // Update the node registry reference
                tell(nodeRegistryReference, new ReferenceActor.SetReferenceMsg(nextMsgId(), nodeRegistry));
            }

            return true;
        }
        else if (msg instanceof AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg) {

            AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg failedMsg =
                    (AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg)msg;

            // Failure replies from an earlier session, or arriving when there is no current
            // session, are ignored.
            if (sessionKey != null && sessionKey.equals(failedMsg.getSessionKey())) {

                if (failedMsg.isTransientFailure()) {
                    logger.warning("Transient connection attempt failure.  Reason: " + failedMsg.getReason());

                    // A transient failure leaves the tick loop running and asks ConnectionManager
                    // to disconnect from nodeAddress; later attempts come from the ticks and from
                    // reachability events.
                    ConnectionManager.get(getContext().system())
                            .tell(new ConnectionManagerRequest.Disconnect(nodeAddress), self());
                }
                else {
                    logger.warning("******************************************************************************");
                    logger.warning("Connection rejected; giving up.  Reason: " + failedMsg.getReason());
                    logger.warning("******************************************************************************");

                    // Stops reconnect attempts and kills off the automatic-reconnect actor
                    cancelReconnect();

                    // A permanent rejection ends the loop and stops the auto-connect child, but
                    // sessionKey is kept, and a later AddressReachable can still start a new loop.
                    if (autoConnectActor != null) {
                        getContext().stop(autoConnectActor);
                        autoConnectActor = null;
                    }
                }

            }
            return true;
        }

        // Returning false reports the message as not handled here.
        return false;
    }
}
