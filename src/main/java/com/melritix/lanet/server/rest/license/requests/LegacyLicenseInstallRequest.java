/*
 * An immutable request that holds license content as a Base64 string, returned by the getter and
 * included in full by toString.
 */
package com.melritix.lanet.server.rest.license.requests;

import net.jcip.annotations.Immutable;

@Immutable
public class LegacyLicenseInstallRequest {
    private final String base64EncodedLicenseBytes;

    /**
     * The no-arg constructor stores an empty string rather than null. The other constructor stores
     * its argument as given, null included.
     */
    public LegacyLicenseInstallRequest() {
        this.base64EncodedLicenseBytes = "";
    }

    public LegacyLicenseInstallRequest(final String base64EncodedLicenseBytes) {
        this.base64EncodedLicenseBytes = base64EncodedLicenseBytes;
    }

    public String getBase64EncodedLicenseBytes() {
        return base64EncodedLicenseBytes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[base64EncodedLicenseBytes=" + base64EncodedLicenseBytes + "]";
    }
}
