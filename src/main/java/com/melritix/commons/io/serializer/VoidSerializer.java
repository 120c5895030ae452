package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

/**
 * Void is encoded as zero bytes. The read side accepts only an empty buffer and returns null,
 * the only Void value.
 */
public final class VoidSerializer extends AbstractSerializer<Void> {

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Void object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object != null) {
            throw new IllegalArgumentException("object is not null");
        }
    }

    @Override
    public Void fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        // A non-empty buffer gets SerializationException. An empty one yields null,
        // because no Void instance exists.
        if (buffer.length() != 0) {
            throw new SerializationException("not a unit");
        }
        return null;
    }
}
