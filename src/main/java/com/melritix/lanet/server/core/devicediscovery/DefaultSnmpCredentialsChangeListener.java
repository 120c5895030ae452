/*
 * Single-method callback interface that hands an implementer a ConfiguredSnmpConnectionSettings
 * value.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

public interface DefaultSnmpCredentialsChangeListener {
    void defaultSnmpCredentialsChanged(ConfiguredSnmpConnectionSettings settings);
}
