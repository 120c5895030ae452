/*
 * Holds a fixed pair of license features and miscellaneous properties, each passed to
 * ValidationUtils.checkNull before being stored. It defines value equality and hashing over that
 * pair.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ImmutableLicensePropertiesSet implements LicensePropertiesSet {

    private final LicenseFeatures licenseFeatures;
    private final LicenseMiscProperties miscProperties;

    public ImmutableLicensePropertiesSet(final LicenseFeatures licenseFeatures, final LicenseMiscProperties miscProperties) {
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

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact runtime class match, so an ImmutableLicensePropertiesService never
        // equals a plain ImmutableLicensePropertiesSet holding the same pair.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ImmutableLicensePropertiesSet other = (ImmutableLicensePropertiesSet)obj;
        // Both parts are compared by their own equals; the fields are assigned only in the
        // constructor, after the null checks.
        return getLicenseFeatures().equals(other.getLicenseFeatures()) && getMiscProperties().equals(other.getMiscProperties());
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
        // Prefixes the runtime simple name, so a subclass prints under its own name.
        return getClass().getSimpleName() + "[licenseFeatures=" + getLicenseFeatures() + ", miscProperties=" + getMiscProperties() + "]";
    }

}
