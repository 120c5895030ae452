/*
 * Turns a DscpSet into a comma-separated list of its DSCP markings, in the set's iteration order,
 * or into the configured null string when the set is null or has no markings. A marking that maps
 * to a standard DSCP shows its standard name followed by its number in parentheses; any other
 * marking shows its own display name.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.DscpSet;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;

import java.util.stream.Collectors;

/** Parses a {@link DscpSet} to a string. */
public class DscpSetToStringParser implements ToStringParser<DscpSet> {

  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param nullValueString the string for a {@code null} value
   */
  public DscpSetToStringParser(final String nullValueString) {
    ValidationUtils.checkNull(nullValueString);
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final DscpSet value) throws Exception {
    // Checking for emptiness makes an empty set give the null string rather than an empty string
    // from joining nothing.
    if ((value != null) && (!value.getDscpMarkings().isEmpty())) {
      return value
          .getDscpMarkings()
          .stream()
          .map(DscpSetToStringParser::createDscpString)
          .collect(Collectors.joining(", "));
    }
    return getNullValueString();
  }

  private static String createDscpString(final Dscp dscp) {
    ValidationUtils.checkNull(dscp);
    final StandardDscp standardDscp = dscp.getStandardDscp();
    if (standardDscp != null) {
      // For example, a standard DSCP with display name X and value 46 becomes "X (46)".
      return standardDscp.getDisplayName() + " (" + standardDscp.getValue() + ")";
    } else {
      return dscp.getDisplayName();
    }
  }
}
