package com.melritix.lanet.commons.core.license;

import com.melritix.commons.collection.CollectionUtils;

import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * License constants. The defaults describe having no license: no features and a license that is
 * not valid (LICENSE_MISSING); they apply until a license check succeeds and whenever the license
 * is not valid.
 */
public final class LicenseConstants {

   /**
    * The license version of this product.
    */
   private static final int LICENSE_VERSION = 14;

   /**
    * The product version a license must list to be compatible with this product.
    */
   private static final String PRODUCT_VERSION_STRING = "9.5";

   /**
    * The major product version of {@link #PRODUCT_VERSION_STRING}.
    */
   public static final String LICENSE_MAJOR_VERSION_STRING = "9";

   /**
    * Product versions compatible with each license version, lowest first.
    */
   public static final Map<Integer, List<String>> LICENSE_PRODUCT_VERSION_MAP;

   /**
    * The license version for each compatible product version; the reverse of
    * {@link #LICENSE_PRODUCT_VERSION_MAP}.
    */
   public static final Map<String, Integer> PRODUCT_VERSION_STRING_TO_LICENSE_VERSION_MAP;

   static {
      final Map<Integer, List<String>> productVersions = new HashMap<>();
      productVersions.put(LICENSE_VERSION, Collections.singletonList(PRODUCT_VERSION_STRING));
      // License version 11 is the 6.0 one; its folder (license/6.0) is read once to migrate an old cloud license.
      productVersions.put(11, Collections.singletonList("6.0"));
      LICENSE_PRODUCT_VERSION_MAP = Collections.unmodifiableMap(productVersions);

      final Map<String, Integer> licenseVersions = new HashMap<>();
      for (Map.Entry<Integer, List<String>> entry : productVersions.entrySet()) {
         for (String productVersion : entry.getValue()) {
            licenseVersions.put(productVersion, entry.getKey());
         }
      }
      PRODUCT_VERSION_STRING_TO_LICENSE_VERSION_MAP = Collections.unmodifiableMap(licenseVersions);
   }

   /**
    * No device, agent or cloud entity allowed and no feature enabled.
    */
   public static final LicenseFeatures DEFAULT_LICENSE_FEATURES = new LicenseFeaturesImpl(false, false, 0, 0, 0,
         false, false, false, false, false, false, false, false, null);

   public static final LicenseMiscProperties DEFAULT_LEGACY_LICENSE_MISC_PROPERTIES = createDefaultMiscProperties(LicenseFrameworkType.LEGACY);

   public static final LicenseMiscProperties DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES = createDefaultMiscProperties(LicenseFrameworkType.CLOUD);

   /**
    * The result before any license check has been made: not OK.
    */
   public static final GenericLicenseCheckResult DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT = new GenericLicenseCheckResult(LicenseState.NOT_SET,
         null, null, DEFAULT_LICENSE_FEATURES, DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES, LiveUxLicensePropertiesImpl.getNoSupportInstance());

   private LicenseConstants() {
   }

   private static LicenseMiscProperties createDefaultMiscProperties(LicenseFrameworkType licenseFrameworkType) {
      return new LicenseMiscPropertiesImpl(licenseFrameworkType, 0, "", null,
            LicenseType.NONE, LicenseEdition.NONE, Eula.STANDARD, 0, 0, 0,
            LicenseExpirationType.NONE, 0,
            0,
            -1, CollectionUtils.toImmutableSet(LicenseStateFailureCause.LICENSE_MISSING),
            -1, false,
            0, -1,
            null, ZoneOffset.UTC, true);
   }
}
