/*
 * An immutable request that carries license contact information. Both constructors make sure the
 * held LicenseContactInfo is never null by putting in a newly created one when none is given.
 */
package com.melritix.lanet.server.rest.license.requests;

import com.melritix.lanet.commons.core.license.LicenseContactInfo;

import net.jcip.annotations.Immutable;

@Immutable
public class LegacyLicenseContactInfoRequest {
    private final LicenseContactInfo licenseContactInfo;

    public LegacyLicenseContactInfoRequest() {
        licenseContactInfo = new LicenseContactInfo();
    }

    /**
     * A null argument is replaced with a fresh LicenseContactInfo; any other argument is stored as
     * given.
     */
    public LegacyLicenseContactInfoRequest(LicenseContactInfo licenseContactInfo) {
        if (licenseContactInfo != null) {
            this.licenseContactInfo = licenseContactInfo;
        } else {
            this.licenseContactInfo = new LicenseContactInfo();
        }
    }

    public LicenseContactInfo getLicenseContactInfo() {
        return licenseContactInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[licenseContactInfo=" + licenseContactInfo + "]";
    }
}
