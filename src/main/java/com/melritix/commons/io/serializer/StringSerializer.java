/*
 * Encodes a String as its UTF-8 bytes with no length prefix or terminator and decodes the whole
 * buffer as UTF-8. The size is reported as 0, so AbstractSerializer starts each write with a
 * 16-byte builder.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

import java.nio.charset.Charset;

public final class StringSerializer extends AbstractSerializer<String> {

    private static final Charset UTF_CHARSET = Charset.forName("UTF-8");

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, String object) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        // For example "abc" gives 3 bytes and "é" gives 2.
        final byte[] data = object.getBytes(UTF_CHARSET);
        buffer.put(data);
    }

    @Override
    public String fromBytes(ByteBuffer buffer) throws SerializationException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        try {
            return new String(buffer.toByteArray(), UTF_CHARSET);
        }
        catch (Exception e) {
            // Any failure while decoding becomes a SerializationException that keeps the original
            // cause.
            throw new SerializationException("", e);
        }
    }
}
