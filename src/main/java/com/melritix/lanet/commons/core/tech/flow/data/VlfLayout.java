/*
 * Immutable description of a span: its total length plus a data region, given by offset and
 * length, that must fit inside it.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class VlfLayout implements Serializable {

    private final int length;
    private final int dataOffset;
    private final int dataLength;

    /**
     * Rules: length ≥ 1, 0 ≤ dataOffset ≤ length, dataLength ≥ 0 and dataOffset + dataLength ≤
     * length. Length 5, offset 1 and data length 4 passes, while data length 5 fails since 1 + 5 >
     * 5. An offset equal to length is allowed only with data length 0.
     */
    public VlfLayout(int length, int dataOffset, int dataLength) {
        if (length < 1) { throw new IllegalArgumentException("length must be greater than zero; was: " + length); }
        if (dataOffset < 0) { throw new IllegalArgumentException("dataOffset is negative; was: " + dataOffset); }
        if (dataOffset > length) { throw new IllegalArgumentException(String.format("dataOffset exceeds length: %s > %s", dataOffset, length)); }
        if (dataLength < 0) { throw new IllegalArgumentException("dataLength is negative; was: " + dataLength); }
        if (dataOffset+dataLength > length) { throw new IllegalArgumentException(String.format("dataOffset + dataLength > length (%s + %s > %s)", dataOffset, dataLength, length)); }
        this.length = length;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    public int getLength() {
        return length;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataLength() {
        return dataLength;
    }
}
