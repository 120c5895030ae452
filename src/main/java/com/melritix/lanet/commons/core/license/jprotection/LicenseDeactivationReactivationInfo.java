/*
 * Immutable record of a license number with its activation, deactivation and reactivation keys,
 * plus a shared instance whose four fields are empty strings. The first three arguments are
 * checked for null, while a null reactivation key is stored as an empty string, so
 * getReactivationKey never returns null.
 */
package com.melritix.lanet.commons.core.license.jprotection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class LicenseDeactivationReactivationInfo {
    private static final LicenseDeactivationReactivationInfo EMPTY_INSTANCE
            = new LicenseDeactivationReactivationInfo("", "", "", "");

    private final String licenseNumber;
    private final String activationKey;
    private final String deactivationKey;
    private final String reactivationKey;

    public LicenseDeactivationReactivationInfo(String licenseNumber, String activationKey,
            String deactivationKey, String reactivationKey) {
        ValidationUtils.checkNull(licenseNumber);
        ValidationUtils.checkNull(activationKey);
        ValidationUtils.checkNull(deactivationKey);

        this.licenseNumber = licenseNumber;
        this.activationKey = activationKey;
        this.deactivationKey = deactivationKey;
        // Null is accepted here and replaced by an empty string, so a record without a
        // reactivation key can still be built.
        this.reactivationKey = (reactivationKey != null) ? reactivationKey : "";
    }

    public static LicenseDeactivationReactivationInfo getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public String getDeactivationKey() {
        return deactivationKey;
    }

    public String getReactivationKey() {
        return reactivationKey;
    }

    @JsonIgnore
    public boolean isEmpty() {
        // The reactivation key is not considered, so a record that has only a reactivation key
        // still counts as empty. JsonIgnore keeps this derived flag out of Jackson output.
        return licenseNumber.isEmpty() && activationKey.isEmpty() && deactivationKey.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[licenseNumber=" + licenseNumber + ", activationKey=" + activationKey
                + ", deactivationKey=" + deactivationKey + ", reactivationKey=" + reactivationKey + "]";
    }

}
