/*
 * Checks that one site parameter, of a type from SUPPORTED_TYPES, names a known site, with
 * optional shortcuts for an 'All Sites' request and for the unspecified site. A missing or
 * syntactically invalid parameter fails first. A non-empty name is then tried against the enabled
 * shortcuts before being looked up among the SITE tags of the entity properties. A null or empty
 * name is treated as an implied 'All Sites' and passes only when that is allowed.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SiteValidator implements ParameterValidator {

    private static final Set<QueryParameterType<String>> SUPPORTED_TYPES = CollectionUtils.toImmutableSet(
            QueryParameterType.SITE,
            QueryParameterType.SRC_SITE,
            QueryParameterType.DST_SITE,
            QueryParameterType.SITE_A,
            QueryParameterType.SITE_B
    );

    private final UserDefinedEntityProperties entityProperties;
    /**
     * Set from the constructor's allowEmptySite argument; it governs both the literal 'All Sites
     * (All Devices)' value and a null or empty site.
     */
    private final boolean allowAllSites;
    private final boolean allowUnspecifiedSite;
    private final QueryParameterType<String> type;

    /**
     * Validates the plain SITE type with the unspecified-site shortcut enabled.
     */
    public SiteValidator(UserDefinedEntityProperties entityProperties, boolean allowEmptySite) {
        this(entityProperties, allowEmptySite, true, QueryParameterType.SITE);
    }

    public SiteValidator(UserDefinedEntityProperties entityProperties,
                         boolean allowEmptySite,
                         boolean allowUnspecifiedSite,
                         QueryParameterType<String> type) {

        ValidationUtils.checkAllNull(entityProperties, type);

        if (!SUPPORTED_TYPES.contains(type)) {
            throw new IllegalArgumentException(type + " is not a valid parameter type for Site Validation.");
        }

        this.type = type;
        this.entityProperties = entityProperties;
        this.allowAllSites = allowEmptySite;
        this.allowUnspecifiedSite = allowUnspecifiedSite;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {

        QueryParameter<?, String> siteParameter = ParameterUtils.extractParameter(parameters, type);

        if (siteParameter == null || !siteParameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        String site = siteParameter.getValidatedParameter();
        // Only the exact empty string counts as empty here; a name made of spaces goes on to the
        // shortcuts and the tag lookup.
        if (site != null && !site.equals("")) {

            // Both shortcuts ignore case; if neither applies, even these names fall through to the
            // tag lookup.
            if (allowAllSites && "All Sites (All Devices)".equalsIgnoreCase(site)) {
                return ParameterValidationResult.validated(getRequiredParameters());
            } else if (allowUnspecifiedSite && SiteConstants.UNSPECIFIED_SITE.getSiteName().equalsIgnoreCase(site)) {
                return ParameterValidationResult.validated(getRequiredParameters());
            }

            final Set<EntityTag> allSites = entityProperties.getAllTags(EntityTag.EntityTagType.SITE);
            final EntityTag siteToSearch = EntityTag.newSiteInstance(site);

            return allSites.contains(siteToSearch)
                    ? ParameterValidationResult.validated(getRequiredParameters())
                    : ParameterValidationResult.failed(getRequiredParameters(), site + " is not supported");
        }

        // Example: with allowEmptySite false, site '' gives the failure below; with allowEmptySite
        // true, it gives a valid result without any lookup.
        return allowAllSites
                ? ParameterValidationResult.validated(getRequiredParameters())
                : ParameterValidationResult.failed(getRequiredParameters(), "Implied 'All Sites' is not supported");
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(type);
    }
}
