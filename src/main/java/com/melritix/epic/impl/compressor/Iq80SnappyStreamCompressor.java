/*
 * Wraps streams in iq80's SnappyInputStream and SnappyOutputStream, whose own framing is used in
 * place of the block format.
 */
package com.melritix.epic.impl.compressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.iq80.snappy.SnappyInputStream;
import org.iq80.snappy.SnappyOutputStream;

public class Iq80SnappyStreamCompressor implements StreamCompressor
{
    public Iq80SnappyStreamCompressor()
    {
    }

    @Override
    public InputStream wrapInputStream(InputStream in)
            throws IOException
    {
        // A null argument fails here with IllegalArgumentException before any Snappy stream is
        // built.
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        return new SnappyInputStream(in);
    }

    @Override
    public OutputStream wrapOutputStream(OutputStream out)
            throws IOException
    {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        return new SnappyOutputStream(out);
    }
}
