package com.melritix.lanet.commons.util;

/**
 * CurrentTimestampResolver returns epoch milliseconds, and FixedTimestampResolver returns the
 * value it was built with.
 */
public interface TimestampResolver {
    /**
     * The current timestamp to use.
     * 
     * @return The current timestamp.
     */
    long getTimestamp();
}
