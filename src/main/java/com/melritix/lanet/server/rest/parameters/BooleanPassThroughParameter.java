package com.melritix.lanet.server.rest.parameters;

/**
 * This query parameter is a pass through from input to output regardless of whether the input is valid.
 * <p>
 * This query parameter is a Boolean-based parameter with no validation.
 */
public abstract class BooleanPassThroughParameter extends PassThroughParameter<Boolean> {
  /**
   * Capitalised forms are used in the display value, unlike the lowercase JSON and query literals.
   */
  private static final String BOOLEAN_TRUE = "True";
  private static final String BOOLEAN_FALSE = "False";

  public BooleanPassThroughParameter(Boolean inputParameter, Boolean defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  public String getDisplayValue() {
    // Returns null when the validated input is absent, never a default string.
    Boolean validatedInputParameter = getValidatedInputParameter();
    if (validatedInputParameter != null) {
      if (validatedInputParameter) {
        return BOOLEAN_TRUE;
      } else {
        return BOOLEAN_FALSE;
      }
    } else {
      return null;
    }
  }
}
