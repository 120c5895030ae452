/*
 * Creates an SNMP query manager and runs it inside the node's actor system. The query manager is
 * built from the connection settings manager and the registered SNMP manager. It is then wrapped,
 * with the aggregation helper actor looked up from the same actor system, into an
 * AggRxSnmpQueryManagerActor started under a fixed actor id. The empty second sids list means this
 * activator registers no service of its own.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.actor.AggRxSnmpQueryManagerActor;

public class NodeSnmpQueryManagerActivator extends AutoBundleActivator {
    /**
     * Set in doStart and cleared in doStop; outside that window it is null.
     */
    private SnmpQueryManagerImpl manager;

    public NodeSnmpQueryManagerActivator() {
        super(sids(
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.SNMP_MANAGER_SID,
                NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID
        ), sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);

        manager = new SnmpQueryManagerImpl(connectionSettingsManager, snmpManager);

        // The helper must be looked up before startService, because its ActorRef is baked into the
        // Props that create the query manager actor.
        ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);

        nodeActorSystem.startService(
                NodeActorIds.NODE_SNMP_QUERY_MANAGER_SERVICE_AID,
                AggRxSnmpQueryManagerActor.props(manager, aggRxHelper));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the field is cleared; nothing here stops the actor that startService launched.
        manager = null;
    }
}
