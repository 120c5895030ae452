/*
 * Checks that cutting a subinterface suffix removes only the final hyphen part, so hyphens inside
 * the parent name remain.
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnknownVendorInterfaceNameFormatterTest {

    @Test
    void longSubinterfaceNamesKeepTheirParentInterfaceName() {
        UnknownVendorInterfaceNameFormatter formatter = new UnknownVendorInterfaceNameFormatter();

        // Integrated-Service-Engine0/0-1 gives Integrated-Service-Engine0/0, so the cut is at the
        // last hyphen, not the first; the first argument is null in every case here.
        assertEquals("Integrated-Service-Engine0/0", formatter.extractSubinterfaceName(null, "Integrated-Service-Engine0/0-1"));
        assertEquals("Port-channel1", formatter.extractSubinterfaceName(null, "Port-channel1-100"));
        assertEquals("Ethernet0/1", formatter.extractSubinterfaceName(null, "Ethernet0/1-100"));
    }
}
