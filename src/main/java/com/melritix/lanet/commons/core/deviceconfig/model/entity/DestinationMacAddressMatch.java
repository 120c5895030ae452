/*
 * Describes a MAC match on the destination address by passing the match flag and the MAC address
 * to MacAddressMatch with type MAC_DESTINATION_ADDRESS.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.lan.MacAddress;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationMacAddressMatch extends MacAddressMatch {

    public DestinationMacAddressMatch(boolean match, MacAddress macAddress) {
        super(MatchStatement.Type.MAC_DESTINATION_ADDRESS, match, macAddress);
    }
}
