package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;

/** Parses a decimal {@link Double} value to a string. */
public class DoubleDecimalToStringParser implements ToStringParser<Double> {

  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param nullValueString the string for a {@code null} value
   */
  public DoubleDecimalToStringParser(final String nullValueString) {
    // Rejected here so that parse never returns null for a null value.
    ValidationUtils.checkNull(nullValueString);
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final Double value) throws Exception {
    // Null gives the configured string. Any other value, including NaN, goes to the formatter.
    if (value == null) {
      return getNullValueString();
    }
    return NFFormats.formatDecimalCommas(value);
  }
}
