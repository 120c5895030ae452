/*
 * Asks each delegate resolver in list order and returns the first non-null lookup. It returns null
 * when every delegate returns null or the list is empty. Both resolve methods use the same
 * first-match loop and pass the second argument through without a null check.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Arrays;
import java.util.List;

/**
 * Resolve a site based on a chain of resolvers.
 */
public final class ChainedSiteResolver implements SiteResolver {
    private final List<SiteResolver> resolvers;

    public ChainedSiteResolver(SiteResolver... resolvers) {
        this(Arrays.asList(resolvers));
    }

    public ChainedSiteResolver(List<SiteResolver> resolvers) {
        ValidationUtils.checkNull(resolvers);
        // The list is stored through CollectionUtils.toImmutableList, so the chain's order is
        // fixed at construction.
        this.resolvers = CollectionUtils.toImmutableList(resolvers);
    }

    @Override
    public SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter) {
        ValidationUtils.checkNull(sourceAddress);

        // Delegate order sets precedence: an earlier resolver's answer hides any later one.
        for (SiteResolver resolver : resolvers) {
            SiteAddressLookup lookup = resolver.resolveSourceSite(sourceAddress, exporter);
            if (lookup != null) {
                return lookup;
            }
        }

        return null;
    }

    @Override
    public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {
        ValidationUtils.checkNull(destAddress);

        for (SiteResolver resolver : resolvers) {
            SiteAddressLookup lookup = resolver.resolveDestSite(destAddress, nextHopAddress);
            if (lookup != null) {
                return lookup;
            }
        }

        return null;
    }
}
