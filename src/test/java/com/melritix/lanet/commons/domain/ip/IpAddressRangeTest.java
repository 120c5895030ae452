/*
 * Checks the last address of a /64 subnet for an IPv6 address beginning with ff80.
 */
package com.melritix.lanet.commons.domain.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import org.junit.jupiter.api.Test;

class IpAddressRangeTest {

    @Test
    void subnetEndOfAnIpv6AddressStartingWithFf80() throws Exception {
        // A 64-bit prefix keeps ff80:0:0:0 and sets all 64 host bits, giving
        // ff80::ffff:ffff:ffff:ffff.
        IpAddress end = IpAddressRange.getMaskedAddressMaxValue(IpAddress.parse("ff80::1"), (short) 64);

        assertEquals(IpAddress.parse("ff80::ffff:ffff:ffff:ffff"), end);
    }
}
