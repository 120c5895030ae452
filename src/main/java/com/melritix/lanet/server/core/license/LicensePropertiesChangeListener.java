package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;

/**
 * Interface for listeners that are notified when license properties change.
 */
public interface LicensePropertiesChangeListener
{
   /**
    * Callback method that is invoked when license properties change.
    *
    * @param oldLicenseFeatures       the old features
    * @param newLicenseFeatures       the new features
    * @param oldLicenseMiscProperties the old misc properties
    * @param newLicenseMiscProperties the new misc properties
    */
   void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures,
                                 LicenseFeatures newLicenseFeatures,
                                 LicenseMiscProperties oldLicenseMiscProperties,
                                 LicenseMiscProperties newLicenseMiscProperties);
}
