/*
 * Parses the results-view request string into an AggregationResponseType, matching "basic" or
 * "detailed" in any letter case, and treats any other input as invalid.
 */
package com.melritix.lanet.server.rest.parameters;

public class ResultsViewParameter extends QueryParameter<String, AggregationResponseType> {

  public static final String BASIC = "basic";
  public static final String DETAILED = "detailed";
  /**
   * The request default is "detailed". The AggregationResponseType default passed to the
   * constructor is separate and chosen by the caller.
   */
  public static final String DEFAULT_VALUE = DETAILED;
  public static final String SWAGGER_ALL_VALUES = BASIC + "," + DETAILED;

  public ResultsViewParameter(String inputParameter, AggregationResponseType defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected String convertToInputType(AggregationResponseType value) {
    if (value == null) { return null; }

    switch (value) {
      case BASIC:
        return BASIC;
      case DETAILED:
        return DETAILED;
      default:
        return null;
    }

  }

  @Override
  protected AggregationResponseType convertToOutputType(String value) {
    if (value == null) { return null; }

    // Case-insensitive, so "Detailed" gives DETAILED. Unmatched strings give null, which isValid
    // below rejects.
    if (BASIC.equalsIgnoreCase(value)) {
      return AggregationResponseType.BASIC;
    }
    if (DETAILED.equalsIgnoreCase(value)) {
      return AggregationResponseType.DETAILED;
    }

    return null;
  }

  @Override
  protected boolean isValid(AggregationResponseType value) {
    return value != null;
  }

  @Override
  public String getDisplayValue() {
    if (isValid()) {
      AggregationResponseType validatedParameter = getValidatedParameter();
      // Uses the enum's own getStringValue, not the BASIC and DETAILED strings declared here.
      return validatedParameter.getStringValue();

    } else {
      return null;
    }
  }

}
