package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

/**
 * Tells how two InfoElements are related to each another.
 */
public class SrcDstRelationship<T> {

    /**
     * Both elements share the value type T, so a source and a destination of different value types
     * cannot be paired.
     */
    private final InfoElement<T> srcInfoElement;
    private final InfoElement<T> dstInfoElement;
    private final boolean hasAndRelationship;
    private final boolean hasBidirRelationship;

    /**
     * The bidir flag comes before the AND flag here and in the four-argument make. Both are
     * booleans, so swapping them still compiles.
     */
    private SrcDstRelationship(InfoElement<T> srcInfoElement, InfoElement<T> dstInfoElement, boolean hasBidirRelationship, boolean hasAndRelationship) {
        this.srcInfoElement = srcInfoElement;
        this.dstInfoElement = dstInfoElement;
        this.hasBidirRelationship = hasBidirRelationship;
        this.hasAndRelationship = hasAndRelationship;
    }

    /**
     * Creates a relationship that is not bidirectional.
     */
    public static <T> SrcDstRelationship<T> make(InfoElement<T> srcInfoElement, InfoElement<T> dstInfoElement, boolean hasAndRelationship) {
        // The bidir flag is always false in this overload.
        return new SrcDstRelationship<>(srcInfoElement, dstInfoElement, false, hasAndRelationship);
    }

    /**
     * To be used only if you've already created a bidir relationship somewhere else and don't want to have an extra
     * flag in your API to indicate bidir and unidir (e.g. using the src and dst flags).
     */
    public static <T> SrcDstRelationship<T> make(InfoElement<T> srcInfoElement, InfoElement<T> dstInfoElement, boolean hasBidirRelationship, boolean hasAndRelationship) {
        return new SrcDstRelationship<>(srcInfoElement, dstInfoElement, hasBidirRelationship, hasAndRelationship);
    }

    /**
     * Creates a relationship that is not bidirectional and has an AND relationship.
     */
    public static <T> SrcDstRelationship<T> make(InfoElement<T> srcInfoElement, InfoElement<T> dstInfoElement) {
        return make(srcInfoElement, dstInfoElement, true);
    }

    public InfoElement<T> getSrcInfoElement() {
        return srcInfoElement;
    }

    public InfoElement<T> getDstInfoElement() {
        return dstInfoElement;
    }

    public boolean hasAndRelationship() {
        return hasAndRelationship;
    }

    public boolean hasBidirRelationship() {
        return hasBidirRelationship;
    }

}
