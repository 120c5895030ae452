/*
 * Change operation that carries a batch of site updates in one object: IP ranges keyed by site
 * tag, the set of data-center site tags, and the names of removed sites. It spans several sites at
 * once, so getEntityId returns null and consumers read the three collections instead of a single
 * entity id.
 */
package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import net.jcip.annotations.Immutable;

@Immutable
public class SiteStateChangeOp implements UserDefinedEntityPropertyChangeOp {
    // Carry IP ranges for the Site(s)
    private final ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap;
    // Carry the data center site(s) set
    private final ImmutableSet<EntityTag> dataCenterSites;
    // Carry names of the removed Site(s)
    private final ImmutableSet<String> removedSites;

    /**
     * Each collection goes through checkNull before being stored; pass an empty collection for a
     * part with no changes. The references are kept as given, without copying.
     */
    public SiteStateChangeOp(
            final ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap,
            final ImmutableSet<EntityTag> dataCenterSites,
            final ImmutableSet<String> removedSites) {
        checkNull(siteToIpMap);
        checkNull(dataCenterSites);
        checkNull(removedSites);

        this.siteToIpMap = siteToIpMap;
        this.dataCenterSites = dataCenterSites;
        this.removedSites = removedSites;
    }

    public ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> getSiteToIpMap() {
        return siteToIpMap;
    }

    public ImmutableSet<EntityTag> getDataCenterSites() {
        return dataCenterSites;
    }

    public ImmutableSet<String> getRemovedSites() {
        return removedSites;
    }

    @Override
    /*
     * This operation works on several entities (sites)
     * So no Id needed here
     */
    public EntityId getEntityId() {
        return null;
    }

}
