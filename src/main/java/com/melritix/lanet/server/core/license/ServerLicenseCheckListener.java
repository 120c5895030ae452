/*
 * Reacts to each license check result: it first caches the result with its source name in the
 * properties service, then branches on the license state. An OK state turns each warning into a
 * warn log and, where the needed property is present, an advisory to all users that expires at the
 * end of today, plus an expiry mail for the expiration warning. A FAILURE state logs one message
 * for the first matching cause in a fixed order, NOT_SET only logs, and any other state throws.
 * Advisories and mail go out only when the event source is one of four class simple names. After
 * the switch, the LiveUX license expiry is checked and logged.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpec;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.service.activator.LicenseCheckServiceActivator;
import com.melritix.lanet.server.rest.controllers.CloudLicenseController;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Listens for <code>LicenseCheckEvent</code>s and handles them appropriately.
 */
public class ServerLicenseCheckListener implements LicenseCheckListener<JProtectionStateProperty> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Simple class names of the event sources that may send advisories and mails; events from any
     * other source are still cached and logged but reach no users.
     */
    private static final Set<String> ADVISORY_SOURCES;
    static {
        ImmutableSetBuilder<String> builder = new ImmutableSetBuilder<>();
        builder.add(LicenseCheckServiceActivator.class.getSimpleName());
        builder.add(LicenseCheckService.class.getSimpleName());
        builder.add(SwitchingLicenseFramework.class.getSimpleName());
        builder.add(CloudLicenseController.class.getSimpleName());
        ADVISORY_SOURCES = builder.freeze();
    }

    private final AdvisoryManager advisoryManager;
    private final ServerLicensePropertiesService serviceLicensePropertiesService;
    private final LicenseExpirationNotificationSevice licenseExpirationNotificationSevice;

    /**
     * Not final and may stay null; it is set through setLicenseFramework and is only used to
     * record that the maintenance-expired notice was given.
     */
    private LicenseFramework<JProtectionStateProperty> licenseFramework;

    /**
     * Constructs a new ServerLicenseCheckListener object.
     *
     * @param advisoryManager Advisory manager.
     * @param serviceLicensePropertiesService Service license properties registry.
     * @param licenseExpirationNotificationSevice Service to send license expiration mails.
     */
    public ServerLicenseCheckListener(AdvisoryManager advisoryManager, ServerLicensePropertiesService serviceLicensePropertiesService, LicenseExpirationNotificationSevice licenseExpirationNotificationSevice) {
        ValidationUtils.checkNull(advisoryManager);
        ValidationUtils.checkNull(serviceLicensePropertiesService);
        ValidationUtils.checkNull(licenseExpirationNotificationSevice);

        this.advisoryManager = advisoryManager;
        this.serviceLicensePropertiesService = serviceLicensePropertiesService;
        this.licenseExpirationNotificationSevice = licenseExpirationNotificationSevice;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void licenseCheckEvent(LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
        // The source name is compared against ADVISORY_SOURCES by every advisory and mail helper
        // below.
        String source = licenseCheckEvent.getSource();

        // Cache the latest license state here so we can use it elsewhere.
        LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = licenseCheckEvent.getLicenseCheckResult();
        // Cached before any branching, so the stored result is updated even when a later step
        // throws for an unhandled state or a missing grace-period property.
        serviceLicensePropertiesService.setLicenseCheckResult(source, licenseCheckResult);

        // the license state was set to something
        switch (licenseCheckResult.getLicenseState()) {
        // the license state is OK
        case OK: {
            // With no warnings only a debug line is written; the maintenance-expired property
            // after this block is checked either way.
            Set<LicenseStateOkWarning> licenseWarnings = licenseCheckResult.getLicenseOkWarnings();
            if (licenseWarnings.isEmpty()) {
                LOGGER.debug("License OK.");
            }
            else {
                // check for and deal with possible warning states
                if (licenseWarnings.contains(LicenseStateOkWarning.WITHIN_ACTIVATION_GRACE_PERIOD)) {
                    // make sure we have a grace period property
                    if (!licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
                        // Unlike the other warnings, which are skipped quietly when their property
                        // is absent, a missing remaining-activation-days property aborts the rest
                        // of the event handling, including the LiveUX check.
                        throw new IllegalStateException("Missing activation grace period remaining property.");
                    }

                    // get the number of days left in the grace period
                    Integer daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);
                    final String title = "License Requires Activation";
                    // Singular and plural are chosen by the count: 1 gives "within 1 day." and 3
                    // gives "within 3 days.".
                    final String message = "The license must be activated within " + daysLeft + (daysLeft == 1 ? " day." : " days.");
                    LOGGER.warn(message);

                    // Ensure advisory message disappears at the end of today.
                    sendMessageWithExpirationToClient(source, title, message, getNextDayMessageExpirationInMillis());
                }
                // The warning is ignored unless the remaining-days property is present.
                if (licenseWarnings.contains(LicenseStateOkWarning.WITHIN_EXPIRATION_WARNING_PERIOD)) {
                    // get the number of days left before expiration
                    if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_DAYS)) {
                        Integer daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_DAYS);
                        final String title = "License Expiration Warning";
                        final String message = "The license will expire in " + daysLeft + (daysLeft == 1 ? " day." : " days.");
                        LOGGER.warn(message);

                        // Ensure advisory message disappears at the end of today.
                        sendMessageWithExpirationToClient(source, title, message, getNextDayMessageExpirationInMillis());
                        // send mails
                        sendLicenseExpiryMail(source, daysLeft);
                    }
                }
                // Counts remaining uses rather than days, but still expires its advisory at the
                // end of today.
                if (licenseWarnings.contains(LicenseStateOkWarning.USES_REMAINING)) {
                    // get the number of uses left before expiration
                    if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_USES)) {
                        Integer usesLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_USES);
                        final String title = "License Expiration Warning";
                        final String message = "The license will expire after " + usesLeft + (usesLeft == 1 ? " more use." : " more uses.");
                        LOGGER.warn(message);

                        // Ensure advisory message disappears at the end of today.
                        sendMessageWithExpirationToClient(source, title, message, getNextDayMessageExpirationInMillis());
                    }
                }
                if (licenseWarnings.contains(LicenseStateOkWarning.WITHIN_SERVER_CONNECTION_FAILURE_WARNING_PERIOD)) {
                    // This count comes from the miscellaneous properties rather than the state
                    // properties; zero or a negative value suppresses both the log line and the
                    // advisory.
                    int licenseServerConnectionFailureWarningDays = licenseCheckResult.getLicenseMiscProperties().getLicenseServerConnectionFailureWarningDays();
                    // check that deactivation is enabled
                    if (licenseServerConnectionFailureWarningDays > 0) {
                        final String title = "License Deactivation Warning";
                        final String message = "Unable to contact the license server to report license usage information. If this is not corrected within " + licenseServerConnectionFailureWarningDays + " days, the license will be automatically deactivated.";
                        LOGGER.warn(message);

                        // Ensure advisory message disappears at the end of today.
                        sendMessageWithExpirationToClient(source, title, message, getNextDayMessageExpirationInMillis());
                    }
                }
                // Refers to maintenance rather than the license itself, and sends no mail.
                if (licenseWarnings.contains(LicenseStateOkWarning.WITHIN_MAINTENANCE_EXPIRATION_WARNING_PERIOD)) {
                    // standard warning check
                    // get the number of days till the maintenance expires
                    if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS)) {
                        Integer daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS);
                        final String title = "Maintenance Expiration Warning";
                        final String message = "The maintenance will expire in " + daysLeft + (daysLeft == 1 ? " day." : " days.");
                        LOGGER.warn(message);

                        // Ensure advisory message disappears at the end of today.
                        sendMessageWithExpirationToClient(source, title, message, getNextDayMessageExpirationInMillis());
                    }
                }
            }
            // Checked for every OK result, with or without warnings; unlike the warning advisories
            // this one is sent without an expiration time.
            if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED)) {
                final String title = "Maintenance Expiration Warning";
                final String message = LicenseStrings.LICENSE_MAINTENANCE_EXPIRED_MSG;
                LOGGER.warn(message);

                sendMessageToClient(source, title, message);

                // update the maintenance expiration notice given flag
                if (licenseFramework != null) {
                    licenseFramework.setMaintenanceExpirationNoticeGiven(licenseCheckResult.getLicenseMiscProperties().getLicenseNumber(), true);
                }
            }
            break;
        }
        // Failures are only logged; no advisory or mail is sent for any cause.
        case FAILURE: {
            Set<LicenseStateFailureCause> licenseFailureCauses = licenseCheckResult.getLicenseFailureCauses();
            // Causes are checked in a fixed order and only the first matching branch logs, so a
            // result with several causes yields one message; OTHER outranks every other cause.
            if (licenseFailureCauses.contains(LicenseStateFailureCause.OTHER)) {
                if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.INTEGRITY_FAILURE)) {
                    LOGGER.error("Invalid installation. Please re-install the application.");
                }
                else if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.NO_MAC_ADDRESS)) {
                    LOGGER.error("Unable to lock the license to the computer.");
                }
                else {
                    LOGGER.error("Unknown failure.");
                }
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) && licenseFailureCauses.contains(LicenseStateFailureCause.INVALID_KEY_AND_SECRET)) {
                LOGGER.error("The license key/secret has become invalid.");
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) || licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING)) {
                LOGGER.error("The license has been deactivated. It can be re-activated or another license can be installed.");
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.NEEDS_ACTIVATION)) {
                LOGGER.error("The license needs to be activated.");
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_YET_VALID) && licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_START_DATE_IN_FUTURE)) {
                Date startDate = (Date) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_ISSUE_DATE);
                LOGGER.error("The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate.getTime()) + '.');
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED) || licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_USES_EXPIRED)) {
                // An expired cause combined with the future-start property is reported as not yet
                // valid instead of expired.
                if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_START_DATE_IN_FUTURE)) {
                    Date startDate = (Date) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_ISSUE_DATE);
                    LOGGER.error("The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate.getTime()) + '.');
                }
                else {
                    LOGGER.error("The license has expired.");
                }
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_PRODUCT_COMPATIBLE)) {
                Object productId = licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_PRODUCT);
                // The quoted product sentence is appended only when the product property is
                // present; otherwise the message ends after "software.".
                LOGGER.error("The license is not product compatible with the software." + (productId != null ? " It is intended for use with \"" + productId + "\"." : ""));
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE)) {
                // The license version selects how the compatible product versions are described.
                int licenseVersion = licenseCheckResult.getLicenseMiscProperties().getLicenseVersion();
                String licenseEmbeddedMajorProductVersion = (String) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.EMBEDDED_LICENSE_MAJOR_VERSION);
                String compatibleVersionsString;

                // for version 14 licenses, display the embedded major version + ".x"
                if (licenseVersion == 14) {
                    // Version 14 licenses show the embedded major version followed by ".x", so an
                    // embedded "5" is shown as "5.x".
                    compatibleVersionsString = (licenseEmbeddedMajorProductVersion + ".x");
                }
                else {
                    // get the license version compatible product versions
                    compatibleVersionsString = LicenseUtils.getLicenseVersionCompatibleProductVersions(licenseCheckResult.getLicenseMiscProperties().getLicenseFrameworkType(), licenseVersion, licenseEmbeddedMajorProductVersion, licenseCheckResult.getLicenseMiscProperties().getLicenseType());
                }

                LOGGER.error("The license is not compatible with this version of the software. It is intended for version " + compatibleVersionsString + '.');
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.EULA_NOT_ACCEPTED)) {
                LOGGER.error("Need contact information.");
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_CORRUPTED)) {
                LOGGER.error(LicenseStrings.LICENSE_CORRUPT_MSG);
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISSING)) {
                LOGGER.error("No license is installed.");
            }
            else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISCONFIGURATION)) {
                LOGGER.error(LicenseStrings.LICENSE_MISCONFIGURED_MSG);
            }
            // If no listed cause matches, the FAILURE case logs nothing.
            break;
        }// end case FAILURE
        // An unset state is logged and then still goes through the LiveUX check below.
        case NOT_SET: {
            LOGGER.error("License state is not set");
            break;
        }
        default: {
            // Any state other than OK, FAILURE and NOT_SET throws, skipping the LiveUX check; the
            // result was already cached above.
            final String message = "The " + licenseCheckResult.getLicenseState() + " license state is not currently handled";
            throw new IllegalArgumentException(message);
        }
        }
        // Runs after OK, FAILURE and NOT_SET alike and only writes log lines; LiveUX never
        // produces an advisory or mail here.
        if (licenseCheckResult.getUxLicenseProperties().isSupported() && licenseCheckResult.getUxLicenseProperties().hasExpirationDate()) {
            // print warning if the LiveUX license has expired or is about to expire
            LiveUxLicenseProperties uxLicense = licenseCheckResult.getUxLicenseProperties();
            long now = System.currentTimeMillis();
            // Expiry is compared with the current wall-clock time in milliseconds; an expired
            // LiveUX license gets no day count.
            if (now > uxLicense.getExpirationDate()) {
                // The LiveUX license has expired
                LOGGER.warn("The LiveUX license is expired.");
            }
            else if (uxLicense.hasExpirationWarningDays()) {
                // calculate the expiration warning start date
                Long expirationWarningStateDate = uxLicense.hasExpirationWarningDays() && uxLicense.hasActualExpirationDate() ? ProtectionSupportUtils.calculateExpirationWarningStartDate(uxLicense.getExpirationWarningDays(), uxLicense.getActualExpirationDate()) : null;
                if (expirationWarningStateDate != null && now >= expirationWarningStateDate) {
                    // The LiveUX license is within the expiration warning period
                    int days = LicenseUtils.getDaysLeft(uxLicense.getExpirationDate());
                    LOGGER.warn("The LiveUX license will expire in " + days + (days == 1 ? " day" : " days"));
                }
            }
        }
    }

    /*
     * The advisory's expiration should match the end of the day the message was generated which is at 11:59:59 pm.
     */
    private long getNextDayMessageExpirationInMillis() {
        // Starts from the current time in the default time zone and keeps today's date, so the
        // result is 23:59:59.000 local time today; a check at 08:15:00 gives an advisory that
        // lasts 15 hours 44 minutes 59 seconds.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 23); //set hours to 23: 11pm
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Sends a persistent warning advisory to all users with no expiration time.
     */
    private void sendMessageToClient(final String source, final String title, final String message) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(title);
        ValidationUtils.checkNull(message);

        // Sources outside ADVISORY_SOURCES send nothing, without any log line.
        if (ADVISORY_SOURCES.contains(source)) {
            AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create(title, message) //
                    .asPersistent() //
                    .asWarning() //
                    .finish();

            RecipientSpec recipientSpec = RecipientSpecs.allUsers();
            advisoryManager.sendAdvisory(advisoryParams, recipientSpec);
        }
    }

    private void sendLicenseExpiryMail(String source, Integer remainingDays) {
        // only send mail for advisory sources
        if (ADVISORY_SOURCES.contains(source) && remainingDays != null && remainingDays > 0) {
            licenseExpirationNotificationSevice.sendMail(remainingDays);
        }
    }

    /**
     * Builds the same persistent warning advisory as sendMessageToClient but with an absolute
     * expiration time in epoch milliseconds, as returned by getNextDayMessageExpirationInMillis.
     */
    private void sendMessageWithExpirationToClient(final String source, final String title, final String message, final long expirationTime) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(title);
        ValidationUtils.checkNull(message);

        if (ADVISORY_SOURCES.contains(source)) {
            AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create(title, message) //
                    .asPersistent() //
                    .asWarning() //
                    .withExpiration(expirationTime) //
                    .finish();

            // The Supplier cast lets Log4j format the date only when debug logging is enabled.
            LOGGER.debug("Advisory message should expire at {}", (Supplier<?>) () -> NFResources.getFormattedDateTime(expirationTime));

            RecipientSpec recipientSpec = RecipientSpecs.allUsers();
            advisoryManager.sendAdvisory(advisoryParams, recipientSpec);
        }
    }

    /**
     * Logs the given title bar text.
     *
     * @param titleBarText Title bar text.
     */
    private void setTitleBarText(String titleBarText) {
        LOGGER.debug("This needs to be implemented.");
        LOGGER.debug("Setting title bar text: {}", titleBarText);
    }

    /**
     * Supplies the framework used to record the maintenance-expired notice; leaving it unset or
     * passing null skips only that step.
     */
    public void setLicenseFramework(LicenseFramework<JProtectionStateProperty> licenseFramework) {
        this.licenseFramework = licenseFramework;
    }
}
