/*
 * Checks a burstable-interface direction keyword and maps it to a readable label. A
 * StringParameterConverter does the mapping from the keyword-to-label table built below. A value
 * is valid only when its label also maps back through the converter, and that label becomes the
 * display value.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;
import com.melritix.lanet.server.rest.parameters.converters.StringParameterConverter;

import java.util.Map;

public class BurstableInterfaceDirectionParameter extends BasicQueryParameter<String, String> {
  public static final String INPUT_DIRECTION_EXPANDED_INOUT_COMBINED = "combined";
  public static final String INPUT_DIRECTION_EXPANDED_INBOUND = "inbound";
  public static final String INPUT_DIRECTION_EXPANDED_OUTBOUND = "outbound";
  public static final String INPUT_DIRECTION_EXPANDED_INOUT_SEPARATED = "separated";

  /**
   * These documented keywords are exactly the keys put into the converter's map.
   */
  public static final String SWAGGER_ALL_VALUES =
          INPUT_DIRECTION_EXPANDED_INOUT_COMBINED + "," +
                  INPUT_DIRECTION_EXPANDED_INBOUND + "," +
                  INPUT_DIRECTION_EXPANDED_OUTBOUND + "," +
                  INPUT_DIRECTION_EXPANDED_INOUT_SEPARATED;


  /**
   * These labels are the converted output values, and getDisplayValue returns one of them.
   */
  public static final String DIRECTION_EXPANDED_INOUT_COMBINED = "Inbound and Outbound Combined";
  public static final String DIRECTION_EXPANDED_INBOUND = "Inbound";
  public static final String DIRECTION_EXPANDED_OUTBOUND = "Outbound";
  public static final String DIRECTION_EXPANDED_INOUT_SEPARATED = "Inbound and Outbound Separated";

  private final ParameterConverter<String, String> converter = new BurstableInterfaceDirectionConverter();

  public BurstableInterfaceDirectionParameter(String inputParameter, String defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected ParameterConverter<String, String> getConverter() {
    return converter;
  }

  @Override
  protected boolean isValid(String value) {
    // A label passes only if converting it back yields a keyword. For example, "inbound" gives
    // "Inbound", which maps back to "inbound" and passes. This depends on the converter holding a
    // reverse entry for each label.
    return ((value != null) && (convertToInputType(value) != null));
  }

  /**
   * This is a non-static inner class, so each instance is tied to the enclosing parameter object.
   */
  private class BurstableInterfaceDirectionConverter extends StringParameterConverter {
    @Override
    protected Map<String, String> buildInputToOutputMap() {
      // The four keyword-to-label pairs each use a different label, so every label has exactly one
      // keyword to map back to.
      ImmutableMapBuilder<String, String> inputToOutputBuilder = new ImmutableMapBuilder<>();
      inputToOutputBuilder.put(INPUT_DIRECTION_EXPANDED_INOUT_COMBINED, DIRECTION_EXPANDED_INOUT_COMBINED);
      inputToOutputBuilder.put(INPUT_DIRECTION_EXPANDED_INBOUND, DIRECTION_EXPANDED_INBOUND);
      inputToOutputBuilder.put(INPUT_DIRECTION_EXPANDED_OUTBOUND, DIRECTION_EXPANDED_OUTBOUND);
      inputToOutputBuilder.put(INPUT_DIRECTION_EXPANDED_INOUT_SEPARATED, DIRECTION_EXPANDED_INOUT_SEPARATED);

      return inputToOutputBuilder.freeze();
    }
  }

  @Override
  public String getDisplayValue() {
    if (isValid()) {
      // The validated output is already the label, such as "Inbound and Outbound Combined", so it
      // is returned as is.
      return getValidatedParameter();
    } else {
      return null;
    }
  }
}
