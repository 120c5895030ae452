package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.text.Formats;

/** Parses a {@link Float} to a more human readable {@code String} using metric unit prefixes. */
public class FloatAbbrevUnitToStringParser implements ToStringParser<Float> {

  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param nullValueString the string for a {@code null} value.
   */
  public FloatAbbrevUnitToStringParser(final String nullValueString) {
    ValidationUtils.checkNull(nullValueString);
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final Float value) throws Exception {
    // Null gives the configured string. Every other value goes through the metric format.
    if (value == null) {
      return getNullValueString();
    }
    // A new format instance is built on every call, so no format state is shared between calls.
    return Formats.getMetricSystemFormat("", false, 0).format(value);
  }
}
