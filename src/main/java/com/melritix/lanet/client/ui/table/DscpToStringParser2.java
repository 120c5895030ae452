package com.melritix.lanet.client.ui.table;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.StandardDscp;

/** Parses a {@link UnsignedByte data type} value to a DSCP string. */
public class DscpToStringParser2 implements ToStringParser<UnsignedByte> {

  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param nullValueString the string for a {@code null} value
   */
  public DscpToStringParser2(final String nullValueString) {
    // Rejected here so that parse never returns null for a null value.
    ValidationUtils.checkNull(nullValueString);
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final UnsignedByte value) throws Exception {
    if (value == null) {
      return getNullValueString();
    }
    // A value with no standard DSCP shows its plain numeric text.
    final StandardDscp standardDscp = StandardDscp.getEnumForValue(value.intValue());
    if (standardDscp != null) {
      return standardDscp.getDisplayName();
    } else {
      return value.toString();
    }
  }
}
