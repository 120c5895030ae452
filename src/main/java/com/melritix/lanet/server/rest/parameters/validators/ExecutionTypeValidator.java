/*
 * Validates the execution type parameter, whose parsed value is a ChartType, against a set of
 * chart types fixed at construction.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExecutionTypeValidator implements ParameterValidator {
    private final Set<ChartType> validChartTypes;

    public ExecutionTypeValidator(Collection<ChartType> validChartTypes) {
        ValidationUtils.checkNull(validChartTypes);

        // Copying into a HashSet removes duplicates, and later changes to the caller's collection
        // do not change which chart types are accepted.
        this.validChartTypes = new HashSet<>(validChartTypes);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        final QueryParameter<?, ChartType> executionTypeParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.EXECUTION_TYPE);

        // A missing or invalid parameter skips the check and falls through to the
        // syntax-or-missing result.
        if (executionTypeParameter != null && executionTypeParameter.isValid()) {
            final ChartType chartType = executionTypeParameter.getValidatedParameter();

            // Membership uses the chart type's equals. The failure message uses the chart type's
            // display name followed by "is not supported".
            return validChartTypes.contains(chartType)
                    ? ParameterValidationResult.validated(getRequiredParameters())
                    : ParameterValidationResult.failed(getRequiredParameters(), chartType.getDisplayName() + " is not supported");
        }

        // Used when the parameter is missing or did not parse.
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.EXECUTION_TYPE);
    }
}
