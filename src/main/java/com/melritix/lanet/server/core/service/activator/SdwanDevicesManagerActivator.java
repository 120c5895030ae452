/*
 * Creates the SD-WAN devices manager from the ViptelaConfigManager, the API poll manager, the
 * hierarchy monitor model and the internet proxy manager, and publishes it under
 * SD_WAN_DEVICE_MANAGER_SID. doStart constructs and registers it. doStop only drops the field
 * reference and calls no close or shutdown on the manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;

public class SdwanDevicesManagerActivator extends AutoBundleActivator {
    private SdwanDevicesManager sdwanDevicesManager;

    public SdwanDevicesManagerActivator() {
        super(
            sids(
                ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID
            ),
            sids(
                ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        // The hierarchy model is the one dependency cast explicitly; the other get calls assign
        // without a cast.
        HierarchyMonitorModel hierarchyMonitorModel = (HierarchyMonitorModel) get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);

        // The constructor arguments follow a different order from the reads above: the poll
        // manager comes first, then the config manager.
        sdwanDevicesManager = new SdwanDevicesManager(serverApiPollManager, configManager, hierarchyMonitorModel, internetProxyManager);
        register(sdwanDevicesManager, ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        sdwanDevicesManager = null;
    }
}
