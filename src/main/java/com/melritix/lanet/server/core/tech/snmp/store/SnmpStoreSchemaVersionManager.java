/*
 * Declares how to get the time ranges covered by schema versions, either for all versions or for a
 * chosen set with optional truncation of range ends.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManagerImpl.VersionTimeRange;

import java.util.List;
import java.util.Set;

public interface SnmpStoreSchemaVersionManager {
  List<VersionTimeRange> getVersionTimeRanges();

  default List<VersionTimeRange> getVersionTimeRanges(Set<SnmpStoreSchemaVersion> versions) {
    // The one-argument form always truncates range ends.
    return getVersionTimeRanges(versions, true);
  }

  List<VersionTimeRange> getVersionTimeRanges(Set<SnmpStoreSchemaVersion> versions, boolean truncateRangeEnd);
}
