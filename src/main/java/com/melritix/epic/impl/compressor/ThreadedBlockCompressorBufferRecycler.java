/*
 * Keeps two pools of reusable byte arrays, one of 32,768-byte raw buffers and one of 65,536-byte
 * compressed buffers, each held through soft references in lock-free queues so that the garbage
 * collector can still reclaim idle arrays under memory pressure. Allocation drains a queue until
 * it finds a live array and otherwise creates a new one. Release enqueues an array only if its
 * length matches the pool and that pool's counter is below 1000. All counting and statistics
 * logging sit behind the DEBUG constant.
 */
package com.melritix.epic.impl.compressor;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reclaim/recycle the byte buffers used by ThreadedBlockCompressor to store raw and compressed Block data. This class uses a single,
 * global buffer recycler that is shared across the entire JVM, and is thread-safe.
 */
class ThreadedBlockCompressorBufferRecycler
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This is a compile-time false, so the record methods never run and the statistics counters
	 * stay at zero.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The cap applies to each pool separately and is checked against the counters, not against the
	 * queues' real length.
	 */
	private static final int MAX_RECYCLED_BUFFERS = 1000;

	private static final ThreadedBlockCompressorBufferRecycler RECYCLER = new ThreadedBlockCompressorBufferRecycler();

	/**
	 * This counts the references in rawBuffers without calling ConcurrentLinkedQueue.size, which
	 * walks the whole queue; it can briefly differ from the real count because adding and counting
	 * are separate steps.
	 */
	private final AtomicInteger rawBufferQueueSize = new AtomicInteger();

	private final AtomicInteger compressedBufferQueueSize = new AtomicInteger();

	private final ConcurrentLinkedQueue<SoftReference<byte[]>> rawBuffers = new ConcurrentLinkedQueue<>();

	private final ConcurrentLinkedQueue<SoftReference<byte[]>> compressedBuffers = new ConcurrentLinkedQueue<>();

	private void recordRawAlloc()
	{
		rawAllocCount.incrementAndGet();
		LOGGER.debug(".");
		checkShowAllocReleaseStats();
	}

	private void recordRawRelease()
	{
		rawReleaseCount.incrementAndGet();
		LOGGER.debug("#");
		checkShowAllocReleaseStats();
	}

	private void recordCompressedAlloc()
	{
		compressedAllocCount.incrementAndGet();
		LOGGER.debug(".");
		checkShowAllocReleaseStats();
	}

	private void recordCompressedRelease()
	{
		compressedReleaseCount.incrementAndGet();
		LOGGER.debug("#");
		checkShowAllocReleaseStats();
	}

	private final AtomicInteger rawAllocCount = new AtomicInteger();

	private final AtomicInteger rawReleaseCount = new AtomicInteger();

	private final AtomicInteger compressedAllocCount = new AtomicInteger();

	private final AtomicInteger compressedReleaseCount = new AtomicInteger();

	private final AtomicInteger checkCount = new AtomicInteger();

	/**
	 * A single counter is shared by all four record methods: every 100th call logs an empty line
	 * and every 500th logs the full summary.
	 */
	private void checkShowAllocReleaseStats()
	{
		final int count = checkCount.incrementAndGet();
		if (count % 100 == 0)
		{
			LOGGER.debug("");
		}
		if (count % 500 == 0)
		{
			showAllocReleaseStats();
		}
	}

	private void showAllocReleaseStats()
	{
		LOGGER.info(String.format("raw alloc/release: %,d / %,d ; compressed alloc/release: %,d / %,d ; sizes = %,d, %,d ; fresh/reclaimed/discarded: %,d, %,d, %,d", rawAllocCount.get(), rawReleaseCount.get(), compressedAllocCount
				.get(), compressedReleaseCount.get(), rawBufferQueueSize.get(), compressedBufferQueueSize.get(), freshAllocCount.get(), reclaimedCount.get(), discardedReleaseCount.get()));
		// When the summary happens to run on the JVM finalizer thread, a warning carrying a
		// throwaway exception records the stack that led here.
		if (Thread.currentThread().getName().equals("Finalizer"))
		{
			LOGGER.warn("releasing on finalizer thread", new Exception());
		}
	}

	private final AtomicInteger freshAllocCount = new AtomicInteger();

	private final AtomicInteger reclaimedCount = new AtomicInteger();

	private final AtomicInteger discardedReleaseCount = new AtomicInteger();

	public byte[] allocateRawBuffer()
	{
		if (DEBUG)
		{
			recordRawAlloc();
		}
		return allocateBuffer(rawBuffers, rawBufferQueueSize, 32768);
	}

	public byte[] allocateCompressedBuffer()
	{
		if (DEBUG)
		{
			recordCompressedAlloc();
		}
		return allocateBuffer(compressedBuffers, compressedBufferQueueSize, 65536);
	}

	private byte[] allocateBuffer(final ConcurrentLinkedQueue<SoftReference<byte[]>> buffers, final AtomicInteger queueSize, final int size)
	{
		// Cleared references are polled and dropped on the way, so stale entries leave the queue
		// instead of being returned. size matters only for a fresh array, and the release checks
		// keep every pooled array at that same length.
		int dequeuedCount = 0;
		try
		{
			SoftReference<byte[]> ref;
			while ((ref = buffers.poll()) != null)
			{
				++dequeuedCount;
				final byte[] buffer = ref.get();
				if (buffer != null)
				{
					if (DEBUG)
					{
						reclaimedCount.incrementAndGet();
					}
					return buffer;
				}
			}
			if (DEBUG)
			{
				freshAllocCount.incrementAndGet();
			}
			// Fresh arrays are zeroed, but reclaimed ones keep their previous contents.
			return new byte[size];
		}
		finally
		{
			// This runs on both return paths and subtracts every polled entry, live or cleared,
			// from the counter in one atomic step.
			if (dequeuedCount > 0)
			{
				// decrement queue size after loop for efficiency
				queueSize.addAndGet(-dequeuedCount);
			}
		}
	}

	public void releaseRawBuffer(final byte[] buffer)
	{
		if (DEBUG)
		{
			recordRawRelease();
		}
		// Arrays of any other length are refused and logged, so the raw pool only ever hands out
		// 32,768-byte arrays; a refused array simply becomes garbage.
		if (buffer.length == 32768)
		{
			// The check and the increment are separate steps, so concurrent releases can push the
			// count slightly past the cap.
			if (rawBufferQueueSize.get() < MAX_RECYCLED_BUFFERS)
			{
				rawBufferQueueSize.incrementAndGet();
				rawBuffers.add(new SoftReference<byte[]>(buffer));
			}
			else if (DEBUG)
			{
				discardedReleaseCount.incrementAndGet();
			}
		}
		else
		{
			LOGGER.warn(String.format("attempted to release raw buffer with invalid size (%,d != %,d)", buffer.length, 32768));
		}
	}

	public void releaseCompressedBuffer(final byte[] buffer)
	{
		if (DEBUG)
		{
			recordCompressedRelease();
		}
		// The same length check and cap apply here, with 65,536 bytes for the compressed pool.
		if (buffer.length == 65536)
		{
			if (compressedBufferQueueSize.get() < MAX_RECYCLED_BUFFERS)
			{
				compressedBufferQueueSize.incrementAndGet();
				compressedBuffers.add(new SoftReference<byte[]>(buffer));
			}
			else if (DEBUG)
			{
				discardedReleaseCount.incrementAndGet();
			}
		}
		else
		{
			LOGGER.warn(String.format("attempted to release compressed buffer with invalid size (%,d != %,d)", buffer.length, 65536));
		}
	}

	/**
	 * Returns the single instance created when the class loads.
	 */
	public static ThreadedBlockCompressorBufferRecycler instance()
	{
		return RECYCLER;
	}
}
