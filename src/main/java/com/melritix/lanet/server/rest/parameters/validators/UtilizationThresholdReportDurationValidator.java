/*
 * Rejects an interface utilization report whose time range is shorter than the chosen threshold
 * duration. The constructor flag fixes, for the instance's life, whether the above-threshold or
 * under-threshold duration parameter is read. getRequiredParameters reports the same choice, so
 * the parameter that is checked and the one that is reported stay consistent. Start date, end date
 * and duration must all be present and valid before the comparison; otherwise a syntax-or-missing
 * failure is returned.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.time.Duration;
import java.util.Date;
import java.util.List;

public class UtilizationThresholdReportDurationValidator implements ParameterValidator {

    /**
     * True selects the above-threshold duration parameter, and false selects the under-threshold
     * one.
     */
    private final boolean isAboveThresholdParameter;
    public final static String errorMessage = "The time range specified for the report must be larger than or equal to the utilization threshold duration setting.";

    public UtilizationThresholdReportDurationValidator(boolean isAboveThresholdParameter) {
        this.isAboveThresholdParameter = isAboveThresholdParameter;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, Date> startDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.START_DATE);
        QueryParameter<?, Date> endDateParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.END_DATE);
        // Picks the same parameter type that getRequiredParameters lists, so results name the
        // parameter that was actually read.
        QueryParameter<?, Integer> utilizationThresholdDuration = isAboveThresholdParameter
                ? ParameterUtils.extractParameter(parameters, QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION)
                : ParameterUtils.extractParameter(parameters, QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION);
        if (startDateParameter == null || endDateParameter == null || utilizationThresholdDuration == null ||
                !startDateParameter.isValid() || !endDateParameter.isValid() || !utilizationThresholdDuration.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }
        long startTime = startDateParameter.getValidatedParameter().getTime();
        long endTime = endDateParameter.getValidatedParameter().getTime();
        // This is the raw difference in millis, so an end before the start gives a negative
        // duration.
        long reportDurationMillis = endTime - startTime;
        Integer thresholdDurationHours = utilizationThresholdDuration.getValidatedParameter();
        // The threshold arrives in hours. For example, 4 becomes 14,400,000 ms, so a 00:00 to
        // 06:00 range (21,600,000 ms) passes.
        long thresholdDurationMillis = Duration.ofHours(thresholdDurationHours).toMillis();
        // Only a strictly shorter range fails, so a range exactly equal to the threshold is
        // accepted.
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
                isAboveThresholdParameter ? QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION : QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION
        );

    }
}
