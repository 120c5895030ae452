/*
 * Parses a newline-separated list of address:port entries. An empty port and a non-numeric port
 * are each reported as errors, in input order, while the one valid entry is kept for discovery.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceDiscoveryWithPortUtilsTest {

    @Test
    void anEntryWithABadPortIsReportedAndTheOthersAreKept() {
        AddressEntryResultsWithPort results = DeviceDiscoveryWithPortUtils.analyzeIpList("10.0.0.1:161\n10.0.0.2:\n10.0.0.3:snmp");

        assertEquals(List.of("10.0.0.2:", "10.0.0.3:snmp"), results.getAddressErrors());
        assertEquals(1, results.getAddressesToBeDiscovered().size());
    }
}
