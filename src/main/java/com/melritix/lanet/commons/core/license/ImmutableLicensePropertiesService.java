/*
 * Adds no state or behavior of its own: it exposes an immutable pair of license features and
 * miscellaneous properties through the LicensePropertiesService interface by reusing
 * ImmutableLicensePropertiesSet.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of the <code>LicensePropertiesService</code>.
 *
 * @see LicensePropertiesService
 */
@Immutable
public class ImmutableLicensePropertiesService extends ImmutableLicensePropertiesSet implements LicensePropertiesService {

    public ImmutableLicensePropertiesService(final LicenseFeatures licenseFeatures, final LicenseMiscProperties miscProperties) {
        super(licenseFeatures, miscProperties);
    }
}
