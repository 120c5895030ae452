/*
 * LookupCacheGroup subclass that adds no behavior; both constructors pass their arguments straight
 * to the superclass.
 */
package com.melritix.epic.impl.util;

public class UnitBandCacheGroup extends LookupCacheGroup {
    public UnitBandCacheGroup(long maximumWeight, boolean recordStats) {
        super(maximumWeight, recordStats);
    }

    public UnitBandCacheGroup(long maximumWeight, int concurrencyLevel, boolean recordStats) {
        super(maximumWeight, concurrencyLevel, recordStats);
    }

}
