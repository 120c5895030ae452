/*
 * Creates the DNS settings manager over the application prop node store and publishes it under
 * DNS_SETTINGS_MANAGER_SID. doStop closes it and clears the field. DeviceRefreshServiceActivator
 * also reads the same store identifier.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.dns.DnsSettingsManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class DnsSettingsManagerActivator extends AutoBundleActivator {

    /**
     * Set in doStart and read in doStop. It must be non-null at stop, because close is called on
     * it without a check.
     */
    private DnsSettingsManagerImpl dnsSettingsManager;

    public DnsSettingsManagerActivator() {
        super(
                sids(
                        ServerServicesSids.APP_PROP_NODE_STORE_SID
                ),
                sids(
                        ServerServicesSids.DNS_SETTINGS_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

        dnsSettingsManager = new DnsSettingsManagerImpl(configStore);

        register(dnsSettingsManager, ServerServicesSids.DNS_SETTINGS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        dnsSettingsManager.close();
        dnsSettingsManager = null;
    }
}
