package com.melritix.commons.util.clock;

/**
 * A clock measures and reports time.
 */
public interface Clock {

    /**
     * Gets the current time.
     * @return The current time.
     */
    public long currentTimeMillis();
}
