/*
 * Validates the flex search text of a top WAN application report, and the site parameter decides
 * how broad the allowed identifiers are. When no site is given, or the site is the all-sites
 * value, the flex search may name applications and many entity kinds, such as sites, devices,
 * interfaces or regions. For a specific site, only application identifiers are accepted. The
 * syntax check itself is left to one of two shared FlexSearchIdentifierValidator instances, chosen
 * per call.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.List;

public class TopWanAppReportSiteAndFlexSearchValidator implements ParameterValidator {

    /**
     * This wider identifier set is used when the report is not narrowed to one site.
     */
    private final static FlexSearchIdentifierValidator APPLICATION_AND_ENTITY_VALIDATOR = new FlexSearchIdentifierValidator(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
            FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX, FlexSearchStringUtils.APP_FLEX_SYNTAX,
            FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
            FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX,
            FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX, FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX,
            FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX);

    /**
     * This narrow set is used once a specific site is chosen, so only applications can be
     * searched.
     */
    private final static FlexSearchIdentifierValidator APPLICATION_VALIDATOR = new FlexSearchIdentifierValidator(FlexSearchStringUtils.APP_FLEX_SYNTAX);

    private final static List<QueryParameterType<?>> REQUIRED_PARAMETERS = Arrays.asList(QueryParameterType.SITE, QueryParameterType.FLEX_SEARCH);

    private static ParameterValidationResult validateSiteAndFlexSearch(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> siteParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.SITE);
        QueryParameter<?, String> flexSearchParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.FLEX_SEARCH);
        // Without a flex search parameter there is nothing to check, so the request passes
        // whatever the site holds.
        if (flexSearchParameter != null) {
            if (shouldSupportEntityInFlexSearch(siteParameter)) {
                return APPLICATION_AND_ENTITY_VALIDATOR.validate(parameters);
            } else {
                return APPLICATION_VALIDATOR.validate(parameters);
            }
        }
        return ParameterValidationResult.validated(REQUIRED_PARAMETERS);
    }

    private static boolean shouldSupportEntityInFlexSearch(QueryParameter<?, String> siteParameter) {
        // A missing site parameter, or one whose validated value is null, counts like the
        // all-sites choice and allows entity identifiers. The string comparison is exact and
        // case-sensitive.
        if (siteParameter == null) {
            return true;
        }
        String siteName = siteParameter.getValidatedParameter();
        if (siteName == null || "All Sites (All Devices)".equals(siteName)) {
            return true;
        }
        return false;
    }

    public TopWanAppReportSiteAndFlexSearchValidator() {
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        return validateSiteAndFlexSearch(parameters);
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return REQUIRED_PARAMETERS;
    }

}
