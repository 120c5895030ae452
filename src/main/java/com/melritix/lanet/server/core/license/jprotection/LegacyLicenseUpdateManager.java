package com.melritix.lanet.server.core.license.jprotection;

import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;

import java.io.IOException;

/**
 * Selects between handling of the installed license (NORMAL) and a staged upgrade license
 * (UPGRADE).
 */
public interface LegacyLicenseUpdateManager {

    /**
     * Retrieves the instance of {@link HeadlessProtectionSupport} associated with a given upgrade mode
     */
    HeadlessProtectionSupport getInstance(LicenseUpgradeMode licenseUpgradeMode);

    /**
     * Gets the mode that the system is running in with respect to a staged license.
     *
     * @return the mode the system is running in with respect with staged licenses
     */
    LicenseUpgradeMode checkLicenseUpgradeState() throws IOException;

    /**
     * Retrieves the managed instance of {@link HeadlessProtectionSupport}
     */
    HeadlessProtectionSupport getManagedInstance() throws IOException;

    /**
     * Returns true if a staged license exists
     */
    boolean hasStagedLicense() throws IOException;

    /**
     * Applies the staged license by reconciling it with the installed one.
     *
     * @return if the reconcilliation succeeds, then it returns true,  otherwise false
     */
    boolean applyLicense();

    /**
     * Shuts down every protection support instance the manager holds; call it once the manager is
     * no longer used.
     */
    void shutDown();

}
