/*
 * Accepts a total-data sort key only if it is present, parsed and one of the values given at
 * construction, so each report can limit which sort orders it supports. A missing or unparsable
 * parameter yields a syntax-or-missing failure. A value that parsed but is unsupported fails with
 * a message built from its display string.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TotalDataSortByValidator implements ParameterValidator {
    private final Set<TotalDataSortBy> validValues;

    /**
     * A null list is rejected through ValidationUtils.checkNull, and duplicate entries collapse
     * into the set.
     */
    public TotalDataSortByValidator(List<TotalDataSortBy> validValues) {
        ValidationUtils.checkNull(validValues);
        this.validValues = CollectionUtils.toImmutableSet(validValues);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, TotalDataSortBy> parameter = ParameterUtils.extractParameter(parameters, QueryParameterType.TOTAL_DATA_SORT_BY);
        if ((parameter == null) || !parameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }
        TotalDataSortBy totalDataSortBy = parameter.getValidatedParameter();
        // The check is set membership, so if only two sort values were configured, any third one
        // is rejected and named in the message.
        return (validValues.contains(totalDataSortBy)) ? ParameterValidationResult.validated(getRequiredParameters())
                : ParameterValidationResult.failed(getRequiredParameters(), totalDataSortBy.getDisplayString() + " is not supported");
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.TOTAL_DATA_SORT_BY);
    }
}
