/*
 * Subtype of LicenseOperationException for an unsupported operation; it offers only a constructor
 * without a cause.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public class UnsupportedLicenseOperationException extends LicenseOperationException {

    public UnsupportedLicenseOperationException(LicenseOperation licenseOperation, String message) {
        super(licenseOperation, message);
    }
}
