/*
 * Holds two non-null vertices as an unordered pair. Equality and hashing ignore which vertex came
 * first, so (a, b) and (b, a) act as the same key in hash-based collections. The hash is computed
 * on first use and then cached.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable pair of two vertices which are linked by a non-directed edge.
 */
@Immutable
public class NonDirectionalEdgeVertexPair<T> {

    private final T vertex1;
    private final T vertex2;

    /**
     * Zero means the hash is not yet computed. A pair whose real hash is zero is just recomputed
     * each time with the same result, because the fields are final.
     */
    private volatile int hashCode = 0;

    public NonDirectionalEdgeVertexPair(T vertex1, T vertex2) {
        ValidationUtils.checkNull(vertex1);
        ValidationUtils.checkNull(vertex2);
        this.vertex1 = vertex1;
        this.vertex2 = vertex2;
    }

    public T getVertex1() {
        return vertex1;
    }

    public T getVertex2() {
        return vertex2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because this compares classes, an instance of a subclass is never equal to a base-class
        // pair.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final NonDirectionalEdgeVertexPair<?> other = (NonDirectionalEdgeVertexPair<?>) obj;
        // Example: pair (x, y) equals pair (y, x) through the second, crossed comparison.
        return (getVertex1().equals(other.getVertex1()) &&
            getVertex2().equals(other.getVertex2())) ||
            (getVertex1().equals(other.getVertex2()) &&
                getVertex2().equals(other.getVertex1()));
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int hash = 3;
            // order-independent, so that swapped pairs which are equal hash alike
            hash = 97 * hash + Objects.hashCode(vertex1);
            // Worked: 97 * 3 = 291, so the result is 291 + hash(vertex1) + hash(vertex2), which is
            // the same after a swap.
            hash = hash + Objects.hashCode(vertex2);
            hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return "NonDirectionalEdgeVertexPair[vertex1=" + getVertex1() + ", vertex2=" + getVertex2() + "]";
    }
}
