/*
 * Builds the TopologyManager from nine services fetched by SID, loads and initialises it, and
 * registers it under TOPOLOGY_MANAGER_SID. Start runs in the order construct, load, init,
 * register. Stop runs in the order save, close, then clear the field, so state is saved while the
 * manager is still open.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;

public class TopologyManagerActivator extends AutoBundleActivator {

    private TopologyManager topologyManager;

    public TopologyManagerActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.SITE_MANAGER_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.CONFIG_MODEL_CACHE_SID,
                        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                        ServerServicesSids.WAN_SERVICE_SID
                ),
                sids(
                        ServerServicesSids.TOPOLOGY_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // These locals use interface types such as SdfConfigManager, UserAccountManager and
        // HistoricalDeviceInfoService. TimeFilterResolverActivator reads the same SIDs as
        // replicated implementation types.
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        UserDefinedEntityProperties properties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
        SdfConfigManager sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(ServerServicesSids.CONFIG_MODEL_CACHE_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        WanService wanService =get(ServerServicesSids.WAN_SERVICE_SID);


        // The argument order differs from both the SID list and the fetch order above; it follows
        // this constructor's parameters: files, config, hierarchy, cache, history, properties,
        // sites, users, WAN.
        topologyManager = new TopologyManager(
                fileLocations,
                sdfConfigManager,
                hierarchyModel,
                configModelCache,
                historicalDeviceInfoService,
                properties,
                sitesManager,
                userAccountManager,
                wanService
        );

        // load precedes init, and both finish before register. An exception from either one leaves
        // the manager unregistered.
        topologyManager.load();
        topologyManager.init();

        register(topologyManager, ServerServicesSids.TOPOLOGY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // save must come before close so it runs on an open manager; this needs a successful
        // doStart, or the field is null.
        topologyManager.save();
        topologyManager.close();
        topologyManager = null;
    }

}
