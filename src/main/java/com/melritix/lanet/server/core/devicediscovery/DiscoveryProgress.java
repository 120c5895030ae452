/*
 * Immutable snapshot of discovery progress holding the attempted and discovered counts and an
 * expected total; the total is a boxed Long that the constructor stores unchecked, so it may be
 * null.
 */
package com.melritix.lanet.server.core.devicediscovery;

import net.jcip.annotations.Immutable;

@Immutable
public class DiscoveryProgress {
    private final long attemptedCount;
    private final long discoveredCount;
    private final Long expectedCount;

    public DiscoveryProgress(long attemptedCount, long discoveredCount, Long expectedCount) {
        this.attemptedCount = attemptedCount;
        this.discoveredCount = discoveredCount;
        this.expectedCount = expectedCount;
    }

    public long getAttemptedCount() {
        return attemptedCount;
    }

    public long getDiscoveredCount() {
        return discoveredCount;
    }

    public Long getExpectedCount() {
        return expectedCount;
    }
}
