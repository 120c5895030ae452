/*
 * Implements RegionManager with no data: every method returns an empty immutable list for any
 * argument, null included, and getAssociatedSites never throws NoSuchObjectException.
 */
package com.melritix.lanet.commons.core.site.regions;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.site.Site;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NoopRegionManagerImpl implements RegionManager {
    @Override
    public List<ImmutableLinkedRegion> getAllRegions() {
        return Collections.emptyList();
    }

    @Override
    public List<ImmutableLinkedRegion> findRegions(String hint, Integer limit) {
        return Collections.emptyList();
    }

    @Override
    public List<Site> getAssociatedSites(UUID regionId) throws NoSuchObjectException {
        return Collections.emptyList();
    }
}
