/*
 * Validates SITE_A and SITE_B together by delegating each to its own SiteValidator, built without
 * the empty-site, 'All Sites' or unspecified-site shortcuts. SITE_A is checked first, and a
 * failure there is returned unchanged, so SITE_B is not examined. A new result reporting both
 * types is returned only when both pass.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SitePairValidator implements ParameterValidator {

    private final SiteValidator siteAValidator;
    private final SiteValidator siteBValidator;

    public SitePairValidator(UserDefinedEntityProperties entityProperties) {
        siteAValidator = new SiteValidator(entityProperties, false, false, QueryParameterType.SITE_A);
        siteBValidator = new SiteValidator(entityProperties, false, false, QueryParameterType.SITE_B);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {

        QueryParameter<?, String> siteParameterA = ParameterUtils.extractParameter(parameters, QueryParameterType.SITE_A);
        QueryParameter<?, String> siteParameterB = ParameterUtils.extractParameter(parameters, QueryParameterType.SITE_B);

        // Each delegate receives a one-element list, so it sees only its own parameter.
        ParameterValidationResult validSiteA = siteAValidator.validate(Collections.singletonList(siteParameterA));
        if (!validSiteA.isValid()) {
            return validSiteA;
        }

        ParameterValidationResult validSiteB = siteBValidator.validate(Collections.singletonList(siteParameterB));
        if (validSiteB.isValid()) {
            return ParameterValidationResult.validated(getRequiredParameters());
        }

        // This failure reports only SITE_B as validated, just as a SITE_A failure reports only
        // SITE_A.
        return validSiteB;
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Arrays.asList(QueryParameterType.SITE_A, QueryParameterType.SITE_B);
    }
}
