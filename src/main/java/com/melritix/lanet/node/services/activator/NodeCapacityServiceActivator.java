/*
 * Builds the capacity service from user-defined entity properties, the config manager, the
 * hierarchy monitor model and the WAN service, and registers it under the capacity service id. The
 * instance is not kept in a field, so doStop has no reference to release.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityServiceImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeCapacityServiceActivator extends AutoBundleActivator {

    public NodeCapacityServiceActivator() {
        super(sids(
                    USER_DEFINED_ENTITY_PROPERTIES_SID,
                    CONFIG_MANAGER_SID,
                    HIERARCHY_MONITOR_MODEL_SID,
                    WAN_SERVICE_SID
              ),
              sids(CAPACITY_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // All four inputs are fetched first and passed straight to the constructor in this order;
        // the registry then holds the only reference to the new service.
        final UserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
        final SdfConfigManager sdfConfigManager = get(CONFIG_MANAGER_SID);
        final HierarchyMonitorModel hierarchyMonitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        final WanService wanService = get(WAN_SERVICE_SID);

        register(new CapacityServiceImpl(userDefinedEntityProperties, sdfConfigManager, hierarchyMonitorModel, wanService), CAPACITY_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
