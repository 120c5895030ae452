// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// The licence host with activation. Activation keys come from a licence server this stand-in does
// not have, so no licence is ever activated, unexpired or valid here.
package com.jp.protection.pub.pro;

import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseHostListener;
import com.jp.protection.pub.LicenseImpl;
import com.jp.protection.pub.LicenseReader;

public class LicenseHostPro extends LicenseHost {

    public static final String PROPERTY_FIRST_LAUNCH_DATE = "First Launch Date";
    public static final String PROPERTY_ACTIVATION_KEY = "Activation Key";
    public static final String PROPERTY_DEACTIVATION_KEY = "Deactivation Key";

    public LicenseHostPro(LicenseReader licenseReader, LicenseHostListener listener) {
        super(licenseReader, listener);
    }

    /** The activation key installed on this machine, "" when there is none. */
    public String getActivationKey() {
        return loadSecretStorageProperty(PROPERTY_ACTIVATION_KEY, "");
    }

    public String getLatestActivationKey() {
        return getActivationKey();
    }

    public String getLatestDeactivationKey() {
        return loadSecretStorageProperty(PROPERTY_DEACTIVATION_KEY, "");
    }

    /** Only an activated licence can be deactivated, and none is ever activated here. */
    public boolean canDeactivateLicense() {
        return false;
    }

    /** No activation can be confirmed, so no activation days remain. */
    protected int getActivationDaysLeft(LicenseImpl license) {
        return 0;
    }

    /** Not activated: activation needs the vendor's licence server. */
    protected boolean checkActivation(LicenseImpl license) {
        return false;
    }

    /** Answers whether the licence is unexpired; never, since no licence is validated here. */
    protected boolean checkExpirationImpl(LicenseImpl license, String product, int majorVersion, int minorVersion) {
        return false;
    }

    protected void checkCommercial(LicenseImpl license, String product, int majorVersion, int minorVersion) {
        invalidate(license);
    }

    protected void checkEvaluation(LicenseImpl license, String product, int majorVersion, int minorVersion) {
        invalidate(license);
    }

    private void invalidate(LicenseImpl license) {
        setLicenseState(license, LICENSE_STATE_INVALID);
        fireLicenseInvalid(this, license);
    }
}
