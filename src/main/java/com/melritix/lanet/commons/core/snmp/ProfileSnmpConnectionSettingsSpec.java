/*
 * Refers to a store profile by its id instead of carrying settings, under the
 * SNMP_CREDENTIALS_STORE_PROFILE type.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Spec for using the settings of a profile of the SNMP credentials store, named by the profile's
 * id.
 */
@Immutable
public final class ProfileSnmpConnectionSettingsSpec extends AbstractSnmpConnectionSettingsSpec {

    private final String id;

    public ProfileSnmpConnectionSettingsSpec(String id) {
        super(SnmpCredentialType.SNMP_CREDENTIALS_STORE_PROFILE);
        ValidationUtils.checkNull(id);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only after super.equals has checked that o is of this exact class.
        return super.equals(o) && id.equals(((ProfileSnmpConnectionSettingsSpec) o).id);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + id.hashCode();
    }

    @Override
    public String toString() {
        // Shows the id in place of the type, which is the same for every instance of this class.
        return getClass().getSimpleName() + "[id=" + id + "]";
    }
}
