/*
 * Converts the alert type query string to an AlertTechnology and back. "qos", "flow" and "all" map
 * case-insensitively to QOS, FLOW and GROUP. Any other string becomes null, which isValid rejects,
 * and getDisplayValue turns a valid value into a fixed label.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;

public class AlertsTypeParameter extends QueryParameter<String, AlertTechnology> {

  public static final String ALL = "all";
  public static final String FLOW = "flow";
  public static final String QOS = "qos";


  /**
   * The documented values are built from the same constants the parser compares against, so the
   * list and the parser stay in step.
   */
  public static final String SWAGGER_ALL_VALUES = ALL + "," + FLOW + "," + QOS;

  public AlertsTypeParameter(String inputParameter, AlertTechnology defaultParameter) {
    super(inputParameter, defaultParameter);

  }

  /**
   * GROUP maps back to "all", not "group". Any other constant matches no case and leaves
   * inputValue null.
   */
  @Override
  public String convertToInputType(AlertTechnology value) {
    String inputValue = null;
    if (value == null) {
      return null;
    }
    switch (value) {
      case QOS:
        inputValue = QOS;
        break;
      case FLOW:
        inputValue = FLOW;
        break;
      case GROUP:
        inputValue = ALL;
        break;
    }
    return inputValue;
  }

  @Override
  public AlertTechnology convertToOutputType(String value) {
    if (value == null) {
      return null;
    }
    // The comparison ignores case, so "QoS" or "QOS" both give AlertTechnology.QOS.
    if (QOS.equalsIgnoreCase(value)) {
      return AlertTechnology.QOS;

    } else if (FLOW.equalsIgnoreCase(value)) {
      return AlertTechnology.FLOW;
    } else if (ALL.equalsIgnoreCase(value)) {
      return AlertTechnology.GROUP;
    } else {
      return null;
    }
  }

  @Override
  protected boolean isValid(AlertTechnology value) {
    if (value == null) {
      return false;
    }
    // Only the three mapped constants are accepted, even if AlertTechnology has others.
    return value.equals(AlertTechnology.QOS) || value.equals(AlertTechnology.FLOW) || value.equals(AlertTechnology.GROUP);
  }

  @Override
  public String getDisplayValue() {
    if (isValid()) {
      AlertTechnology validatedParameter = getValidatedParameter();
      // The three handled constants get their own fixed labels; any other constant falls back to
      // its own display name.
      switch (validatedParameter) {
        case QOS:
          return "QoS Breakdown";
        case FLOW:
          return "Flow Breakdown";
        case GROUP:
          return "All Alert Types (Grouped)";
        default:
          return validatedParameter.getDisplayName();
      }
    } else {
      return null;
    }
  }
}
