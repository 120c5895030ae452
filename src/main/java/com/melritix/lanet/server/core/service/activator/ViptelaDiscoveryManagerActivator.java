/*
 * Creates the Viptela discovery manager from the registered Viptela config manager and internet
 * proxy manager, publishes it under VIPTELA_DISCOVERY_MANAGER_SID, and on stop closes it and
 * clears the field. The constructor's two sid lists mirror doStart: first the two services fetched
 * with get, then the one registered.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaDiscoveryManager;

public class ViptelaDiscoveryManagerActivator extends AutoBundleActivator {
    /**
     * Non-null only between doStart and doStop; doStop dereferences it without a check, so it
     * expects doStart to have completed.
     */
    private ViptelaDiscoveryManager viptelaDiscoveryManager;

    public ViptelaDiscoveryManagerActivator() {
        super(sids(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        viptelaDiscoveryManager = new ViptelaDiscoveryManager(configManager, internetProxyManager);
        register(viptelaDiscoveryManager, ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        viptelaDiscoveryManager.close();
        viptelaDiscoveryManager = null;
    }
}
