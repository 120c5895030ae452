package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class ReplicateUserDefinedEntityPropertiesUtils {
    private ReplicateUserDefinedEntityPropertiesUtils() {
        // Utility class
    }

    /**
     * Creates a list of the {@link Site}s that need to be added based on a set of site tags present in the UDEPs and the existing sites.
     * 
     * All parameters are required, but they may be empty.
     *
     * @param siteTags
     *            The site tags to extract sites from
     * @param dataCenterSites
     *            The site entity tags that are considered data center sites
     * @param siteIpRangesProvider
     *            A function that that provides the IP ranges associated with a site tag, if there are any. Returned collection may be null or empty.
     * @param existingSites
     *            The list of existing sites to check for differences with
     * @return A list of sites that need to be added to the sites manager.
     */
    static List<Site> createNewOrUpdatedSites(Set<EntityTag> siteTags, Set<EntityTag> dataCenterSites,
            Function<EntityTag, Set<IpAddressRange>> siteIpRangesProvider, List<Site> existingSites) {
        ValidationUtils.checkNull(siteTags);
        ValidationUtils.checkNull(dataCenterSites);
        ValidationUtils.checkNull(siteIpRangesProvider);
        ValidationUtils.checkNull(existingSites);

        final List<Site> newOrUpdatedSites = new ArrayList<>();

        // No tags means nothing to add, even when existing sites are present.
        if (siteTags.isEmpty()) {
            return newOrUpdatedSites;
        }

        final Map<String, Site> nameToSiteMap = new HashMap<>();

        for (Site site : existingSites) {
            // A later site with the same name replaces an earlier one in this lookup.
            nameToSiteMap.put(site.getSiteName(), site);
        }

        for (EntityTag siteTag : siteTags) {
            final Site originalSite = nameToSiteMap.getOrDefault(siteTag.getName(), new Site(siteTag.getName()));
            final Site.Builder siteBuilder = originalSite.toBuilder();
            final Set<IpAddressRange> ipRangesFromTag = siteIpRangesProvider.apply(siteTag);

            // IP ranges are only ever added here, never removed. For example, existing {r1} with
            // tag ranges {r1, r2} gives {r1, r2}. A null or empty tag set leaves the ranges
            // unchanged.
            if (ipRangesFromTag != null && !ipRangesFromTag.isEmpty()) {
                // Get the set of the new IP ranges not in the existing set
                final Set<IpAddressRange> ipRanges = originalSite.getIpRanges();
                final Set<IpAddressRange> setDifference = CollectionUtils.setDifference(ipRangesFromTag, ipRanges);
                
                if (!setDifference.isEmpty()) {
                    // Create the combined list for the updated site
                    final Set<IpAddressRange> existingRangesAndNewRanges = new HashSet<>(ipRanges);
                    existingRangesAndNewRanges.addAll(setDifference);
                    
                    siteBuilder.withIpRanges(existingRangesAndNewRanges);
                }
            }

            // Mark as data center if the tag or the existing site says so
            final boolean isDataCenter = dataCenterSites.contains(siteTag);
            // The flag is never cleared here. It is true if the tag is a data center site or the
            // existing site already is one, and a null flag counts as false.
            siteBuilder.isDataCenter(isDataCenter || Optional.ofNullable(originalSite.getIsDataCenter()).orElse(false));

            final Site resolvedSite = siteBuilder.toSite();

            // The default site is always included; other sites only if they are new or have changed
            if ("default".equals(resolvedSite.getId()) || !originalSite.equals(resolvedSite)) {
                newOrUpdatedSites.add(resolvedSite);
            }
        }

        return newOrUpdatedSites;
    }
}
