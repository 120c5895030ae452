/*
 * Displays a bandwidth number held in bits per second as a rounded thousands value, with optional
 * locale grouping and a units suffix. getDisplayString builds a NumberFormat for the caller's
 * locale. formatValue pulls a raw number out of whichever field type or numeric string was given,
 * and formatNumber scales it, rounds it and appends the units.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.InvalidFlexFlowFieldValue;

import java.text.NumberFormat;
import java.util.Locale;

public class FFBandwidthDisplayFormatter implements DisplayFormatter {

  private final boolean useCommas;
  private final String units;

  public FFBandwidthDisplayFormatter(boolean useCommas, String units) {
    this.useCommas = useCommas;
    this.units = units;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    // A new NumberFormat per call ties grouping to the requested locale and shares no formatter
    // between calls.
    NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
    return formatValue(value, numberFormat);
  }

  private String formatValue(Object value, NumberFormat numberFormat) {
    // Types are tested in this order and the first match wins; an invalid field shows "N/A" before
    // any number is read.
    if (value instanceof InvalidFlexFlowFieldValue) {
      InvalidFlexFlowFieldValue<?, ?> ffMedianetValue = (InvalidFlexFlowFieldValue<?, ?>)value;
      if (ffMedianetValue.isInvalid()) {
        return "N/A";
      } else {
        return formatNumber(ffMedianetValue.getRawValue(), numberFormat);
      }
    } else if (value instanceof FFPositiveIntegerValue) {
      FFPositiveIntegerValue ffValue = (FFPositiveIntegerValue)value;
      return formatNumber(ffValue.getRawValue(), numberFormat);
    } else if (value instanceof FFPositiveLongValue) {
      FFPositiveLongValue ffValue = (FFPositiveLongValue)value;
      return formatNumber(ffValue.getRawValue(), numberFormat);
    } else if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>)value;
      return formatNumber(ffValue.getRawValue(), numberFormat);
    } else if (value instanceof String) {
      try {
        // Whole-number strings parse as Integer first and decimals fall back to Double; both are
        // truncated to long in formatNumber, so "1500.7" becomes 1500 and then "2".
        return formatNumber(Integer.parseInt(value.toString()), numberFormat);
      } catch (NumberFormatException nfe1) {
        try {
          return formatNumber(Double.parseDouble(value.toString()), numberFormat);
        } catch (NumberFormatException nfe2) {
          return "-";
        }
      }
    } else {
      return "-";
    }
  }

  private String formatNumber(Object value, NumberFormat numberFormat) {

    if (value instanceof Number == false) {
      return "-";
    }

    // The value is in bps and is shown divided by 1000 (Kbps). Anything
    // between 0 and 1000 bps is shown as "<1" rather than being rounded,
    // so a small amount of traffic never displays as zero or as a full unit.

    long longValue = ((Number)value).longValue();
    // Negative values give an empty string and zero gives "0" with no units, since neither reaches
    // the suffix step.
    if (longValue < 0) {
      return "";
    } else if (longValue == 0) {
      return "0";
    } else if (longValue > 0 && longValue < 1E3F) {
      return "<1";
    }

    StringBuilder sb = new StringBuilder();
    if (useCommas) {
      // Dividing by a float constant gives a float, and Math.round rounds half up: 1500 bps
      // becomes 1.5 and then 2, and 1234567 bps becomes 1235, shown as "1,235" under an English
      // locale.
      sb.append(numberFormat.format(Math.round(longValue / 1E3F)));
    } else {
      sb.append(Math.round(((Number)value).longValue() / 1E3F));
    }
    if (units != null && units.isEmpty() == false) {
      sb.append(" ");
      sb.append(units);
    }
    return sb.toString();
  }
}
