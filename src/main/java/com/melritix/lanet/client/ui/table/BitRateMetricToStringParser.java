/*
 * Formats a number as a metric bit rate with the significant digit count given at construction,
 * and returns the configured placeholder string for null.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.text.Formats;

import java.text.Format;

/** Parses a numerical value to a bit rate metric string (e.g. 65.2 Mbps). */
public class BitRateMetricToStringParser implements ToStringParser<Number> {

   private final String nullValueString;
   private final Format metricFormatBps;

   public BitRateMetricToStringParser(int significantDigits, String nullValueString) {
      ValidationUtils.checkNull(nullValueString);
      this.nullValueString = nullValueString;
      metricFormatBps = Formats.getMetricSystemFormat("bps", false, significantDigits);
   }

   @Override
   public String getNullValueString() {
      return nullValueString;
   }

   @Override
   public String parse(Number value) throws Exception {
      if (value!=null) {
         // Positive values below 1 are shown as "<1 bps" instead of being formatted, while 0 and
         // negative values go to the metric format.
         if (value.doubleValue()>0  && value.doubleValue()<1) {
            return "<1 bps";
         } else {
            return metricFormatBps.format(value);
         }
      } else {
         return getNullValueString();
      }
   }
}
