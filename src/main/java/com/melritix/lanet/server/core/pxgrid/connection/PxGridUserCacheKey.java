/*
 * Value key for cached pxGrid user sessions. Two keys are equal only when both bounds match to the
 * millisecond, and the class is final and immutable, so a key stays stable once it is in a hash
 * map.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import net.jcip.annotations.Immutable;

/**
 * Key of the pxGrid user session cache: the start and end of the queried time range, in epoch
 * milliseconds.
 */
@Immutable
public final class PxGridUserCacheKey {
    private final long startTimeMillis;
    private final long endTimeMillis;

    public PxGridUserCacheKey(long startTimeMillis, long endTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PxGridUserCacheKey)) return false;
        PxGridUserCacheKey that = (PxGridUserCacheKey) o;
        return startTimeMillis == that.startTimeMillis && endTimeMillis == that.endTimeMillis;
    }

    @Override
    public int hashCode() {
        // Mixes both bounds, so swapping start and end usually gives a different hash; it agrees
        // with equals because it uses the same two fields.
        return 31 * Long.hashCode(startTimeMillis) + Long.hashCode(endTimeMillis);
    }
}
