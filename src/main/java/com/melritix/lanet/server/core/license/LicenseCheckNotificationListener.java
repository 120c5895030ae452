/*
 * Reacts to each license check event by sending up to three kinds of notices through SlmNotifier:
 * a trial notice, a license expiration notice and a maintenance expiration notice. Each kind is
 * tracked per license number by flags kept in the license framework, so a notice is sent once and
 * repeated only after its flag is cleared. A flag is set only when notifySlm returns true, so a
 * failed send is tried again on the next event. The expiration flags are cleared once the license
 * or maintenance is neither expired nor in its warning period, so a later expiry triggers a new
 * notice; the trial flag is never cleared here.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseEdition;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;

public class LicenseCheckNotificationListener implements LicenseCheckListener {
    private final LicenseFramework<JProtectionStateProperty> licenseFramework;
    private final SlmNotifier slmNotifier;

    public LicenseCheckNotificationListener(LicenseFramework<JProtectionStateProperty> licenseFramework,
            SlmNotifier slmNotifier) {
        ValidationUtils.checkNull(licenseFramework);
        ValidationUtils.checkNull(slmNotifier);
        this.licenseFramework = licenseFramework;
        this.slmNotifier = slmNotifier;
    }

    @Override
    public void licenseCheckEvent(LicenseCheckEvent licenseCheckEvent) {
        LicenseMiscProperties licenseMiscProperties = licenseCheckEvent.getLicenseCheckResult().getLicenseMiscProperties();

        // The trial notice applies only to a valid, temporary license under the LEGACY framework.
        if (licenseMiscProperties.isLicenseValid()
                && (licenseMiscProperties.getLicenseFrameworkType() == LicenseFrameworkType.LEGACY)
                && (licenseMiscProperties.getLicenseType() == LicenseType.TEMPORARY)
                && !licenseFramework.hasSlmTrialLicenseNoticeBeenGiven(licenseMiscProperties.getLicenseNumber())) {
            boolean slmNotified = slmNotifier.notifySlm("SLM Trial License Notification", licenseMiscProperties);
            if (slmNotified) {
                licenseFramework.setSlmTrialLicenseNoticeGiven(licenseMiscProperties.getLicenseNumber(), true);
            }
        }

        // License expiration covers temporary, permanent and subscription licenses, but only in
        // the enterprise edition. For example, an enterprise subscription inside its warning
        // period with no flag yet sends one notice and sets the flag once the send succeeds.
        if ((licenseMiscProperties.getLicenseType() == LicenseType.TEMPORARY)
                || (licenseMiscProperties.getLicenseType() == LicenseType.PERMANENT)
                || (licenseMiscProperties.getLicenseType() == LicenseType.SUBSCRIPTION)) {
            if ((licenseMiscProperties.getEdition() == LicenseEdition.ENTERPRISE)) {
                if (licenseMiscProperties.isWithinLicenseExpiringWarningPeriod()
                        || licenseMiscProperties.isLicenseExpired()) {
                    if (!licenseFramework.hasSlmLicenseExpirationNoticeBeenGiven(
                            licenseMiscProperties.getLicenseNumber())) {
                        boolean slmNotified = slmNotifier.notifySlm("SLM License Expiration", licenseMiscProperties);
                        if (slmNotified) {
                            licenseFramework
                                    .setSlmLicenseExpirationNoticeGiven(licenseMiscProperties.getLicenseNumber(), true);
                        }
                    }
                } else {
                    if (licenseFramework.hasSlmLicenseExpirationNoticeBeenGiven(
                            licenseMiscProperties.getLicenseNumber())) {
                        licenseFramework
                                .setSlmLicenseExpirationNoticeGiven(licenseMiscProperties.getLicenseNumber(), false);
                    }
                }
            }
        }

        // Maintenance expiration applies only to permanent enterprise licenses and follows the
        // same pattern of sending once and resetting the flag once clear.
        if ((licenseMiscProperties.getLicenseType() == LicenseType.PERMANENT)
                && (licenseMiscProperties.getEdition() == LicenseEdition.ENTERPRISE)) {
            if (licenseMiscProperties.isWithinMaintenanceExpiringWarningPeriod()
                    || licenseMiscProperties.isMaintenanceExpired()) {
                if (!licenseFramework.hasSlmMaintenanceExpirationNoticeBeenGiven(
                        licenseMiscProperties.getLicenseNumber())) {
                    boolean slmNotified = slmNotifier.notifySlm("SLM Maintenance Expiration", licenseMiscProperties);
                    if (slmNotified) {
                        licenseFramework
                                .setSlmMaintenanceExpirationNoticeGiven(licenseMiscProperties.getLicenseNumber(), true);
                    }
                }
            } else {
                if (licenseFramework
                        .hasSlmMaintenanceExpirationNoticeBeenGiven(licenseMiscProperties.getLicenseNumber())) {
                    licenseFramework
                            .setSlmMaintenanceExpirationNoticeGiven(licenseMiscProperties.getLicenseNumber(), false);
                }
            }
        }

    }
}
