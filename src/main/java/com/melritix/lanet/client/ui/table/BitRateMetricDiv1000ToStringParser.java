/*
 * Formats a number as a bit rate after dividing it by 1000, so any value strictly between 0 and
 * 1000 comes out as "<1 bps" (500 becomes 0.5), and null gives the null value string.
 */
package com.melritix.lanet.client.ui.table;

public class BitRateMetricDiv1000ToStringParser extends BitRateMetricToStringParser {

   public BitRateMetricDiv1000ToStringParser(int significantDigits, String nullValueString) {
      super(significantDigits, nullValueString);
   }

   @Override
   public String parse(Number value) throws Exception {
      if (value!=null) {
         // divide the value by 1000 before formatting
         return super.parse(value.doubleValue() / 1000d);
      } else {
         return getNullValueString();
      }
   }
}
