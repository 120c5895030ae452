/*
 * Creates the DNS name resolver service from the registered file locations, publishes it under
 * DNS_NAME_RESOLVER_SERVICE_SID, and shuts it down on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.dns.DnsNameResolverService;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class DnsNameResolverServiceActivator extends AutoBundleActivator {

    private DnsNameResolverService dnsNameResolverService;

    public DnsNameResolverServiceActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID
                ),
                sids(
                        ServerServicesSids.DNS_NAME_RESOLVER_SERVICE_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The result of get goes straight into the constructor. FILE_LOCATIONS_SID is the only
        // dependency, and no local variable is kept for it.
        this.dnsNameResolverService = new DnsNameResolverService(get(ServerServicesSids.FILE_LOCATIONS_SID));

        register(dnsNameResolverService, ServerServicesSids.DNS_NAME_RESOLVER_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown runs before the field is cleared, since the field is this activator's only
        // reference to the service.
        dnsNameResolverService.shutdown();
        dnsNameResolverService = null;
    }
}
