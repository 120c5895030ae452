/*
 * Lookup cache group that adds no behavior to its parent; as a distinct type it can't be passed
 * where an IndexCacheGroup is expected.
 */
package com.melritix.epic.impl.util;

public class MetaIndexCacheGroup extends LookupCacheGroup {

  public MetaIndexCacheGroup(long maximumWeight, boolean recordStats) {
    super(maximumWeight, recordStats);
  }

  public MetaIndexCacheGroup(long maximumWeight, int concurrencyLevel, boolean recordStats) {
    super(maximumWeight, concurrencyLevel, recordStats);
  }
}
