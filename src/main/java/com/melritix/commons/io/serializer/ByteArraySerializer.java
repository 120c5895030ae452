/*
 * Writes a byte array's bytes as they are, with no length prefix, and reads back the whole buffer
 * as an array; the fixed size is 0 (unknown), and the per-object size is the array length, so
 * AbstractSerializer sizes the builder exactly.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public class ByteArraySerializer extends AbstractSerializer<byte[]> {

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    public int getSerializedSize(byte[] object) {
        // Expects a non-null array; AbstractSerializer.toBytes rejects null before it asks for the
        // size.
        return object.length;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, byte[] object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        buffer.put(object);
    }

    @Override
    public byte[] fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // There is no length check, so every byte of the buffer is returned.
        return buffer.toByteArray();
    }
}
