/*
 * Pairs the EXPLICIT credential type with the settings entered for the device; two specs are equal
 * only when both the type and the settings match.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Spec for using connection settings entered explicitly for the device.
 */
@Immutable
public final class ExplicitSnmpConnectionSettingsSpec extends AbstractSnmpConnectionSettingsSpec {

    private final SnmpConnectionSettings snmpConnectionSettings;

    public ExplicitSnmpConnectionSettingsSpec(SnmpConnectionSettings snmpConnectionSettings) {
        super(SnmpCredentialType.EXPLICIT);
        ValidationUtils.checkNull(snmpConnectionSettings);
        this.snmpConnectionSettings = snmpConnectionSettings;
    }

    public SnmpConnectionSettings getSnmpConnectionSettings() {
        return snmpConnectionSettings;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals returns false for null or for another class, so the cast runs only on an
        // ExplicitSnmpConnectionSettingsSpec.
        return super.equals(o) && snmpConnectionSettings.equals(((ExplicitSnmpConnectionSettingsSpec) o).snmpConnectionSettings);
    }

    @Override
    public int hashCode() {
        // Mixes the type hash with the settings hash, so specs that are equal get equal hashes.
        return 31 * super.hashCode() + snmpConnectionSettings.hashCode();
    }
}
