/*
 * Holds the latest license features and miscellaneous properties in volatile fields, so a write
 * from one thread is visible to readers on other threads.
 */
package com.melritix.lanet.node.web;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;

public class NodeWebLicenseServiceImpl implements NodeWebLicenseService {

  private volatile LicenseFeatures licenseFeatures;
  private volatile LicenseMiscProperties licenseMiscProperties;

  @Override
  public void updateLicenseProperties(LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties) {
    ValidationUtils.checkAllNull(new Object[]{licenseFeatures, licenseMiscProperties});
    // The two fields are written one after the other, so a concurrent reader can briefly see the
    // new features together with the old properties.
    this.licenseFeatures = licenseFeatures;
    this.licenseMiscProperties = licenseMiscProperties;
  }

  @Override
  public LicenseFeatures getLicenseFeatures() {
    return licenseFeatures;
  }

  @Override
  public LicenseMiscProperties getLicenseMiscProperties() {
    return licenseMiscProperties;
  }

}
