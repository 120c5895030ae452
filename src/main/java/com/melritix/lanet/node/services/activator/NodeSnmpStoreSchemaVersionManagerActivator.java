/*
 * Builds an SnmpStoreSchemaVersionManagerImpl over the SNMP store and the SNMP template id
 * manager, and registers it under SNMP_STORE_SCHEMA_VERSION_MANAGER_SID. The manager is held only
 * in a local variable, and doStop is empty, so nothing is closed or cleared here on stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManagerImpl;

public final class NodeSnmpStoreSchemaVersionManagerActivator extends AutoBundleActivator {

    public NodeSnmpStoreSchemaVersionManagerActivator() {
        super(sids(NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID),
                sids(NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // This is the store registered under SNMP_STORE_SID, which NodeSnmpStorePublisherActivator
        // fills with its timestamping wrapper.
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        TemplateIdManager templateIdManager = get(NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID);

        // Both dependencies come from the first sids list in the constructor, so they must be
        // registered before this activator can build its manager.
        SnmpStoreSchemaVersionManager manager = new SnmpStoreSchemaVersionManagerImpl(snmpStore, templateIdManager);

        register(manager, NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
