/*
 * Displays counts from flow fields as text, with optional locale grouping and a units suffix.
 * getDisplayString makes a NumberFormat for the locale, formatValue picks a branch by the value's
 * type, and formatNumber writes the number unscaled. Only the generic FlexFlowFieldValue branch
 * divides by 1000 and rounds, and it does so itself.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.text.NumberFormat;
import java.util.Locale;

public class FFDropNumberDisplayFormatter implements DisplayFormatter {

  private final boolean useCommas;
  private final String units;

  public FFDropNumberDisplayFormatter(boolean useCommas, String units) {
    this.useCommas = useCommas;
    this.units = units;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
    return formatValue(value, numberFormat);
  }

  private String formatValue(Object value, NumberFormat numberFormat) {
    if (value instanceof FFPositiveIntegerValue) {
      FFPositiveIntegerValue ffValue = (FFPositiveIntegerValue)value;
      // A raw value of -1 in the typed positive fields shows as an empty string rather than a
      // number.
      if (ffValue.getRawValue().intValue() == -1) {
        return "";
      } else {
        return formatNumber(ffValue.getRawValue(), numberFormat);
      }
    } else if (value instanceof FFPositiveLongValue) {
      FFPositiveLongValue ffValue = (FFPositiveLongValue)value;
      if (ffValue.getRawValue().longValue() == -1L) {
        return "";
      } else {
        return formatNumber(ffValue.getRawValue(), numberFormat);
      }
    } else if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>)value;
      Object rawValue = ffValue.getRawValue();
      if (rawValue instanceof Number) {
        StringBuilder sb = new StringBuilder();
        long intValue = ((Number)rawValue).longValue();
        // Dividing by the double 1E3 and rounding half up turns 2500 into 3 and 1499 into 1;
        // values from 1 to 999 are caught below and shown as "<1".
        long recovertedValue = Math.round(((Number)rawValue).longValue() / 1E3); // in kbps
        if (intValue / 1E3F == -1) {
          return "";
        } else if ( intValue > 0 && intValue < 1E3F) {
          return "<1";
        }
        else {
          if (useCommas) {
            sb.append(numberFormat.format(recovertedValue));
          } else {
            sb.append(recovertedValue);
          }
          // Here the suffix is appended whenever units is non-null, whereas formatNumber also
          // requires it to be non-empty.
          if (units != null) {
            sb.append(" ");
            sb.append(units);
          }
          return sb.toString();
        }
      } else {
        return "-";
      }
    } else if (value instanceof String) {
      try {
        // Numeric strings are tried as Integer and then as Double; text that is neither gives "-".
        return formatNumber(Integer.parseInt(value.toString()), numberFormat);
      } catch (NumberFormatException nfe) {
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

    StringBuilder sb = new StringBuilder();
    if (useCommas) {
      // With grouping, 1234567 prints as "1,234,567" under an English locale; without it the
      // Number's own toString is used, so a Double parsed from "12.5" prints "12.5".
      sb.append(numberFormat.format(value));
    } else {
      sb.append(value.toString());
    }
    if (units != null && !units.isEmpty()) {
      sb.append(" ");
      sb.append(units);
    }
    return sb.toString();
  }
}
