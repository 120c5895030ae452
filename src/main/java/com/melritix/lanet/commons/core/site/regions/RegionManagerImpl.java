/*
 * Serves RegionManager queries from a snapshot that initializeFromSites replaces as a whole. Until
 * the first call the snapshot is empty, so queries return empty lists and getAssociatedSites
 * throws for any id.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.site.Site;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class RegionManagerImpl implements RegionManager {
    /**
     * volatile makes a newly built snapshot visible to other threads. Each query reads the field
     * once, so it works on a single consistent snapshot even during a replacement.
     */
    private volatile RegionLookupSnapshot regionLookupSnapshot = new RegionLookupSnapshot();

    @Override
    public List<ImmutableLinkedRegion> getAllRegions() {
        return regionLookupSnapshot.getAllRegions();
    }

    @Override
    public List<ImmutableLinkedRegion> findRegions(String hint, Integer limit) {
        checkNull(hint);
        if (limit != null && limit <= 0) {
            throw new IllegalArgumentException("Provided limit needs to be a value greater than 0");
        }

        return regionLookupSnapshot.findRegions(hint, limit);
    }

    @Override
    public List<Site> getAssociatedSites(UUID regionId) throws NoSuchObjectException {
        checkNull(regionId);
        return regionLookupSnapshot.getAssociatedSites(regionId);
    }

    public void initializeFromSites(Collection<Site> sites) {
        checkNull(sites);

        // The new snapshot is fully built before this single assignment, so readers see either the
        // old one or the new one, never a partial state.
        regionLookupSnapshot = new RegionLookupSnapshot(sites);
    }
}
