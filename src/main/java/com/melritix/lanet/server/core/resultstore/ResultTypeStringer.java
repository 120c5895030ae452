/*
 * Converts ResultType to and from lower-case text. In both directions, null or unrecognised input
 * maps to the unknown value instead of raising an error.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

public class ResultTypeStringer implements Stringer<ResultType> {
  public static final String AD_HOC_REPORT = "adhoc";
  public static final String SCHEDULED_REPORT = "scheduled";
  public static final String UNKNOWN = "unknown";
  /**
   * Evaluates to "adhoc,scheduled,unknown", a comma-joined list of all three accepted strings.
   */
  public static final String SWAGGER_ALL_VALUES = AD_HOC_REPORT + "," + SCHEDULED_REPORT + "," + UNKNOWN;

  public Class<ResultType> getType() {
    return ResultType.class;
  }

  @Override
  public String toString(ResultType t) {
    if (t == null) {
      return UNKNOWN;
    }
    switch (t) {
      case AD_HOC_REPORT:
        return AD_HOC_REPORT;
      case SCHEDULED_REPORT:
        return SCHEDULED_REPORT;
      default:
        return UNKNOWN;
    }
  }

  @Override
  public ResultType fromString(String s) throws ConversionException {
    if (s == null) {
      return ResultType.UNKNOWN;
    }
    // Matching ignores case, so "AdHoc" gives AD_HOC_REPORT, while "ad-hoc" falls through to
    // UNKNOWN. No path here throws ConversionException, despite the signature.
    if (AD_HOC_REPORT.equalsIgnoreCase(s)) {
      return ResultType.AD_HOC_REPORT;
    }
    if (SCHEDULED_REPORT.equalsIgnoreCase(s)) {
      return ResultType.SCHEDULED_REPORT;
    }
    return ResultType.UNKNOWN;
  }
}
