/*
 * Maps the query words bytes, unique and raw to NFTopAnalysisDisplayType values SORTED, UNIQUE and
 * RAW, ignoring case, and maps them back again. The converter's two lookup tables are built once
 * in a static block. The reverse table is made by inverting the forward one, so the two stay
 * consistent. The default value and the Swagger list of allowed values are built from the same
 * input constants. Unknown, empty or null input converts to null.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.Map;

public class TopAnalysisDisplayTypeParameter extends BasicQueryParameter<String, NFTopAnalysisDisplayType> {

    public static final String INPUT_BYTES = "bytes"; // maps to NFTopAnalysisDisplayType.SORTED
    public static final String INPUT_UNIQUE = "unique";
    public static final String INPUT_RAW = "raw";

    public static final String DEFAULT_VALUE = INPUT_BYTES;
    /**
     * Evaluates to "bytes,unique,raw"; keep it in step with the words registered in the static
     * block below.
     */
    public static final String SWAGGER_ALL_VALUES = INPUT_BYTES + "," + INPUT_UNIQUE + "," + INPUT_RAW;

    private final TopAnalysisDisplayTypeConverter converter;

    public TopAnalysisDisplayTypeParameter(String inputParameter, NFTopAnalysisDisplayType defaultParameter) {
        super(inputParameter, defaultParameter);
        converter = new TopAnalysisDisplayTypeConverter();
    }

    @Override
    public String getDisplayValue() {
        if (isValid()) {
            NFTopAnalysisDisplayType validatedParameter = getValidatedParameter();
            // Display uses the enum's own display name, which need not equal the input word that
            // selected it.
            return validatedParameter.getDisplayName();
        }
        return null;
    }

    @Override
    protected ParameterConverter<String, NFTopAnalysisDisplayType> getConverter() {
        return converter;
    }

    private static class TopAnalysisDisplayTypeConverter implements ParameterConverter<String, NFTopAnalysisDisplayType> {
        private static final Map<String, NFTopAnalysisDisplayType> inputToOutputMap;
        private static final Map<NFTopAnalysisDisplayType, String> outputToInputMap;

        static {
            ImmutableMapBuilder<String, NFTopAnalysisDisplayType> inputToOutputBuilder = new ImmutableMapBuilder<>();
            inputToOutputBuilder.put(INPUT_BYTES, NFTopAnalysisDisplayType.SORTED);
            inputToOutputBuilder.put(INPUT_RAW, NFTopAnalysisDisplayType.RAW);
            inputToOutputBuilder.put(INPUT_UNIQUE, NFTopAnalysisDisplayType.UNIQUE);
            inputToOutputMap = inputToOutputBuilder.freeze();

            ImmutableMapBuilder<NFTopAnalysisDisplayType, String> outputToInputBuilder = new ImmutableMapBuilder<>();
            // Because each enum value is registered under exactly one word, this inversion gives a
            // one-to-one reverse map.
            for (Map.Entry<String, NFTopAnalysisDisplayType> entry : inputToOutputMap.entrySet()) {
                outputToInputBuilder.put(entry.getValue(), entry.getKey());
            }
            outputToInputMap = outputToInputBuilder.freeze();
        }

        @Override
        public NFTopAnalysisDisplayType convertInputToOutput(String value) {
            if (value == null || value.isEmpty()) {
                return null;
            }
            // Lowercasing lets "Bytes" and "BYTES" both resolve to SORTED; a word not in the map
            // gives null.
            return inputToOutputMap.get(value.toLowerCase());
        }

        @Override
        public String convertOutputToInput(NFTopAnalysisDisplayType value) {
            if (value == null) {
                return null;
            }
            return outputToInputMap.get(value);
        }
    }
}
