/*
 * Declares lookups from IP addresses to DNS names: in bulk as String-to-String maps, with or
 * without waiting, one address at a time, or by priming a cache ahead of use.
 */
package com.melritix.lanet.commons.core.ip;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Map;
import java.util.Set;

public interface IpAddressNameResolver
{
    /**
     * Gets a DNS name for each passed IP address.
     */
    Map<String, String> getIpAddressToNameMap(Set<IpAddress> ipAddrs, boolean waitForResults);
    Map<String, String> getIpAddressToNameMapNoWait(Set<IpAddress> ipAddrs);

    String getDnsNameOrNull(IpAddress ip);

    void primeCache(Set<IpAddress> ipAddrs);
}
