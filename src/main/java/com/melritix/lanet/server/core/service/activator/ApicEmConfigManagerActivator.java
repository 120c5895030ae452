/*
 * Creates the APIC-EM configuration manager from the application PropNodeStore and the
 * InternetProxyManager, loads it, and registers it under APIC_EM_CONFIG_MANAGER_SID; stop closes
 * it. ApicEmManagerActivator reads that registration.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ApicEmConfigManagerActivator extends AutoBundleActivator {

    private ApicEmConfigManager apicEmConfigManager;

    public ApicEmConfigManagerActivator() {
        super(sids(ServerServicesSids.APP_PROP_NODE_STORE_SID, ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        apicEmConfigManager = new ApicEmConfigManager(configStore, internetProxyManager);
        // load runs before register, so whatever gets this manager from the registry receives an
        // instance that has already loaded.
        apicEmConfigManager.load();
        register(apicEmConfigManager, ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closed before the reference is cleared, so the instance created in doStart is the one
        // closed.
        apicEmConfigManager.close();
        apicEmConfigManager = null;
    }
}
