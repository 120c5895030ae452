/*
 * Parameters for a LAN job keyed by a single IP address, which the constructor requires through
 * checkNull. LanJobType pairs it with the IP-based jobs, such as RESOLVE_IP_TO_MAC_ADDRESS.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import net.jcip.annotations.Immutable;

@Immutable
public class LanIpParams implements LanRequestParams {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final IpAddress ipAddress;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanIpParams(IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);
        // Stored as given; getIpAddress returns the same reference.
        this.ipAddress = ipAddress;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public IpAddress getIpAddress() {
        return ipAddress;
    }

}
