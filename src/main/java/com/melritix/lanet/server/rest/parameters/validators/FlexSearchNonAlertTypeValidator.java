/*
 * Rejects FLEX_SEARCH strings that use the ALERT property type and allows every other type. The
 * flow matches the alert-entity validator. A null or empty search passes. Any other search goes to
 * validateFlexSearchString, which asks the shared definition for illegal types. A missing or
 * unparsed parameter gives the generic syntax-or-missing result.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.AllowableFlexFilterDefinition;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This validator ensures that the flex search string forbids every alert flex type value.
 * This may be used on reports that can't have alert criteria available.
 */
public class FlexSearchNonAlertTypeValidator implements ParameterValidator {

    /**
     * Built once from an exclusion set holding only ALERT. It is public, so other code can reuse
     * the same rule.
     */
    public static final AllowableFlexFilterDefinition EXCLUDE_ALERT_FLEX_FILTER_DEFINITION =
            new AllowableFlexFilterDefinition.Builder()
                    .withAllowAllExceptFlexPropertyTypes(CollectionUtils.toImmutableSet(FlexProperties.FlexPropertyType.ALERT)).build();
    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> stringQueryParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLEX_SEARCH);

        if (stringQueryParameter != null && stringQueryParameter.isValid()) {
            String flexSearchString = stringQueryParameter.getValidatedParameter();

            // The empty check comes first, so validateFlexSearchString never sees empty text. A
            // false result, whether from an ALERT reference or from a parse error, gives the
            // alert-specific message.
            if (!StringUtils.isNullOrEmptyString(flexSearchString) && !validateFlexSearchString(flexSearchString)) {
                return ParameterValidationResult.failed(getRequiredParameters(), "Invalid filter provided. Alert related flex search are not allowed for this report.");
            } else {
                return ParameterValidationResult.validated(getRequiredParameters());
            }
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    /**
     * Returns true only when no illegal property types are found. InvalidFlexExpressionException
     * is caught and turned into false, so an unparsable search is rejected here rather than
     * thrown.
     */
    public boolean validateFlexSearchString(String flexSearchString) {
        ValidationUtils.checkEmptyString(flexSearchString);

        try {
            Set<FlexProperties.FlexPropertyType> illegalFlexPropertyTypes = EXCLUDE_ALERT_FLEX_FILTER_DEFINITION.findIllegalFlexPropertyTypes(flexSearchString);
            return illegalFlexPropertyTypes.isEmpty();
        } catch (InvalidFlexExpressionException e) {
            return false;
        }
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.FLEX_SEARCH);
    }

}
