package com.melritix.epic.impl.compressor;

/**
 * Implementations here write the result into the target from index 0, and the target length is
 * never passed, so the caller must supply a target large enough for the result.
 */
public interface BlockCompressor
{
    /**
     * Compress data from the source {@code byte[]}.
     *
     * @param from      the source buffer
     * @param offset    the offset of the source data
     * @param length    the length of the data in the source buffer
     * @param to        the target buffer
     *
     * @return the length of the compressed data.
     */
    int compress(byte[] from, int offset, int length, byte[] to);

    /**
     * Uncompress data from the source {@code byte[]}.  It is an unchecked error to call this method
     * with corrupt compressed data.
     *
     * @param from      the source buffer with compressed data
     * @param offset    the offset of the compressed data within the {@code from} parameter
     * @param length    the length of the compressed data in the {@code from} parameter
     * @param to        the target buffer for the uncompressed data
     *
     * @return the length of the uncompressed data.
     */
    int uncompress(byte[] from, int offset, int length, byte[] to);
}
