/*
 * Describes a way of choosing SNMP settings, identified by a SnmpCredentialType.
 */
package com.melritix.lanet.commons.core.snmp;

import java.io.Serializable;

public interface SnmpConnectionSettingsSpec extends Serializable {
    SnmpCredentialType getType();
}
