/*
 * Works out which site names a flex search string selects, and maps each of those sites to its
 * device serials. The string is flattened into expression chains, and the site equals and
 * not-equals terms from every chain are pooled. Not-equals terms are expanded into all known site
 * tags minus the excluded ones. Each resulting site is then looked up either against the caller's
 * viewable serials or against every configured serial. A string that fails to parse produces an
 * empty map rather than an exception.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSearchSiteDeviceMappingResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager sdfConfigManager;

    public FlexSearchSiteDeviceMappingResolver(UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkAllNull(userDefinedEntityProperties, sdfConfigManager);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
    }

    /**
     * Returns a map of Site name to DeviceSerials for a flex search string.
     * @param flexSearchString the flex search string
     * @param viewableSerials only devices in this set will be included if site is matched, set to null or empty to get
     *                        all matching serials for site.
     * @return a map of Site name to DeviceSerials for a flex search string, never null.  If the flex search string does
     * not contain the Site flex property or is invalid then the returned map is empty.
     */
    public Map<String, Set<DeviceSerial>> resolveSiteNameToSerialSet(String flexSearchString, Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkNull(flexSearchString);

        Set<String> effectiveSelectedSiteNames = resolveEffectiveSitesFromFlexSearchString(flexSearchString);

        return resolveSiteNamesToSerialMap(effectiveSelectedSiteNames, viewableSerials);
    }

    private Set<String> resolveEffectiveSitesFromFlexSearchString(String flexSearchString) {
        ValidationUtils.checkNull(flexSearchString);

        List<FlexExpressionChain> flexExpressionChains;

        try {
            // A parse failure yields an empty site set, which makes the public method return an
            // empty map.
            flexExpressionChains = FlexSearchStringUtils.flattenFlexSearchString(flexSearchString);
        } catch (InvalidFlexExpressionException e) {
            LOGGER.warn("Invalid flex search", e);
            return new HashSet<>();
        }

        // Every site tag name is loaded up front, but it is only used to build the complement when
        // a not-equals term is present.
        Set<String> allSites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE).stream()
                .map(EntityTag::getName)
                .collect(Collectors.toSet());

        Set<String> equalToSites = new HashSet<>();
        Set<String> notEqualToSites = new HashSet<>();

        for (FlexExpressionChain flexExpressionChain : flexExpressionChains) {
            for (String expression : flexExpressionChain.getExpressions()) {
                // Expressions whose operator cannot be determined are skipped, so terms this
                // resolver cannot split never reach the segment check.
                FlexFilterOperator flexFilterOperator = FlexFilterOperator.determineOperator(expression);
                if (flexFilterOperator == null) {
                    continue;
                }

                String[] expressionSegments = FlexSearchStringUtils.getExpressionSegments(expression, flexFilterOperator);
                // Only terms whose first segment equals the site property syntax count, and terms
                // with fewer than two segments are dropped, so other properties in the same string
                // are ignored.
                if (expressionSegments.length < 2 || !expressionSegments[0].equals(FlexProperties.FlexPropertyType.SITE.getSyntax())) {
                    continue;
                }

                String siteName = expressionSegments[1];
                // Any operator other than equals or not-equals is ignored for site selection.
                switch (flexFilterOperator) {
                    case EQUALS:
                        equalToSites.add(siteName);
                        break;
                    case NOT_EQUALS:
                        notEqualToSites.add(siteName);
                        break;
                    default:
                        break;
                }
            }
        }

        // With sites A, B and C, the terms "site=A" and "site!=B" give {A} ∪ ({A,B,C} − {B}) =
        // {A,C}. Because terms from all chains are pooled, "site=B" together with "site!=B" yields
        // {B} ∪ {A,C}, which is all three sites.
        return notEqualToSites.isEmpty() ? equalToSites
                : CollectionUtils.setUnion(equalToSites, CollectionUtils.setDifference(allSites, notEqualToSites));
    }

    private Map<String, Set<DeviceSerial>> resolveSiteNamesToSerialMap(Set<String> siteNames, Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkNull(siteNames);

        ImmutableMapBuilder<String, Set<DeviceSerial>> siteNameToSerialsBuilder = new ImmutableMapBuilder<>();
        for (String siteName : siteNames) {
            Set<DeviceSerial> siteSerials;
            // A null or empty viewable set means no restriction, so every configured serial for
            // the site is returned instead.
            if (viewableSerials != null && !viewableSerials.isEmpty()) {
                siteSerials = SiteHelperUtils.getViewableDevicesForSite(siteName, userDefinedEntityProperties, sdfConfigManager, viewableSerials);
            } else {
                siteSerials = SiteHelperUtils.getAllConfiguredDeviceSerialsForSite(siteName, userDefinedEntityProperties, sdfConfigManager);
            }
            // Site names come from a set, so each site is put into the builder only once.
            siteNameToSerialsBuilder.put(siteName, siteSerials);
        }

        return siteNameToSerialsBuilder.freeze();
    }

}
