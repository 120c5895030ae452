/*
 * Contract for the node web's license state: one call sets the features and miscellaneous
 * properties together, and two getters read them back separately.
 */
package com.melritix.lanet.node.web;

import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;

/**
 * Interface for license feature
 */
public interface NodeWebLicenseService {
  public void updateLicenseProperties(LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties);

  public LicenseFeatures getLicenseFeatures();

  public LicenseMiscProperties getLicenseMiscProperties();
}
