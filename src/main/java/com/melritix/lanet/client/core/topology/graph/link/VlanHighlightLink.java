package com.melritix.lanet.client.core.topology.graph.link;

import net.jcip.annotations.Immutable;

/**
 * Used to indicate one element, or range of elements contain a specific VLAN.
 *
 * @param <T> Identifier for one end of the highlight.
 * @param <U> Identifier for the other end of the highlight.
 */
@Immutable
public class VlanHighlightLink<T extends Comparable<T>, U extends Comparable<U>>
        extends AbstractVaryingThicknessTopologyLink<T, U> {

    public static float DEFAULT_THICKNESS = 14.0f;

    /**
     * Cached lazily, with 0 meaning "not yet computed". Threads that race here compute the same
     * value.
     */
    private volatile int hashCode = 0;

    /**
     * Uses DEFAULT_THICKNESS, 14 pixels.
     */
    public VlanHighlightLink(T endPoint1, U endPoint2) {
        super(endPoint1, endPoint2, DEFAULT_THICKNESS);
    }

    public VlanHighlightLink(T endPoint1, U endPoint2, float thickness) {
        super(endPoint1, endPoint2, thickness);
    }

    @Override
    public String toString() {
        return "VlanHighlightLink["
                + "End Point 1: " + getEndPoint1()
                + " End Point 2: " + getEndPoint2()
                + " Thickness: " + getThickness() + "px"
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Endpoints are compared in order, so (a, b) and (b, a) are different links.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        final VlanHighlightLink other = (VlanHighlightLink) obj;

        // No need to take thickness into account, since we only want to highlight each connection once.

        return getEndPoint1().equals(other.getEndPoint1()) && getEndPoint2().equals(other.getEndPoint2());
    }

    /**
     * Hashes only the two endpoints, matching equals.
     */
    private int generateHashCode() {
        int hash = 7;
        hash = 47 * hash + (getEndPoint1() != null ? getEndPoint1().hashCode() : 0);
        hash = 47 * hash + (getEndPoint2() != null ? getEndPoint2().hashCode() : 0);

        return hash;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            // No need to take thickness into account, since we only want to highlight each connection once.
            hashCode = generateHashCode();
        }

        return hashCode;
    }
}
