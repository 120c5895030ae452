package com.melritix.commons.io.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class supporting ByteBuffer implementations.
 */
final class ByteBufferImplUtils {

    /**
     * Reads length bytes from the input stream into the byte array at offset.
     *
     * @param src
     *        the stream to read from
     * @param dest
     *        the byte array to write to
     * @param offset
     *        the offset to begin writing in the byte array
     * @param length
     *        the number of bytes to read
     * @throws IOException
     *         if the stream ends prematurely or if an I/O error occurs
     */
    static void read(InputStream src, byte[] dest, int offset, int length) throws IOException {

        if (src == null) {
            throw new IllegalArgumentException("src is null");
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        // Out-of-range requests are refused before any byte is read. A negative length passes this
        // check, and the method then reads nothing.
        if ((offset < 0) || (offset + length > dest.length)) {
            throw new IndexOutOfBoundsException();
        }

        final int initialOffset = offset;
        final int initialLength = length;

        int count;
        // A single read may return fewer bytes than asked, so the loop continues until the count
        // is met or the stream returns -1.
        while ((length > 0) && ((count = src.read(dest, offset, length)) != -1)) {
            length -= count;
            offset += count;
        }

        // offset - initialOffset is the number of bytes actually read before the stream ended.
        if (length > 0) {
            throw new EOFException(
                    String.format("EOF after reading %,d of requested %,d bytes", offset - initialOffset,
                            initialLength));
        }
    }
}
