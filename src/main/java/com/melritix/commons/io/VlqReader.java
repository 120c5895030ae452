package com.melritix.commons.io;

import com.melritix.commons.util.ValidationUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds no state, so one instance can serve several threads as long as each uses its own stream.
 */
@ThreadSafe
public class VlqReader {
    /**
     * Reads a 32-bit (4-byte) signed integer encoded in VLQ format from the
     * given {@code in}.
     * <p>
     * Values are stored as big-endian base 128 (or 64) where each of the base
     * 128 digits is stored as 8 (7) bits, most significant digit first.
     * Specifically, the most significant bit of each byte is clear if this is
     * the last byte of a multi byte VLQ integer and set if there is another
     * byte to follow. For the first byte the next most significant bit is the
     * sign.
     *
     * @param in {@link InputStream} to read from, may not be {@code null}
     * @return The 32-bit (4-byte) signed value.
     * @throws IOException if an exception occurs
     */
    public int readVlqInt(InputStream in) throws IOException {
        ValidationUtils.checkNull(in);

        // read bytes up to high byte with high bit not-set
        int value = 0;
        boolean hasNextByte = true;
        boolean negative = false;
        int index = 0;

        while (hasNextByte) {
            // reject encodings longer than the value type allows
            if (index >= 5) {
                throw new IOException();
            }

            int dataByte = in.read();
            if (dataByte == -1) {
                // Thrown when the stream ends before or within a value.
                throw new EOFException();
            }

            if (index == 0) {
                // First byte: bit 7 is continuation, bit 6 the sign, and the low 6 bits are data.
                negative = (dataByte & 0x40) != 0;
                value = (value << 6) | (dataByte & 0x3F);
            } else {
                value = (value << 7) | (dataByte & 0x7F);
            }

            // The value ends at the first byte with bit 7 clear.
            hasNextByte = (dataByte & 0x80) != 0;
            index++;
        }

        if (negative) {
            // Negatives are stored as the ones' complement of the data bits: 0x40 gives ~0 = -1,
            // 0x41 gives ~1 = -2, 0x05 gives 5, and 0x81 0x00 gives 128.
            value = ~value;
        }

        return value;
    }

    /**
     * Reads an unsigned 32-bit (4-byte) integer encoded in VLQ format from the
     * given {@code in}.
     * <p>
     * Values are stored as big-endian base 128 (or 64) where each of the base
     * 128 digits is stored as 8 (7) bits, most significant digit first.
     * Specifically, the most significant bit of each byte is clear if this is
     * the last byte of a multi byte VLQ integer and set if there is another
     * byte to follow.
     *
     * @param in {@link InputStream} to read from, may not be {@code null}
     * @return The 32-bit (4-byte) unsigned value.
     * @throws IOException if an exception occurs
     */
    public int readUnsignedVlqInt(InputStream in) throws IOException {
        ValidationUtils.checkNull(in);

        // read bytes up to high byte with high bit not-set
        int value = 0;
        boolean hasNextByte = true;
        int index = 0;

        while (hasNextByte) {
            // reject encodings longer than the value type allows
            if (index >= 5) {
                throw new IOException();
            }

            int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }

            // Every byte carries 7 data bits: 0x7F gives 127 and 0x81 0x00 gives 128.
            value = (value << 7) | (dataByte & 0x7F);

            hasNextByte = (dataByte & 0x80) != 0;
            index++;
        }

        return value;
    }

    /**
     * Reads a 64-bit (8-byte) signed integer encoded in VLQ format from the
     * given {@code in}.
     * <p>
     * Values are stored as big-endian base 128 (or 64) where each of the base
     * 128 digits is stored as 8 (7) bits, most significant digit first.
     * Specifically, the most significant bit of each byte is clear if this is
     * the last byte of a multi byte VLQ integer and set if there is another
     * byte to follow. For the first byte the next most significant bit is the
     * sign.
     *
     * @param in {@link InputStream} to read from, may not be {@code null}
     * @return The 64-bit (8-byte) signed value.
     * @throws IOException if an exception occurs
     */
    public long readVlqLong(InputStream in) throws IOException {
        ValidationUtils.checkNull(in);

        // read bytes up to high byte with high bit not-set
        long value = 0;
        boolean hasNextByte = true;
        boolean negative = false;
        int index = 0;

        while (hasNextByte) {
            // reject encodings longer than the value type allows
            if (index >= 10) {
                throw new IOException();
            }

            int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }

            if (index == 0) {
                negative = (dataByte & 0x40) != 0;
                // Same layout as readVlqInt: bit 6 of the first byte is the sign, and a negative
                // result is the complement of the data bits.
                value = (value << 6) | (dataByte & 0x3F);
            } else {
                value = (value << 7) | (dataByte & 0x7F);
            }

            hasNextByte = (dataByte & 0x80) != 0;
            index++;
        }

        if (negative) {
            value = ~value;
        }

        return value;
    }

    /**
     * Reads an unsigned 64-bit (8-byte) integer encoded in VLQ format from the
     * given {@code in}.
     * <p>
     * Values are stored as big-endian base 128 (or 64) where each of the base
     * 128 digits is stored as 8 (7) bits, most significant digit first.
     * Specifically, the most significant bit of each byte is clear if this is
     * the last byte of a multi byte VLQ integer and set if there is another
     * byte to follow.
     *
     * @param in {@link InputStream} to read from, may not be {@code null}
     * @return The 64-bit (8-byte) unsigned value.
     * @throws IOException if an exception occurs
     */
    public long readUnsignedVlqLong(InputStream in) throws IOException {
        ValidationUtils.checkNull(in);

        // read bytes up to high byte with high bit not-set
        long value = 0;
        boolean hasNextByte = true;
        int index = 0;

        while (hasNextByte) {
            // reject encodings longer than the value type allows
            if (index >= 10) {
                throw new IOException();
            }

            int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }

            value = (value << 7) | (dataByte & 0x7F);

            hasNextByte = (dataByte & 0x80) != 0;
            index++;
        }

        return value;
    }
}
