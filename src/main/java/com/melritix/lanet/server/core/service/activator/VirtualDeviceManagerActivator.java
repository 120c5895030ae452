/*
 * Assembles the virtual device manager from seven registered services: server license properties,
 * the config manager, the node manager, the user account manager, user defined entity properties,
 * user defined sample ratio and the group service. It then registers the resulting
 * VirtualDeviceManagerImpl under VIRTUAL_DEVICE_MANAGER_SID. Each input is fetched with get by the
 * sid listed in the constructor's required list.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.deviceconfig.manager.VirtualDeviceManager;
import com.melritix.lanet.server.core.deviceconfig.manager.VirtualDeviceManagerImpl;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;

public class VirtualDeviceManagerActivator extends AutoBundleActivator {
    /**
     * Held only between doStart and doStop.
     */
    private VirtualDeviceManager virtualDeviceMananger;

    public VirtualDeviceManagerActivator() {
        super(sids(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.NODE_MANAGER_SID,
                ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID,
                ServerServicesSids.GROUP_SERVICE_SID),
                sids(ServerServicesSids.VIRTUAL_DEVICE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The license service is typed here as ServerLicensePropertiesService, whereas
        // UserManagerActivator reads the same SERVER_LICENSE_PROPERTIES_SERVICE_SID as
        // LicensePropertiesService; get is generic, so the declared variable type decides the
        // cast.
        ServerLicensePropertiesService serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        UserDefinedSampleRatioService userDefinedSampleRatioService = get(ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID);
        ServerGroupService serverGroupService = get(ServerServicesSids.GROUP_SERVICE_SID);
        // Arguments are passed in the same order they were fetched, which matches the
        // VirtualDeviceManagerImpl constructor.
        virtualDeviceMananger = new VirtualDeviceManagerImpl(
                serverLicensePropertiesService,
                configManager,
                nodeManager,
                userAccountManager,
                userDefinedEntityProperties,
                userDefinedSampleRatioService,
                serverGroupService);
        register(virtualDeviceMananger, ServerServicesSids.VIRTUAL_DEVICE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        virtualDeviceMananger = null;
    }
}
