/*
 * Adapts the Snappy library to the BlockCompressor interface, always writing output at offset 0 of
 * the target array and returning the number of bytes written.
 */
package com.melritix.epic.impl.compressor;

import java.io.IOException;

import org.xerial.snappy.Snappy;

/**
 * A block compressor that uses Snappy's algorithm.
 */
public class XerialSnappyBlockCompressor implements BlockCompressor {
    @Override
    public int compress(byte[] from, int offset, int length, byte[] to) {
        try {
            return Snappy.compress(from, offset, length, to, 0);
        }
        catch (IOException e) {
            // IOException is rethrown unchecked; callers here catch it as a failure.
            throw new RuntimeException("", e);
        }
    }

    @Override
    public int uncompress(byte[] from, int offset, int length, byte[] to) {
        try {
            return Snappy.uncompress(from, offset, length, to, 0);
        }
        catch (IOException e) {
            throw new RuntimeException("", e);
        }
    }
}
