/*
 * Records an uncompressed byte stream by compressing it block by block into an inner
 * PublishingRecorder, while keeping the bytes not yet formed into a block as pending data. Writes
 * pass through cout, which counts uncompressed bytes, into bcout, which writes compressed blocks
 * to the inner recorder's output stream. Live reads decompress what the inner recorder holds and
 * then append the current pending bytes. publish() publishes the inner recorder and stores its
 * published source, the pending bytes and the count together in one Snapshot, so published reads
 * see the state of a single publish. The factories pick array or block expandable storage for the
 * compressed bytes.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.io.CountingOutputStream;
import com.melritix.commons.io.IoUtils;
import com.melritix.epic.impl.compressor.BlockCompressor;
import com.melritix.epic.impl.compressor.BlockCompressorInputStream;
import com.melritix.epic.impl.compressor.BlockCompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class PublishingBlockCompressorRecorder implements PublishingRecorder {
    private static final int DEFAULT_ARRAY_STORAGE_INITIAL_CAPACITY = 32;
    private static final int DEFAULT_BLOCK_STORAGE_SIZE = 1024;
    private static final byte[] EMPTY_BUFFER = new byte[0];
    /**
     * Builds a fresh empty stream on every call; both parts of the initial snapshot use it, so
     * published reads before the first publish() return no bytes and publishedLength() is 0.
     */
    private static final Supplier<InputStream> EMPTY_INPUT_SOURCE = () -> new ByteArrayInputStream(EMPTY_BUFFER);

    private final BlockCompressor compressor;
    private final PublishingRecorder compressedRecorder;
    private final BlockCompressorOutputStream bcout;
    private final CountingOutputStream cout;
    /**
     * Replaced as a whole on each publish, so a reader that calls get() once gets the compressed
     * part, pending part and length from the same publish.
     */
    private final AtomicReference<Snapshot> published;

    private PublishingBlockCompressorRecorder(BlockCompressor compressor, PublishingRecorder compressedRecorder) {
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        if (compressedRecorder == null) {
            throw new IllegalArgumentException("compressedRecorder is null");
        }

        this.compressor = compressor;
        this.compressedRecorder = compressedRecorder;
        // Compressed blocks go straight into the inner recorder's output stream, while cout sits
        // in front so that length() counts bytes before compression.
        this.bcout = new BlockCompressorOutputStream(compressedRecorder.getOutputStream(), compressor);
        this.cout = new CountingOutputStream(bcout);
        this.published = new AtomicReference<>(new Snapshot(compressor, EMPTY_INPUT_SOURCE, EMPTY_INPUT_SOURCE, 0L));
    }

    public static PublishingBlockCompressorRecorder newInstanceWithArrayExpandableStorage(BlockCompressor compressor) {
        return newInstanceWithArrayExpandableStorage(compressor, DEFAULT_ARRAY_STORAGE_INITIAL_CAPACITY);
    }

    /**
     * A capacity of 0 is accepted; only negative values are rejected.
     */
    public static PublishingBlockCompressorRecorder newInstanceWithArrayExpandableStorage(BlockCompressor compressor, int initialCapacity) {
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("initialCapacity is negative: " + initialCapacity);
        }

        PublishingRecorder compressedRecorder = new PublishingArrayExpandableByteBufferRecorder(initialCapacity);
        return new PublishingBlockCompressorRecorder(compressor, compressedRecorder);
    }

    public static PublishingBlockCompressorRecorder newInstanceWithBlockExpandableStorage(BlockCompressor compressor) {
        return newInstanceWithBlockExpandableStorage(compressor, DEFAULT_BLOCK_STORAGE_SIZE);
    }

    /**
     * Rejects block sizes below 1, so the block buffer always has a positive block size.
     */
    public static PublishingBlockCompressorRecorder newInstanceWithBlockExpandableStorage(BlockCompressor compressor, int bufferBlockSize) {
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        if (bufferBlockSize < 1) {
            throw new IllegalArgumentException("bufferBlockSize must be greater than zero; was: " + bufferBlockSize);
        }

        PublishingRecorder compressedRecorder = new PublishingBlockExpandableByteBufferRecorder(bufferBlockSize);
        return new PublishingBlockCompressorRecorder(compressor, compressedRecorder);
    }

    @Override
    public OutputStream getOutputStream() {
        return cout;
    }

    @Override
    public InputStream getInputStream() {
        // Decompresses every block currently held by the inner recorder, whether published or not.
        InputStream blockIn = new BlockCompressorInputStream(getCompressedInputStream(), compressor);
        // Bytes still waiting in bcout are uncompressed, so they are read as they are and follow
        // the decompressed blocks.
        InputStream pendingIn = new ByteArrayInputStream(bcout.getPendingDataDirect(), 0, bcout.getPendingDataLength());
        return IoUtils.concatenate(new InputStream[]{blockIn, pendingIn});
    }

    @Override
    public long length() {
        return cout.getCount();
    }

    public InputStream getCompressedInputStream() {
        return compressedRecorder.getInputStream();
    }

    public int compressedLength() {
        return (int) compressedRecorder.length();
    }

    public int pendingLength() {
        return bcout.getPendingDataLength();
    }

    @Override
    public void publish() {
        // The inner recorder is published first so that its published source covers the compressed
        // blocks present now, matching the pending data and count read after it.
        compressedRecorder.publish();

        Supplier<InputStream> compressedSnapshot = compressedRecorder.getPublishedInputSource();
        // The pending array and its length are read into locals here, so the supplier uses these
        // values and not ones read later; the array itself is not copied by this method.
        byte[] pendingData = bcout.getPendingDataDirect();
        int pendingLength = bcout.getPendingDataLength();
        Supplier<InputStream> pendingSnapshot = () -> new ByteArrayInputStream(pendingData, 0, pendingLength);
        published.set(new Snapshot(compressor, compressedSnapshot, pendingSnapshot, cout.getCount()));
    }

    @Override
    public InputStream getPublishedInputStream() {
        return published.get().getInputStream();
    }

    @Override
    public Supplier<InputStream> getPublishedInputSource() {
        // Reads the snapshot once, so the returned supplier keeps giving streams of that publish
        // even after later publish() calls.
        Snapshot snapshot = published.get();
        return snapshot::getInputStream;
    }

    public InputStream getPublishedCompressedInputStream() {
        return published.get().getCompressedInputStream();
    }

    @Override
    public long publishedLength() {
        return published.get().getStreamLength();
    }

    public int getCompressionBlocks() {
        return bcout.getCompressionBlocks();
    }

    public int getMinimalCompressionBlocks() {
        return bcout.getMinimalCompressionBlocks();
    }

    public int getAverageUncompressedBlockSizeBytes() {
        return bcout.getAverageUncompressedBlockSizeBytes();
    }

    public double getAverageUncompressedBlockSizeRatio() {
        return bcout.getAverageUncompressedBlockSizeRatio();
    }

    /**
     * Immutable record of one publish: where to read its compressed blocks, where to read its
     * pending bytes, and its uncompressed length.
     */
    private static class Snapshot {
        private final BlockCompressor compressor;
        private final Supplier<InputStream> compressedSnapshot;
        private final Supplier<InputStream> pendingSnapshot;
        private final long streamLength;

        public Snapshot(BlockCompressor compressor,
                        Supplier<InputStream> compressedSnapshot,
                        Supplier<InputStream> pendingSnapshot,
                        long streamLength) {
            if (compressor == null) {
                throw new IllegalArgumentException("compressor is null");
            }
            if (compressedSnapshot == null) {
                throw new IllegalArgumentException("compressedSnapshot is null");
            }
            if (pendingSnapshot == null) {
                throw new IllegalArgumentException("pendingSnapshot is null");
            }
            if (streamLength < 0L) {
                throw new IllegalArgumentException("streamLength is negative: " + streamLength);
            }

            this.compressor = compressor;
            this.compressedSnapshot = compressedSnapshot;
            this.pendingSnapshot = pendingSnapshot;
            this.streamLength = streamLength;
        }

        public InputStream getInputStream() {
            // Same layout as the live read: decompressed blocks followed by the pending bytes, but
            // both taken from the captured suppliers.
            InputStream blockIn = new BlockCompressorInputStream(getCompressedInputStream(), compressor);
            InputStream pendingIn = pendingSnapshot.get();
            return IoUtils.concatenate(new InputStream[]{blockIn, pendingIn});
        }

        public InputStream getCompressedInputStream() {
            return compressedSnapshot.get();
        }

        public long getStreamLength() {
            return streamLength;
        }
    }
}
