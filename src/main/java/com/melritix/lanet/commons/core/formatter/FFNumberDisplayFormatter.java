/*
 * Renders numeric flow field values and numeric strings as text, with optional locale grouping and
 * a units suffix. formatValue decides by type whether the number is whole or decimal, and
 * formatNumber applies the matching pattern. Decimals always get exactly two fraction digits,
 * while whole values are printed as given. Invalid fields show "N/A", a raw -1 in the positive
 * types shows empty, and unrecognised input shows "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.AbstractFlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultDoubleValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultFloatValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.InvalidFlexFlowFieldValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FFNumberDisplayFormatter implements DisplayFormatter {

  private final boolean useCommas;
  private final String units;

  public FFNumberDisplayFormatter(boolean useCommas, String units) {
    this.useCommas = useCommas;
    this.units = units;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    return formatValue(value, locale);
  }

  private String formatValue(Object value, Locale locale) {
    // The locale is handed to ValidationUtils.checkNull before any branch runs, since the grouping
    // formats below use it.
    ValidationUtils.checkNull(locale);
    if (value instanceof InvalidFlexFlowFieldValue) {
      InvalidFlexFlowFieldValue<?, ?> ffMedianetValue = (InvalidFlexFlowFieldValue<?, ?>)value;
      if (ffMedianetValue.isInvalid()) {
        return "N/A";
      }
      else {
        return formatNumber(ffMedianetValue.getRawValue(), locale, false);
      }
    } else if (value instanceof FFPositiveIntegerValue || value instanceof FFPositiveLongValue) {

      Number number = (Number) ((AbstractFlexFlowFieldValue) value).getRawValue();
      // A raw -1 in these positive types is shown as an empty string instead of a number.
      if (number.intValue() == -1) {
        return "";
      }
      else {
        return formatNumber(number, locale, false);
      }
    } else if (value instanceof FFDefaultFloatValue || value instanceof FFDefaultDoubleValue) {
      Number number = (Number) ((AbstractFlexFlowFieldValue) value).getRawValue();
      return formatNumber(number, locale, true);
    }
    else if (value instanceof Float) {
      return formatNumber(value, locale, true);
    } else if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>)value;
      Object rawValue = ffValue.getRawValue();
      return formatNumber(rawValue, locale, false);
    } else if (value instanceof String) {
      try {
        return formatNumber(Integer.parseInt(value.toString()), locale, false);
      } catch (NumberFormatException nfe1) {
        try {
          // Strings are not treated as decimals even when they parse as Double. With grouping,
          // "12.345678" prints "12.346" through NumberFormat's default three fraction digits;
          // without grouping it prints "12.345678".
          return formatNumber(Double.parseDouble(value.toString()), locale, false);
        } catch (NumberFormatException nfe2) {
          return "-";
        }
      }
    } else {
      return "-";
    }
  }

  private String formatNumber(Object value, Locale locale, boolean isDecimalNumber) {

    ValidationUtils.checkNull(locale);

    if (value instanceof Number == false) {
      return "-";
    }

    StringBuilder sb = new StringBuilder();
    if (isDecimalNumber) {
      if (useCommas) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        // Setting both the minimum and the maximum to two gives exactly two places, so 1234.5
        // prints "1,234.50" under an English locale.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        sb.append(numberFormat.format(value));
      } else {
        // The pattern forces two decimals with no grouping, so 1234.5 prints "1234.50"; this
        // DecimalFormat takes its symbols from the default locale, not from the locale argument.
        sb.append(new DecimalFormat("##0.00").format(value));
      }
    } else {
      if (useCommas) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        sb.append(numberFormat.format(value));
      } else {
        sb.append(value.toString());
      }
    }
    if (units != null && !units.isEmpty()) {
      sb.append(" ");
      sb.append(units);
    }
    return sb.toString();
  }
}
