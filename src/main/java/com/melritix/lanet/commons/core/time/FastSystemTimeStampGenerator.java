/*
 * Returns wall-clock milliseconds clamped so that successive calls on one instance never go
 * backwards. The highest value seen is kept in a plain unsynchronized field.
 */
package com.melritix.lanet.commons.core.time;

import net.jcip.annotations.NotThreadSafe;

/**
 * Fast facility to generate a increasing Timestamps.
 */
@NotThreadSafe
public class FastSystemTimeStampGenerator implements TimeStampGenerator
{

    private long lastTime = Long.MIN_VALUE;

    @Override
    public long getCurrentTime()
    {
        long time = System.currentTimeMillis();
        // If the clock steps back, e.g. lastTime 1000 and now 990, this returns 1000 and leaves
        // lastTime unchanged.
        if (time < lastTime)
        {
            time = lastTime;
        }
        else
        {
            lastTime = time;
        }
        return time;
    }
}
