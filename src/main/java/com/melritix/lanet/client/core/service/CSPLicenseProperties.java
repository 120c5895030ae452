/*
 * Client-side LicensePropertiesService that caches license features and miscellaneous properties
 * fetched from a synchronous service. load() must be called before either getter. Until it has
 * stored non-null values for both fields, each getter throws IllegalStateException. The cached
 * values are returned as fetched, and a later load() replaces them.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.remote.service.LicensePropertiesServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPLicenseProperties implements LicensePropertiesService {

   private final LicensePropertiesService licensePropertiesService;
   private final LicensePropertiesServiceAsync licensePropertiesServiceAsync;

   private LicenseFeatures licenseFeatures;
   private LicenseMiscProperties licenseMiscProperties;

   private static final Logger LOGGER = LogManager.getLogger();

   public CSPLicenseProperties(final LicensePropertiesService licensePropertiesService, final LicensePropertiesServiceAsync licensePropertiesServiceAsync) {
      ValidationUtils.checkNull(licensePropertiesService);
      ValidationUtils.checkNull(licensePropertiesServiceAsync);

      this.licensePropertiesService = licensePropertiesService;
      this.licensePropertiesServiceAsync = licensePropertiesServiceAsync;
   }

   /**
    * Both fields are checked on every read, so either getter fails if even one value is missing;
    * with features loaded but misc properties null, getLicenseFeatures throws too.
    */
   private void validateCache() {
      if (licenseFeatures == null) {
         throw new IllegalStateException("License Features must be set before using this class.");
      }
      if (licenseMiscProperties == null) {
         throw new IllegalStateException("License Miscellaneous Properties must be set before using this class.");
      }
   }

   @Override
   public LicenseFeatures getLicenseFeatures() {
      validateCache();
      return licenseFeatures;
   }

   @Override
   public LicenseMiscProperties getMiscProperties() {
      validateCache();
      return licenseMiscProperties;
   }

   /**
    * Two separate remote calls; if the second throws, features are already updated while misc
    * properties keep their previous value, which is null on a first load.
    */
   public void load() {
      licenseFeatures = licensePropertiesService.getLicenseFeatures();
      licenseMiscProperties = licensePropertiesService.getMiscProperties();
   }
}
