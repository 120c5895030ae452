/*
 * Passes an aggregation choice through as a String, valid only if it is exactly "Latest" or
 * "Average".
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.Arrays;
import java.util.List;

public class IpslaStatAggregationTypeParameter extends PassThroughParameter<String> {

    public static final String INPUT_LATEST = "Latest";
    public static final String INPUT_AVERAGE = "Average";

    public static final String DEFAULT_VALUE = INPUT_LATEST;

    private static final List<String> OPTIONS = Arrays.asList(INPUT_LATEST, INPUT_AVERAGE);

    public static final String SWAGGER_ALL_VALUES = String.join(",", OPTIONS);

    public IpslaStatAggregationTypeParameter(String ipslaStatAggregationTypeString, String defaultValue) {
        super(ipslaStatAggregationTypeString, defaultValue);
    }

    @Override
    protected boolean isValid(String value) {
        // Matching is case-sensitive, so "latest" fails; null also fails because the list holds no
        // null.
        return OPTIONS.contains(value);
    }
}
