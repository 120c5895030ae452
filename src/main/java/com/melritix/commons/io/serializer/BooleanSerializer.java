/*
 * Encodes a Boolean as one byte through putBoolean and decodes it only from a buffer of exactly
 * that one byte; a null buffer or value is rejected with IllegalArgumentException.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class BooleanSerializer extends AbstractSerializer<Boolean> {

    @Override
    public int getSerializedSize() {
        return 1;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Boolean object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putBoolean(object);
    }

    @Override
    public Boolean fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // Checked before reading so an empty or longer buffer fails as SerializationException
        // instead of being read from its first byte.
        if (buffer.length() != 1) {
            throw new SerializationException("not a boolean");
        }
        try {
            return buffer.getBoolean(0);
        }
        catch (Exception e) {
            throw new SerializationException("", e);
        }
    }
}
