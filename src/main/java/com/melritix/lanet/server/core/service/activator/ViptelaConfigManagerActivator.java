/*
 * Creates the Viptela config manager over the application property-node store and the internet
 * proxy manager and registers it under VIPTELA_CONFIG_MANAGER_SID. That sid appears in the
 * required list of the alarms, BFD, discovery, policy and SLA class activators, and each of them
 * passes the instance registered here into the manager it builds.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;

public class ViptelaConfigManagerActivator extends AutoBundleActivator {
    private ViptelaConfigManager viptelaConfigManager;

    public ViptelaConfigManagerActivator() {
        super(sids(ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        viptelaConfigManager = new ViptelaConfigManager(configStore, internetProxyManager);
        register(viptelaConfigManager, ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Close runs before the reference is dropped, because the field is this activator's only
        // handle on the instance.
        viptelaConfigManager.close();
        viptelaConfigManager = null;
    }
}
