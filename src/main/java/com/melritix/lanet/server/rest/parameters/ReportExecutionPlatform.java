/*
 * Lists the platforms a report can run on. Each has a label, returned as the parameter's display
 * value, and a short value that ReportExecutionPlatformParameter matches against request input,
 * e.g. "auto" for AUTO.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.util.ValidationUtils;

public enum ReportExecutionPlatform {
  LIVENX("LiveNX", "nx"),
  ANALYTICS("LiveNA", "analytics"),
  AUTO("Auto", "auto");

  private final String displayValue;
  private final String apiValue;

  ReportExecutionPlatform(String displayValue, String apiValue) {
    ValidationUtils.checkEmptyString(displayValue);
    ValidationUtils.checkEmptyString(apiValue);
    this.displayValue = displayValue;
    this.apiValue = apiValue;
  }

  public String getDisplayValue() {
    return displayValue;
  }

  public String getApiValue() {
    return apiValue;
  }

}
