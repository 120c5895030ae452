package com.melritix.commons.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Utility methods for {@link DataInput} handlers.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /**
     * Read a variable-length quantity (vlq) encoded as an unsigned int. Treat the high bit as a termination flag, and only use the lowermost 7 bits as data, 
     * but treat the resulting value as a 32-bit unsigned value.
     *
     * @param in The input data.
     * @return The decoded result.
     * @throws IOException If an I/O error occurs.
     */
    public static int readUnsignedVlqInt(DataInput in) throws IOException {
        return readUnsignedVlqInt(in, null);
    }

    /**
     * Read a variable-length quantity (vlq) encoded as an unsigned int. Treat the high bit as a termination flag, and only use the lowermost 7 bits 
     * as data, but treat the resulting value as a 32-bit unsigned value. Optionally return the number of bytes read if the output array is not empty.
     * @param in The input data.
     * @param lengthOut If not {@code null} and not empty, will be set to the number of bytes read.
     * @return The decoded result.
     * @throws IOException If an I/O error occurs.
     */
    public static int readUnsignedVlqInt(DataInput in, int[] lengthOut) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        int value = 0;
        boolean hasNextByte = true;
        int index = 0;
        while (hasNextByte) {
            // At most 10 bytes are accepted. Longer runs of continuation bits are treated as
            // malformed.
            if (index >= 10) {
                throw new IOException("variable-length quantity exceeds size of int data type; may be malformed");
            }

            // readByte returns a signed value, but the masks below work on negative values too.
            // Running out of input mid-number throws EOFException.
            int dataByte = in.readByte();
            // The first byte is the most significant group. The bytes 0x81 0x00 decode to (1 << 7)
            // | 0 = 128, with length 2. Only the low 32 bits of the shifted value are kept.
            value = (value << 7) | (dataByte & 0x7F);
            hasNextByte = (dataByte & 0x80) != 0;

            ++index;
        }

        if (lengthOut != null && lengthOut.length > 0) {
            // The count includes the final byte, which has its high bit clear.
            lengthOut[0] = index;
        }

        return value;
    }

    /**
     * Read a variable-length quantity (vlq) encoded as an unsigned long. Treat the high bit as a termination flag, and only use the lowermost 7 bits as data, 
     * but treat the resulting value as a 64-bit unsigned value.
     * @param in The input data.
     * @return The decoded result.
     * @throws IOException If an I/O error occurs.
     */
    public static long readUnsignedVlqLong(DataInput in) throws IOException {
        return readUnsignedVlqLong(in, null);
    }

    /**
     * Read a variable-length quantity (vlq) encoded as an unsigned long. Treat the high bit as a termination flag, and only use the lowermost 7 bits as data, 
     * but treat the resulting value as a 64-bit unsigned value.
     * Optionally return the number of bytes read if the output array is not empty.
     *
     * @param in The input data.
     * @param lengthOut If not {@code null} and not empty, will be set to the number of bytes read.
     * @return The decoded result.
     * @throws IOException If an I/O error occurs.
     */
    public static long readUnsignedVlqLong(DataInput in, int[] lengthOut) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        long value = 0;
        boolean hasNextByte = true;
        int index = 0;
        while (hasNextByte) {
            // 64 bits need 10 groups of 7 bits, so 10 bytes is the limit.
            if (index >= 10) {
                throw new IOException("variable-length quantity exceeds size of long data type; may be malformed");
            }

            int dataByte = in.readByte();
            // The upper 6 bits of the first byte of a 10-byte encoding are shifted out of the
            // long.
            value = (value << 7) | (dataByte & 0x7F);
            hasNextByte = (dataByte & 0x80) != 0;

            ++index;
        }

        if (lengthOut != null && lengthOut.length > 0) {
            lengthOut[0] = index;
        }

        return value;
    }

}
