/*
 * Base for converters where both the query value and its label are strings. A subclass supplies
 * the map from value to label, and this class derives the reverse map, keyed by each label in
 * lower case. Lookups lower-case the argument first, so matching ignores case only when the
 * forward map's keys are themselves lower-case.
 */
package com.melritix.lanet.server.rest.parameters.converters;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Map;

public abstract class StringParameterConverter implements ParameterConverter<String, String> {
    /**
     * Field initializers run in textual order, so the forward map is built before the reverse map
     * is derived from it.
     */
    public final Map<String, String> inputToOutputMap = buildInputToOutputMap();
    public final Map<String, String> outputToInputMap = buildOutputToInputMap(inputToOutputMap);

    protected abstract Map<String, String> buildInputToOutputMap();

    private Map<String, String> buildOutputToInputMap(Map<String, String> inputToOutputMap) {
        final ImmutableMapBuilder<String, String> outputToInputBuilder = new ImmutableMapBuilder<>();

        for (Map.Entry<String, String> entry : inputToOutputMap.entrySet()) {
            // Two labels that differ only in case would produce the same lower-case key.
            outputToInputBuilder.put(entry.getValue().toLowerCase(), entry.getKey());
        }

        return outputToInputBuilder.freeze();
    }

    @Override
    public String convertInputToOutput(final String value) {
        if (value == null) {
            return null;
        }

        // For example, "Inbound" is lower-cased to "inbound" and found; an unknown value gives
        // null.
        return this.inputToOutputMap.get(value.toLowerCase());
    }

    @Override
    public String convertOutputToInput(final String value) {
        if (value == null) {
            return null;
        }

        return this.outputToInputMap.get(value.toLowerCase());
    }
}
