package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

/**
 * Base for resolvers whose support decision depends on license features. Subclasses read them
 * through getLicenseFeatures().
 */
public abstract class AbstractLicenseCapabilityResolver implements LicenseCapabilityResolver {

    private final LicenseFeatures licenseFeatures;

    public AbstractLicenseCapabilityResolver(final LicenseFeatures licenseFeatures) {

        ValidationUtils.checkNull(licenseFeatures);
        this.licenseFeatures = licenseFeatures;
    }

    public LicenseFeatures getLicenseFeatures() {

        return licenseFeatures;
    }

    /**
     * This method is just a reminder that all subclasses must
     * be able to provide some kind of support decision.
     */
    @Override
    public abstract boolean isSupported();

}
