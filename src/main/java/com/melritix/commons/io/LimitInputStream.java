package com.melritix.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@code InputStream} decorator that will read a maximum of {@code limit} bytes from the underlying stream.
 * <p>
 * @see LimitOutputStream
 */
public class LimitInputStream extends FilterInputStream
{
    /**
     * The number of bytes that may still be read from the underlying stream.
     */
    private long bytesRemaining;

    /**
     * Constructs an {@code LimitInputStream} with a limit of {@code limit}.
     * <p>
     * @param in the underlying {@code InputStream}
     * @param limit a non-negative long that specifies the maximum number of bytes that will be read from the underlying stream
     * @throws IllegalArgumentException if {@code limit} is negative.
     */
    public LimitInputStream(InputStream in, long limit)
    {
        super(in);
        if (limit < 0)
        {
            throw new IllegalArgumentException("limit is negative: " + limit);
        }
        bytesRemaining = limit;
    }

    @Override
    public int read() throws IOException
    {
        // Once the limit is reached, -1 is returned without touching the underlying stream, so
        // bytes past the limit stay there.
        if (bytesRemaining <= 0)
        {
            return -1;
        }
        int b = in.read();
        bytesRemaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException
    {
        if (bytesRemaining <= 0)
        {
            return -1;
        }
        // The cast cannot overflow because bytesRemaining is below an int here. With a limit of
        // 10, a 4096-byte request reads at most 10.
        if (length > bytesRemaining)
        {
            length = (int)bytesRemaining;
        }
        int count = in.read(b, offset, length);
        // A result of -1 or 0 leaves the remaining count unchanged.
        if (count > 0)
        {
            bytesRemaining -= count;
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException
    {
        if (n > bytesRemaining)
        {
            n = (int)bytesRemaining;
        }
        long skipped = in.skip(n);
        bytesRemaining -= skipped;
        return skipped;
    }
}
