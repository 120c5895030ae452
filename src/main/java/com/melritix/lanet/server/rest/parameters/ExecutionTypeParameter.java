/*
 * Maps the query words "timeseries" and "aggregation" to ChartType values through a nested
 * converter, and back again. getConverter hands that converter to BasicQueryParameter, isValid
 * rejects null, and getDisplayValue shows the ChartType's display name.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

public class ExecutionTypeParameter extends BasicQueryParameter<String, ChartType> {
    public static final String TIMESERIES = "timeseries";
    public static final String AGGREGATION = "aggregation";
    /**
     * Comma list "timeseries,aggregation" of the accepted words, for the API docs.
     */
    public static final String SWAGGER_ALL_VALUES = TIMESERIES + "," + AGGREGATION;

    private final ParameterConverter<String, ChartType> converter = new ExecutionTypeConverter();

    public ExecutionTypeParameter(String flowTypeString, ChartType defaultFlowTechnologyType) {
        super(flowTypeString, defaultFlowTechnologyType);
    }

    @Override
    protected ParameterConverter<String, ChartType> getConverter() {
        return converter;
    }

    @Override
    protected boolean isValid(ChartType flowTechnologyType) {
        return flowTechnologyType != null;
    }

    /**
     * Stateless and public, so it can be used outside this parameter; each parameter instance
     * still creates its own.
     */
    public static class ExecutionTypeConverter implements ParameterConverter<String, ChartType> {
        @Override
        public ChartType convertInputToOutput(String inputObject) {
            if (inputObject == null) {
                return null;
            }
            // Matching ignores case, so "TimeSeries" gives TIME_SERIES; any other word gives null,
            // which isValid rejects.
            if (AGGREGATION.equalsIgnoreCase(inputObject)) {
                return ChartType.AGGREGATION;
            }
            if (TIMESERIES.equalsIgnoreCase(inputObject)) {
                return ChartType.TIME_SERIES;
            }
            return null;
        }

        @Override
        public String convertOutputToInput(ChartType outputObject) {
            if (outputObject == null) {
                return null;
            }
            switch (outputObject) {
                case TIME_SERIES:
                    return TIMESERIES;
                case AGGREGATION:
                    return AGGREGATION;
                // Any other ChartType constant has no query word and maps to null.
                default:
                    return null;
            }
        }
    }

    @Override
    public String getDisplayValue() {
        if (isValid()) {
            ChartType validatedParameter = getValidatedParameter();
            return validatedParameter.getDisplayName();
        } else {
            return null;
        }
    }
}
