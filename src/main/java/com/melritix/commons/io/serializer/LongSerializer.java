/*
 * Encodes a Long as 8 bytes through putLong and decodes it with getLong from offset 0, reporting a
 * fixed size of 8 so writes use an exact builder.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class LongSerializer extends AbstractSerializer<Long> {

    @Override
    public int getSerializedSize() {
        return 8;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Long object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putLong(object);
    }

    @Override
    public Long fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // Only the length is checked, so an 8-byte double encoding is also accepted and read as a
        // long.
        if (buffer.length() != 8) {
            throw new SerializationException("not a long");
        }
        try {
            return buffer.getLong(0);
        }
        catch (Exception e) {
            throw new SerializationException("", e);
        }
    }
}
