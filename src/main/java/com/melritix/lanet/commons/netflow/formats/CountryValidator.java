/*
 * Checks country codes against the list CountryParser returns, which is loaded once when the class
 * initialises and shared by both static methods.
 */
package com.melritix.lanet.commons.netflow.formats;

import com.melritix.lanet.commons.core.country.CountryParser;
import com.maxmind.geoip.Country;

import java.util.List;

public class CountryValidator {

   private static final List<Country> validCountries = CountryParser.getAllCountries();

   /**
    * Scans the list in order and compares each code with equals, so a null code matches nothing
    * and returns false.
    */
   public static boolean isValidCode(String countryCode){
      for (int i = 0; i < validCountries.size(); i++){
         if(validCountries.get(i).getCode().equals(countryCode)){
            return true;
         }
      }
      return false;
   }
   
   public static List<Country> getValidCodes(){
      return validCountries;
   }
}
