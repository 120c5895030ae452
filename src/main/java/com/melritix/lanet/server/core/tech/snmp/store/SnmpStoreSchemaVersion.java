/*
 * Lists the SNMP store schema versions, each tagged with a one-byte id, and marks one as current.
 * When the class initialises, a static block checks that the version ids are unique and that the
 * current version has the highest id. getEnumForVersionId maps a stored id back to its constant.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

public enum SnmpStoreSchemaVersion {
  INITIAL_VERSION ((byte) 0x00),
  LIVENX_5_3_0    ((byte) 0x01),

  ;

  public static final SnmpStoreSchemaVersion CURRENT_VERSION = LIVENX_5_3_0;

  static {
    // make sure version ids are unique
    for (SnmpStoreSchemaVersion a : values()) {
      for (SnmpStoreSchemaVersion b : values()) {
        if (a == b) {
          continue;
        }

        if (a.getVersionId() == b.getVersionId()) {
          throw new RuntimeException("version id not unique: "+a.getVersionId());
        }
      }
    }

    // make sure current version has highest id
    for (SnmpStoreSchemaVersion version : values()) {
      if (version == CURRENT_VERSION) {
        continue;
      }

      if (version.getVersionId() >= CURRENT_VERSION.getVersionId()) {
        throw new RuntimeException("current version should have the highest id");
      }
    }
  }

  private final byte versionId;

  SnmpStoreSchemaVersion(byte versionId) {
    this.versionId = versionId;
  }

  public byte getVersionId() {
    return versionId;
  }

  public static SnmpStoreSchemaVersion getEnumForVersionId(int versionId) {
    for (SnmpStoreSchemaVersion version : values()) {
      // The byte id is widened to int before comparison, so passing 1 returns LIVENX_5_3_0.
      if (version.versionId == versionId) {
        return version;
      }
    }

    throw new IllegalArgumentException("No SnmpStoreSchemaVersion with id: "+versionId);
  }
}
