/*
 * Encodes Unit as zero bytes: writing only checks its arguments and puts nothing in the buffer,
 * and reading accepts only an empty buffer and returns Unit.unit().
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.lang.Unit;

public final class UnitSerializer extends AbstractSerializer<Unit> {

    @Override
    public int getSerializedSize() {
        // Zero is the exact size here, though AbstractSerializer treats it as unknown and still
        // allocates 16 bytes.
        return 0;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, Unit object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
    }

    @Override
    public Unit fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (buffer.length() != 0) {
            throw new SerializationException("not a unit");
        }
        return Unit.unit();
    }
}
