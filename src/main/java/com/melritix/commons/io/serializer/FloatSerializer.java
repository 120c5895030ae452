/*
 * Encodes a Float as the 4 bytes written by putFloat and reads it back with getFloat at offset 0;
 * the fixed size of 4 gives an exactly sized builder on write.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public final class FloatSerializer extends AbstractSerializer<Float> {

    @Override
    public int getSerializedSize() {
        return 4;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Float object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.putFloat(object);
    }

    @Override
    public Float fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // The length must be exactly 4, so an 8-byte double buffer is refused as
        // SerializationException before any read.
        if (buffer.length() != 4) {
            throw new SerializationException("not a float");
        }
        try {
            return buffer.getFloat(0);
        }
        catch (Exception e) {
            // Keeps the read failure as the cause.
            throw new SerializationException("", e);
        }
    }
}
