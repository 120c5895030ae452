package com.melritix.lanet.server.core.license.jprotection;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseAcceptanceDelegate;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.SecretStorage;
import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.server.management.license.jprotection.CustomLicenseHostPro;

/**
* Implementation of {@link LicenseAcceptanceDelegate} for headless use-cases where the GUI is not used
*/
public class HeadlessCustomLicenseAcceptanceDelegate implements LicenseAcceptanceDelegate
{

    /**
     * Checks if the license was already accepted, if not decides whether it can be accepted
     *
     * @return true if the license was accepted
     */
    @Override
    public boolean acceptLicense(LicenseHost aLicenseHost)
    {
        // The acceptance flag is stored per license number, so the key is computed before anything
        // else is read.
        String property = getLicenseAcceptancePropertyName(aLicenseHost);
        // Only a CustomLicenseHostPro can be handled here; any other LicenseHost fails this cast
        // with a ClassCastException.
        CustomLicenseHostPro licenseHost = (CustomLicenseHostPro) aLicenseHost;
        // Only the exact value "true" counts as accepted; a missing property defaults to "false".
        boolean licenseAccepted = licenseHost.loadSecretStorageProperty(property, "false").equals("true");

        // License not already accepted, check whether it can be accepted
        if (!licenseAccepted) {

            // Only TEMPORARY licenses depend on contact information; every other type, including
            // an unrecognised one, takes the else branch.
            LicenseType licenseType = LicenseType.getEnumFromString(ProtectionSupportUtils.getLicenseProperty(licenseHost, "License Type"));
            if (licenseType == LicenseType.TEMPORARY) {

                // Allow acceptance if valid contact information exists
                LicenseContactInfo licenseContactInfo = LicenseUtils.loadLicenseContactInformation();
                LicenseContactInfo.ValidationIssues validationIssues = LicenseContactInfo.validate(licenseContactInfo);
                licenseAccepted = !validationIssues.hasValidationIssues();
            } else {
                // Non-temporary licenses are always accepted
                licenseAccepted = true;
            }

            // If license was accepted, persist the response
            if (licenseAccepted) {
                // Once persisted, later calls read the flag and return true without validating
                // contact information again.
                setLicenseAcceptedSetting(aLicenseHost);
            }
        }
        return licenseAccepted;
    }

    private static String getLicenseAcceptancePropertyName(LicenseHost aLicenseHost)
    {
        License license = aLicenseHost.getLicense();
        // A new license number needs acceptance again, e.g. license number 42 gives the key
        // "LicenseAccepted[42]".
        return "LicenseAccepted[" + license.getLicenseNumber() + "]";
    }

    protected static void setLicenseAcceptedSetting(LicenseHost aLicenseHost)
    {
        String property = getLicenseAcceptancePropertyName(aLicenseHost);
        aLicenseHost.saveSecretStorageProperty(property, "true");
        // Every storage the host holds is saved so that the flag written above survives a restart.
        for (Object storage : aLicenseHost.getSecretStorages()) {
            ((SecretStorage) storage).save();
        }
    }

}
