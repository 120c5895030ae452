/*
 * Creates the SNMP data retriever from the SNMP manager and the connection settings manager. It
 * then starts an InvocationActor around the retriever as the node service under
 * NODE_SNMP_DATA_RETRIEVER_AID and registers the retriever. doStop closes it and clears the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.snmp.SnmpDataRetrieverImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;

public final class NodeSnmpDataRetrieverActivator extends AutoBundleActivator {

    private SnmpDataRetrieverImpl snmpRetriever;

    public NodeSnmpDataRetrieverActivator() {
        // The three required ids are the three read in doStart, and SNMP_DATA_RETRIEVER_SID is the
        // registration id.
        super(sids(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID, NodeServicesSids.SNMP_MANAGER_SID, NodeServicesSids.NODE_ACTOR_SYSTEM_SID), sids(NodeServicesSids.SNMP_DATA_RETRIEVER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        // creates and registers the snmp retriever
        snmpRetriever = new SnmpDataRetrieverImpl(snmpManager, connectionSettingsManager);
        // As in the show command activator, the actor is started before registration, so the actor
        // service exists by the time the retriever appears in the registry.
        nodeActorSystem.startService(NodeActorIds.NODE_SNMP_DATA_RETRIEVER_AID, InvocationActor.props(snmpRetriever));
        register(snmpRetriever, NodeServicesSids.SNMP_DATA_RETRIEVER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // close is called with no null check, so doStop depends on doStart having assigned the
        // retriever.
        snmpRetriever.close();
        snmpRetriever = null;
    }
}
