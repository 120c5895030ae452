/*
 * Holds the raw bytes of a list element. The constructor puts the given array into an
 * ImmutableByteBufferBuilder and freezes it, and getByteBuffer hands back that frozen buffer
 * through the general ByteBuffer type.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;

import net.jcip.annotations.Immutable;

/**
 * IPFIX information element representing a basic list.
 */
@Immutable
public class BasicList {

    private final ImmutableByteBuffer byteBuffer;

    public BasicList(byte[] byteArray) {
        ImmutableByteBufferBuilder bufferBuilder = new ImmutableByteBufferBuilder();
        bufferBuilder.put(byteArray);
        byteBuffer = bufferBuilder.freeze();
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
}
