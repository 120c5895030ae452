/*
 * Keeps a growing list of region chains and resolves requested chains against it, reusing a
 * matching stored node or appending new ones. Matching ignores region ids: a stored node matches
 * when type, long name and short name agree at each level the request describes. When nothing
 * matches, the missing part of the chain is built root-first on top of the deepest ancestor
 * already stored, with freshly generated ids. The list is a plain unsynchronized ArrayList.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class MutableRegionManager {
    private final List<ImmutableLinkedRegion> regionNodes = new ArrayList<>();

    public MutableRegionManager() {
        this(Collections.emptyList());
    }

    /**
     * The given nodes are copied in iteration order, and that order decides which match get
     * returns first when several qualify.
     */
    public MutableRegionManager(Collection<ImmutableLinkedRegion> regionNodes) {
        checkNull(regionNodes);

        this.regionNodes.addAll(regionNodes);
    }

    public ImmutableLinkedRegion getOrCreate(ImmutableLinkedRegion request) {
        checkNull(request);

        ImmutableLinkedRegion regionNode = get(request);
        if (regionNode != null) {
            return regionNode;
        }

        return createRequestedRegion(request);
    }

    /**
     * Returns the first stored node, in list order, that matches the request by fields and
     * ancestors, or null. A request with fewer levels than a stored chain still matches, because
     * the comparison stops at the request's root.
     */
    ImmutableLinkedRegion get(ImmutableLinkedRegion request) {
        checkNull(request);

        List<ImmutableLinkedRegion> potentialMatches = findPotentialMatches(request);

        for (ImmutableLinkedRegion potentialMatch : potentialMatches) {
            if (isContainedMatch(request, potentialMatch)) {
                return potentialMatch;
            }
        }

        return null;
    }

    private ImmutableLinkedRegion createRequestedRegion(ImmutableLinkedRegion request) {
        checkNull(request);

        List<ImmutableLinkedRegion> nodesToCreate = new ArrayList<>();
        ImmutableLinkedRegion existingNode = null;

        // Walks up the request's ancestors until one is already stored, inserting each missing one
        // at the front so the list ends up root-first. Example: for the request LONDON → UK →
        // EUROPE with only EUROPE stored, UK is added, the walk stops at the stored EUROPE, and
        // LONDON is appended, giving [UK, LONDON].
        ImmutableLinkedRegion parent = request.getParent();

        while (parent != null) {
            final ImmutableLinkedRegion regionNode = get(parent);

            if (regionNode != null) {
                existingNode = regionNode;
                break;
            } else {
                nodesToCreate.add(0, parent);
            }

            parent = parent.getParent();
        }

        nodesToCreate.add(request);

        ImmutableLinkedRegion previousCreatedNode = existingNode;
        for (ImmutableLinkedRegion regionNode : nodesToCreate) {
            final Region requestedRegion = regionNode.getRegion();
            // Each new node gets a random UUID and copies the names and type, so the request's own
            // ids are never kept. Its parent is the node made one step earlier; for the first node
            // it is the found ancestor, or null if none was found.
            final Region region = new Region(UUID.randomUUID(), requestedRegion.getLongName(), requestedRegion.getShortName(), requestedRegion.getType());
            final ImmutableLinkedRegion node = new ImmutableLinkedRegion(region, previousCreatedNode);
            previousCreatedNode = node;
            regionNodes.add(node);
        }

        return previousCreatedNode;
    }

    private List<ImmutableLinkedRegion> findPotentialMatches(ImmutableLinkedRegion requestRegion) {
        checkNull(requestRegion);

        return regionNodes.stream().filter(node -> isPotentialMatch(node, requestRegion)).collect(Collectors.toList());
    }

    private static boolean isPotentialMatch(ImmutableLinkedRegion node1, ImmutableLinkedRegion node2) {
        checkNull(node1);
        checkNull(node2);

        Region region1 = node1.getRegion();
        Region region2 = node2.getRegion();

        return (Objects.equals(region1.getType(), region2.getType()))
                && (Objects.equals(region1.getLongName(), region2.getLongName()))
                && (Objects.equals(region1.getShortName(), region2.getShortName()));
    }

    private static boolean isContainedMatch(ImmutableLinkedRegion test, ImmutableLinkedRegion existing) {
        checkNull(test);
        checkNull(existing);

        if (!isPotentialMatch(test, existing)) {
            return false;
        }

        final ImmutableLinkedRegion parent = test.getParent();

        // A request without a parent matches at any depth of the stored chain. A request with a
        // parent needs a stored parent to recurse into.
        if (parent == null) {
            return true;
        } else {
            if (existing.getParent() == null) {
                return false;
            } else {
                return isContainedMatch(test.getParent(), existing.getParent());
            }
        }
    }
}
