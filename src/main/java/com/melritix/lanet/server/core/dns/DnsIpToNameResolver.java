package com.melritix.lanet.server.core.dns;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

/**
 * Service that handles the details of resolving IP addresses into domain names through DNS query.
 * <p/>
 * The primary purpose of a DnsIpToNameResolver is to encapsulate the details of the resolution implementation into a single {@link #resolve} method.
 * <p/>
 * While implementations can vary widely, they are typically expected to handle the details of querying a DNS server (s) and returning a descriptive
 * result. Also, implementations are required to explicitly handle DNS failure modes like unused addresses and network problems, reporting
 * the request success/failure in the returned DnsResolutionResult.
 */
public interface DnsIpToNameResolver {
    /**
     * Resolve the domain name of the given IpAddress.
     *
     * @param address the source of the DNS request
     *
     * @return DNS query result for the given address
     */
    DnsResolutionResult resolve(IpAddress address);

    /**
     * Returns the number of dns requests make for one call to {@link #resolve(IpAddress)}. Some implementations will make multiple requests to get
     * successful results in particular cases. This number can be used for throttling.
     *
     * @return number of dns requests per resolve operation
     */
    int dnsRequestsPerResolve();
}
