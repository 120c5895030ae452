/*
 * Checks two behaviors of OptimizedCustomApplicationResolver: which of two applications with the
 * same URL is named, and whether ports from an application built with a PortMap make hasPorts
 * true.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptimizedCustomApplicationResolverTest {

    @Test
    void firstOfTwoAppsWithTheSameUrlWins() {
        // Both applications list the same host, and "first" comes first in the list given to the
        // resolver.
        OptimizedCustomApplicationResolver resolver = new OptimizedCustomApplicationResolver(Arrays.asList(
                new CustomApplication(UUID.randomUUID(), "first", null, Collections.singleton("www.example.com")),
                new CustomApplication(UUID.randomUUID(), "second", null, Collections.singleton("www.example.com"))));

        // All inputs except the last, the URL, are null.
        assertEquals("first", resolver.resolveCustomApplicationName(null, null, null, null, null, null, "www.example.com"));
    }

    @Test
    void portsOfAppsWithoutNbarIdsAreReported() {
        // One protocol, TCP, with the single-port range 8080 to 8080.
        PortMap ports = new PortMap(Collections.singleton(StandardIpProtocol.TCP), Collections.singletonList(new PortRange(8080, 8080)));
        OptimizedCustomApplicationResolver resolver = new OptimizedCustomApplicationResolver(
                Collections.singletonList(new CustomApplication(UUID.randomUUID(), "web", ports)));

        assertTrue(resolver.hasPorts());
    }
}
