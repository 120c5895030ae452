package com.melritix.commons.io.buffer.util;

import com.melritix.commons.io.NullOutputStream;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

/**
 * Provides miscellaneous {@link ByteBuffer} utility methods.
 */
public final class BufferUtils
{
    /* -------------------- constructors -------------------- */

    private BufferUtils()
    {
    }

    /* -------------------- public methods -------------------- */

    /**
     * Calculates the checksum for a {@link ByteBuffer}, given a concrete
     * {@link Checksum} implementation.
     * 
     * @param buffer
     *            the buffer
     * @param checksum
     *            the concrete {@link Checksum} implementation
     */
    public static long checksum(ByteBuffer buffer, Checksum checksum)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        } else if (checksum == null) {
            throw new IllegalArgumentException("checksum is null");
        }

        try {
            // CheckedOutputStream updates the checksum with every byte written through it, so the
            // wrapped stream only has to accept and drop the bytes.
            final CheckedOutputStream cout = new CheckedOutputStream(new NullOutputStream(), checksum);
            final DataOutputStream dout = new DataOutputStream(cout);

            buffer.writeTo(dout);
            // Flush so that every byte written through the DataOutputStream has reached the
            // checksum before its value is read.
            dout.flush();
            // The Checksum is not reset here, so a fresh instance gives the value for this buffer
            // alone, while a reused one carries its earlier state.
            return cout.getChecksum().getValue();
        } catch (IOException ioe) {
            // shouldn't happen
            throw new RuntimeException("unexpected exception", ioe);
        }
    }

    /**
     * Calculates the Adler-32 checksum for a {@link ByteBuffer}.
     * 
     * @param buffer
     *            the buffer from which to calculate the checksum
     * @return the checksum
     * @throws IllegalArgumentException
     *             if {@code buffer} is {@code null}
     */
    public static int checksumAdler32(ByteBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // Adler-32 fits in the low 32 bits of the long, so the cast keeps the whole value; results
        // above 0x7FFFFFFF come back negative.
        return (int) checksum(buffer, new Adler32());
    }

    /**
     * Calculates the SHA-256 message digest of a {@link ByteBuffer} and
     * "compresses" it into a 64-bit value.
     *
     * @param buffer
     *            the buffer from which to calculate the digest
     * @return the first 64-bits of the SHA-256 message digest of
     *         {@code buffer}, in big-endian order
     * @throws IllegalArgumentException
     *             if {@code buffer} is {@code null}
     */
    public static long checksumSha256(ByteBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        final ByteBuffer digest = digestSha256(buffer);
        // This guards the getLong read below, which needs at least 8 of the 32 digest bytes.
        if (digest.length() != 32) {  // 256 bits is 32 octets
            // shouldn't  happen
            throw new RuntimeException("unexpected SHA-256 message digest length: "
                    + digest.length());
        }

        // Keeps only bytes 0 to 7 of the digest; the other 24 bytes are dropped.
        return digest.getLong(0);
    }

    /**
     * Calculates the SHA-256 message digest of a {@link ByteBuffer}.
     *
     * @param buffer
     *            the buffer from which to calculate the digest
     * @return the SHA-256 message digest of {@code buffer}
     * @throws IllegalArgumentException
     *             if {@code buffer} is {@code null}
     */
    public static ImmutableByteBuffer digestSha256(ByteBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        try {
            // SHA-256 must be present on every Java platform, so the catch below should never run;
            // getInstance returns a new, unshared digest on each call.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] digestBytes = digest.digest(buffer.toByteArray());
            return ByteBufferUtils.toImmutableByteBuffer(digestBytes);
        } catch (NoSuchAlgorithmException nsae) {
            // shouldn't  happen, but if it did, something would be seriously wrong
            throw new RuntimeException("missing required message digest algorithm: \"SHA-256\"");
        }
    }

    /**
     * Performs a hex dump of a {@link ByteBuffer}. For debugging only.
     * 
     * @param buffer
     *            the buffer
     * @return the resulting hex dump
     */
    public static String hexDump(ByteBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        final StringBuilder buf = new StringBuilder();

        final int length = buffer.length();
        for (int position = 0; position < length; position++) {
            // %x prints a negative byte as unsigned, so each byte is always two hex digits plus a
            // space, for example -1 prints as "ff ".
            buf.append(String.format("%02x ", buffer.getByte(position)));
            // Break the line after every 32 bytes: 40 bytes give one full line and a second line
            // of 8 with no trailing newline. An empty buffer gives "".
            if ((position + 1) % 32 == 0) {
                buf.append('\n');
            }
        }

        return buf.toString();
    }

    /**
     * Performs a hex of a {@link ByteBuffer}. For debugging only.
     *
     * @param buffer
     *            the buffer
     * @return the resulting hex dump
     */
    public static String hex(ByteBuffer buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        final StringBuilder buf = new StringBuilder();

        final int length = buffer.length();
        for (int position = 0; position < length; position++) {
            // Same format as hexDump but on one line; the output keeps a trailing space unless the
            // buffer is empty.
            buf.append(String.format("%02x ", buffer.getByte(position)));
        }

        return buf.toString();
    }
}
