package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents the various fields contained within a Layer 2 segment identifier: a 24-bit segment id and an
 * identifier for the encapsulation method used.
 */
@Immutable
public class ParsedLayer2SegmentIdField {
    private final byte encapsulationType;
    private final int segmentIdentifier;

    /**
     * encapsulationType is stored as given and is not checked against
     * Layer2OverlayNetworkEncapsulationTypes.
     */
    public ParsedLayer2SegmentIdField(byte encapsulationType, int segmentIdentifier) {
        this.encapsulationType = encapsulationType;
        // For example, 0x01ABCDEF stores 0xABCDEF, and -1 stores 0xFFFFFF (16777215).
        this.segmentIdentifier = (0xFFFFFF & segmentIdentifier);  // Keep only the lower 24 bits (the segment id)
    }

    public byte getEncapsulationType() {
        return encapsulationType;
    }

    public int getSegmentIdentifier() {
        return segmentIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParsedLayer2SegmentIdField that = (ParsedLayer2SegmentIdField) o;
        return encapsulationType == that.encapsulationType && segmentIdentifier == that.segmentIdentifier;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances hash equally.
        return Objects.hash(encapsulationType, segmentIdentifier);
    }
}
