/*
 * Encodes an Integer as 4 bytes through putInt and decodes it with getInt at offset 0; null
 * arguments are rejected with IllegalArgumentException and an input of the wrong length with
 * SerializationException.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class IntegerSerializer extends AbstractSerializer<Integer> {

    @Override
    public int getSerializedSize() {
        return 4;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Integer object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putInt(object);
    }

    @Override
    public Integer fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // A 4-byte float encoding also passes this check, since only the length is tested.
        if (buffer.length() != 4) {
            throw new SerializationException("not an integer");
        }
        try {
            return buffer.getInt(0);
        }
        catch (Exception e) {
            // Any exception from getInt is wrapped with an empty message.
            throw new SerializationException("", e);
        }
    }
}
