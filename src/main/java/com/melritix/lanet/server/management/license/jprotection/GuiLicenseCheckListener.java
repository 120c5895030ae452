/*
 * Turns the result of a license check into log entries and Swing message dialogs. The single
 * listener method reads the result's overall state, then walks each failure cause or each OK
 * warning, and for most of them logs a line and calls ProtectionSupportUtils.showMessage with the
 * current parent component. After the state branch, a valid result can get one more dialog about
 * maintenance. The presence of LICENSE_WRITE_ACCESS in the state properties switches on an extra
 * note about needing elevated privileges in many of the messages.
 */
package com.melritix.lanet.server.management.license.jprotection;

import com.melritix.lanet.commons.core.license.Eula;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.awt.Component;
import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GuiLicenseCheckListener implements LicenseCheckListener<JProtectionStateProperty> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The two leading newlines put this note after a blank line. It is appended to the failure
   * messages and the uses-remaining warning only when the result carries LICENSE_WRITE_ACCESS.
   */
  public static final String MSG_LICENSE_WRITE_PRIVILEGES_NEEDED =
      "\n\nNote: A new license can only be added by a user with more elevated access privileges, such as an administrator.";

  /**
   * This is the owner passed to every showMessage call. It is volatile so that a replacement set
   * through setParent on one thread is seen by whichever thread delivers the next event.
   */
  private volatile Component parent;

  public GuiLicenseCheckListener(Component parent) {
    this.parent = parent;
  }

  public void setParent(Component parent) {
    this.parent = parent;
  }

  /**
   * One event can raise several dialogs in a row, one per matching cause or warning, in the
   * iteration order of the returned sets. Any exception thrown in the switch also skips the
   * maintenance block at the end.
   */
  @Override
  public void licenseCheckEvent(LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
    licenseCheckEvent.getSource();

    final LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = licenseCheckEvent.getLicenseCheckResult();

    // Only the key's presence matters, not its value. When it is present, messages that suggest
    // getting a new license get MSG_LICENSE_WRITE_PRIVILEGES_NEEDED appended.
    boolean cannotInstallLicense = licenseCheckResult.getStateProperties().containsKey(
        JProtectionStateProperty.LICENSE_WRITE_ACCESS);

    // Only NOT_SET, FAILURE and OK have branches. Any other state reaches default and throws, so
    // nothing after the switch runs for it.
    switch (licenseCheckResult.getLicenseState()) {
      case NOT_SET: {
        LOGGER.error("License state is not set");

        final String title = "License Error";
        final String message = "There was an unexpected error when reading the license.";

        ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);

        break;
      }
      case FAILURE: {
        final Set<LicenseStateFailureCause> licenseFailureCauses = licenseCheckResult.getLicenseFailureCauses();

        // OTHER takes priority over every other cause. When it is in the set, one generic dialog
        // is shown and the remaining causes are not reported, because the per-cause loop sits in
        // the else branch.
        if (licenseFailureCauses.contains(LicenseStateFailureCause.OTHER)) {
          final String title = "Application Error";
          final String message;

          // The property checks run in order, so INTEGRITY_FAILURE wins when both it and
          // NO_MAC_ADDRESS are present. Neither being present gives the unknown-error text.
          if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.INTEGRITY_FAILURE)) {
            LOGGER.error("Invalid installation. Please re-install the application.");

            message = "There is a problem with the application's installation. Please re-install the application to resolve this problem.";
          } else if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.NO_MAC_ADDRESS)) {
            LOGGER.error("Unable to lock the license to the computer.");

            message = "Unable to lock the license to the computer. There might be a problem with the application's installation or there might be no active network interfaces. "
                + "Please re-install the application and/or make sure there is at least one active network interface adapter to resolve this problem.";
          } else {
            LOGGER.error("Unknown failure.");

            message = "An unknown error occcured when checking the license.";
          }

          ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
        } else {
          // Each remaining cause is handled on its own. The deactivated, deactivation-pending and
          // EULA causes only log and show no dialog.
          for (final LicenseStateFailureCause licenseFailureCause : licenseFailureCauses) {
            if (licenseFailureCause == LicenseStateFailureCause.LICENSE_DEACTIVATED) {
              LOGGER.info("The license has been deactivated. It can be re-activated or another license can be installed.");

              // Nothing else to do here
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING) {
              LOGGER.info("The successfully deactivated license will be deleted when the service is restarted.");

              // Nothing else to do here
            } else if (licenseFailureCause == LicenseStateFailureCause.NEEDS_ACTIVATION) {
              final String title = "License Not Activated";
              String message = "The installed license is not activated. You will need to acquire an activated license in order to use the application.";

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              LOGGER.error(message);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_NOT_YET_VALID
                && licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_START_DATE_IN_FUTURE)) {
              // This branch is reached only when LICENSE_NOT_YET_VALID comes together with
              // LICENSE_START_DATE_IN_FUTURE. Without that property, the cause matches nothing
              // below and ends at the unsupported-cause log. The displayed date is read from
              // LICENSE_ISSUE_DATE and must be a Date for the cast.
              final Date startDate = (Date) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_ISSUE_DATE);

              final String title = "License Not Yet Valid";
              final String message = "The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate.getTime()) + ".";

              LOGGER.warn(message);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
            } else if ((licenseFailureCause == LicenseStateFailureCause.LICENSE_TIME_EXPIRED) || (licenseFailureCause == LicenseStateFailureCause.LICENSE_USES_EXPIRED)) {
              // An expired time or use count that still carries the future-start flag is reported
              // as not yet valid, with a warning icon, instead of as an expiry error.
              if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_START_DATE_IN_FUTURE)) {
                final Date startDate = (Date) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_ISSUE_DATE);

                final String title = "License Not Yet Valid";
                final String message = "The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate.getTime()) + ".";

                LOGGER.warn(message);

                ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
              } else {
                final String title = "License Expired";
                // The EULA kind only picks the wording. SUBSCRIPTION asks for a renewal, and any
                // other value, null included, asks to extend an evaluation or buy a license.
                final Eula eula = licenseCheckResult.getLicenseMiscProperties().getEula();

                String message;

                if (eula == Eula.SUBSCRIPTION) {
                  message = "Your license has expired. Please contact Northwind Software to renew your subscription license: http://www.northwind.example/contact-us.";
                } else {
                  message = "Your license has expired. Please contact Northwind Software to extend your evaluation license or purchase a license: http://www.northwind.example/contact-us.";
                }

                if (cannotInstallLicense) {
                  message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
                }

                // The log gets a fixed short line, while the user sees the longer message with the
                // optional note.
                LOGGER.error("The license has expired.");

                ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
              }
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_NOT_PRODUCT_COMPATIBLE) {
              final String title = "License Not Compatible";
              final Object productId = licenseCheckResult.getStateProperties().get(JProtectionStateProperty.LICENSE_PRODUCT);

              // If the product id is ABC, the text ends with: It is intended for use with "ABC".
              // With no product property, that second sentence is left out.
              String message = "The license is not product compatible with this software." + (productId != null ? " It is intended for use with \"" + productId + "\"." : "");

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              LOGGER.error(message);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE) {
              final int licenseVersion = licenseCheckResult.getLicenseMiscProperties().getLicenseVersion();
              // The cast requires the property to be a String or absent. If it is absent, the
              // version-14 branch below produces "null.x".
              final String licenseEmbeddedMajorProductVersion = (String) licenseCheckResult.getStateProperties().get(
                  JProtectionStateProperty.EMBEDDED_LICENSE_MAJOR_VERSION);

              final String compatibleVersionsString;

              // With license version 14 and an embedded major version of "5", the message says it
              // is intended for version 5.x. Every other license version asks LicenseUtils for the
              // range, using the legacy framework type and the license type.
              if (licenseVersion == 14) {
                // Versions with license version 14 are compatible with
                // anything, as long as the major version is the same

                compatibleVersionsString = licenseEmbeddedMajorProductVersion + ".x";
              } else {
                compatibleVersionsString = LicenseUtils.getLicenseVersionCompatibleProductVersions(LicenseFrameworkType.LEGACY, licenseVersion, licenseEmbeddedMajorProductVersion,
                    licenseCheckResult.getLicenseMiscProperties().getLicenseType());
              }

              final String title = "License Not Compatible";
              String message = "The license is not compatible with this version of the software. It is intended for version " + compatibleVersionsString + ".";

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              LOGGER.error(message);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause == LicenseStateFailureCause.EULA_NOT_ACCEPTED) {
              LOGGER.error("License contact information has not been entered.");

              // Nothing else to do here
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_CORRUPTED) {
              final String title = "Corrupt License";
              // The dialog text can carry the privileges note, but the log line below uses the
              // bare constant.
              String message = LicenseStrings.LICENSE_CORRUPT_MSG;

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              LOGGER.error(LicenseStrings.LICENSE_CORRUPT_MSG);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_MISSING) {
              final String title = "Missing License";
              String message = "The license file is missing. You will need to acquire a valid license in order to use the application.";

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              // As with the expiry case, the log line is fixed and does not include the privileges
              // note.
              LOGGER.error("No license is installed.");

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause == LicenseStateFailureCause.LICENSE_MISCONFIGURATION) {
              final String title = "Misconfigured License";
              String message = LicenseStrings.LICENSE_MISCONFIGURED_MSG;

              if (cannotInstallLicense) {
                message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
              }

              LOGGER.error(message);

              ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE, 480);
            } else if (licenseFailureCause != LicenseStateFailureCause.OTHER) {
              try {
                throw new IllegalArgumentException("License failure cause type " + licenseFailureCause + " is not currently supported");
              } catch (IllegalArgumentException iae) {
                LOGGER.error("", iae);
              }
            }
          }
        }

        break;
      }
      case OK: {
        final Set<LicenseStateOkWarning> licenseWarnings = licenseCheckResult.getLicenseOkWarnings();

        // An OK state with no warnings only logs at debug level and shows nothing.
        if (licenseWarnings.isEmpty()) {
          LOGGER.debug("License OK.");
        } else {
          for (final LicenseStateOkWarning licenseWarning : licenseWarnings) {
            if (licenseWarning == LicenseStateOkWarning.WITHIN_ACTIVATION_GRACE_PERIOD) {
              // Unlike the other warnings, a missing REMAINING_ACTIVATION_DAYS is treated as an
              // error. The IllegalStateException leaves the loop and the method, so later warnings
              // and the maintenance block are not processed.
              if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
                final String title = "License Requires Activation";
                final Integer daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);
                // The comparison with 1 unboxes the Integer. A value of 1 gives "within 1 day."
                // and a value of 3 gives "within 3 days."
                final String message = "The license must be activated within " + daysLeft + ((daysLeft == 1) ? " day." : " days.");

                LOGGER.warn(message);

                ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
              } else {
                throw new IllegalStateException("Missing activation grace period remaining property.");
              }
            } else if (licenseWarning == LicenseStateOkWarning.WITHIN_EXPIRATION_WARNING_PERIOD) {
              // If REMAINING_DAYS is absent, this warning is skipped without logging or a dialog,
              // and the same holds for REMAINING_USES below.
              if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_DAYS)) {
                final Integer daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_DAYS);
                final String title = "License Expiration Warning";
                // The log below gets only the countdown sentence. The dialog also gets the renewal
                // or purchase advice chosen by the EULA kind, using the same SUBSCRIPTION test as
                // the expiry failure.
                String message = "Your license will expire in " + daysLeft + ((daysLeft == 1) ? " day." : " days.");

                LOGGER.warn(message);

                final Eula eula = licenseCheckResult.getLicenseMiscProperties().getEula();

                if (eula == Eula.SUBSCRIPTION) {
                  message += " Please contact Northwind Software to renew your subscription license: http://www.northwind.example/contact-us.";
                } else {
                  message += " Please contact Northwind Software to extend your evaluation license or purchase a license: http://www.northwind.example/contact-us.";
                }

                ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
              }
            } else if (licenseWarning == LicenseStateOkWarning.USES_REMAINING) {
              if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_USES)) {
                final Integer usesLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_USES);

                LOGGER.warn("The license will expire after " + usesLeft + ((usesLeft == 1) ? " more use." : " more uses."));

                final String title = "License Expiration Warning";
                // This repeats the logged text, then may take the privileges note, which the
                // expiration warning above never adds.
                String message = "The license will expire after " + usesLeft + ((usesLeft == 1) ? " more use." : " more uses.");

                if (cannotInstallLicense) {
                  message += MSG_LICENSE_WRITE_PRIVILEGES_NEEDED;
                }

                ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
              }
            } else if (licenseWarning == LicenseStateOkWarning.WITHIN_MAINTENANCE_EXPIRATION_WARNING_PERIOD) {
              // There is no presence check here; the value is unboxed straight into an int, so
              // REMAINING_MAINTENANCE_DAYS must be set whenever this warning is raised. This
              // branch only logs, and any maintenance dialog comes from the block after the
              // switch.
              final int daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS);
              final String message = "The maintenance will expire in " + daysLeft + ((daysLeft == 1) ? " day." : " days.");

              LOGGER.warn(message);
            } else {
              try {
                throw new IllegalArgumentException("License warning type " + licenseWarning + " is not currently supported");
              } catch (IllegalArgumentException iae) {
                LOGGER.error("", iae);
              }
            }
          }
        }

        break;
      }
      default: {
        throw new IllegalArgumentException("The " + licenseCheckResult.getLicenseState() + " license state is not currently handled");
      }
    }

    // This runs after the state branch for every valid result that got this far. The expired flag
    // wins over a remaining-days count, so at most one maintenance dialog is shown per event.
    if (licenseCheckResult.isLicenseValid()) {
      if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED)) {
        final String title = "Maintenance Expiration Warning";
        final String message = "Your maintenance has expired. Please contact Northwind Software at http://www.northwind.example/contact-us to renew your maintenance.";

        ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
      } else if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS)) {
        final int daysLeft = (Integer) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS);

        // A count of zero or less without the expired flag is treated as inconsistent and thrown
        // out of the listener. By then, the dialogs from the switch have already been shown.
        if (daysLeft <= 0) {
          throw new IllegalStateException("Days left is 0, but maintenance is not marked as expired");
        }

        final String title = "Maintenance Expiration Warning";
        // A count of 7 gives "Your maintenance will expire in 7 days. Please contact ..." and a
        // count of 1 gives "in 1 day. Please contact ...".
        String message = "Your maintenance will expire in " + Integer.toString(daysLeft) + ((daysLeft == 1) ? " day. " : " days. ");
        message += "Please contact Northwind Software at http://www.northwind.example/contact-us to renew your maintenance.";

        ProtectionSupportUtils.showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE, 480);
      }
    }
  }
}
