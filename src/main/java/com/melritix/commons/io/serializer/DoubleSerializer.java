/*
 * Encodes a Double as the 8 bytes written by putDouble and decodes it with getDouble at offset 0;
 * the fixed size of 8 lets AbstractSerializer allocate an exact 8-byte builder.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class DoubleSerializer extends AbstractSerializer<Double> {

    @Override
    public int getSerializedSize() {
        return 8;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Double object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putDouble(object);
    }

    @Override
    public Double fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // Any length other than 8, such as a 4-byte float buffer, is refused before reading.
        if (buffer.length() != 8) {
            throw new SerializationException("not a double");
        }
        try {
            return buffer.getDouble(0);
        }
        catch (Exception e) {
            // Wraps any read failure and keeps it as the cause.
            throw new SerializationException("", e);
        }
    }
}
