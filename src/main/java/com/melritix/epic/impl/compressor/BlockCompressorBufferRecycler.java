/*
 * Keeps per-thread pools of fixed-size byte buffers so the block streams can reuse their raw and
 * compressed buffers. Callers get the current thread's pool from instance(), take buffers with the
 * allocate methods and return them with the matching release methods. Released buffers are held
 * through soft references, so the garbage collector may still reclaim them, and allocation skips
 * any that were cleared. Each thread has its own pool, so the lists need no locking.
 */
package com.melritix.epic.impl.compressor;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BlockCompressorBufferRecycler
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final boolean DEBUG = false;

    /**
     * Caps each pool list; a buffer released while its list already holds this many is dropped and
     * left to the collector.
     */
    private static final int MAX_RECYCLED_BUFFERS = 1000;

    /**
     * A buffer released on a different thread from the one that allocated it joins that other
     * thread's pool.
     */
    private static final ThreadLocal<BlockCompressorBufferRecycler> THREAD_LOCAL_RECYCLER
            = ThreadLocal.withInitial(BlockCompressorBufferRecycler::new);

    private final List<SoftReference<byte[]>> rawBuffers = new ArrayList<>();
    private final List<SoftReference<byte[]>> compressedBuffers = new ArrayList<>();

    private int allocCount = 0;
    private int releaseCount = 0;

    private void recordAlloc()
    {
        allocCount += 1;
        LOGGER.debug(".");
        if ((allocCount + releaseCount) % 100 == 0) {
            LOGGER.debug("");
        }
        if ((allocCount + releaseCount) % 500 == 0) {
            showAllocReleaseStats();
        }
    }

    private void recordRelease()
    {
        releaseCount += 1;
        LOGGER.debug("#");
        if ((allocCount + releaseCount) % 100 == 0) {
            LOGGER.debug("");
        }
        if ((allocCount + releaseCount) % 500 == 0) {
            showAllocReleaseStats();
        }
    }
    
    private void showAllocReleaseStats()
    {
        LOGGER.info(String.format("alloc/release: %,d / %,d ; sizes = %,d, %,d", allocCount, releaseCount, rawBuffers.size(), compressedBuffers.size()));
        if (Thread.currentThread().getName().equals("Finalizer")) {
            LOGGER.warn("releasing on finalizer thread", new Exception());
        }
    }

    public byte[] allocateRawBuffer()
    {
        if (DEBUG) {
            recordAlloc();
        }
        return allocateBuffer(rawBuffers, BlockCompressorOutputStream.MAX_BLOCK_SIZE);
    }

    public byte[] allocateCompressedBuffer()
    {
        if (DEBUG) {
            recordAlloc();
        }
        return allocateBuffer(compressedBuffers, BlockCompressorOutputStream.MAX_COMPRESSED_SIZE);
    }

    /**
     * Pops from the end, so the most recently released buffer is reused first; a new array of the
     * given size is made only when the list is empty or every remaining reference was cleared.
     */
    private static byte[] allocateBuffer(List<SoftReference<byte[]>> buffers, int size)
    {
        // skip buffers that have been reclaimed by the garbage collector
        while (buffers.size() > 0) {
            byte[] buffer = buffers.remove(buffers.size() - 1).get();
            if (buffer != null) {
                return buffer;
            }
        }
        return new byte[size];
    }

    public void releaseRawBuffer(byte[] buffer)
    {
        if (DEBUG) {
            recordRelease();
        }
        // Only buffers of exactly the pooled size are kept, so allocateRawBuffer always hands out
        // MAX_BLOCK_SIZE arrays; a wrong-sized buffer is logged and discarded.
        if (buffer.length == BlockCompressorOutputStream.MAX_BLOCK_SIZE) {
            if (rawBuffers.size() < MAX_RECYCLED_BUFFERS) {
                rawBuffers.add(new SoftReference<>(buffer));
            }
        }
        else {
            LOGGER.warn("invalid buffer size");
        }
    }

    public void releaseCompressedBuffer(byte[] buffer)
    {
        if (DEBUG) {
            recordRelease();
        }
        if (buffer.length == BlockCompressorOutputStream.MAX_COMPRESSED_SIZE) {
            if (compressedBuffers.size() < MAX_RECYCLED_BUFFERS) {
                compressedBuffers.add(new SoftReference<>(buffer));
            }
        }
        else {
            LOGGER.warn("invalid buffer size");
        }
    }

    public static BlockCompressorBufferRecycler instance()
    {
        return THREAD_LOCAL_RECYCLER.get();
    }
}
