/*
 * Decodes a stream of length-prefixed, checksummed compressed blocks on background threads and
 * serves the decompressed bytes through the InputStream read methods. A ReadTask thread, started
 * by the constructor, groups blocks into numbered batches and hands each batch to a static pool of
 * DecompressTask workers. Finished batches, plus a final end-of-stream or failure marker, arrive
 * on one blocking queue. Because workers finish out of order, the reading thread parks early
 * arrivals in a priority queue and consumes batches strictly by index. A semaphore limits how far
 * reading may run ahead, and every buffer is borrowed from a shared recycler and handed back once
 * it is consumed or discarded.
 */
package com.melritix.epic.impl.compressor;

import com.melritix.commons.concurrent.PriorityThreadFactory;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.IoUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.iq80.snappy.CRC32C2;

/**
 * A threaded stream processor which asynchronously reads a stream into batches
 * of blocks, decompresses those blocks, and reads out decompressed bytes as
 * requested by the client via {@link #read()} or {@link #read(byte[], int, int)}.
 * This implementation will use multiple CPU cores, if available, to decompress
 * multiple batches of blocks in parallel. This implementation also uses a
 * buffer recycler for its block buffers.
 * <p/>
 * This class is not thread safe. The caller must take care to provide any
 * synchronization necessary to avoid concurrent access to {@link #read()} and
 * {@link #read(byte[], int, int)}.
 *
 * @see ThreadedBlockCompressorBufferRecycler
 */
@NotThreadSafe
public class ThreadedBlockCompressorInputStream extends InputStream {
    // Static ---------------------------------------------------------------------------------------------------------

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int NUM_CORES = Runtime.getRuntime().availableProcessors();
    private static final String DECOMPRESS_THREAD_BASE_NAME = ThreadedBlockCompressorInputStream.class.getSimpleName() + ".DecompressTask";
    /**
     * Pool size is the core count, capped at 8. On a 4-core machine this gives 4 decompression
     * threads.
     */
    private static final int DECOMPRESS_MAX_THREADS = Math.min(NUM_CORES, 8);
    private static final int DECOMPRESS_THREAD_PRIORITY = 4;
    /**
     * Sizes both the permit semaphore and the initial capacity of the resequencing queue. On 4
     * cores this is 8 batches.
     */
    private static final int BATCH_COUNT = NUM_CORES * 2;
    private static final int DEFAULT_BLOCKS_PER_BATCH = 8;
    /**
     * One static pool is shared by every stream instance, so streams open at the same time compete
     * for the same threads.
     */
    private static final Executor DECOMPRESS_EXECUTOR = Executors.newFixedThreadPool(DECOMPRESS_MAX_THREADS, new SequentialNameThreadFactory(DECOMPRESS_THREAD_BASE_NAME, new PriorityThreadFactory(DECOMPRESS_THREAD_PRIORITY)));
    /**
     * Shared source of compressed and raw block buffers; each allocate in this class is paired
     * with a release on every path.
     */
    private static final ThreadedBlockCompressorBufferRecycler RECYCLER = ThreadedBlockCompressorBufferRecycler.instance();

    // Fields ---------------------------------------------------------------------------------------------------------

    private final InputStream in;
    private final BlockCompressor compressor;

    /**
     * Upper bound on the blocks grouped into one batch, and so on the work one DecompressTask
     * does. The last batch may hold fewer.
     */
    private final int blocksPerBatch;
    /**
     * Volatile because ReadTask and the decompress workers poll it to stop early after close()
     * sets it on the reader's thread.
     */
    private volatile boolean closed;
    /**
     * Non-null only when syncClose was requested; ReadTask counts it down on each of its return
     * paths so close() can wait for the source to be closed.
     */
    private final CountDownLatch closedLatch;

    /**
     * Index of the next batch the reader will accept; batches are numbered from 0 by ReadTask in
     * the order their blocks were read.
     */
    private int nextBatchIndex = 0;
    /**
     * Batch now being drained by read(); null between batches. After EOF it stays set, so later
     * reads keep returning -1.
     */
    private Batch currentBatch;
    /**
     * Written by DecompressTask (data or decompression-failure batches) and by ReadTask (the final
     * EOF or failure marker), and drained only by nextBatch and the close paths.
     */
    private final BlockingQueue<Batch> receiveBatchQueue;
    /**
     * Holds batches that arrived ahead of nextBatchIndex, ordered by index through
     * Batch.compareTo, so peek yields the lowest waiting index.
     */
    private final Queue<Batch> resequencingBatchQueue;
    /**
     * ReadTask takes one permit before building each batch, and nextBatch returns one per batch
     * taken off the receive queue. This keeps the number of batches read but not yet taken to at
     * most BATCH_COUNT.
     */
    private final Semaphore batchPermits;

    // Constructors ---------------------------------------------------------------------------------------------------

    public ThreadedBlockCompressorInputStream(InputStream in, BlockCompressor compressor) {
        this(in, compressor, DEFAULT_BLOCKS_PER_BATCH);
    }

    public ThreadedBlockCompressorInputStream(InputStream in, BlockCompressor compressor, int blocksPerBatch) {
        this(in, compressor, blocksPerBatch, false);
    }

    /**
     * Reading and decompression begin as soon as the constructor returns, before the first read()
     * call.
     */
    public ThreadedBlockCompressorInputStream(InputStream in, BlockCompressor compressor, int blocksPerBatch, boolean syncClose) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        if (blocksPerBatch < 1) {
            throw new IllegalArgumentException("blocksPerBatch must not be less than 1; was: " + blocksPerBatch);
        }

        this.in = in;
        this.compressor = compressor;
        this.blocksPerBatch = blocksPerBatch;

        this.receiveBatchQueue = new LinkedBlockingQueue<>();
        this.resequencingBatchQueue = new PriorityQueue<>(BATCH_COUNT);

        this.batchPermits = new Semaphore(BATCH_COUNT);
        this.closedLatch = syncClose ? new CountDownLatch(1) : null;

        // The stream is live from here; the ReadTask closes the source itself once it reaches end
        // of stream, a failure or close().
        ThreadManagement.performInThread(new ReadTask(), "ThreadedBlockCompressorInputStream.ReadTask");
    }

    // InputStream ----------------------------------------------------------------------------------------------------

    @Override
    public int read() throws IOException {
        if (closed) {
            throw new IOException("input stream is closed");
        }

        while (true) {
            // Blocks in nextBatch until the batch with the expected index is available.
            if (currentBatch == null) {
                currentBatch = nextBatch();
            }
            switch (currentBatch.getReadResult()) {
                case DATA:
                    int b = currentBatch.read();
                    // For a DATA batch, -1 means only that this batch is used up. Its buffers are
                    // released and the loop moves on to the next batch.
                    if (b == -1) {
                        currentBatch.release();
                        currentBatch = null;
                    }
                    else {
                        return b;
                    }
                    break;
                // EOF is not released or cleared, so every later call returns -1 again without
                // blocking.
                case EOF:
                    return -1;
                case FAILURE:
                    // Closes this stream first so queued batches give back their buffers, then
                    // rethrows the stored read or decompression error.
                    IoUtils.tryClose(this);
                    throw currentBatch.getException();
            }
        }
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        if (b == null) {
            throw new IllegalArgumentException("b is null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (offset + length > b.length) {
            throw new IndexOutOfBoundsException(String.format("%,d + %,d > %,d", offset, length, b.length));
        }
        if (closed) {
            throw new IOException("input stream is closed");
        }

        while (true) {
            if (currentBatch == null) {
                currentBatch = nextBatch();
            }
            switch (currentBatch.getReadResult()) {
                case DATA:
                    // A count of 0 is returned only when length is 0, and -1 only when the batch
                    // had no bytes left.
                    int count = currentBatch.read(b, offset, length);
                    if (count == -1) {
                        currentBatch.release();
                        currentBatch = null;
                    }
                    else {
                        return count;
                    }
                    break;
                case EOF:
                    return -1;
                case FAILURE:
                    IoUtils.tryClose(this);
                    throw currentBatch.getException();
            }
        }
    }

    /**
     * Returns batches in index order. For example, if batches 1, 2 and 0 arrive in that order, 1
     * and 2 are parked and 0 is returned; the next call finds 1 at the head of the parked queue
     * and returns it without blocking.
     */
    private Batch nextBatch() {
        Batch batch = resequencingBatchQueue.peek();
        if (batch != null) {
            int index = batch.getIndex();

            // A parked index below nextBatchIndex would mean a batch was delivered twice, because
            // each index is handed out once.
            if (index < nextBatchIndex) {
                throw new IllegalStateException(String.format("index goes backwards: %,d < %,d", index, nextBatchIndex));
            }
            if (index == nextBatchIndex) {
                resequencingBatchQueue.remove();
                ++nextBatchIndex;
                return batch;
            }
        }

        while (true) {
            batch = ThreadUtils.takeUninterruptibly(receiveBatchQueue);
            // Each permit is returned as soon as a batch leaves the receive queue, even if the
            // batch is only parked.
            batchPermits.release();

            if (batch.getIndex() == nextBatchIndex) {
                ++nextBatchIndex;
                return batch;
            }

            resequencingBatchQueue.add(batch);
        }
    }

    @Override
    public void close() throws IOException {
        // A second close() does nothing, and it does not wait on the latch again.
        if (!closed) {
            closed = true;
            // Wakes a ReadTask blocked on the semaphore so it can notice closed and exit.
            batchPermits.release();

            // At this point in time, there may be multiple batches that were
            // posted successfully but will never be consumed by the client, so
            // their buffers are released here.

            Batch batch;
            while ((batch = receiveBatchQueue.poll()) != null) {
                batch.release();
            }
            while ((batch = resequencingBatchQueue.poll()) != null) {
                batch.release();
            }
            // currentBatch is not cleared, but Batch.release nulls its own block cursor and
            // empties its lists, so its buffers are not handed back twice.
            if (currentBatch != null) {
                currentBatch.release();
            }

            // With syncClose, returns only after ReadTask has closed the source stream.
            if (closedLatch != null) {
                ThreadUtils.awaitUninterruptibly(closedLatch);
            }
        }
    }

    // ReadTask -------------------------------------------------------------------------------------------------------

    /**
     * Reads a stream of compressed blocks into batches
     */
    private class ReadTask implements Runnable {
        /**
         * Loops once per batch. It takes a permit, reads up to blocksPerBatch frames, and submits
         * them for decompression. It ends by posting exactly one terminal EOF or failure batch
         * with the next unused index, so that batch sorts after all data batches.
         */
        @Override
        public void run() {
            boolean eof = false;
            int batchIndex = 0;

            while (true) {
                if (closed) {
                    ThreadUtils.putUninterruptibly(receiveBatchQueue, failure(batchIndex, new IOException("input stream is closed")));
                    IoUtils.tryClose(in);
                    if (closedLatch != null) {
                        closedLatch.countDown();
                    }
                    return;
                }

                // Set during the previous pass when the source ended partway through a batch that
                // was still submitted with its blocks.
                if (eof) {
                    ThreadUtils.putUninterruptibly(receiveBatchQueue, eof(batchIndex));
                    IoUtils.tryClose(in);
                    if (closedLatch != null) {
                        closedLatch.countDown();
                    }
                    return;
                }

                ThreadUtils.acquireUninterruptibly(batchPermits);
                List<Block> blocks = new ArrayList<>(blocksPerBatch);

                IOException ioe = null;
                try {
                    while (blocks.size() < blocksPerBatch) {
                        // Checked before each frame so that close() stops reading between frames,
                        // not only between batches.
                        if (closed) {
                            releaseBlocks(blocks);
                            ThreadUtils.putUninterruptibly(receiveBatchQueue, failure(batchIndex, new IOException("input stream is closed")));
                            IoUtils.tryClose(in);
                            if (closedLatch != null) {
                                closedLatch.countDown();
                            }
                            return;
                        }

                        Block block = readCompressedBlock(in);
                        // Null means the source ended exactly at a frame boundary. A stream cut
                        // short inside a frame throws EOFException instead.
                        if (block == null) {
                            eof = true;
                            break;
                        }

                        blocks.add(block);
                    }
                }
                catch (IOException e) {
                    ioe = e;
                }
                catch (Throwable t) {
                    // Unchecked errors, such as the empty-block rejection in Block, are wrapped so
                    // the reader always receives an IOException.
                    ioe = new IOException("read failure", t);
                }
                if (ioe != null) {
                    releaseBlocks(blocks);
                    ThreadUtils.putUninterruptibly(receiveBatchQueue, failure(batchIndex, ioe));
                    IoUtils.tryClose(in);
                    if (closedLatch != null) {
                        closedLatch.countDown();
                    }
                    return;
                }

                // Reached only when the source ended before any frame of this batch was read.
                if (blocks.isEmpty()) {
                    break;
                }
                // The index is fixed here, at submission, so resequencing follows source order no
                // matter which worker finishes first.
                DECOMPRESS_EXECUTOR.execute(new DecompressTask(data(batchIndex++, blocks)));
            }

            if (!eof) {
                // A sanity check, as no bytes were read at all yet we failed to
                // encounter EOF in readCompressedBlock
                LOGGER.warn("no bytes read, but eof was not encountered");
            }
            ThreadUtils.putUninterruptibly(receiveBatchQueue, eof(batchIndex));
            IoUtils.tryClose(in);
            if (closedLatch != null) {
                closedLatch.countDown();
            }
        }
    }

    // DecompressTask -------------------------------------------------------------------------------------------------

    private class DecompressTask implements Runnable {
        private final Batch batch;

        public DecompressTask(Batch batch) {
            if (batch == null) {
                throw new IllegalArgumentException("batch is null");
            }
            this.batch = batch;
        }

        /**
         * Posts the batch in a finally block so the reader always receives it. A failed
         * decompression reaches it as a FAILURE batch with its buffers already released.
         */
        @Override
        public void run() {
            try {
                batch.decompress();
            }
            finally {
                // After close() this stream has no reader left, so the drain below gives back
                // buffers from batches posted too late for close() to see.
                ThreadUtils.putUninterruptibly(receiveBatchQueue, batch);
                if (closed) {
                    // close() may already have drained the queue, so batches posted after it are
                    // released here.
                    Batch posted;
                    while ((posted = receiveBatchQueue.poll()) != null) {
                        posted.release();
                    }
                }
            }
        }
    }

    // Block ----------------------------------------------------------------------------------------------------------

    private static class Block {

        private final byte[] buffer;
        private final int length;
        private final boolean compressed;
        /**
         * Set once decompress has handed the compressed buffer back, so release() will not hand it
         * back again.
         */
        private boolean released;

        /**
         * A zero-length block is rejected; readCompressedBlock relies on this to turn a zero
         * length prefix into a read failure.
         */
        public Block(byte[] buffer, int length, boolean compressed) {
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is null");
            }
            if (length < 1) {
                throw new IllegalArgumentException("empty block");
            }
            if (length > buffer.length) {
                throw new IndexOutOfBoundsException(String.format("length is larger than the provided buffer (%s > %s)", length, buffer.length));
            }

            this.buffer = buffer;
            this.length = length;
            this.compressed = compressed;
        }

        /**
         * Consumes this compressed block and returns a new raw block. The compressed buffer is
         * handed back whether or not decompression succeeds. On failure the freshly allocated raw
         * buffer is handed back too, so no buffer stays out.
         */
        public Block decompress(BlockCompressor compressor) throws Exception {
            if (!compressed) {
                throw new IllegalStateException("block is not compressed");
            }
            if (released) {
                throw new IllegalStateException("buffer was released");
            }

            byte[] rawData = RECYCLER.allocateRawBuffer();
            try {
                // The result length becomes the raw block's length. A result of 0 would make the
                // Block constructor throw, which also takes the catch path.
                int rawLength = compressor.uncompress(buffer, 0, length, rawData);
                return new Block(rawData, rawLength, false);
            }
            catch (Exception e) {
                RECYCLER.releaseRawBuffer(rawData);
                throw e;
            }
            finally {
                released = true;
                RECYCLER.releaseCompressedBuffer(buffer);
            }
        }

        /**
         * Returns the buffer to the pool that matches its kind, skipping a compressed buffer
         * already handed back by decompress.
         */
        public void release() {
            if (!released) {
                if (compressed) {
                    RECYCLER.releaseCompressedBuffer(buffer);
                }
                else {
                    RECYCLER.releaseRawBuffer(buffer);
                }
            }
        }
    }

    // Batch ----------------------------------------------------------------------------------------------------------

    public Batch data(int index, List<Block> blocks) {
        // Factories for the three kinds of batch. Only DATA batches carry block lists, and only
        // FAILURE batches carry an exception.
        if (blocks == null) {
            throw new IllegalArgumentException("blocks is null");
        }
        return new Batch(index, ReadResult.DATA, blocks, null);
    }

    public Batch eof(int index) {
        return new Batch(index, ReadResult.EOF, null, null);
    }

    public Batch failure(int index, IOException exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception is null");
        }
        return new Batch(index, ReadResult.FAILURE, null, exception);
    }

    /**
     * Unit of transfer and ordering between the threads. It is filled by a worker in decompress(),
     * then drained block by block by the single reader through read(). It is compared only by
     * index, so at most one batch is expected per index.
     */
    private class Batch implements Comparable<Batch> {
        private final int index;
        private ReadResult readResult;
        private final List<Block> compressedBlocks;
        private final List<Block> rawBlocks;
        private IOException exception;

        private Block currentBlock;
        /**
         * Read position inside currentBlock; reset to 0 each time a new raw block is taken from
         * the list.
         */
        private int currentOffset;

        private Batch(int index, ReadResult readResult, List<Block> compressedBlocks, IOException exception) {
            this.index = index;
            this.readResult = readResult;
            this.compressedBlocks = compressedBlocks;
            // EOF and FAILURE batches get null lists, so release() and decompress() must handle
            // them being absent.
            this.rawBlocks = compressedBlocks != null ? new ArrayList<Block>(compressedBlocks.size()) : null;
            this.exception = exception;
        }

        public ReadResult getReadResult() {
            return readResult;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Decompresses blocks in list order, so raw bytes come out in the same order as the source
         * frames.
         */
        public void decompress() {
            try {
                for (Block compressedBlock : compressedBlocks) {
                    rawBlocks.add(compressedBlock.decompress(compressor));
                }
                // Cleared so a later release() does not revisit compressed blocks that decompress
                // already handed back.
                compressedBlocks.clear();
            }
            catch (Throwable t) {
                // Turns this batch into a FAILURE in place and frees both lists. The reader then
                // sees the error at this batch's position in the sequence.
                readResult = ReadResult.FAILURE;
                exception = new IOException("decompression failed", t);
                release();
            }
        }

        /**
         * Can be called more than once: each list is emptied and the cursor nulled after its
         * buffers are returned.
         */
        public void release() {
            if (currentBlock != null) {
                currentBlock.release();
                currentBlock = null;
            }
            if (compressedBlocks != null) {
                for (Block block : compressedBlocks) {
                    block.release();
                }
                compressedBlocks.clear();
            }
            if (rawBlocks != null) {
                for (Block block : rawBlocks) {
                    block.release();
                }
                rawBlocks.clear();
            }
        }

        public int read() {
            if (readResult != ReadResult.DATA) {
                throw new IllegalStateException();
            }

            while (true) {
                if (currentBlock == null) {
                    if (rawBlocks.isEmpty()) {
                        return -1;
                    }
                    currentBlock = rawBlocks.remove(0);
                    currentOffset = 0;
                }

                if (currentOffset < currentBlock.length) {
                    // Masks to 0..255 so a byte such as 0xFF is returned as 255 and not as -1,
                    // which would signal end of batch.
                    return currentBlock.buffer[currentOffset++] & 0xff;
                }

                currentBlock.release();
                currentBlock = null;
            }
        }

        /**
         * Copies across block boundaries until length bytes are copied or the batch runs out. For
         * blocks of 100 and 50 bytes and length 120, it copies 100 from the first block, releases
         * it, then copies 20 from the second and returns 120. The remaining 30 bytes stay for the
         * next call.
         */
        public int read(byte[] buffer, int offset, int length) {
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is null");
            }
            if (offset < 0) {
                throw new IllegalArgumentException("offset is negative: " + offset);
            }
            if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            }
            if (offset + length > buffer.length) {
                throw new IndexOutOfBoundsException(String.format("%,d + %,d > %,d", offset, length, buffer.length));
            }

            if (readResult != ReadResult.DATA) {
                throw new IllegalStateException();
            }

            // Returning early keeps a zero-length request from reporting -1 on an exhausted batch.
            if (length == 0) {
                return 0;
            }

            int bytesRead = 0;
            while (length > 0) {
                if (currentBlock == null) {
                    if (rawBlocks.isEmpty()) {
                        // A partial copy is returned as is; -1 only when nothing at all was copied
                        // on this call.
                        return bytesRead > 0 ? bytesRead : -1;
                    }
                    currentBlock = rawBlocks.remove(0);
                    currentOffset = 0;
                }

                if (currentOffset < currentBlock.length) {
                    int readSize = Math.min(length, currentBlock.length - currentOffset);

                    System.arraycopy(currentBlock.buffer, currentOffset, buffer, offset, readSize);
                    currentOffset += readSize;
                    offset += readSize;
                    length -= readSize;
                    bytesRead += readSize;
                }
                else {
                    currentBlock.release();
                    currentBlock = null;
                }
            }
            return bytesRead;
        }

        public IOException getException() {
            if (readResult != ReadResult.FAILURE) {
                throw new IllegalStateException();
            }
            return exception;
        }

        @Override
        public int compareTo(Batch b) {
            return Integer.compare(index, b.index);
        }
    }

    /**
     * DATA carries bytes; EOF and FAILURE are terminal markers that the reader never advances
     * past.
     */
    private enum ReadResult {
        DATA,
        EOF,
        FAILURE
    }

    // Static helpers -------------------------------------------------------------------------------------------------

    private static void releaseBlocks(List<Block> blocks) {
        // Hands back every buffer and empties the list, so a later release of the same list does
        // nothing.
        for (Block block : blocks) {
            block.release();
        }
        blocks.clear();
    }

    /**
     * Parses one frame: a 2-byte big-endian length, that many payload bytes, then a 4-byte
     * big-endian masked CRC32C of the payload. A mismatch or a truncated frame throws, and the
     * buffer goes back to the recycler before the exception leaves.
     */
    private static Block readCompressedBlock(InputStream in) throws IOException {
        int length1 = in.read();
        if (length1 == -1) {
            return null;
        }
        int length0 = readUnsignedByte(in);
        // For example, length bytes 0x01 and 0x00 give (1 << 8) | 0 = 256, so lengths range from 0
        // to 65535.
        int length = (length1 << 8) | length0;

        byte[] buffer = RECYCLER.allocateCompressedBuffer();
        try {
            readFully(in, buffer, 0, length);

            // The checksum covers only the payload, not the length prefix.
            int expectedChecksum = CRC32C2.maskedCrc32c(buffer, 0, length);

            int checksum3 = readUnsignedByte(in);
            int checksum2 = readUnsignedByte(in);
            int checksum1 = readUnsignedByte(in);
            int checksum0 = readUnsignedByte(in);
            // Assembles the bytes most significant first. For example, 0x12, 0x34, 0x56, 0x78 give
            // 0x12345678.
            int checksum = (((((checksum3 << 8) | checksum2) << 8) | checksum1) << 8) | checksum0;

            if (checksum != expectedChecksum) {
                throw new IOException(String.format("checksum failed; expected 0x%08x but was 0x%08x", expectedChecksum, checksum));
            }

            // A zero length reaches here with a matching checksum, but the Block constructor
            // rejects it; the catch below then returns the buffer.
            return new Block(buffer, length, true);
        }
        catch (Exception e) {
            RECYCLER.releaseCompressedBuffer(buffer);
            throw e;
        }
    }


    /**
     * Reads exactly length bytes, throwing an EOFException if the stream ends
     * before that.
     */
    private static void readFully(InputStream in, byte[] b, int offset, int length) throws IOException {
        // Loops because InputStream.read may return fewer bytes than requested.
        while (length > 0) {
            int bytesRead = in.read(b, offset, length);
            if (bytesRead == -1) {
                throw new EOFException();
            }
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    /**
     * Unlike in.read(), treats end of stream as an error, because it is used only inside a frame.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
}
