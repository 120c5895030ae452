package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Base of the specs; holds the credential type. Specs of the same class and type are equal, so a
 * deserialized copy of a shared instance equals the instance. Subclasses with more state extend
 * equals and hashCode.
 */
@Immutable
public abstract class AbstractSnmpConnectionSettingsSpec implements SnmpConnectionSettingsSpec {

    private final SnmpCredentialType type;

    protected AbstractSnmpConnectionSettingsSpec(SnmpCredentialType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    @Override
    public SnmpCredentialType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return type == ((AbstractSnmpConnectionSettingsSpec) o).type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + "]";
    }
}
