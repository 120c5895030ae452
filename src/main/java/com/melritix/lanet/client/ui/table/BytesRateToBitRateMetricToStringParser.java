/*
 * Formats a bytes-per-second rate as a metric bit rate, converting it through NFUtils and capping
 * the fraction digits at the count given to the constructor; null gives the placeholder. Unlike
 * BitRateMetricToStringParser it has no "<1 bps" case, so small rates go straight to the format.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.text.Formats;

/** Parses a bytes/sec numerical value to a bit rate metric string (e.g. 65.2 Mbps). */
public class BytesRateToBitRateMetricToStringParser implements ToStringParser<Number> {

   private final String nullValueString;
   private final MetricSystemFormat metricFormatBps;

   public BytesRateToBitRateMetricToStringParser(int maxFractionalDigits, String nullValueString) {
      ValidationUtils.checkNull(nullValueString);
      this.nullValueString = nullValueString;
      metricFormatBps = Formats.getMetricSystemFormat("bps", false);
      // Set once here, this cap applies to every later format call made through this parser.
      metricFormatBps.setMaximumFractionDigits(maxFractionalDigits);
   }

   @Override
   public String getNullValueString() {
      return nullValueString;
   }

   @Override
   public String parse(Number value) throws Exception {
      if (value!=null) {
         // value is in bytes/sec, convert to bps
         double bps = NFUtils.convertBytesRateToBps(value);
         return metricFormatBps.format(bps);
      } else {
         return getNullValueString();
      }
   }

}
