package com.melritix.lanet.commons.util;

/**
 * Returns a fixed time as specified by the user of this resolver.
 */
public final class FixedTimestampResolver implements TimestampResolver {
    private final long timestamp;
    
    FixedTimestampResolver(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    @Override
    public long getTimestamp() {
        // Every call returns the value given at construction, however much time has passed.
        return timestamp;
    }
}
