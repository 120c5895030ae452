/*
 * Checks that an address put on the blacklist still reports the common name of a mapped subnet
 * that contains it. The properties object is backed by an XML file in a JUnit temporary directory,
 * gets both changes in one performChanges call, and is shut down at the end.
 */
package com.melritix.lanet.server.core.ip.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ip.properties.IpAddressAddBlacklistOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddMappingOp;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpAddressPropertiesImplTest {

    @TempDir
    Path tempDir;

    @Test
    void blacklistedAddressKeepsTheNameOfItsSubnet() throws Exception {
        IpAddressPropertiesImpl properties = new IpAddressPropertiesImpl(new File(tempDir.toFile(), "ip.xml"));
        MappingAddress host = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.0.0.5"));
        properties.performChanges(Arrays.asList(
                new IpAddressAddMappingOp("lab", new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.0.0.0/24"))),
                new IpAddressAddBlacklistOp(host)));

        // The host itself is never given a name, so "lab" can only come from the enclosing subnet
        // mapping.
        assertEquals("lab", properties.getCommonName(host));
        properties.shutdown();
    }
}
