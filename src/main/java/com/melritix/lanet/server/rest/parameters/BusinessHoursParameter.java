/*
 * Converts the business hours query string "none", "enable" or "invert" (case-insensitive) to a
 * BusinessHoursRange and back. Any other string gives null, which isValid rejects. The display
 * value is the enum's label.
 */
package com.melritix.lanet.server.rest.parameters;

public class BusinessHoursParameter extends QueryParameter<String, BusinessHoursRange> {
  public static final String NONE = "none";
  public static final String ENABLE = "enable";
  public static final String INVERT = "invert";

  public static final String SWAGGER_ALL_VALUES = NONE + "," + ENABLE + "," + INVERT;

  /**
   * Uses the "none" keyword, which converts to BusinessHoursRange.NONE ("All Hours").
   */
  public static final String DEFAULT_VALUE = NONE;


  public BusinessHoursParameter(String inputParameter, BusinessHoursRange defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  public String getDisplayValue() {
    if (isValid()) {
      // For example, ENABLE displays as "Business Hours Only".
      return getValidatedParameter().getStringValue();
    } else {
      return null;
    }
  }

  @Override
  protected String convertToInputType(BusinessHoursRange value) {
    if (value == null) {
      return null;
    }
    // Each constant maps back to the keyword of the same name; the default branch returns null for
    // any constant not listed.
    switch (value) {
      case NONE:
        return NONE;
      case ENABLE:
        return ENABLE;
      case INVERT:
        return INVERT;
      default:
        return null;
    }
  }

  @Override
  protected BusinessHoursRange convertToOutputType(String value) {
    if (value == null) {
      return null;
    }
    // The comparison ignores case, so "Enable" and "ENABLE" both give BusinessHoursRange.ENABLE.
    if (NONE.equalsIgnoreCase(value)) {
      return BusinessHoursRange.NONE;
    } else if (ENABLE.equalsIgnoreCase(value)) {
      return BusinessHoursRange.ENABLE;
    } else if (INVERT.equalsIgnoreCase(value)) {
      return BusinessHoursRange.INVERT;
    } else {
      return null;
    }
  }

  @Override
  protected boolean isValid(BusinessHoursRange value) {
    return value != null;
  }
}
