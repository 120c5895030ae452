/*
 * Checked exception tagged with the LicenseOperation that failed; its subtypes distinguish the
 * kind of failure and pass the operation through unchanged.
 */
package com.melritix.lanet.commons.core.license.jprotection;

import com.melritix.commons.util.ValidationUtils;

public class LicenseOperationException extends Exception {
    private final LicenseOperation licenseOperation;

    public LicenseOperationException(LicenseOperation licenseOperation, String message) {
        super(message);
        // The null check follows super because a constructor must call super first.
        ValidationUtils.checkNull(licenseOperation);

        this.licenseOperation = licenseOperation;
    }

    public LicenseOperationException(LicenseOperation licenseOperation, String message, Throwable cause) {
        super(message, cause);
        ValidationUtils.checkNull(licenseOperation);

        this.licenseOperation = licenseOperation;
    }

    public LicenseOperation getLicenseOperation() {
        return licenseOperation;
    }

    @Override
    public String toString() {
        // Shows only the cause's message, or null when there is no cause.
        return getClass().getSimpleName() + "[licenseOperation=" + licenseOperation + ", message=" + this.getMessage()
                + ", cause=" + (this.getCause() != null ? this.getCause().getMessage() : null) + "]";
    }

}
