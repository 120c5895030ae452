/*
 * Builds the node's Ipsla manager from services fetched from the registry, publishes it under
 * IPSLA_MANAGER_SID and makes it reachable through the node actor system. doStart wraps the
 * manager in an InvocationActor, then starts a service actor that pairs that invoker with the
 * AggRx helper actor, and doStop closes the manager.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.basic.actor.AggRxIpslaManagerServiceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.ipsla.IpslaManagerImpl;

public final class NodeIpslaManagerServiceActivator extends AutoBundleActivator {

    private IpslaManagerImpl ipslaManager;

    public NodeIpslaManagerServiceActivator() {
        // The first list names every service read with get in doStart. The second names the one id
        // registered there.
        super(sids(CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, SNMP_STORE_SID, FLOW_STORE_NOTIFIER_SID, NODE_ACTOR_SYSTEM_SID),
                sids(IPSLA_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
        FlowStore snmpStore = get(SNMP_STORE_SID);
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        FlowStoreNotifier notificationManager = get(FLOW_STORE_NOTIFIER_SID);
        ipslaManager = new IpslaManagerImpl(configManager, configModelCache, snmpStore, notificationManager);

        register(ipslaManager, IPSLA_MANAGER_SID);

        // The invoker is built around the same manager instance that was just registered. The
        // service actor below is given this invoker, not the manager itself.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(ipslaManager), "InvocationActor.IpslaManagerImpl");
        // The helper is found by its actor id, so it has to be known to the node actor system
        // before this activator starts.
        ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);
        nodeActorSystem.startService(NODE_IPSLA_MANAGER_AID, AggRxIpslaManagerServiceActor.props(aggRxHelper, invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This relies on doStart having set the field. Clearing it afterwards drops the reference
        // to the closed manager.
        ipslaManager.close();
        ipslaManager = null;
    }

}
