/*
 * Creates the VPN id collector, registers it for node bundles, and starts the AggRx actor under
 * NODE_VPN_ID_COLLECTOR_AID, which is given both the collector and the node's AggRx helper actor.
 * The collector is registered before the actor starts, and doStop only drops the reference.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_VXX_ID_COLLECTOR_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.vpn.VxxIdCollector;
import com.melritix.lanet.common.core.vpn.VxxIdCollectorImpl;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.core.vpn.AggRxVxxIdCollectorActor;

import akka.actor.ActorRef;

/**
 * Collects the VPN ids seen in this node's flows and reports them to the server's
 * AggTxVxxIdCollectorActor through the actor under NODE_VPN_ID_COLLECTOR_AID.
 */
public final class NodeVxxIdCollectorActivator extends AutoBundleActivator {

    private VxxIdCollector vxxIdCollector;

    public NodeVxxIdCollectorActivator() {
        // Only the actor system is required; the collector itself is constructed without
        // dependencies.
        super(sids(NODE_ACTOR_SYSTEM_SID), sids(NODE_VXX_ID_COLLECTOR_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        vxxIdCollector = new VxxIdCollectorImpl();
        register(vxxIdCollector, NODE_VXX_ID_COLLECTOR_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The helper is obtained from the node actor system with getService rather than started by
        // this activator.
        final ActorRef aggRxHelper = nodeActorSystem.getService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        nodeActorSystem.startService(NodeActorIds.NODE_VPN_ID_COLLECTOR_AID, AggRxVxxIdCollectorActor.props(aggRxHelper, vxxIdCollector));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The actor started in doStart is not stopped here.
        vxxIdCollector = null;
    }
}
