/*
 * Pairs a Region with an optional parent node, forming a chain from a region up to its root, where
 * a null parent marks the root. Fields never change after construction, so several chains can
 * share common ancestor nodes.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutableLinkedRegion implements Serializable {
    private final Region region;
    private final ImmutableLinkedRegion parent;

    /**
     * The region goes through checkNull, while parent is left unchecked, since null is how a root
     * is expressed.
     */
    public ImmutableLinkedRegion(Region region, ImmutableLinkedRegion parent) {
        checkNull(region);

        this.region = region;
        this.parent = parent;
    }

    public Region getRegion() {
        return region;
    }

    public ImmutableLinkedRegion getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        // Equality recurses through parent, so two nodes are equal only when their regions, ids
        // included, match at every level up to the root.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImmutableLinkedRegion that = (ImmutableLinkedRegion) o;
        return Objects.equals(region, that.region) &&
                Objects.equals(parent, that.parent);
    }

    @Override
    public int hashCode() {

        return Objects.hash(region, parent);
    }

    @Override
    public String toString() {
        return "ImmutableLinkedRegion{" +
                "region=" + region +
                ", parent=" + parent +
                '}';
    }
}
