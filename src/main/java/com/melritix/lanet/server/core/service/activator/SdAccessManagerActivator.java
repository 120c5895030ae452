/*
 * Creates the SD access manager from the API poll manager, the ApicEmConfigManager, the internet
 * proxy manager and the app data directory, and publishes it under SD_ACCESS_MANAGER_SID. doStop
 * calls shutdown on the same instance and then drops it, so the field is the only state that links
 * start and stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

public class SdAccessManagerActivator extends AutoBundleActivator {
    private SdAccessManager manager;

    public SdAccessManagerActivator() {
        super(
            sids(
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID,
                ServerServicesSids.FILE_LOCATIONS_SID
            ),
            sids(
                ServerServicesSids.SD_ACCESS_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        ApicEmConfigManager apicEmConfigManager = get(ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        // Only the app data directory is taken from FileLocations; the manager does not receive
        // the whole service.
        manager = new SdAccessManager(serverApiPollManager, apicEmConfigManager, internetProxyManager, fileLocations.getAppDataDir());
        register(manager, ServerServicesSids.SD_ACCESS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Relies on doStart having set the field. The manager is shut down before the reference is
        // cleared.
        manager.shutdown();
        manager = null;
    }
}
