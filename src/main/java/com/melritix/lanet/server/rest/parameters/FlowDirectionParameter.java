/*
 * Carries a flow direction word from the query as a String, with conversion delegated to a
 * FlowDirectionConverter and validity requiring a non-empty result.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.parameters.converters.FlowDirectionConverter;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

public class FlowDirectionParameter extends BasicQueryParameter<String, String> {

	public static final String INBOUND_DIRECTION = "inbound";
	public static final String OUTBOUND_DIRECTION = "outbound";
	public static final String INBOUND_OUTBOUND_DIRECTION = "both";
	public static final String INBOUND_OUTBOUND_DIRECTION_SEPARATED = "separated";

	/**
	 * Both lists feed the API docs; this one starts with "separated", and
	 * SWAGGER_ALL_BUT_SEPARATED drops it while keeping the other three in the same order.
	 */
	public static final String SWAGGER_ALL_VALUES =
			INBOUND_OUTBOUND_DIRECTION_SEPARATED + "," +
			INBOUND_DIRECTION + "," +
			OUTBOUND_DIRECTION + "," +
			INBOUND_OUTBOUND_DIRECTION;
	public static final String SWAGGER_ALL_BUT_SEPARATED =
			INBOUND_DIRECTION + "," +
			OUTBOUND_DIRECTION + "," +
			INBOUND_OUTBOUND_DIRECTION;

	private final FlowDirectionConverter converter = new FlowDirectionConverter();

    public FlowDirectionParameter(String inputObject, String defaultInputParameter) {
	    super(inputObject, defaultInputParameter);
    }

    @Override
    protected ParameterConverter<String, String> getConverter() {
        return converter;
    }

    @Override
    protected boolean isValid(String validatedParameter) {
        // Null or empty after conversion counts as invalid.
        return validatedParameter != null && !validatedParameter.isEmpty();
    }

    @Override
    public String getDisplayValue() {
        if(isValid()) {
            // The label is the validated direction string itself, not a reworded one.
            return getValidatedParameter();
        } else {
            return null;
        }
    }
}
