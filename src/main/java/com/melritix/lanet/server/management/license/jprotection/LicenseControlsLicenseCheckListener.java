/*
 * Sets which license action controls are enabled (change, activate and deactivate) from each
 * license check result, and sets the apply button from a separate upgrade flag. Each event first
 * disables the three action controls, then re-enables only those the new result allows. Any of
 * these component references may be null and is then skipped. All of them are volatile, so setters
 * called on one thread are seen by the thread handling events.
 */
package com.melritix.lanet.server.management.license.jprotection;

import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseControlsLicenseCheckListener implements LicenseCheckListener<JProtectionStateProperty> {

  private static final Logger LOGGER = LogManager.getLogger();

  private volatile Component changeLicense;
  private volatile Component activateLicense;
  private volatile Component deactivateLicense;
  private volatile Component applyLicenseButton;

  public LicenseControlsLicenseCheckListener(Component changeLicense, Component activateLicense, Component deactivateLicense,
                                             Component applyLicenseButton) {
    this.changeLicense = changeLicense;
    this.activateLicense = activateLicense;
    this.deactivateLicense = deactivateLicense;
    this.applyLicenseButton = applyLicenseButton;
  }

  /**
   * The enable change runs on the Swing event thread. It runs directly when the caller is already
   * on that thread; otherwise it is queued with invokeLater and the method returns before the
   * button changes. The lambda reads applyLicenseButton when it runs, not when it is queued.
   */
  public void setLicenseUpgraded(boolean licenseUpgraded) {
    final Runnable runnable;

    runnable = () -> applyLicenseButton.setEnabled(licenseUpgraded);

    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  public void setChangeLicenseComponent(final Component changeLicense) {
    this.changeLicense = changeLicense;
  }

  public void setActivateLicenseComponent(final Component activateLicense) {
    this.activateLicense = activateLicense;
  }

  public void setDeactivateLicenseComponent(final Component deactivateLicense) {
    this.deactivateLicense = deactivateLicense;
  }

  /**
   * The null-tolerant reset that every event starts from.
   */
  private void disableComponents() {
    if (changeLicense != null) {
      changeLicense.setEnabled(false);
    }

    if (activateLicense != null) {
      activateLicense.setEnabled(false);
    }

    if (deactivateLicense != null) {
      deactivateLicense.setEnabled(false);
    }
  }

  @Override
  public void licenseCheckEvent(LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
    final LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = licenseCheckEvent.getLicenseCheckResult();

    // Starting from all disabled means a control turned on by an earlier result turns off once the
    // new result no longer allows it.
    disableComponents();

    boolean cannotInstallLicense = licenseCheckResult.getStateProperties().containsKey(
        JProtectionStateProperty.LICENSE_WRITE_ACCESS);

    // Without LICENSE_WRITE_ACCESS, change is always offered, and deactivate is offered only when
    // CAN_DEACTIVATE is present.
    if (!cannotInstallLicense) {
      if (changeLicense != null) {
        changeLicense.setEnabled(true);
      }

      if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.CAN_DEACTIVATE)) {
        if (deactivateLicense != null) {
          deactivateLicense.setEnabled(true);
        }
      }
    }

    // Activation is offered during the activation grace period, after a finished or pending
    // deactivation, or when activation is needed, but again only without the write-access flag.
    // For example, NEEDS_ACTIVATION together with LICENSE_WRITE_ACCESS leaves all three controls
    // disabled.
    if (licenseCheckResult.getLicenseOkWarnings().contains(LicenseStateOkWarning.WITHIN_ACTIVATION_GRACE_PERIOD)
        || licenseCheckResult.getLicenseFailureCauses().contains(LicenseStateFailureCause.LICENSE_DEACTIVATED)
        || licenseCheckResult.getLicenseFailureCauses().contains(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING)
        || licenseCheckResult.getLicenseFailureCauses().contains(LicenseStateFailureCause.NEEDS_ACTIVATION)) {
      if (!cannotInstallLicense) {
        if (activateLicense != null) {
          activateLicense.setEnabled(true);
        }
      }
    }
  }
}
