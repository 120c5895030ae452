package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

/**
 * Event for a license check operation.
 */
public class LicenseCheckEvent<T extends Enum<T>> {

    /**
     * The result is held by reference. LicenseCheckResult is annotated immutable, so all listeners
     * share one instance.
     */
    private final String source;
    private final LicenseCheckResult<T> licenseCheckResult;

    /**
     * Constructs a new instance.
     *
     * @param source
     *            string describing who is source of notification event
     * @param licenseCheckResult
     *            license check result
     */
    public LicenseCheckEvent(final String source, final LicenseCheckResult<T> licenseCheckResult) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(licenseCheckResult);
        this.source = source;
        this.licenseCheckResult = licenseCheckResult;
    }

    public String getSource() {
        return source;
    }

    public LicenseCheckResult<T> getLicenseCheckResult() {
        return licenseCheckResult;
    }

    /**
     * Includes the full multi-line text from LicenseCheckResult.toString.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + getSource() + ", licenseCheckResult=" + getLicenseCheckResult() + "]";
    }

}
