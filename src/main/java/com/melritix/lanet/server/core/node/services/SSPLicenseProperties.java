/*
 * Passes license feature and miscellaneous property queries straight to a wrapped
 * LicensePropertiesService, adding nothing but a null check on the delegate.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

public class SSPLicenseProperties implements LicensePropertiesService {

    private final LicensePropertiesService licensePropertiesService;

    public SSPLicenseProperties(LicensePropertiesService licensePropertiesService) {

        // A null delegate is rejected here, so the two getters never need to check it.
        ValidationUtils.checkNull(licensePropertiesService);
        this.licensePropertiesService = licensePropertiesService;
    }

    @Override
    public LicenseFeatures getLicenseFeatures() {
        return licensePropertiesService.getLicenseFeatures();
    }

    @Override
    public LicenseMiscProperties getMiscProperties() {
        return licensePropertiesService.getMiscProperties();
    }
}
