/*
 * Looks up configured SNMP connection settings by profile name, as the full list, or as a default
 * profile.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

import java.util.List;

public interface SnmpCredentialsStore {
  ConfiguredSnmpConnectionSettings getProfile(String profileName);
  List<ConfiguredSnmpConnectionSettings> getAllProfiles();
  ConfiguredSnmpConnectionSettings getDefaultProfile();

}
