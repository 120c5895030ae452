/*
 * Checks that MsiPerformanceMonitor equality and hashing ignore the second constructor argument.
 * Two monitors with the same endpoint and the same value 15, but with 1 and 10 as that argument,
 * collapse into one HashSet entry.
 */
package com.melritix.lanet.commons.core.msi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class MsiPerformanceMonitorTest {

    @Test
    void hostMonitorsDifferingOnlyInIdAreOneSetEntry() {
        MsiEndpoint endpoint = new MsiEndpoint("10.0.0.1", 443, "edge", null, MsiEndpoint.Version.MSI_4_0, null, "node");

        MsiPerformanceMonitor first = new MsiPerformanceMonitor(endpoint, BigInteger.ONE, 15);
        MsiPerformanceMonitor second = new MsiPerformanceMonitor(endpoint, BigInteger.TEN, 15);

        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }
}
