/*
 * Immutable pair of a license number and an activation key, both checked for null, with a shared
 * instance whose two fields are empty strings. isEmpty is true only when both strings are empty,
 * and JsonIgnore keeps that derived flag out of Jackson output.
 */
package com.melritix.lanet.commons.core.license.jprotection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class LicenseActivationInfo {
    private static final LicenseActivationInfo EMPTY_INSTANCE
            = new LicenseActivationInfo("", "");

    private final String licenseNumber;
    private final String activationKey;

    public LicenseActivationInfo(String licenseNumber, String activationKey) {
        ValidationUtils.checkNull(licenseNumber);
        ValidationUtils.checkNull(activationKey);

        this.licenseNumber = licenseNumber;
        this.activationKey = activationKey;
    }

    public static LicenseActivationInfo getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getActivationKey() {
        return activationKey;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return licenseNumber.isEmpty() && activationKey.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[licenseNumber=" + licenseNumber + ", activationKey=" + activationKey + "]";
    }

}
