/*
 * Supplies fixed license data with no state or lookup: each method returns a shared default
 * constant from LicenseConstants, so every caller gets the same features and the legacy
 * miscellaneous properties.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

public class ReadOnlyLicensePropertiesService implements LicensePropertiesService {
    @Override
    public LicenseFeatures getLicenseFeatures() {
        return LicenseConstants.DEFAULT_LICENSE_FEATURES;
    }

    @Override
    public LicenseMiscProperties getMiscProperties() {
        return LicenseConstants.DEFAULT_LEGACY_LICENSE_MISC_PROPERTIES;
    }
}
