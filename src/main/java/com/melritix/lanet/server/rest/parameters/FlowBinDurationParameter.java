/*
 * Maps the query words "auto", "1min" and "5min" to FlowBinDuration values through two fixed
 * lookup tables built once when the converter class loads. The converter lowercases input before
 * lookup and uses the reversed table for output, and getDisplayValue shows the duration's display
 * name when the parameter is valid.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.Map;

public class FlowBinDurationParameter extends BasicQueryParameter<String, FlowBinDuration> {

    public static final String INPUT_AUTO = "auto";
    public static final String INPUT_ONE_MINUTE = "1min";
    public static final String INPUT_FIVE_MINUTES = "5min";

    /**
     * Kept as the query word "auto", while the constructor's default is a FlowBinDuration.
     */
    public static final String DEFAULT_VALUE = INPUT_AUTO;

    /**
     * Comma list "auto,1min,5min" of the accepted words, for the API docs.
     */
    public static final String SWAGGER_ALL_VALUES = INPUT_AUTO + "," + INPUT_ONE_MINUTE + "," + INPUT_FIVE_MINUTES;

    private final FlowBinDurationConverter converter = new FlowBinDurationConverter();

	public FlowBinDurationParameter(String inputParameter, FlowBinDuration defaultInputParameter) {
		super(inputParameter, defaultInputParameter);
	}

    @Override
    protected ParameterConverter<String, FlowBinDuration> getConverter() {
        return converter;
    }

    private static class FlowBinDurationConverter implements ParameterConverter<String, FlowBinDuration> {
        private static final Map<String, FlowBinDuration> inputToOutputMap;
        private static final Map<FlowBinDuration, String> outputToInputMap;

        static {
            ImmutableMapBuilder<String, FlowBinDuration> inputToOutputBuilder = new ImmutableMapBuilder<>();
            inputToOutputBuilder.put(INPUT_AUTO, FlowBinDuration.AUTO);
            inputToOutputBuilder.put(INPUT_ONE_MINUTE, FlowBinDuration.ONE_MINUTE);
            inputToOutputBuilder.put(INPUT_FIVE_MINUTES, FlowBinDuration.FIVE_MINUTES);
            inputToOutputMap = inputToOutputBuilder.freeze();

            ImmutableMapBuilder<FlowBinDuration, String> outputToInputBuilder = new ImmutableMapBuilder<>();
            for(Map.Entry<String, FlowBinDuration> entry : inputToOutputMap.entrySet()) {
                outputToInputBuilder.put(entry.getValue(), entry.getKey());
            }
            outputToInputMap = outputToInputBuilder.freeze();
        }

        @Override
        public FlowBinDuration convertInputToOutput(String inputObject) {
            // Null and "" return null before the lookup, since toLowerCase on null would throw.
            if(inputObject == null || inputObject.isEmpty()) {
                return null;
            }

            // Lowercasing makes "5MIN" find FIVE_MINUTES; an unknown word such as "10min" gets
            // null from the map.
            return inputToOutputMap.get(inputObject.toLowerCase());
        }

        @Override
        public String convertOutputToInput(FlowBinDuration outputObject) {
            if(outputObject == null) {
                return null;
            }

            // A FlowBinDuration with no word in the table returns null.
            return outputToInputMap.get(outputObject);
        }
    }

    @Override
    public String getDisplayValue() {
        if(isValid()) {
            FlowBinDuration validatedParameter = this.getValidatedParameter();
            return validatedParameter.getDisplayName();
        } else {
            return null;
        }
    }
}
