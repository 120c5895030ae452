/*
 * Lookup cache group that adds no behavior to its parent; as its own type it keeps index caches
 * apart from other groups.
 */
package com.melritix.epic.impl.util;

public class IndexCacheGroup extends LookupCacheGroup {

  public IndexCacheGroup(long maximumWeight, boolean recordStats) {
    super(maximumWeight, recordStats);
  }

  public IndexCacheGroup(long maximumWeight, int concurrencyLevel, boolean recordStats) {
    super(maximumWeight, concurrencyLevel, recordStats);
  }
}
