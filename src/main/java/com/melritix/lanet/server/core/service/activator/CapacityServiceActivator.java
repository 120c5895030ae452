/*
 * Builds the capacity service from four other services (user-defined entity properties, the config
 * manager, the hierarchy monitor model and the WAN service) and registers it under the capacity
 * service SID. Starting does the fetching, construction and registration in one pass. Stopping
 * does nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.interfaces.CapacityServiceImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;

public class CapacityServiceActivator extends AutoBundleActivator {

    public CapacityServiceActivator() {
        // The first sids list names every service that doStart reads with get, and the second
        // names the one SID it registers. Keep both lists in step with the get and register calls
        // below when CapacityServiceImpl gains or loses a dependency.
        super(
                sids(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.WAN_SERVICE_SID),
                sids(ServerServicesSids.CAPACITY_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        ReplicateSdfConfigManager replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        HierarchyMonitorModel hierarchyMonitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
        CapacityServiceImpl capacityService = new CapacityServiceImpl(userDefinedEntityProperties, replicateSdfConfigManager, hierarchyMonitorModel, wanService);
        register(capacityService, ServerServicesSids.CAPACITY_SERVICE_SID);
    }

    /**
     * The registered instance is not kept in a field, so this class has no handle through which
     * doStop could release it.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
