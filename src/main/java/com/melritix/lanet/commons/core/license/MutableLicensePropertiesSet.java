/*
 * Holds a replaceable pair of license features and miscellaneous properties behind the
 * LicensePropertiesSet interface. Both references are volatile and are replaced by
 * setLicenseProperties, which applies the same null checks as the constructor. toImmutableSet
 * captures the current pair into an ImmutableLicensePropertiesSet for callers that need a fixed
 * view.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class MutableLicensePropertiesSet implements LicensePropertiesSet {
    private volatile LicenseFeatures licenseFeatures;
    private volatile LicenseMiscProperties miscProperties;

    public MutableLicensePropertiesSet(LicenseFeatures licenseFeatures, LicenseMiscProperties miscProperties) {
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(miscProperties);

        this.licenseFeatures = licenseFeatures;
        this.miscProperties = miscProperties;
    }

    @Override
    public LicenseFeatures getLicenseFeatures() {
        return licenseFeatures;
    }

    @Override
    public LicenseMiscProperties getMiscProperties() {
        return miscProperties;
    }

    /**
     * Replaces both references. The getters read the fields on each call, so callers see the new
     * values on their next read.
     */
    public void setLicenseProperties(LicenseFeatures licenseFeatures, LicenseMiscProperties miscProperties) {
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(miscProperties);

        this.licenseFeatures = licenseFeatures;
        this.miscProperties = miscProperties;
    }

    /**
     * Built from the getters at the time of the call. Later setLicenseProperties calls reassign
     * this object's fields and do not change the references already passed here.
     */
    public LicensePropertiesSet toImmutableSet() {
        return new ImmutableLicensePropertiesSet(getLicenseFeatures(), getMiscProperties());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final MutableLicensePropertiesSet other = (MutableLicensePropertiesSet) obj;
        // Compares through the getters and each value's own equals. The class check above keeps
        // subclasses unequal to this class.
        return getLicenseFeatures().equals(other.getLicenseFeatures())
                && getMiscProperties().equals(other.getMiscProperties());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.licenseFeatures);
        hash = 67 * hash + Objects.hashCode(this.miscProperties);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[licenseFeatures=" + getLicenseFeatures() + ", miscProperties="
                + getMiscProperties() + "]";
    }

}
