package com.melritix.lanet.server.core.sdaccess;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

/**
 * Resolves virtual network names by IP address or by VXLAN network identifier.
 */
public interface VnNameResolver {
    /**
     * SdAccessManager returns an empty string, not null, when nothing matches.
     */
    String resolveVnNameViaIp(Ipv4Address ipv4Address);
    
    String resolveVnNameViaVni(Long vni);
}
