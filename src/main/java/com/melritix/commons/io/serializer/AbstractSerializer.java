/*
 * Implements the one-argument toBytes for subclasses: it takes a size from
 * getSerializedSize(object), which defaults to the fixed size, builds a buffer of that capacity,
 * lets the subclass write into it, then freezes it.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;

public abstract class AbstractSerializer<T> implements Serializer<T> {

    private static final int DEFAULT_BUFFER_SIZE = 16;

    @Override
    public int getSerializedSize(T object) {
        return getSerializedSize();
    }

    @Override
    public ByteBuffer toBytes(T object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        int size = getSerializedSize(object);
        // Zero means the size is unknown, as for strings, so such values start with a 16-byte
        // builder, while an Integer gets exactly 4.
        if (size == 0) {
            size = DEFAULT_BUFFER_SIZE;
        }
        final ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(size);
        toBytes(buffer, object);
        return buffer.freeze();
    }
}
