/*
 * Checks the ordering in a TreeSet of mapping addresses of three kinds: IP, hostname and username.
 */
package com.melritix.lanet.commons.domain.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MappingAddressTest {

    @Test
    void usernameAddressIsKeptNextToIpAndHostnameInASortedSet() throws Exception {
        MappingAddress ip = new MappingAddress(IpAddress.parse("192.0.2.1"));
        MappingAddress hostname = new MappingAddress("host.example");
        // Built through the string-and-boolean constructor, unlike the hostname.
        MappingAddress username = new MappingAddress("alice", false);

        TreeSet<MappingAddress> sorted = new TreeSet<>(Arrays.asList(username, ip, hostname));

        // Inserted in a different order, they must come out as IP, hostname, username, so
        // compareTo must not rank the username equal to another entry, or the set would drop it.
        assertEquals(Arrays.asList(ip, hostname, username), Arrays.asList(sorted.toArray()));
    }
}
