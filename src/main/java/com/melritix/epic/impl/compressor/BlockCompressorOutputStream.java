package com.melritix.epic.impl.compressor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.iq80.snappy.CRC32C2;

/**
 * Buffers writes into 32768-byte blocks. Each full block is compressed and written as soon as it
 * fills, and any partial block is written on flush or close.
 */
@NotThreadSafe
public class BlockCompressorOutputStream extends OutputStream
{
    /**
     * Maximum size of the uncompressed chunk.
     */
    static final int MAX_BLOCK_SIZE = 32768;

    /**
     * Size of the compressed data buffer; a block that compresses to this size or more is rejected.
     */
    static final int MAX_COMPRESSED_SIZE = MAX_BLOCK_SIZE * 2;

    /**
     * Shared zero-length result returned when nothing is pending.
     */
    private static final byte[] EMPTY_BUFFER = new byte[0];

    private final OutputStream out;
    private final BlockCompressor compressor;

    private byte[] rawData;
    private int rawDataIndex;
    /**
     * Set once getPendingDataDirect has handed out rawData. The next compressData then swaps in a
     * fresh buffer instead of overwriting the caller's, and close does not return the shared one
     * to the recycler.
     */
    private boolean rawDataShared;

    /**
     * Sum of the uncompressed bytes in completed blocks.
     */
    private long compressedByteCount;
    private int compressedBlockCount;

    private boolean closed;

    public BlockCompressorOutputStream(OutputStream out, BlockCompressor compressor)
    {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        this.out = out;
        this.compressor = compressor;

        this.rawData = BlockCompressorBufferRecycler.instance().allocateRawBuffer();
    }

    @Override
    public void write(int b)
            throws IOException
    {
        if (closed) {
            throw new IOException("stream is closed");
        }
        this.rawData[rawDataIndex++] = (byte) b;
        // The block is compressed the moment it fills, so rawDataIndex stays below rawData.length
        // between calls.
        if (rawDataIndex == this.rawData.length) {
            compressData();
        }
    }

    @Override
    public void write(byte[] b)
            throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int length)
            throws IOException
    {
        if (closed) {
            throw new IOException("stream is closed");
        }
        if (offset < 0 || offset > b.length) {
            throw new IllegalArgumentException("offset out of bounds: " + offset);
        }
        if (length < 0 || offset + length > b.length) {
            throw new IllegalArgumentException("length out of bounds: " + length);
        }

        while (length > 0) {
            // For example, with 30000 bytes pending and 5000 to write, 2768 bytes fill the block,
            // which is compressed, and the other 2232 bytes start the next block.
            final int copyLength = Math.min(length, rawData.length - rawDataIndex);
            System.arraycopy(b, offset, rawData, rawDataIndex, copyLength);
            offset += copyLength;
            rawDataIndex += copyLength;
            length -= copyLength;

            if (rawDataIndex == rawData.length) {
                compressData();
            }
        }
    }

    /**
     * Immediately writes any pending block to the underlying output stream, flushes that stream,
     * and starts a new pending block.
     *
     * @throws IOException
     */
    @Override
    public void flush() throws IOException
    {
        if (closed) {
            throw new IOException("stream is closed");
        }
        // An empty block is never written. With nothing pending, flush only flushes out.
        if (rawDataIndex > 0) {
            compressData();
        }
        out.flush();
    }

    /**
     * Returns a copy of the current pending data without closing it.
     *
     * @return the current data snapshot
     */
    public byte[] getPendingData()
    {
        if (rawDataIndex == 0) {
            return EMPTY_BUFFER;
        }
        // Returns a copy, which later writes do not change.
        return Arrays.copyOf(rawData, rawDataIndex);
    }

    /**
     * Returns the length of the current pending data.
     *
     * @return the length of the pending data
     */
    public int getPendingDataLength()
    {
        return rawDataIndex;
    }

    /**
     * Returns direct access to the internal pending data buffer.
     *
     * The buffer should be treated as read-only; the next call to {@code flush}
     * or {@code close} will "close" the internal buffer.
     *
     * @return a direct reference to the internal pending data buffer
     */
    public byte[] getPendingDataDirect()
    {
        if (rawDataIndex == 0) {
            return EMPTY_BUFFER;
        }
        rawDataShared = true;
        return rawData;
    }

    /**
     * Returns the number of compression blocks completed.  Does not include
     * the pending data block.
     *
     * @return the number of completed blocks
     */
    public int getCompressionBlocks()
    {
        return compressedBlockCount;
    }

    /**
     * Returns the minimal number of blocks required to hold all of the data.
     *
     * @return the minimum number of compression blocks
     */
    public int getMinimalCompressionBlocks()
    {
        // Rounds up. For example, 40000 bytes need (40000 + 32767) / 32768 = 2 blocks.
        return (int) ((compressedByteCount + (MAX_BLOCK_SIZE - 1)) / MAX_BLOCK_SIZE);
    }

    /**
     * Returns the average uncompressed block size in bytes.
     *
     * @return the average uncompressed block size in bytes
     */
    public int getAverageUncompressedBlockSizeBytes()
    {
        // Returns zero before any block completes, which avoids dividing by zero.
        return (compressedBlockCount != 0 ? (int) (compressedByteCount / compressedBlockCount) : 0);
    }

    /**
     * Returns the fill ratio of the average uncompressed block.
     *
     * @return a value between 0 and 1.0 predicting the fill ratio of the average uncompressed block
     */
    public double getAverageUncompressedBlockSizeRatio()
    {
        final int size = getAverageUncompressedBlockSizeBytes();
        return size / (double) MAX_BLOCK_SIZE;
    }

    private void compressData()
            throws IOException
    {
        final BlockCompressorBufferRecycler recycler = BlockCompressorBufferRecycler.instance();

        final byte[] compressedData = recycler.allocateCompressedBuffer();
        try {
            int compressedLength = compressor.compress(rawData, 0, rawDataIndex, compressedData);
            // The length field has two bytes, so at most 65535 fits. Rejecting 65536 and above
            // keeps the header exact.
            if (compressedLength >= MAX_COMPRESSED_SIZE) {
                throw new IOException("compressedLength too large");
            }

            // block layout: 2-byte length, compressed data, 4-byte masked CRC32C
            final int checksum = CRC32C2.maskedCrc32c(compressedData, 0, compressedLength);

            // write(int) keeps only the low 8 bits, so these calls emit big-endian bytes. For
            // example, length 300 gives 0x01 0x2C.
            out.write(compressedLength >>> 8);
            out.write(compressedLength);
            out.write(compressedData, 0, compressedLength);
            out.write(checksum >>> 24);
            out.write(checksum >>> 16);
            out.write(checksum >>> 8);
            out.write(checksum);

            // Counters advance only after the whole block has been written.
            compressedByteCount += rawDataIndex;
            compressedBlockCount += 1;
        }
        finally {
            // The compressed buffer is borrowed per block and returned even when compressing or
            // writing throws.
            recycler.releaseCompressedBuffer(compressedData);
        }

        // Reached only on success. If an exception is thrown, the pending data and index stay as
        // they were.
        rawDataIndex = 0;
        if (rawDataShared) {
            rawData = BlockCompressorBufferRecycler.instance().allocateRawBuffer();
            rawDataShared = false;
        }
    }

    /**
     * Closes the output stream.  If the pending chunk is not empty, the chunk is written; the
     * wrapped output stream is then flushed and closed.
     *
     * @throws IOException
     */
    @Override
    public void close()
            throws IOException
    {
        if (!closed) {
            try {
                try {
                    if (rawDataIndex > 0) {
                        compressData();
                    }
                    out.flush();
                    out.close();
                }
                finally {
                    if (!rawDataShared) {
                        BlockCompressorBufferRecycler.instance().releaseRawBuffer(rawData);
                    }
                }
            }
            finally {
                closed = true;
            }
        }
    }
}
