/*
 * Subtype of LicenseOperationException for an operation attempted with no license; both
 * constructors forward to the parent.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public class NoLicenseOperationException extends LicenseOperationException {

    public NoLicenseOperationException(LicenseOperation licenseOperation, String message) {
        super(licenseOperation, message);
    }

    public NoLicenseOperationException(LicenseOperation licenseOperation, String message,
            Throwable cause) {
        super(licenseOperation, message, cause);
    }
}
