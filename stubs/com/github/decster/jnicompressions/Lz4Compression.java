// Stand-in for com.github.decster.jnicompressions.Lz4Compression (JNI LZ4 wrapper, not served by
// any Maven repository). The LZ4 block format work is handed to the served org.lz4:lz4-java.
package com.github.decster.jnicompressions;

import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

public class Lz4Compression implements BlockCompression {

    private final LZ4Compressor compressor;
    private final LZ4SafeDecompressor decompressor;

    public Lz4Compression() {
        LZ4Factory factory = LZ4Factory.fastestInstance();
        compressor = factory.fastCompressor();
        decompressor = factory.safeDecompressor();
    }

    @Override
    public int Compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) {
        return compressor.compress(src, srcOffset, length, dest, destOffset, dest.length - destOffset);
    }

    @Override
    public int Decompress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) {
        return decompressor.decompress(src, srcOffset, length, dest, destOffset, dest.length - destOffset);
    }

    @Override
    public byte[] CompressSimple(byte[] src) {
        byte[] dest = new byte[compressor.maxCompressedLength(src.length)];
        int written = Compress(src, 0, src.length, dest, 0);
        return Arrays.copyOf(dest, written);
    }
}
