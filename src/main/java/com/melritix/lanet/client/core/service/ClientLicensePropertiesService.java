/*
 * Holds a fixed pair of license features and miscellaneous license properties, supplied at
 * construction, and returns the same instances from its getters.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

public class ClientLicensePropertiesService implements LicensePropertiesService {

    private final LicenseFeatures licenseFeatures;
    private final LicenseMiscProperties licenseMiscProperties;

    /**
     * Both arguments are null-checked here, so neither getter returns null.
     */
    public ClientLicensePropertiesService(final LicenseFeatures licenseFeatures,
            final LicenseMiscProperties licenseMiscProperties) {
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(licenseMiscProperties);
        this.licenseFeatures = licenseFeatures;
        this.licenseMiscProperties = licenseMiscProperties;
    }

    @Override
    public LicenseFeatures getLicenseFeatures() {
        return licenseFeatures;
    }

    @Override
    public LicenseMiscProperties getMiscProperties() {
        return licenseMiscProperties;
    }

}
