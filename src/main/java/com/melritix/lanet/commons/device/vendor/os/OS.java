package com.melritix.lanet.commons.device.vendor.os;

/**
 * The operating system version of a device, e.g. Cisco IOS "12.4(24)T3" is major 12, minor 4,
 * indiv "24", new feature identifier "T" and new feature version 3. Parts a vendor's versions do
 * not have are null.
 */
public interface OS {

  int getMajorNumber();

  int getMinorNumber();

  String getIndivNumber();

  String getIndivNumberSuffix();

  String getNewFeatureIdentifier();

  Integer getNewFeatureVersion();

  /**
   * The version text as the device reported it, or null when the version was built from its parts.
   */
  String getVersionString();
}
