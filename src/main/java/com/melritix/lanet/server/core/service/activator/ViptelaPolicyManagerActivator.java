/*
 * Builds a ViptelaPolicyManagerImpl from the Viptela config manager and internet proxy manager and
 * registers it under VIPTELA_POLICY_MANAGER_SID, exposed through the ViptelaPolicyManager
 * interface. The required sids passed to the superclass are exactly the two fetched in doStart,
 * and the provided sid is the one registered.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaPolicyManager;
import com.melritix.lanet.server.viptela.ViptelaPolicyManagerImpl;

public class ViptelaPolicyManagerActivator extends AutoBundleActivator {
    /**
     * Declared as the interface type, so the registration passes the impl under its interface.
     */
    private ViptelaPolicyManager viptelaPolicyManager;

    public ViptelaPolicyManagerActivator() {
        super(sids(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID, ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_POLICY_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        viptelaPolicyManager = new ViptelaPolicyManagerImpl(configManager, internetProxyManager);
        register(viptelaPolicyManager, ServerServicesSids.VIPTELA_POLICY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
