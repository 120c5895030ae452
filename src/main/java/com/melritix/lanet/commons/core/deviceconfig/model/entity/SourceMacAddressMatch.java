/*
 * Binds the MAC_SOURCE_ADDRESS match type and passes the match flag and MAC address unchanged to
 * MacAddressMatch.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.lan.MacAddress;

import net.jcip.annotations.Immutable;

@Immutable
public final class SourceMacAddressMatch extends MacAddressMatch {

    public SourceMacAddressMatch(boolean match, MacAddress macAddress) {
        super(MatchStatement.Type.MAC_SOURCE_ADDRESS, match, macAddress);
    }
}
