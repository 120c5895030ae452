/*
 * Lists the license framework types, each paired with the string used for it in API values. A
 * static map built from values() supports lookup from that string back to the constant.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Map;

public enum LicenseFrameworkType
{
   LEGACY("traditional"),
   CLOUD("cloud");

   private final static Map<String, LicenseFrameworkType> STRING_TO_ENUM_MAP;

   /**
    * This block runs after all constants exist, so values() is complete when the map is filled.
    */
   static
   {
      ImmutableMapBuilder<String, LicenseFrameworkType> stringToEnumMap = new ImmutableMapBuilder<>();
      for (LicenseFrameworkType licenseFrameworkType : values())
      {
         stringToEnumMap.put(licenseFrameworkType.getApiString(), licenseFrameworkType);
      }

      STRING_TO_ENUM_MAP = stringToEnumMap.freeze();
   }

   private final String apiString;

   LicenseFrameworkType(String apiString)
   {
      this.apiString = apiString;
   }

   /**
    * The match is by exact key equality, and a string that is not registered yields null.
    */
   public static LicenseFrameworkType getEnumFromApiString(String apiString)
   {
      return STRING_TO_ENUM_MAP.get(apiString);
   }

   public String getApiString()
   {
      return apiString;
   }
}
