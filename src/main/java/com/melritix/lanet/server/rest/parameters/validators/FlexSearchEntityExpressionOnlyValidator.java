/*
 * Accepts the FLEX_SEARCH parameter only when FlexFilterEntityValidator reports that it refers to
 * entity properties alone. A null or empty search passes. A missing or unparsed parameter gives
 * the generic syntax-or-missing result. The whole content check is handed to that static helper
 * rather than to an allow-list held here.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityValidator;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;

/**
 * This validator ensures that the flex search string contains only entity property id's.
 */
public class FlexSearchEntityExpressionOnlyValidator implements ParameterValidator {
    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> stringQueryParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.FLEX_SEARCH);
        if (stringQueryParameter != null && stringQueryParameter.isValid()) {
            String flexSearchString = stringQueryParameter.getValidatedParameter();
            // The empty check short-circuits first, so the static helper is only called with
            // non-empty text; any false it returns becomes the "Only entity filters" failure.
            if (!StringUtils.isNullOrEmptyString(flexSearchString) && !FlexFilterEntityValidator.validateEntityOnlyFlexSearchString(flexSearchString)) {
                return ParameterValidationResult.failed(getRequiredParameters(), "Invalid filter provided. Only entity filters are allowed for this report (e.g. site, device, etc).");
            } else {
                return ParameterValidationResult.validated(getRequiredParameters());
            }
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.FLEX_SEARCH);
    }
}
