/*
 * Parses a string into a TotalDataSortBy constant through the generic StringToEnumConverter, then
 * shows that constant's display string. The value check rejects only null. getDisplayValue returns
 * null unless the parameter is valid.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;
import com.melritix.lanet.server.rest.parameters.converters.StringToEnumConverter;

public class TotalDataSortByParameter extends BasicQueryParameter<String, TotalDataSortBy> {
    private final ParameterConverter<String, TotalDataSortBy> converter;

    public TotalDataSortByParameter(String inputParameter, TotalDataSortBy defaultParameter) {
        super(inputParameter, defaultParameter);
        this.converter = new FlowTotalSortByConverter();
    }

    @Override
    protected ParameterConverter<String, TotalDataSortBy> getConverter() {
        return converter;
    }

    @Override
    protected boolean isValid(TotalDataSortBy value) {
        return value != null;
    }

    /**
     * Fixes StringToEnumConverter to the TotalDataSortBy enum class, so the converter knows which
     * constants it may produce.
     */
    public static class FlowTotalSortByConverter extends StringToEnumConverter<TotalDataSortBy> {

        public FlowTotalSortByConverter() {
            super(TotalDataSortBy.class);
        }
    }

    @Override
    public String getDisplayValue() {
        if (isValid()) {
            TotalDataSortBy validatedParameter = getValidatedParameter();
            // Text comes from the enum's display string, not from the raw input.
            return validatedParameter.getDisplayString();
        }
        return null;
    }
}
