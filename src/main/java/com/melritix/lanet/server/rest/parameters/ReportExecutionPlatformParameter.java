/*
 * Parses a request string into a ReportExecutionPlatform through a private converter keyed by each
 * constant's API value, and reports the chosen constant's label as its display value.
 * SWAGGER_ALL_VALUES lists the accepted strings joined by commas.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportExecutionPlatformParameter extends BasicQueryParameter<String, ReportExecutionPlatform> {

  private static final ParameterConverter<String, ReportExecutionPlatform> CONVERTER = new ReportExecutionPlatformConverter();
  /**
   * Joins the API values in enum declaration order, giving "nx,analytics,auto".
   */
  public static final String SWAGGER_ALL_VALUES = getApiValues();

  public ReportExecutionPlatformParameter(String inputParameter, ReportExecutionPlatform defaultPlatform) {
    super(inputParameter, defaultPlatform);
  }

  @Override
  protected ParameterConverter<String, ReportExecutionPlatform> getConverter() {
    return CONVERTER;
  }

  /**
   * Returns the enum's label, not the request string, so input "analytics" displays the ANALYTICS
   * label. Returns null whenever the parameter is not valid.
   */
  @Override
  public String getDisplayValue() {
    if (isValid()) {
      ReportExecutionPlatform executionPlatform = getValidatedParameter();
      return executionPlatform.getDisplayValue();
    }
    return null;
  }

  private static String getApiValues() {
      return Arrays.stream(ReportExecutionPlatform.values()).map(ReportExecutionPlatform::getApiValue)
        .collect(Collectors.joining(","));
  }

  private static class ReportExecutionPlatformConverter implements ParameterConverter<String, ReportExecutionPlatform> {

    private static final Map<String, ReportExecutionPlatform> inputToOutputMap;
    private static final Map<ReportExecutionPlatform, String> outputToInputMap;

    static {
      ImmutableMapBuilder<String, ReportExecutionPlatform> inputToOutputBuilder = new ImmutableMapBuilder<>();
      ImmutableMapBuilder<ReportExecutionPlatform, String> outputToInputBuilder = new ImmutableMapBuilder<>();

      // Both maps are keyed by getApiValue despite the local variable's name, so a request string
      // and its round-trip output are the same short value.
      for (ReportExecutionPlatform platform : ReportExecutionPlatform.values()) {
        String displayValue = platform.getApiValue();
        inputToOutputBuilder.put(displayValue, platform);
        outputToInputBuilder.put(platform, displayValue);
      }

      inputToOutputMap = inputToOutputBuilder.freeze();
      outputToInputMap = outputToInputBuilder.freeze();
    }

    @Override
    public ReportExecutionPlatform convertInputToOutput(String value) {
      // Null or empty input yields null. Any other string is looked up as it stands, so a value
      // that is not one of the API values, such as "nx2", maps to no constant and also gives null.
      if ((value == null) || value.isEmpty()) return null;
      return inputToOutputMap.get(value);
    }
    
    @Override
    public String convertOutputToInput(ReportExecutionPlatform value) {
      if (value == null) return null;
      return outputToInputMap.get(value);
    }

  }

}
