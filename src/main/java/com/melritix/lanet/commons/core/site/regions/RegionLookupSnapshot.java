/*
 * Builds, once and from a collection of sites, an immutable list of every region those sites
 * reference along with their ancestors. It also builds a map from each region id to the sites
 * located in that region or beneath it. Both structures are fixed in the constructor and only read
 * afterwards, which lets one instance serve many threads. Sites without a region add nothing to
 * either structure.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.text.StringSearchUtils;
import com.melritix.lanet.commons.core.site.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public final class RegionLookupSnapshot implements RegionManager {
    private final ImmutableList<ImmutableLinkedRegion> regionNodes;
    private final ImmutableMap<UUID, ImmutableList<Site>> regionIdToAssociatedSites;

    public RegionLookupSnapshot() {
        this(Collections.emptyList());
    }

    public RegionLookupSnapshot(Collection<Site> sites) {
        checkNull(sites);
        // regionNodes takes the map's values, so its order follows HashMap iteration rather than
        // site order.
        this.regionNodes = toImmutableList(createMapFromSites(sites).values());
        regionIdToAssociatedSites = createRegionToSiteLookupMap(sites);
    }

    @Override
    public List<ImmutableLinkedRegion> getAllRegions() {
        return regionNodes;
    }

    @Override
    public List<ImmutableLinkedRegion> findRegions(String hint, Integer limit) {
        checkNull(hint);
        // limit may be null, but a non-null limit must be positive. Matching itself is left to
        // StringSearchUtils, keyed on each node's long name.
        if (limit != null && limit <= 0) {
            throw new IllegalArgumentException("Provided limit needs to be a value greater than 0");
        }
        return StringSearchUtils.search(regionNodes, (region) -> region.getRegion().getLongName(), hint, limit);
    }

    @Override
    public List<Site> getAssociatedSites(UUID regionId) throws NoSuchObjectException {
        checkNull(regionId);
        // Both structures are built from the same region ids, so every known region has a
        // non-empty entry. A missing key therefore means no site's chain contains that id, and the
        // method throws instead of returning an empty list.
        ImmutableList<Site> sites = regionIdToAssociatedSites.get(regionId);
        if (sites == null) {
            throw new NoSuchObjectException("Unable to find region for id " + regionId);
        }
        return sites;
    }

    private static Map<UUID, ImmutableLinkedRegion> createMapFromSites(Collection<Site> sites) {
        checkNull(sites);

        Map<UUID, ImmutableLinkedRegion> regionNodeMap = new HashMap<>();

        for (Site site : sites) {
            ImmutableLinkedRegion linkedRegion = site.getRegion();
            if (linkedRegion == null) {
                continue;
            }
            // The stack has the site's own region at the bottom and its root on top, so popping
            // visits parents before children. Each parent node is therefore already in the map
            // when its child is created. The first chain seen for an id wins: later sites reusing
            // that id link to the existing node, and the chains built here share parent instances.
            Stack<Region> regionStack = RegionUtils.createAncestorStack(linkedRegion, ImmutableLinkedRegion::getParent, ImmutableLinkedRegion::getRegion);
            Region parentRegion = null;

            while (!regionStack.isEmpty()) {
                Region poppedRegion = regionStack.pop();
                ImmutableLinkedRegion parentRegionNode = (parentRegion == null) ? null : regionNodeMap.get(parentRegion.getId());
                if (!regionNodeMap.containsKey(poppedRegion.getId())) {
                    ImmutableLinkedRegion regionNode = new ImmutableLinkedRegion(poppedRegion, parentRegionNode);
                    regionNodeMap.put(poppedRegion.getId(), regionNode);
                }
                parentRegion = poppedRegion;
            }
        }
        return regionNodeMap;
    }

    private static ImmutableMap<UUID, ImmutableList<Site>> createRegionToSiteLookupMap(Collection<Site> sites) {
        checkNull(sites);
        Map<UUID, List<Site>> regionIdToAssociatedSites = new HashMap<>();
        for (Site site : sites) {
            ImmutableLinkedRegion linkedRegion = site.getRegion();
            if (linkedRegion != null) {
                // Each site is also listed under every ancestor id. A site in LONDON under UK
                // under EUROPE appears under all three ids, and with a second site in PARIS under
                // FRANCE under EUROPE, the EUROPE entry holds both.
                Region region = linkedRegion.getRegion();
                // find region associated sites
                regionIdToAssociatedSites.computeIfAbsent(region.getId(), id -> new ArrayList<>()).add(site);
                // find parent regions associated sites
                for (ImmutableLinkedRegion linkedParent = linkedRegion.getParent(); linkedParent != null; linkedParent = linkedParent.getParent()) {
                    Region parentRegion = linkedParent.getRegion();
                    regionIdToAssociatedSites.computeIfAbsent(parentRegion.getId(), id -> new ArrayList<>()).add(site);
                }
            }
        }
        ImmutableMapBuilder<UUID, ImmutableList<Site>> immutableMapBuilder = new ImmutableMapBuilder<>(regionIdToAssociatedSites.size());
        for (Map.Entry<UUID, List<Site>> entry : regionIdToAssociatedSites.entrySet()) {
            immutableMapBuilder.put(entry.getKey(), toImmutableList(entry.getValue()));
        }
        return immutableMapBuilder.freeze();
    }
}
