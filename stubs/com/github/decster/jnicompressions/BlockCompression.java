// Stand-in for com.github.decster.jnicompressions.BlockCompression (JNI LZ4 wrapper, not served by
// any Maven repository). Members are the ones the epic block compressor and its test call.
package com.github.decster.jnicompressions;

public interface BlockCompression {

    /** Compresses length bytes of src from srcOffset into dest at destOffset; returns the bytes written. */
    int Compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset);

    /** Decompresses length bytes of src from srcOffset into dest at destOffset; returns the bytes written. */
    int Decompress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset);

    /** Compresses the whole array into a new array of exactly the compressed size. */
    byte[] CompressSimple(byte[] src);
}
