/*
 * Subtype of LicenseOperationException for a license operation rejected because of an argument;
 * both constructors pass the operation, message and optional cause straight to the parent.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public class IllegalArgumentLicenseOperationException extends LicenseOperationException {

    public IllegalArgumentLicenseOperationException(LicenseOperation licenseOperation, String message) {
        super(licenseOperation, message);
    }

    public IllegalArgumentLicenseOperationException(LicenseOperation licenseOperation,
            String message, Throwable cause) {
        super(licenseOperation, message, cause);
    }
}
