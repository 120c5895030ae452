/*
 * Extends the credentials store with write operations on named SNMP profiles: adding, updating,
 * deleting, reordering and promoting one to top rank. It also registers and removes listeners for
 * changes to default credentials.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

import java.util.List;

public interface SnmpCredentialsStoreManager extends SnmpCredentialsStore {

    ConfiguredSnmpConnectionSettings addProfile(ConfiguredSnmpConnectionSettings value, boolean failIfExists);
    ConfiguredSnmpConnectionSettings updateProfile(String profileName, ConfiguredSnmpConnectionSettings value);
    List<ConfiguredSnmpConnectionSettings> updateProfileOrder(List<String> profileNames);
    List<ConfiguredSnmpConnectionSettings> setAsTopRankedDefaultCredential(ConfiguredSnmpConnectionSettings newSetting);
    ConfiguredSnmpConnectionSettings delete(String key);
    void addDefaultSnmpCredentialsChangedListener(DefaultSnmpCredentialsChangeListener listener);
    void removeDefaultSnmpCredentialsChangedListener(DefaultSnmpCredentialsChangeListener listener);
}
