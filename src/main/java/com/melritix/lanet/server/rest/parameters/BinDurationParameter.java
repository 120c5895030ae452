/*
 * Converts the bin duration query string ("auto", "poll", "1min", "5min", "15min") to a
 * ManualBinDuration through a converter backed by two static lookup maps. Validity comes from the
 * base class: any non-null result passes. The display value is the enum's own display name.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.Map;

public class BinDurationParameter extends BasicQueryParameter<String, ManualBinDuration> {
  public static final String INPUT_AUTO = "auto";
  public static final String INPUT_POLLING_RATE = "poll";
  public static final String INPUT_ONE_MINUTE = "1min";
  public static final String INPUT_FIVE_MINUTES = "5min";
  public static final String INPUT_FIFTEEN_MINUTES = "15min";

  public static final String SWAGGER_ALL_VALUES = INPUT_AUTO + "," +  INPUT_POLLING_RATE + "," + INPUT_ONE_MINUTE + "," + INPUT_FIVE_MINUTES + "," + INPUT_FIFTEEN_MINUTES;

  /**
   * Each parameter holds its own converter instance, but that instance only reads the shared
   * static maps.
   */
  private final BinDurationConverter converter = new BinDurationConverter();

  public BinDurationParameter(String inputParameter, ManualBinDuration defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected ParameterConverter<String, ManualBinDuration> getConverter() {
    return converter;
  }

  private static class BinDurationConverter implements ParameterConverter<String, ManualBinDuration> {
    /**
     * Lowercase input keyword to bin duration; the five entries are filled once when the class
     * loads.
     */
    private static final Map<String, ManualBinDuration> inputToOutputMap;
    /**
     * Reverse lookup, built from the forward map rather than typed separately, so the two cannot
     * drift apart.
     */
    private static final Map<ManualBinDuration, String> outputToInputMap;

    static {
      ImmutableMapBuilder<String, ManualBinDuration> inputToOutputBuilder = new ImmutableMapBuilder<>();
      inputToOutputBuilder.put(INPUT_AUTO, ManualBinDuration.AUTO_BIN);
      inputToOutputBuilder.put(INPUT_POLLING_RATE, ManualBinDuration.POLLING_RATE);
      inputToOutputBuilder.put(INPUT_ONE_MINUTE, ManualBinDuration.ONE_MINUTE);
      inputToOutputBuilder.put(INPUT_FIVE_MINUTES, ManualBinDuration.FIVE_MINUTES);
      inputToOutputBuilder.put(INPUT_FIFTEEN_MINUTES, ManualBinDuration.FIFTEEN_MINUTES);
      inputToOutputMap = inputToOutputBuilder.freeze();

      // Inverting loses nothing because each ManualBinDuration appears under exactly one keyword.
      // A second keyword for the same value would leave only one of them in the reverse map.
      ImmutableMapBuilder<ManualBinDuration, String> outputToInputBuilder = new ImmutableMapBuilder<>();
      for (Map.Entry<String, ManualBinDuration> entry : inputToOutputMap.entrySet()) {
        outputToInputBuilder.put(entry.getValue(), entry.getKey());
      }
      outputToInputMap = outputToInputBuilder.freeze();
    }


    @Override
    public ManualBinDuration convertInputToOutput(String value) {
      // Both null and "" return null, so neither counts as a valid bin duration.
      if (value == null || value.isEmpty()) {
        return null;
      }
      // Input is lowercased before lookup. "5MIN" becomes "5min" and gives FIVE_MINUTES, while an
      // unknown keyword such as "10min" gives null.
      return inputToOutputMap.get(value.toLowerCase());
    }

    @Override
    public String convertOutputToInput(ManualBinDuration value) {
      if (value == null) {
        return null;
      }
      // A constant missing from the five entries gives null.
      return outputToInputMap.get(value);
    }
  }

  @Override
  public String getDisplayValue() {
    // getValidatedParameter is called only after isValid() passes, so getDisplayName is called on
    // a checked value.
    if (isValid()) {
      ManualBinDuration validatedParameter = getValidatedParameter();
      return validatedParameter.getDisplayName();
    } else {
      return null;
    }
  }

}
