/*
 * Holds license contact details and their validation issues as one immutable response. The
 * constructor replaces either null argument with a newly constructed empty instance, so neither
 * getter ever returns null.
 */
package com.melritix.lanet.server.rest.license.responses;

import com.melritix.lanet.commons.core.license.LicenseContactInfo;

import net.jcip.annotations.Immutable;

@Immutable
public class LegacyLicenseContactInfoResponse {
  private final LicenseContactInfo licenseContactInfo;
  private final LicenseContactInfo.ValidationIssues validationIssues;

  /**
   * Each null argument is handled on its own. For example, passing real contact info with null
   * issues keeps the contact info and creates empty issues.
   */
  public LegacyLicenseContactInfoResponse(LicenseContactInfo licenseContactInfo, LicenseContactInfo.ValidationIssues validationIssues) {
    if (licenseContactInfo != null) {
      this.licenseContactInfo = licenseContactInfo;
    } else {
      this.licenseContactInfo = new LicenseContactInfo();
    }

    if (validationIssues != null) {
      this.validationIssues = validationIssues;
    } else {
      this.validationIssues = new LicenseContactInfo.ValidationIssues();
    }
  }

  public LicenseContactInfo getLicenseContactInfo() {
    return licenseContactInfo;
  }

  public LicenseContactInfo.ValidationIssues getValidationIssues() {
    return validationIssues;
  }

  @Override
  public String toString() {
    // Only the contact info appears in the string; the validation issues are left out.
    return getClass().getSimpleName() + "[licenseContactInfo=" + licenseContactInfo + "]";
  }
}
