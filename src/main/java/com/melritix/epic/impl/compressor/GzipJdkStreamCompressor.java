/*
 * Adapts the JDK's GZIP streams to StreamCompressor, writing standard gzip data and reading it
 * back through an internal buffer of configurable size.
 */
package com.melritix.epic.impl.compressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipJdkStreamCompressor implements StreamCompressor
{
    /**
     * Passed as the buffer size to each GZIPInputStream and GZIPOutputStream this class creates.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512;

    private final int bufferSize;

    public GzipJdkStreamCompressor()
    {
        this.bufferSize = DEFAULT_BUFFER_SIZE;
    }

    public GzipJdkStreamCompressor(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    @Override
    public InputStream wrapInputStream(InputStream in)
            throws IOException
    {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        return new GZIPInputStream(in, bufferSize);
    }

    @Override
    public OutputStream wrapOutputStream(OutputStream out)
            throws IOException
    {
        return new GZIPOutputStream(out, bufferSize);
    }
}
