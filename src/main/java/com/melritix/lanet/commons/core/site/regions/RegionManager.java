package com.melritix.lanet.commons.core.site.regions;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.site.Site;

import java.util.List;
import java.util.UUID;

/**
 * Implementations here: a snapshot built from sites, a wrapper that swaps such snapshots, and a
 * no-op.
 */
public interface RegionManager {
    List<ImmutableLinkedRegion> getAllRegions();

    /**
     * Find all regions matching the provided search string.
     * Limits the number of returned values to the specified value.
     */
    List<ImmutableLinkedRegion> findRegions(String hint, Integer limit);

    /**
     * Finds the sites associated to a given region and all of its descendant regions.
     */
    List<Site> getAssociatedSites(UUID regionId) throws NoSuchObjectException;
}
