/*
 * Encodes a Byte as a single byte via putByte and decodes it with getByte at offset 0; reading
 * requires a buffer of length exactly 1, and null arguments raise IllegalArgumentException.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class ByteSerializer extends AbstractSerializer<Byte> {

    @Override
    public int getSerializedSize() {
        return 1;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Byte object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putByte(object);
    }

    @Override
    public Byte fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // Checked first so an empty or longer buffer is rejected as SerializationException instead
        // of being read from its first byte.
        if (buffer.length() != 1) {
            throw new SerializationException("not a byte");
        }
        try {
            return buffer.getByte(0);
        }
        catch (Exception e) {
            throw new SerializationException("", e);
        }
    }
}
