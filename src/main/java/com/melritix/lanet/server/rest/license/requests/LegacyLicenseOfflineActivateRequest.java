/*
 * Gives the same Base64 request as the install request under its own type. Both constructors pass
 * through to the parent, with the no-arg one supplying an empty string.
 */
package com.melritix.lanet.server.rest.license.requests;

import net.jcip.annotations.Immutable;

@Immutable
public class LegacyLicenseOfflineActivateRequest extends LegacyLicenseInstallRequest {
    public LegacyLicenseOfflineActivateRequest() {
        super("");
    }

    public LegacyLicenseOfflineActivateRequest(String base64EncodedLicenseBytes) {
        super(base64EncodedLicenseBytes);
    }
}
