/*
 * Tracks the connection between the local node and a single remote analytics node, moving between
 * disconnected, connecting and connected states that are held in its fields. A connect request is
 * checked for remote address, node id, version, session key and address. If the reachability watch
 * has already reported that address reachable under the request's session key, the connection is
 * accepted at once. Otherwise the request is held and the address watched until a matching
 * reachable event arrives. Acceptance hands the peer's registry to a reference actor and answers
 * with the local node registry, and an unreachable event drops back to disconnected.
 */
package com.melritix.lanet.analyticsnode.remote;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.actor.Props;
import akka.drawbridge.AkkaAccess;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.AddressReachable;
import com.melritix.drawbridge.reachwatch.AddressUnreachable;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.util.ReferenceActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.actor.AggTxAdvisoryForwarderActor;

import java.util.HashMap;
import java.util.Map;

public final class NodeToAnalyticsNodeConnectionActor extends AbstractActor {

    private final NodeId nodeId;
    private final String appVersion;
    private final ActorRef nodeRegistry;
    private final ActorRef analyticsNodeRegistryReference;
    private final ActorRef advisoryForwarder;

    /**
     * Address of the analytics node being connected or connected to. setConnecting sets it,
     * setConnected keeps it, and only setDisconnected clears it.
     */
    private Address address;
    /**
     * Session key of the established connection. It is non-null only in the connected state,
     * because setConnecting resets it.
     */
    private Integer sessionKey;
    /**
     * The requester and its connect message while connecting. It is non-null exactly in the
     * connecting state, and this requester is the one answered on acceptance.
     */
    private ImmutablePair<ActorRef, AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg> pendingConnectionRequest;

    /**
     * The peer's registry once connected. It is non-null exactly in the connected state and is
     * compared against later requests to recognise repeats.
     */
    private ActorRef analyticsNodeRegistry;

    /**
     * Latest session key reported reachable for each address, kept in every state. This lets a
     * connect request that arrives after the reachable event be accepted at once; entries leave on
     * unreachable events.
     */
    private final Map<Address, Integer> reachableAddressSessionKeyMap = new HashMap<>();


    private NodeToAnalyticsNodeConnectionActor(NodeId nodeId, String appVersion, ActorRef nodeRegistry,
            ActorRef analyticsNodeRegistryReference, ActorRef advisoryForwarder) {

        // Every argument except appVersion goes through checkNull.
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeRegistry);
        ValidationUtils.checkNull(analyticsNodeRegistryReference);
        ValidationUtils.checkNull(advisoryForwarder);

        this.nodeId = nodeId;
        this.appVersion = appVersion;
        this.nodeRegistry = nodeRegistry;
        this.analyticsNodeRegistryReference = analyticsNodeRegistryReference;
        this.advisoryForwarder = advisoryForwarder;
        logger.info("node-to-analytics-node connection actor started on path: " + this.getSelf().path());
    }

    /**
     * Props.create builds the private constructor with these arguments in this order, so the
     * argument list must match it.
     */
    public static Props props(NodeId nodeId, String appVersion, ActorRef nodeRegistry,
            ActorRef analyticsNodeRegistryReference, ActorRef advisoryForwarder) {

        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeRegistry);
        ValidationUtils.checkNull(analyticsNodeRegistryReference);
        ValidationUtils.checkNull(advisoryForwarder);

        return Props.create(NodeToAnalyticsNodeConnectionActor.class, nodeId, appVersion, nodeRegistry,
                analyticsNodeRegistryReference, advisoryForwarder);
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {

        // Incoming messages are converted first so the instanceof checks below see the protocol's
        // internal types; replies go the other way through externalize.
        msg = AnalyticsNodeConnectionProtocol.tryInternalize(msg);

        if (msg instanceof AddressReachable) {
            AddressReachable reachable = (AddressReachable) msg;

            Address address = reachable.address();
            Integer sessionKey = reachable.sessionKey();
            // The key is recorded before the state check so it is remembered even when no request
            // is pending yet.
            reachableAddressSessionKeyMap.put(address, sessionKey);

            // A pending request completes only when both address and session key match it; an
            // event for another address or another key leaves it waiting.
            if (isConnecting()) {
                if (address.equals(this.address) && sessionKey.equals(pendingConnectionRequest.getSecond()
                        .getSessionKey())) {
                    acceptConnection();
                }
            }
            return true;

        } else if (msg instanceof AddressUnreachable) {
            AddressUnreachable unreachable = (AddressUnreachable) msg;

            Address address = unreachable.address();
            reachableAddressSessionKeyMap.remove(address);

            // Being connecting or connected to this address means the link is lost, and a pending
            // requester gets no reply. Events for other addresses leave the state alone.
            if (!isDisconnected()) {
                if (address.equals(this.address)) {
                    setDisconnected();
                    logger.info("analytics node disconnected");
                }
            }

            // Every address reported unreachable stops being watched, so a later request for it
            // has to watch it again.
            unwatchAddress(address);
            return true;

        } else if (msg instanceof AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg) {
            AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg connectMsg = (AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg) msg;

            NodeId nodeId = connectMsg.getNodeId();
            ActorRef analyticsNodeRegistry = connectMsg.getAnalyticsNodeRegistry();
            Integer sessionKey = connectMsg.getSessionKey();

            // A null result is treated as a local actor reference and refused below.
            Address address = AkkaAccess.getRemoteAddressOrNull(analyticsNodeRegistry);

            logger.info(String.format("received connection request for analytics node with address %s", address));

            // The checks run in order and the first failing one decides. The first three answer
            // with a failure message, while the session-key and address mismatches below are only
            // logged and get no reply.
            if (address == null) {
                logger.warning(String.format("ignoring local (non-remote) connection attempt from analytics node"));
                this.respondExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg(
                        this.nextMsgId(), connectMsg.getMsgId(), sessionKey,
                        String.format("local (non-remote) connections are not allowed"), false));

            } else if (!nodeId.equals(this.nodeId)) {
                logger.warning(String.format("ignoring connection attempt from " + "analytics node with mismatched " +
                        "node id: (%s != %s)", nodeId.getUuid(), this.nodeId.getUuid()));

                this.respondExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg(
                        this.nextMsgId(), connectMsg.getMsgId(), sessionKey,
                        String.format("unknown node id: %s", nodeId.getUuid()), false));

            } else if (!this.isVersionCompatible(appVersion, connectMsg.getAppVersion())) {
                logger.warning(String.format("ignoring connection attempt from " + "analytics node with incompatible " +
                        "version; (node = %s, analytics node = %s)", appVersion, connectMsg.getAppVersion()));

                this.respondExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg(
                        this.nextMsgId(), connectMsg.getMsgId(), sessionKey, String.format(
                        "incompatible version " + "(node = %s, analytics node = %s)", appVersion,
                        connectMsg.getAppVersion()), true));

            } else if (this.sessionKey != null && this.sessionKey.intValue() != sessionKey.intValue()) {
                logger.warning(String.format("ignoring redundant connection attempt from analytics node with mismatched session key %s", sessionKey));

            } else if (this.address != null && !this.address.equals(address)) {
                logger.warning(String.format("ignoring redundant connection attempt for analytics from mismatched address %s", address));

            } else if (this.isConnected()) {
                // Reaching here means address and session key already match. The same registry is
                // re-acknowledged without changing state, and a different registry is refused.
                if (this.analyticsNodeRegistry.equals(analyticsNodeRegistry)) {
                    logger.info(String.format("accepted redundant node connection request for analytics node"));
                    this.respondExternalized(new AnalyticsNodeConnectionProtocol.AnalyticsNodeConnectedMsg(
                            this.nextMsgId(), connectMsg.getMsgId(), sessionKey, nodeRegistry));

                } else {
                    logger.warning(String.format("ignoring connection attempt from already connected analytics node"));
                    this.respondExternalized(new AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeFailedMsg(
                            this.nextMsgId(), connectMsg.getMsgId(), sessionKey, "already connected", true));

                }
            } else if (this.isDisconnected() || this.isConnecting()) {
                // Example: a reachable event for address A with key 7 arrives first, so a request
                // from A with key 7 is accepted at once. With key 8, or no entry yet, the request
                // is held and A is watched until AddressReachable(A, 8) arrives. A newer request
                // from the same address replaces the pending one, and the older requester gets no
                // reply.
                Integer addressSessionKey = reachableAddressSessionKeyMap.get(address);

                if (sessionKey.equals(addressSessionKey)) {
                    setConnecting(address, new ImmutablePair<>(getSender(), connectMsg));
                    acceptConnection();

                } else {
                    logger.info(String.format("pending connection for analytics node"));
                    setConnecting(address, new ImmutablePair<>(getSender(), connectMsg));
                    watchAddress(address);
                }

            } else {
                logger.error("unexpected state");
            }
            return true;
        }

        // Returning false reports the message as not handled here.
        return false;
    }

    /**
     * Moves the pending request to connected, either on a matching reachable event or for a
     * request whose key is already known reachable. The reply goes to the stored requester rather
     * than getSender(), because during a reachable event the sender is not the requester.
     */
    private void acceptConnection() {
        if (!this.isConnecting()) {
            logger.error("can't accept connection; analytics node is not in the connecting state!");
            return;
        }

        ActorRef requester = pendingConnectionRequest.getFirst();
        AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg connectMsg = pendingConnectionRequest.getSecond();
        int sessionKey = connectMsg.getSessionKey();
        ActorRef analyticsNodeRegistry = connectMsg.getAnalyticsNodeRegistry();

        // setConnected needs the address already set by setConnecting, and it keeps that address.
        this.setConnected(sessionKey, analyticsNodeRegistry);
        this.tell(this.analyticsNodeRegistryReference,
                new ReferenceActor.SetReferenceMsg(this.nextMsgId(), analyticsNodeRegistry));

        logger.info("accepted analytics node connection request");

        this.tellExternalized(requester, new AnalyticsNodeConnectionProtocol.AnalyticsNodeConnectedMsg(
                this.nextMsgId(), connectMsg.getMsgId(), sessionKey, nodeRegistry));
    }

    /**
     * Registers the address with the reachability watch through this actor's context; a null
     * address is refused with IllegalArgumentException.
     */
    private void watchAddress(Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        ReachabilityWatch.watchAddress(this.context(), address);
    }

    private void unwatchAddress(Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        ReachabilityWatch.unwatchAddress(this.context(), address);
        // This also drops the address's remembered session key, so a later request must wait for a
        // fresh reachable event.
        reachableAddressSessionKeyMap.remove(address);
    }

    /**
     * Strict compatibility passes silently. Lax-only compatibility passes but sends a durable
     * warning advisory for all users, tagged with this node id, on every such check. Anything else
     * fails.
     */
    private boolean isVersionCompatible(String nodeVersion, String analyticsNodeVersion) {
        if (AppVersionUtils.isAppVersionCompatibleStrict(nodeVersion, analyticsNodeVersion)) {
            return true;

        } else if (AppVersionUtils.isAppVersionCompatibleLax(nodeVersion, analyticsNodeVersion)) {
            String title = "Mismatched Node/AnalyticsNode Version";
            String message = String.format("Analytics node was allowed to connect with a mismatched version because " +
                            "this appears to be a development build.  The node version is %s and the " +
                            "analytics node version is %s.", nodeVersion,
                    analyticsNodeVersion);

            AdvisoryParams params = AdvisoryParamsBuilder
                    .create(title, message)
                    .asDurable().asWarning().finish();

            this.tell(advisoryForwarder, new AggTxAdvisoryForwarderActor.ForwardAdvisoryMsg(this.nextMsgId(),
                    params, AdvisoryForwarder.Type.ALL_USERS, nodeId));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Valid only while handling the request, since getSender() is the sender of the current
     * message.
     */
    private void respondExternalized(Object msg) {
        tellExternalized(this.getSender(), msg);
    }

    private void tellExternalized(ActorRef recipient, Object msg) {
        // Sends with this actor as sender so the peer's replies come back here.
        recipient.tell(AnalyticsNodeConnectionProtocol.externalize(msg), this.getSelf());
    }

    /**
     * The three states follow from two fields: connecting while a request is pending, connected
     * while a registry is held, and disconnected when neither is set. The setters below keep at
     * most one of the two set.
     */
    public boolean isConnecting() {
        return pendingConnectionRequest != null;
    }

    public boolean isConnected() {
        return analyticsNodeRegistry != null;
    }

    public boolean isDisconnected() {
        return pendingConnectionRequest == null && analyticsNodeRegistry == null;
    }

    /**
     * Enters connecting by clearing the session key and registry and storing the address and
     * request; a request already pending is overwritten.
     */
    public void setConnecting(Address address, ImmutablePair<ActorRef,
            AnalyticsNodeConnectionProtocol.ConnectAnalyticsNodeMsg> pendingConnectRequest) {
        ValidationUtils.checkNull(address);
        ValidationUtils.checkNull(pendingConnectRequest);

        this.address = address;
        this.sessionKey = null;
        this.pendingConnectionRequest = pendingConnectRequest;
        this.analyticsNodeRegistry = null;
    }

    /**
     * Enters connected, keeping the address from setConnecting and clearing the pending request.
     */
    public void setConnected(Integer sessionKey, ActorRef analyticsNodeRegistry) {
        ValidationUtils.checkNull(address);
        ValidationUtils.checkNull(sessionKey);
        ValidationUtils.checkNull(analyticsNodeRegistry);

        if (address == null) {
            throw new IllegalStateException("setConnected() can only be called while in the connecting state");
        }

        this.sessionKey = sessionKey;
        this.pendingConnectionRequest = null;
        this.analyticsNodeRegistry = analyticsNodeRegistry;
    }

    /**
     * Clears all connection state, but reachableAddressSessionKeyMap and any address watch are
     * left as they are.
     */
    public void setDisconnected() {
        this.address = null;
        this.sessionKey = null;
        this.pendingConnectionRequest = null;
        this.analyticsNodeRegistry = null;
    }
}
