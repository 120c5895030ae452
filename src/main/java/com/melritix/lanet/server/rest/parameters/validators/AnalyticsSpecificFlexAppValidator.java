/*
 * Accepts the flex search parameter only when it is a single condition that the analytics adapter
 * maps to an application filter. The string is parsed, checked to be a standard expression, mapped
 * through the adapter, and its identifier compared with FilterIdentifier.APPLICATION. Every other
 * case fails with the same single-application message, and exceptions from parsing or mapping
 * become failures instead of being thrown.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsStandardExpression;
import com.melritix.lanet.commons.analytics.FilterIdentifier;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringExpressionParser;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.StandardExpression;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;

public class AnalyticsSpecificFlexAppValidator implements ParameterValidator {
    /**
     * Translates parsed flex search expressions into analytics expressions; the constructor
     * requires it to be non-null.
     */
    private final AnalyticsFlexSearchExpressionAdapter expressionAdapter;

    public AnalyticsSpecificFlexAppValidator(AnalyticsFlexSearchExpressionAdapter expressionAdapter) {
        ValidationUtils.checkNull(expressionAdapter);

        this.expressionAdapter = expressionAdapter;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        final QueryParameter<?, String> flexSearchParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.FLEX_SEARCH);
        // A missing or invalid parameter skips all the checks and falls through to the
        // syntax-or-missing result at the end.
        if (flexSearchParameter != null && flexSearchParameter.isValid()) {
            final String flexSearchString = flexSearchParameter.getValidatedParameter();
            // A parameter that is present but empty fails with the single-application message
            // rather than the missing result.
            if (StringUtils.isNullOrEmptyString(flexSearchString)) {
                return ParameterValidationResult.failed(getRequiredParameters(), "Flex search is required to be a single application e.g. \"flow.app = facebook\"");
            }
            try {
                final Expression flexSearchExpression = FlexSearchStringExpressionParser.PARSER.parse(flexSearchString);

                // Only a StandardExpression goes on; any other expression type the parser returns
                // fails here.
                if (!(flexSearchExpression instanceof StandardExpression)) {
                    return ParameterValidationResult.failed(getRequiredParameters(), "Flex search is required to be a single application e.g. \"flow.app = facebook\"");
                }

                // Validation passes only if the mapped expression is an
                // AnalyticsStandardExpression whose identifier is APPLICATION, as for the example
                // in the message; every other mapping result reaches the failure below.
                final Expression mappedExpression = expressionAdapter.map(flexSearchExpression);
                if (mappedExpression instanceof AnalyticsStandardExpression) {
                    final AnalyticsStandardExpression expression = (AnalyticsStandardExpression) mappedExpression;
                    if (FilterIdentifier.APPLICATION.equals(expression.getIdentifier())) {
                        return ParameterValidationResult.validated(getRequiredParameters());
                    }
                }

                return ParameterValidationResult.failed(getRequiredParameters(), "Flex search is required to be a single application e.g. \"flow.app = facebook\"");

            } catch (Exception e) {
                // Catching Exception also covers runtime errors from the parser or the adapter.
                // The exception message is appended as is, so a missing message shows as "null".
                return ParameterValidationResult.failed(getRequiredParameters(), "Unable to process flex search string: " + e.getMessage());
            }
        }

        // Used when the parameter is missing or did not parse.
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.FLEX_SEARCH);
    }
}
