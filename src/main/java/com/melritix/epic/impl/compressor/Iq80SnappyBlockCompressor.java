/*
 * Block compressor over the iq80 Snappy codec, writing output at offset 0 of the target buffer and
 * returning its byte count.
 */
package com.melritix.epic.impl.compressor;

import org.iq80.snappy.Snappy;

@SuppressWarnings("unused")
public class Iq80SnappyBlockCompressor implements BlockCompressor
{
    @Override
    public int compress(byte[] from, int offset, int length, byte[] to)
    {
        return Snappy.compress(from, offset, length, to, 0);
    }

    @Override
    public int uncompress(byte[] from, int offset, int length, byte[] to)
    {
        return Snappy.uncompress(from, offset, length, to, 0);
    }
}
