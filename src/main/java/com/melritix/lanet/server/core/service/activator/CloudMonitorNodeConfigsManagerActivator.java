/*
 * Creates the cloud monitor node configs manager from three services and registers it under its
 * SID. The services are the application prop-node store, the node manager and the server license
 * properties service. The manager is not kept in a field and doStop is empty, so stopping this
 * activator does nothing to the registered instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.license.CloudMonitorNodeConfigsManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class CloudMonitorNodeConfigsManagerActivator extends AutoBundleActivator {

    public CloudMonitorNodeConfigsManagerActivator() {
        // These three required SIDs match the three get calls in doStart. Update this list
        // whenever the manager's constructor takes a different set of services.
        super(
                sids(
                        ServerServicesSids.APP_PROP_NODE_STORE_SID,
                        ServerServicesSids.NODE_MANAGER_SID,
                        ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID
                ),
                sids(
                        ServerServicesSids.CLOUD_MONITOR_NODE_CONFIGS_MANAGER_SID
                )
        );

    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore appPropNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        ServerLicensePropertiesService propertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        // The store, node manager and properties service are passed in the same order in which
        // they are fetched above.
        CloudMonitorNodeConfigsManager cloudMonitorNodeConfigsManager = new CloudMonitorNodeConfigsManager(appPropNodeStore, nodeManager, propertiesService);
        register(cloudMonitorNodeConfigsManager, ServerServicesSids.CLOUD_MONITOR_NODE_CONFIGS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
