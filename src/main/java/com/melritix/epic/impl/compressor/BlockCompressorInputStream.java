/*
 * Reads the framed block format written by BlockCompressorOutputStream and presents it as a plain
 * byte stream. Each frame is a 2-byte big-endian length, that many compressed bytes and a 4-byte
 * big-endian masked CRC32C. uncompressData decodes one frame into rawData, which the read methods
 * drain through rawDataIndex and rawDataLength before the next frame is fetched. Both buffers come
 * from the current thread's recycler and go back to it on close.
 */
package com.melritix.epic.impl.compressor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.NotThreadSafe;

import org.iq80.snappy.CRC32C2;

@NotThreadSafe
public class BlockCompressorInputStream extends InputStream
{
    private final InputStream in;
    private final BlockCompressor compressor;

    private final byte[] rawData;
    private final byte[] compressedData;
    /**
     * Next unread position in rawData; once it reaches rawDataLength the block is spent and the
     * next frame must be decoded.
     */
    private int rawDataIndex;
    private int rawDataLength;

    private boolean closed;

    public BlockCompressorInputStream(InputStream in, BlockCompressor compressor)
    {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        this.in = in;
        this.compressor = compressor;

        final BlockCompressorBufferRecycler recycler = BlockCompressorBufferRecycler.instance();
        rawData = recycler.allocateRawBuffer();
        compressedData = recycler.allocateCompressedBuffer();
    }

    @Override
    public int read()
            throws IOException
    {
        if (closed) {
            throw new IOException("stream is closed");
        }

        // Also true on a fresh stream, since both fields start at zero, so the first read decodes
        // the first frame.
        if (rawDataIndex >= rawDataLength) {
            if (!uncompressData()) {
                return -1;
            }
        }
        // Masking maps the signed byte to 0..255 so a 0xFF byte is not mistaken for the -1
        // end-of-stream value.
        return rawData[rawDataIndex++] & 0xFF;
    }

    @Override
    public int read(byte[] b)
            throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int length)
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

        int bytesRead = 0;
        while (length > 0) {
            if (rawDataIndex >= rawDataLength) {
                if (!uncompressData()) {
                    // A partial count is returned as is; -1 only when nothing was copied before
                    // the wrapped stream ended.
                    return (bytesRead > 0) ? bytesRead : -1;
                }
            }
            // Example: with 10 bytes requested and 4 left in the block, 4 are copied, then the
            // loop decodes the next frame for the remaining 6.
            final int copyLength = Math.min(length, rawDataLength - rawDataIndex);
            System.arraycopy(rawData, rawDataIndex, b, offset, copyLength);
            rawDataIndex += copyLength;
            offset += copyLength;
            length -= copyLength;
            bytesRead += copyLength;
        }
        return bytesRead;
    }

    @Override
    public int available()
            throws IOException
    {
        if (closed) {
            throw new IOException("stream is closed");
        }
        // Counts only bytes already decoded in the current block, so it returns 0 between frames
        // even when more data follows.
        return rawDataLength - rawDataIndex;
    }

    @Override
    public void close()
            throws IOException
    {
        if (!closed) {
            try {
                try {
                    in.close();
                }
                finally {
                    final BlockCompressorBufferRecycler recycler = BlockCompressorBufferRecycler.instance();
                    recycler.releaseRawBuffer(rawData);
                    recycler.releaseCompressedBuffer(compressedData);
                }
            }
            finally {
                closed = true;
            }
        }
    }

    private boolean uncompressData()
            throws IOException
    {
        // End of input is accepted only here, at a frame boundary; running out later in the frame
        // raises EOFException from readUnsignedByte or readFully.
        int length1 = in.read();
        if (length1 == -1) {
            return false;   // EOF
        }
        int length0 = readUnsignedByte();
        // Example: length bytes 0x01 0x02 give 258; the largest value, 65535, still fits the
        // compressed buffer of MAX_COMPRESSED_SIZE bytes.
        final int length = (length1 << 8) | length0;
        readFully(compressedData, 0, length);

        // each block is followed by the big-endian masked CRC32C of its compressed data
        int expectedChecksum = CRC32C2.maskedCrc32c(compressedData, 0, length);

        final int checksum3 = readUnsignedByte();
        final int checksum2 = readUnsignedByte();
        final int checksum1 = readUnsignedByte();
        final int checksum0 = readUnsignedByte();
        int checksum = (checksum3 << 8) | checksum2;
        checksum = (checksum << 8) | checksum1;
        checksum = (checksum << 8) | checksum0;
        // The mismatch is raised before decompressing, so corrupt data does not reach uncompress,
        // which treats corrupt input as an unchecked error.
        if (checksum != expectedChecksum) {
            throw new IOException(String.format("checksum failed; expected 0x%08x but was 0x%08x", expectedChecksum, checksum));
        }

        rawDataLength = compressor.uncompress(compressedData, 0, length, rawData);
        rawDataIndex = 0;

        return true;
    }

    private void readFully(byte[] b, int offset, int length)
            throws IOException
    {
        while (length > 0) {
            final int bytesRead = in.read(b, offset, length);
            if (bytesRead == -1) {
                throw new EOFException();
            }
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private int readUnsignedByte()
            throws IOException
    {
        final int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
}
