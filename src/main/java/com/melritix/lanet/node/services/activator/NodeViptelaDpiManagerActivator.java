/*
 * Builds the node Viptela DPI manager from four required services (file locations, config manager,
 * connection settings manager and SNMP manager), registers it under NODE_VIPTELA_DPI_MANAGER_SID,
 * and closes it on stop. Unlike the group and sample ratio activators, this activator starts no
 * actor.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_VIPTELA_DPI_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.SNMP_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManagerImpl;

/**
 * Resolves Viptela DPI application ids for the node's flow processing. Besides the bundled
 * defaults, the node polls its devices over SNMP for the applications they support.
 */
public final class NodeViptelaDpiManagerActivator extends AutoBundleActivator {

    private NodeViptelaDpiManagerImpl viptelaDpiManager;

    public NodeViptelaDpiManagerActivator() {
        // Each sid in the first list is fetched in doStart and handed to the manager's constructor
        // in this same order.
        super(
                sids(
                        FILE_LOCATIONS_SID,
                        CONFIG_MANAGER_SID,
                        CONNECTION_SETTINGS_MANAGER_SID,
                        SNMP_MANAGER_SID
                ),
                sids(NODE_VIPTELA_DPI_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // No start call follows construction, in contrast to the flow store monitor activator;
        // registration comes straight after the constructor returns.
        viptelaDpiManager = new NodeViptelaDpiManagerImpl(
                get(FILE_LOCATIONS_SID),
                get(CONFIG_MANAGER_SID),
                get(CONNECTION_SETTINGS_MANAGER_SID),
                get(SNMP_MANAGER_SID));
        register(viptelaDpiManager, NODE_VIPTELA_DPI_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Stops the device polling before the reference is dropped.
        viptelaDpiManager.close();
        // Cleared only after close returns, so the next doStart builds a fresh manager instead of
        // touching the closed one.
        viptelaDpiManager = null;
    }
}
