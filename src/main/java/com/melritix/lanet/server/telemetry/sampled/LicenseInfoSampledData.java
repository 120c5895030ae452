/*
 * Immutable holder of a formatted license expiration date with a constant version "1". The
 * constructor runs null and empty-string checks on the date before storing it.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.commons.util.ValidationUtils;

public class LicenseInfoSampledData {
    private final String version = "1";
    private final String expirationDate;

    public LicenseInfoSampledData(String expirationDate) {
        ValidationUtils.checkNull(expirationDate);
        ValidationUtils.checkEmptyString(expirationDate);
        this.expirationDate = expirationDate;
    }

    public String getVersion() {
        return version;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
