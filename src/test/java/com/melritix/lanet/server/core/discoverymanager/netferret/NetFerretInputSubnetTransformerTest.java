package com.melritix.lanet.server.core.discoverymanager.netferret;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class NetFerretInputSubnetTransformerTest {

    /** A range starting on a /24 network address keeps the rest of its first block and the blocks in between. */
    @Test
    void rangeStartingOnNetworkAddressKeepsFirstAndInnerBlocks() throws Exception {
        assertEquals("10.0.0.0-10.0.0.255,10.0.1.0-10.0.2.0,10.0.3.1-10.0.3.20",
                NetFerretInputSubnetTransformer.getTransformedSubnet(
                        Collections.singletonList(IpAddressRange.parseIpv4AddressRange("10.0.0.0-10.0.3.20"))));
    }

    /** A range ending on a /24 network address keeps the blocks in between. */
    @Test
    void rangeEndingOnNetworkAddressKeepsInnerBlocks() throws Exception {
        assertEquals("10.0.0.5-10.0.0.255,10.0.1.0-10.0.2.0,10.0.3.0",
                NetFerretInputSubnetTransformer.getTransformedSubnet(
                        Collections.singletonList(IpAddressRange.parseIpv4AddressRange("10.0.0.5-10.0.3.0"))));
    }
}
