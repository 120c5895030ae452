/*
 * Builds ApicEmManagerImpl from the APIC-EM config manager, the server API poll manager and the
 * internet proxy manager. It loads the manager, registers it under APIC_EM_MANAGER_SID and closes
 * it on stop. The config manager it reads is the one ApicEmConfigManagerActivator registers.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

public class ApicEmManagerActivator extends AutoBundleActivator {

    private ApicEmManagerImpl apicEmManager;

    public ApicEmManagerActivator() {
        super(sids(
                ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID,
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.APIC_EM_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        // Comes from ApicEmConfigManagerActivator, which loads it before registering it.
        ApicEmConfigManager apicEmConfigManager = get(ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID);
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);

        apicEmManager = new ApicEmManagerImpl(apicEmConfigManager, serverApiPollManager, internetProxyManager);
        // Loading before register means the published manager has already read its state from the
        // config manager.
        apicEmManager.load();

        register(apicEmManager, ServerServicesSids.APIC_EM_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closed before the field is cleared, mirroring the config manager activator.
        apicEmManager.close();
        apicEmManager = null;
    }
}
