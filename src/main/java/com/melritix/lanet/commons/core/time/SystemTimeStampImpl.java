/*
 * Returns wall-clock milliseconds that never drop below the last stored value, which is kept in an
 * AtomicLong updated by compare-and-set.
 */
package com.melritix.lanet.commons.core.time;

import java.util.concurrent.atomic.AtomicLong;

public class SystemTimeStampImpl implements TimeStampGenerator
{

    private AtomicLong lastTime = new AtomicLong(-1);

    @Override
    public long getCurrentTime()
    {
        return verify(lastTime.get(), System.currentTimeMillis());
    }

    private long verify(long old, long current)
    {
        if (old < current)
        {
            // If another thread changed lastTime after old was read, the CAS fails and the value
            // that thread stored is returned.
            lastTime.compareAndSet(old, current);
        }

        return lastTime.get();
    }

}
