/*
 * Describes one compression method by a numeric type id and display name, backed by exactly one of
 * a BlockCompressor or a StreamCompressor. The wrap methods choose by which one is set: block
 * compressors are wrapped in the framed block streams, with an optional threaded input stream,
 * while stream compressors supply their own wrapping streams. The constructors are
 * package-private, so instances are made within this package, as Compressors does.
 */
package com.melritix.epic.impl.compressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Compressor
{
    private final int compressionTypeId;
    private final String name;
    private final BlockCompressor blockCompressor;
    private final StreamCompressor streamCompressor;

    /**
     * Leaves streamCompressor null, which is what isBlockCompressor and the wrap methods test to
     * choose the block path.
     */
    Compressor(int compressionTypeId, String name, BlockCompressor blockCompressor)
    {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (blockCompressor == null) {
            throw new IllegalArgumentException("blockCompressor is null");
        }
        this.compressionTypeId = compressionTypeId;
        this.name = name;
        this.blockCompressor = blockCompressor;
        this.streamCompressor = null;
    }

    Compressor(int compressionTypeId, String name, StreamCompressor streamCompressor)
    {
        if (streamCompressor == null) {
            throw new IllegalArgumentException("streamCompressor is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.compressionTypeId = compressionTypeId;
        this.name = name;
        this.blockCompressor = null;
        this.streamCompressor = streamCompressor;
    }

    public int getCompressionTypeId()
    {
        return compressionTypeId;
    }

    public boolean isStreamCompressor()
    {
        return streamCompressor != null;
    }

    public boolean isBlockCompressor()
    {
        return blockCompressor != null;
    }

    /**
     * Throws rather than returning null, so a caller that assumed the wrong kind fails at once.
     */
    public BlockCompressor getBlockCompressor()
    {
        if (blockCompressor == null) {
            throw new IllegalStateException("not a block compressor");
        }
        return blockCompressor;
    }

    public StreamCompressor getStreamCompressor()
    {
        if (streamCompressor == null) {
            throw new IllegalStateException("not a stream compressor");
        }
        return streamCompressor;
    }

    public InputStream wrapInputStream(InputStream in)
            throws IOException
    {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        // Each call makes a new BlockCompressorInputStream, which holds two pooled buffers from
        // the current thread's recycler until it is closed.
        return (blockCompressor != null)
                ? new BlockCompressorInputStream(in, blockCompressor)
                : streamCompressor.wrapInputStream(in);
    }

    public InputStream wrapInputStreamThreaded(InputStream in)
            throws IOException
    {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        // Threaded decoding is only built on the block format, so a stream compressor fails here
        // with IOException.
        if (blockCompressor == null) {
            throw new IOException("threaded decompression not implemented for stream compressor");
        }
        return new ThreadedBlockCompressorInputStream(in, blockCompressor);
    }

    public InputStream wrapInputStreamThreaded(InputStream in, int blocksPerBatch)
            throws IOException
    {
        // Delegates with syncClose set to false.
        return wrapInputStreamThreaded(in, blocksPerBatch, false);
    }

    public InputStream wrapInputStreamThreaded(InputStream in, int blocksPerBatch, boolean syncClose)
            throws IOException
    {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (blockCompressor == null) {
            throw new IOException("threaded decompression not implemented for stream compressor");
        }
        return new ThreadedBlockCompressorInputStream(in, blockCompressor, blocksPerBatch, syncClose);
    }

    public OutputStream wrapOutputStream(OutputStream out)
            throws IOException
    {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }
        // Mirrors wrapInputStream, so data written through this stream is read back by
        // wrapInputStream of a compressor of the same kind.
        return (blockCompressor != null)
                ? new BlockCompressorOutputStream(out, blockCompressor)
                : streamCompressor.wrapOutputStream(out);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
