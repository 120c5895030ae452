/*
 * Checks that a request's time range starts strictly before it ends by handing all work to one
 * SpecificTimeRangeValidator, which is built with that predicate and its error message; validation
 * and the required parameter list both come from this delegate.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.List;

public class TimeRangeValidator implements ParameterValidator {
    private final SpecificTimeRangeValidator specificTimeRangeValidator;

    public TimeRangeValidator() {
        // The comparison is strict, so a range whose start and end are both 1000 ms fails.
        specificTimeRangeValidator = new SpecificTimeRangeValidator(timeRange -> timeRange.getEndMillis() > timeRange.getStartMillis(),
                "Start time is not strictly before the end time");
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        return specificTimeRangeValidator.validate(parameters);
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return specificTimeRangeValidator.getRequiredParameters();
    }
}
