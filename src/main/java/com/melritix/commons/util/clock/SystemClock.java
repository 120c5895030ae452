/*
 * Supplies Clock time straight from the system wall clock, unadjusted.
 */
package com.melritix.commons.util.clock;

public final class SystemClock implements Clock {

    @Override
    public long currentTimeMillis() {
        // Epoch milliseconds; can jump backward if system time changes.
        return System.currentTimeMillis();
    }

}
