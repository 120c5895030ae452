package com.melritix.commons.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;

/**
 * An {@code OutputStream} decorator that will not write more than {@code limit} bytes to the underlying stream.
 * <p>
 * @see LimitInputStream
 */
public class LimitOutputStream extends FilterOutputStream
{
    /**
     * The number of bytes that may still be written to the underlying stream.
     */
    private long bytesRemaining;

    /**
     * Constructs an {@code LimitOutputStream} with a limit of {@code limit}.
     * <p>
     * @param out the underlying {@code OutputStream}
     * @param limit a non-negative long that specifies the maximum number of bytes that will be written to the underlying stream
     * @throws IllegalArgumentException if {@code limit} is negative.
     */
    public LimitOutputStream(OutputStream out, long limit)
    {
        super(out);
        if (limit < 0)
        {
            throw new IllegalArgumentException("limit is negative: " + limit);
        }
        bytesRemaining = limit;
    }

    @Override
    public void write(int b) throws IOException
    {
        // Going past the limit throws the unchecked BufferOverflowException, not an IOException.
        if (bytesRemaining <= 0)
        {
            throw new BufferOverflowException();
        }
        out.write(b);
        bytesRemaining--;
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
        if (b == null)
        {
            throw new IllegalArgumentException("b is null");
        }

        // Argument checks come before the limit check, so bad arguments fail the same way whether
        // or not the limit is reached.
        if (offset < 0)
        {
            throw new IndexOutOfBoundsException("offset is negative: " + offset);
        }
        if (length < 0)
        {
            throw new IndexOutOfBoundsException("length is negative: " + length);
        }
        if (offset + length > b.length)
        {
            throw new IndexOutOfBoundsException(String.format("offset/length out of bounds: %,d + %,d > %,d", offset, length, b.length));
        }

        if (bytesRemaining <= 0)
        {
            throw new BufferOverflowException();
        }
        // Writes the part that fits, then throws. With 3 bytes remaining and length 5, 3 bytes
        // reach the underlying stream before the exception.
        int toWrite = (int)Math.min(bytesRemaining, length);
        out.write(b, offset, toWrite);
        bytesRemaining -= toWrite;
        if (toWrite < length)
        {
            throw new BufferOverflowException();
        }
    }
}
