/*
 * Publishes the SNMP store that the rest of the node uses, together with a manager for it. The
 * initialized store is wrapped in an InsertTimestampingFlowStore, and that wrapper, not the
 * underlying store, is registered under SNMP_STORE_SID. A FlowStoreManagerImpl is built over the
 * wrapper and the node's property-node config store, using the same "snmpstore" directory name as
 * NodeSnmpStoreActivator. On stop, only the manager is closed.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManagerImpl;
import com.melritix.lanet.server.core.tech.flow.store.InsertTimestampingFlowStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeSnmpStorePublisherActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Held only so doStop can close it; it is null outside doStart to doStop.
     */
    private FlowStoreManager snmpStoreManager;

    public NodeSnmpStorePublisherActivator() {
        super(sids(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
                        NodeServicesSids.INITIALIZED_SNMP_STORE_SID),
                sids(NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.SNMP_STORE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
        FlowStore rawSnmpStore = get(NodeServicesSids.INITIALIZED_SNMP_STORE_SID);

        FlowStore snmpStore = new InsertTimestampingFlowStore(rawSnmpStore);
        // Reusing NodeSnmpStoreActivator.STORE_DIR_NAME keeps the manager's name in step with the
        // directory the raw store is created in.
        snmpStoreManager = new FlowStoreManagerImpl(configStore, snmpStore, NodeSnmpStoreActivator.STORE_DIR_NAME);

        register(snmpStore, NodeServicesSids.SNMP_STORE_SID);
        register(snmpStoreManager, NodeServicesSids.SNMP_STORE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The wrapper and the underlying store are not closed here; only the manager is.
        snmpStoreManager.close();
        snmpStoreManager = null;

        LOGGER.info("SnmpStore stopped, and closed successfully.");
    }
}
