/*
 * Parameters for a LAN job keyed by a single MAC address, which the constructor requires through
 * checkNull. LanJobType pairs it with four jobs, among them RESOLVE_MAC_TO_IP_ADDRESS and
 * RESOLVE_MAC_ADDRESS_TO_PORTS.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import net.jcip.annotations.Immutable;

@Immutable
public class LanMacParams implements LanRequestParams {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final MacAddress macAddress;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanMacParams(MacAddress macAddress) {
        ValidationUtils.checkNull(macAddress);
        // Kept as the same reference that getMacAddress returns.
        this.macAddress = macAddress;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public MacAddress getMacAddress() {
        return macAddress;
    }

}
