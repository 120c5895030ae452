/*
 * Wraps a NodeSnmpCredentialStoreManager, built on the node configuration PropNodeStore, in a
 * NodeReplicatedSnmpCredentialsStoreManager. The wrapper is registered as the SNMP credentials
 * store, and an AggRxSnmpCredentialStoreManagerActor is started for it. Both the registry and the
 * actor get the wrapper, and the inner manager is referenced only by the wrapper. The actor system
 * is fetched after registration, but it is among the required ids either way.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.AggRxSnmpCredentialStoreManagerActor;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.node.NodeReplicatedSnmpCredentialsStoreManager;
import com.melritix.lanet.server.node.NodeSnmpCredentialStoreManager;

public class NodeSnmpCredentialsStoreActivator extends AutoBundleActivator {
    private NodeReplicatedSnmpCredentialsStoreManager nodeReplicatedSnmpCredentialsStoreManager;

    public NodeSnmpCredentialsStoreActivator() {
        // The first sids list holds the two ids read in doStart, and the second holds the id
        // passed to register.
        super(
                sids(
                        NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID
                ),
                sids(
                        NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        PropNodeStore configStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
        // The inner manager is created inline and never stored, so the field and the close in
        // doStop both refer to the wrapper.
        nodeReplicatedSnmpCredentialsStoreManager = new NodeReplicatedSnmpCredentialsStoreManager(new NodeSnmpCredentialStoreManager(configStore));
        register(nodeReplicatedSnmpCredentialsStoreManager, NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        nodeActorSystem.startService(NodeActorIds.NODE_SNMP_CREDENTIALS_STORE_AID, AggRxSnmpCredentialStoreManagerActor.props(nodeReplicatedSnmpCredentialsStoreManager));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // There is no null check, so doStop depends on doStart having assigned the wrapper.
        nodeReplicatedSnmpCredentialsStoreManager.close();
        nodeReplicatedSnmpCredentialsStoreManager = null;
    }
}
