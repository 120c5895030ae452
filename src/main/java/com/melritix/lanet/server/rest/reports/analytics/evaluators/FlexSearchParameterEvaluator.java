/*
 * Judges the whole parameter set at once instead of one value. It copies every parameter from the
 * container into an immutable list and accepts the request only if the flex-search validator finds
 * that list valid. It does not use supported options and implements the interface directly.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidationResult;

public final class FlexSearchParameterEvaluator implements TransparencyEvaluator {

    private final AnalyticsFlexSearchValidator analyticsFlexSearchValidator;

    public FlexSearchParameterEvaluator() {
        // Each evaluator creates its own validator; none is injected.
        this.analyticsFlexSearchValidator = new AnalyticsFlexSearchValidator();
    }

    @Override
    public boolean evaluate(final String requestingUserId, final QueryParametersContainer queryParametersContainer) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(queryParametersContainer);

        // The keys of the container map are dropped; only the parameter objects reach the
        // validator.
        final ImmutableList<QueryParameter<?, ?>> queryParameters = CollectionUtils.toImmutableList(queryParametersContainer.getValues().values());
        final ParameterValidationResult validationResult = this.analyticsFlexSearchValidator.validate(queryParameters);

        return validationResult.isValid();
    }
}
