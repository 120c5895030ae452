/*
 * Pairs a node path with a band as one immutable value and rejects null for either part, so
 * hashCode, equals and toString use both fields without null checks. Two instances are equal only
 * when both parts are equal by their own equals, which lets them serve as map keys.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.Path;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An immutable composition of node path and band.
 */
@Immutable
public final class BandPath<N, B> implements Serializable {

    private final Path<N> nodePath;
    private final B band;

    public BandPath(Path<N> nodePath, B band) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        if (band == null) {
            throw new IllegalArgumentException("band is null");
        }
        this.nodePath = nodePath;
        this.band = band;
    }

    public Path<N> getNodePath() {
        return nodePath;
    }

    public B getBand() {
        return band;
    }

    @Override
    public int hashCode() {
        // XOR of both hashes; equal instances have equal parts and so equal hashes.
        return nodePath.hashCode() ^ band.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof BandPath<?, ?>)) {
            return false;
        } else {
            final BandPath<?, ?> bp = (BandPath<?, ?>) o;
            return nodePath.equals(bp.nodePath) && band.equals(bp.band);
        }
    }

    @Override
    public String toString() {
        return "BandPath[" + "nodePath=" + nodePath + ",band=" + band + "]";
    }
}
