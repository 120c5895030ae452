/*
 * Block compressor using the JDK Deflater and Inflater, making a new one per call and ending it
 * before returning so its native memory is freed.
 */
package com.melritix.epic.impl.compressor;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class JdkDeflateBlockCompressor implements BlockCompressor
{
    @Override
    public int compress(byte[] from, int offset, int length, byte[] to)
    {
        // The true flag selects raw deflate without the zlib header and trailer, so uncompress
        // must pass true to Inflater as well.
        final Deflater compressor = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        compressor.setInput(from, offset, length);
        compressor.finish();
        final int compressedLength = compressor.deflate(to);
        compressor.end();
        return compressedLength;
    }

    @Override
    public int uncompress(byte[] from, int offset, int length, byte[] to)
    {
        final Inflater decompressor = new Inflater(true);
        try {
            decompressor.setInput(from, offset, length);
            int decompressedLength = decompressor.inflate(to);
            return decompressedLength;
        }
        catch (DataFormatException dfe) {
            throw new RuntimeException("inflate failed", dfe);
        }
        finally {
            decompressor.end();
        }
    }
}
