/*
 * Accepts the FLEX_SEARCH query parameter only when every flex property type it uses is in a fixed
 * allow-list of entity types plus ALERT. validate pulls the parameter through ParameterUtils and
 * treats a null or empty search as valid. Any other search goes to validateFlexSearchString, which
 * asks the shared static AllowableFlexFilterDefinition which property types are illegal. A missing
 * or unparsed parameter gives the generic syntax-or-missing result instead of the explanatory
 * message.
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
 * This validator ensures that the flex search string contains only allowed entity and alert property types.
 */
public class FlexSearchAlertEntityTypeValidator implements ParameterValidator {
    /**
     * Immutable allow-list of the ten property types a search may reference; any type outside this
     * set counts as illegal for this validator.
     */
    private static final Set<FlexProperties.FlexPropertyType> ALERT_FLEX_PROPERTY_SET = CollectionUtils.toImmutableSet(
            FlexProperties.FlexPropertyType.WAN,
            FlexProperties.FlexPropertyType.XCON,
            FlexProperties.FlexPropertyType.DEVICE,
            FlexProperties.FlexPropertyType.GROUP,
            FlexProperties.FlexPropertyType.SITE,
            FlexProperties.FlexPropertyType.REGION_ID,
            FlexProperties.FlexPropertyType.TAG,
            FlexProperties.FlexPropertyType.SERVICE_PROVIDER,
            FlexProperties.FlexPropertyType.DEVICE_INTERFACE,
            FlexProperties.FlexPropertyType.ALERT
    );

    /**
     * Built once when the class loads, from the allow-list above; it is public, so other code can
     * apply the same rule without creating a validator.
     */
    public static final AllowableFlexFilterDefinition ALERT_ENTITY_FLEX_FILTER_DEFINITION =
            new AllowableFlexFilterDefinition.Builder()
                    .withAllowOnlyFlexPropertyTypes(ALERT_FLEX_PROPERTY_SET).build();

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> stringQueryParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLEX_SEARCH);

        // The parameter must be present and must have passed its own parsing before its value is
        // read; otherwise control falls to the generic failure at the end.
        if (stringQueryParameter != null && stringQueryParameter.isValid()) {
            String flexSearchString = stringQueryParameter.getValidatedParameter();

            // A null or empty search means no filter and passes; this check also comes first, so
            // validateFlexSearchString and its empty-string guard only ever receive non-empty
            // text.
            if (!StringUtils.isNullOrEmptyString(flexSearchString) && !validateFlexSearchString(flexSearchString)) {
                return ParameterValidationResult.failed(getRequiredParameters(), "Invalid filter provided. Only entity and alerts filters are allowed for this report (e.g. site, device, alert.type etc).");
            } else {
                return ParameterValidationResult.validated(getRequiredParameters());
            }
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    /**
     * Returns true only when the definition reports no illegal property types. A parse failure is
     * turned into false rather than thrown, so validate reports an unparsable search with the same
     * "Invalid filter" message as a disallowed type.
     */
    public boolean validateFlexSearchString(String flexSearchString) {
        ValidationUtils.checkEmptyString(flexSearchString);

        try {
            Set<FlexProperties.FlexPropertyType> illegalFlexPropertyTypes = ALERT_ENTITY_FLEX_FILTER_DEFINITION.findIllegalFlexPropertyTypes(flexSearchString);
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
