/*
 * Rejects a report whose time range is shorter than the violation duration threshold, using the
 * same steps as the utilization threshold check. Unlike that check, it always reads the single
 * violation duration parameter. Start date, end date and threshold must be present and valid;
 * otherwise a syntax-or-missing failure names all three.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.time.Duration;
import java.util.Date;
import java.util.List;

public class ViolationDurationThresholdValidator implements ParameterValidator {
    public final static String errorMessage = "The time range specified for the report must be larger than or equal to the violation duration threshold setting.";

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, Date> startDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.START_DATE);
        QueryParameter<?, Date> endDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.END_DATE);
        QueryParameter<?, Integer> violationDurationThreshold = ParameterUtils.extractParameter(parameters, QueryParameterType.VIOLATION_DURATION_THRESHOLD);
        if (startDateParameter == null || endDateParameter == null || violationDurationThreshold == null ||
                !startDateParameter.isValid() || !endDateParameter.isValid() || !violationDurationThreshold.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }
        long startTime = startDateParameter.getValidatedParameter().getTime();
        long endTime = endDateParameter.getValidatedParameter().getTime();
        // This is end minus start in millis, with no ordering enforced, so a reversed range gives
        // a negative value that fails against a zero or positive threshold.
        long reportDurationMillis = endTime - startTime;
        Integer thresholdDurationHours = violationDurationThreshold.getValidatedParameter();
        // Converts hours to millis. For example, a threshold of 24 is 86,400,000 ms, so a 12-hour
        // range fails and a 24-hour range passes.
        long thresholdDurationMillis = Duration.ofHours(thresholdDurationHours).toMillis();
        // Equality passes; only a shorter range returns the error message.
        if (reportDurationMillis < thresholdDurationMillis) {
            return ParameterValidationResult.failed(getRequiredParameters(), errorMessage);
        } else {
            return ParameterValidationResult.validated(getRequiredParameters());
        }
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return CollectionUtils.toImmutableList(
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.VIOLATION_DURATION_THRESHOLD);

    }
}
