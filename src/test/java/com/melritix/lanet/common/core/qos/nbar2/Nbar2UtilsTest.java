package com.melritix.lanet.common.core.qos.nbar2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class Nbar2UtilsTest {

    /** The attribute and application-group command lists give each "attribute value" group its protocols. */
    @Test
    void protocolGroupsAndDescriptionsAreReadFromTheBundledLists() {
        assertEquals(Set.of("ftp", "ftp-data"), Nbar2Utils.retrieveNbar2Protocols().get("application-group ftp-group"));
        assertEquals("Telnet, unencrypted remote terminal access.", Nbar2Utils.retrieveNbar2ProtocolDescriptions().get("telnet"));
    }
}
