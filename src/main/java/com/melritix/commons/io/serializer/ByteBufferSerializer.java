/*
 * Copies one ByteBuffer's contents unchanged into the output, with no prefix; the per-object size
 * is the source length, so builders are sized exactly, and reading returns the input through
 * toCompactImmutableByteBuffer with no length check.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public class ByteBufferSerializer extends AbstractSerializer<ByteBuffer> {

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    public int getSerializedSize(ByteBuffer buffer) {
        // Expects a non-null buffer; AbstractSerializer.toBytes rejects null before it asks for
        // the size.
        return buffer.length();
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, ByteBuffer object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.put(object);
    }

    @Override
    public ByteBuffer fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        return buffer.toCompactImmutableByteBuffer();
    }
}
