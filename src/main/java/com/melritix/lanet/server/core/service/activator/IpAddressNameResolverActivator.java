/*
 * Builds the IP address name resolver from three services: the IP address properties, a DNS name
 * resolver service and the DNS settings manager. It registers the resolver on start and shuts it
 * down on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.dns.DnsSettingsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.server.core.ip.IpAddressNameResolverImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class IpAddressNameResolverActivator extends AutoBundleActivator {

  /** Bundle services */
  private IpAddressNameResolverImpl ipAddressNameResolver;

  public IpAddressNameResolverActivator() {
    super(
        sids(
            ServerServicesSids.IP_ADDRESS_PROPERTIES_SID,
            ServerServicesSids.DNS_NAME_RESOLVER_SERVICE_SID,
            ServerServicesSids.DNS_SETTINGS_MANAGER_SID),
        sids(ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    // The casts pick the IpAddressProperties and DnsSettingsManager types the constructor expects,
    // and the properties come from the sid that IPAddressPropertiesActivator registers.
    ipAddressNameResolver = new IpAddressNameResolverImpl((IpAddressProperties) get(ServerServicesSids.IP_ADDRESS_PROPERTIES_SID), get(ServerServicesSids.DNS_NAME_RESOLVER_SERVICE_SID), (DnsSettingsManager) get(ServerServicesSids.DNS_SETTINGS_MANAGER_SID));

    // Register resolver
    register(ipAddressNameResolver, ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown resolver
    ipAddressNameResolver.shutdown();
    // The next start builds a fresh resolver from whatever services are registered at that time.
    ipAddressNameResolver = null;
  }
}
