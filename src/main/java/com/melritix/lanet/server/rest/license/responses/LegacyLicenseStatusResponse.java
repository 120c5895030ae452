/*
 * Builds the license status response by forwarding the license fields, in order, into a
 * LiveActionLicenseResource that is handed to the LiveActionLicenseResponse superclass. This class
 * itself keeps only the activation details, the deactivation/reactivation details and the
 * unapplied-license flag. Values passed to the superclass are read back through inherited getters,
 * as toString shows. Nothing here copies or checks the lists or info objects; they are stored or
 * forwarded exactly as received.
 */
package com.melritix.lanet.server.rest.license.responses;

import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.jprotection.LicenseActivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;
import com.melritix.lanet.server.rest.responses.LiveActionLicenseResponse;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LegacyLicenseStatusResponse extends LiveActionLicenseResponse {
  /**
   * Stored as given, with no null substitution, so it may be null.
   */
  private final LicenseActivationInfo activationInfo;
  /**
   * Also stored as given and may be null.
   */
  private final LicenseDeactivationReactivationInfo deactivationInfo;
  private final boolean isUnappliedLicense;

  /**
   * Many adjacent parameters share a type, such as the two Integer counts and the four String
   * dates. Swapping two of them still compiles, so argument order at call sites must match this
   * list exactly.
   */
  @SuppressWarnings("BooleanParameter")
  public LegacyLicenseStatusResponse(
          String licenseNumber,
          String licenseType,
          Integer maxDeviceCount,
          Integer maxAgentCount,
          String maxHistoricalData,
          List<String> technologyModules,
          List<String> compatibleVersions,
          String issueDate,
          String expirationDate,
          String actualExpirationDate,
          String maintenanceExpirationDate,
          List<LicenseStateFailureCause> licenseCheckFailureCauses,
          List<LicenseStateOkWarning> licenseOkWarnings,
          boolean isActivated,
          boolean isCloudLicense,
          boolean usingProductionServer,
          boolean isMaintenanceExpired,

          int licenseExpirationWarningPeriodDays,
          Integer licenseExpirationWarningDays,
          Integer maintenanceExpirationWarningDays,
          Integer activationGracePeriodWarningDays,
          Integer licenseServerConnectionFailureWarningDays,

          LicenseActivationInfo activationInfo,
          LicenseDeactivationReactivationInfo deactivationInfo,
          boolean isUnappliedLicense) {

    // The arguments are positional. The fifth slot of the resource, between maxAgentCount and
    // maxHistoricalData, always receives null because this constructor has no parameter for it.
    // Any insertion here must keep the remaining order aligned with the resource's constructor.
    super(new LiveActionLicenseResource(
            licenseNumber,
            licenseType,
            maxDeviceCount,
            maxAgentCount,
            null,
            maxHistoricalData,
            technologyModules,
            compatibleVersions,
            issueDate,
            expirationDate,
            actualExpirationDate,
            maintenanceExpirationDate,
            licenseCheckFailureCauses,
            licenseOkWarnings,
            isActivated,
            isCloudLicense,
            usingProductionServer,
            isMaintenanceExpired,

            licenseExpirationWarningPeriodDays,
            licenseExpirationWarningDays,
            maintenanceExpirationWarningDays,
            activationGracePeriodWarningDays,
            licenseServerConnectionFailureWarningDays));

    // These three assignments run only after the superclass is built, because Java requires the
    // super call first.
    this.activationInfo = activationInfo;
    this.deactivationInfo = deactivationInfo;
    this.isUnappliedLicense = isUnappliedLicense;
  }


  public LicenseActivationInfo getActivationInfo() {
    return activationInfo;
  }

  public LicenseDeactivationReactivationInfo getDeactivationInfo() {
    return deactivationInfo;
  }

  /**
   * The getter is named getIsUnappliedLicense rather than isUnappliedLicense; renaming it changes
   * the method name seen by any caller that uses it.
   */
  public boolean getIsUnappliedLicense() {
    return isUnappliedLicense;
  }

  @Override
  public String toString() {
    // Base fields are read through the superclass getters and the three local fields are read
    // directly. The label usingProductionServer is filled from getIsUsingProductionServer.
    return getClass().getSimpleName() + "[" +
            "licenseNumber=" + getLicenseNumber() +
            ", licenseType=" + getLicenseType() +
            ", maxDeviceCount=" + getMaxDeviceCount() +
            ", maxHistoricalData=" + getMaxHistoricalData() +
            ", technologyModules=" + getTechnologyModules() +
            ", compatibleVersions=" + getCompatibleVersions() +
            ", issueDate=" + getIssueDate() +
            ", expirationDate=" + getExpirationDate() +
            ", actualExpirationDate=" + getActualExpirationDate() +
            ", maintenanceExpirationDate=" + getMaintenanceExpirationDate() +
            ", licenseCheckFailureCauses=" + getLicenseCheckFailureCauses() +
            ", licenseOkWarnings=" + getLicenseOkWarnings() +
            ", isActivated=" + getIsActivated() +
            ", isCloudLicense=" + getIsCloudLicense() +
            ", usingProductionServer=" + getIsUsingProductionServer() +
            ", activationInfo=" + activationInfo +
            ", deactivationInfo=" + deactivationInfo +
            ", isUnappliedLicense=" + isUnappliedLicense +
            ", isMaintenanceExpired=" + isMaintenanceExpired() +
            ", licenseExpirationWarningPeriodDays=" + getLicenseExpirationWarningPeriodDays() +
            ", licenseExpirationWarningDays=" + getLicenseExpirationWarningDays() +
            ", maintenanceExpirationWarningDays=" + getMaintenanceExpirationWarningDays() +
            ", activationGracePeriodWarningDays=" + getActivationGracePeriodWarningDays() +
            ", licenseServerConnectionFailureWarningDays=" + getLicenseServerConnectionFailureWarningDays() +
            "]";
  }
}
