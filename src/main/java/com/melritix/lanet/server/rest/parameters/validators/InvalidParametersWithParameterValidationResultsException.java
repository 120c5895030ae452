/*
 * Extends InvalidParametersException so it can carry the individual validation results as well as
 * the summary message, for callers that need per-parameter detail.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;

import java.util.Set;

public class InvalidParametersWithParameterValidationResultsException extends InvalidParametersException {

    private final ImmutableSet<ParameterValidationResult> parameterValidationResults;

    public InvalidParametersWithParameterValidationResultsException(String message, Set<ParameterValidationResult> parameterValidationResults) {
        super(message);
        // Stored as an ImmutableSet through CollectionUtils; the getter returns this same
        // instance, typed as a plain Set.
        this.parameterValidationResults = CollectionUtils.toImmutableSet(parameterValidationResults);
    }

    public Set<ParameterValidationResult> getParameterValidationResults() {
        return parameterValidationResults;
    }

}
