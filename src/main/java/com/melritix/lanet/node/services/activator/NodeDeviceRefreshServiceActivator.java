/*
 * Builds the node's device refresh service from six registered dependencies and makes it reachable
 * through the node actor system. doStart constructs NodeDeviceRefreshServiceImpl, starts an actor
 * from InvocationActor.props around it, and then starts an AggRxDeviceRefreshServiceActor that is
 * given that actor's ref, under NODE_DEVICE_REFRESH_AID. Nothing is registered back into the
 * service registry, so other code reaches this service only through the actor id.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.settings.AggRxDeviceRefreshServiceActor;
import com.melritix.lanet.node.settings.NodeDeviceRefreshServiceImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeDeviceRefreshServiceActivator extends AutoBundleActivator {


    public NodeDeviceRefreshServiceActivator() {
        // The first list names exactly the services fetched with get in doStart; the second is
        // empty because this activator registers no service of its own.
        super(sids(NODE_CONF_PROP_NODE_STORE_SID, CONFIG_MANAGER_SID,
                   NODE_DEVICE_CACHE_MANAGER_SID, TIME_SERVICE_SID, ADVISORY_FORWARDER_SID, NODE_ACTOR_SYSTEM_SID),
                sids()
        );
    }


    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(NODE_CONF_PROP_NODE_STORE_SID);
        NodeSdfConfigManager nodeSdfConfigManager = get(CONFIG_MANAGER_SID);
        DeviceCacheManager deviceCacheManager = get(NODE_DEVICE_CACHE_MANAGER_SID);
        TimeService timeService = get(TIME_SERVICE_SID);
        AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);

        NodeDeviceRefreshServiceImpl nodeDeviceRefreshService = new NodeDeviceRefreshServiceImpl(configStore, nodeSdfConfigManager, deviceCacheManager, timeService, advisoryForwarder);

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // In this code the impl is handed only to the invocation actor, so the refresh actor
        // started next reaches it through this ActorRef.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceRefreshService), "InvocationActor.NodeDeviceRefreshServiceImpl");
        Props props = AggRxDeviceRefreshServiceActor.props(invoker);
        nodeActorSystem.startService(NodeActorIds.NODE_DEVICE_REFRESH_AID, props);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        // nothing to do
    }

}
