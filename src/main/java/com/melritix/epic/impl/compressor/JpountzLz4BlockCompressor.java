/*
 * Block compressor using lz4-java's fast LZ4 compressor and safe decompressor, from the fastest
 * implementation available at runtime, created once per instance and reused for each block.
 */
package com.melritix.epic.impl.compressor;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

public class JpountzLz4BlockCompressor implements BlockCompressor
{
    private final LZ4Compressor compressor;
    private final LZ4SafeDecompressor decompressor;

    public JpountzLz4BlockCompressor()
    {
        this.compressor = LZ4Factory.fastestInstance().fastCompressor();
        this.decompressor = LZ4Factory.fastestInstance().safeDecompressor();
    }

    @Override
    public int compress(byte[] from, int offset, int length, byte[] to)
    {
        return compressor.compress(from, offset, length, to, 0);
    }

    @Override
    public int uncompress(byte[] from, int offset, int length, byte[] to)
    {
        // Writes from offset 0 of to; the returned count is the raw block length.
        return decompressor.decompress(from, offset, length, to, 0);
    }
}
