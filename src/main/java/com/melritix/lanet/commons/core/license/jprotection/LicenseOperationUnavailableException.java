/*
 * Subtype of LicenseOperationException for an operation that is unavailable; like the parent, it
 * offers constructors with and without a cause.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public class LicenseOperationUnavailableException extends LicenseOperationException {

    public LicenseOperationUnavailableException(LicenseOperation licenseOperation, String message) {
        super(licenseOperation, message);
    }

    public LicenseOperationUnavailableException(LicenseOperation licenseOperation, String message,
            Throwable cause) {
        super(licenseOperation, message, cause);
    }
}
