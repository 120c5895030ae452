/*
 * Applies a caller-supplied test to the span between the START_DATE and END_DATE parameters and
 * fails with the caller-supplied message when the test returns false. Before the test runs, both
 * parameters must be present and valid. Their raw inputs must also be either both given or both
 * absent.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class SpecificTimeRangeValidator implements ParameterValidator {

    private final Predicate<TimeRange> timeRangeValidator;
    private final String errorMessage;

    /**
     * The predicate and message are fixed per instance, so this one class can enforce any rule on
     * a time range.
     */
    public SpecificTimeRangeValidator(Predicate<TimeRange> timeRangeValidator, String errorMessage) {
        ValidationUtils.checkNull(timeRangeValidator);
        ValidationUtils.checkEmptyString(errorMessage);

        this.timeRangeValidator = timeRangeValidator;
        this.errorMessage = errorMessage;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {

        QueryParameter<?, Date> startDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.START_DATE);
        QueryParameter<?, Date> endDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.END_DATE);

        if (startDateParameter == null || endDateParameter == null || !startDateParameter.isValid() || !endDateParameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        // The raw inputs, not the validated dates, show whether the user supplied each bound or
        // left it to its default.
        Object inputStartParameter = startDateParameter.getInputParameter();
        Object inputEndParameter = endDateParameter.getInputParameter();

        // Example: a start given with no end fails here before the predicate runs; with both
        // absent, validation proceeds using the validated dates.
        if ((inputStartParameter == null && inputEndParameter != null) || (inputStartParameter != null && inputEndParameter == null)) {
            return ParameterValidationResult.failed(getRequiredParameters(), "Both start and end time parameters must be defaulted or provided");
        }

        // Dates are converted to epoch milliseconds for the TimeRange.
        long startTime = startDateParameter.getValidatedParameter().getTime();
        long endTime = endDateParameter.getValidatedParameter().getTime();

        if (!timeRangeValidator.test(new TimeRange(startTime, endTime))) {
            return ParameterValidationResult.failed(getRequiredParameters(), errorMessage);
        }

        return ParameterValidationResult.validated(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        // A new list is built on every call.
        return Arrays.asList(QueryParameterType.START_DATE, QueryParameterType.END_DATE);
    }
}
