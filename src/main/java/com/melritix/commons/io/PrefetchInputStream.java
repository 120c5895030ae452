package com.melritix.commons.io;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps an {@link InputStream} and prefetches bytes on a separate thread. The
 * wrapped {@link InputStream} must support a blocking read operation.
 * 
 * <p>
 * {@link PrefetchInputStream} buffers data in chunks of a configured read size.
 * A caller can specify the number of batches to buffer. This yields up to a
 * maximum buffer size of &quot;read size&quot; * &quot;batch count&quot; bytes.
 * </p>
 * 
 * <p>
 * Example:
 * 
 * <pre>
 * InputStream in = new PrefetchInputStream(new FileInputStream(...));
 * try {
 * 	int b;
 * 	while ((b = in.read()) != -1) {
 * 		// do something
 * 	}
 * } finally {
 * 	in.close();
 * }
 * </pre>
 * 
 * </p>
 * 
 * <b>Implementation notes:</b>
 * <ul>
 * 
 * <li>A read thread is spawned when an instance is created.</li>
 * 
 * <li>{@link #close()} optimistically discards buffered bytes that have not
 * been retrieved. Depending on the implementation of the wrapped input stream,
 * close may return before buffers and resources are released.</li>
 * 
 * <li>If the wrapped input stream blocks indefinitely with no way to unblock
 * it, the read thread may hang indefinitely and will continue to hold
 * resources.</li>
 * 
 * </ul>
 * 
 */
@NotThreadSafe
public final class PrefetchInputStream extends InputStream {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_SHOW_STATS = true;

	private static final int DEFAULT_READ_SIZE = 32768; // 32KB
	private static final int DEFAULT_BATCH_COUNT = 32; // 32*32KB=1024KB=1MB

	private final InputStream in;
	private final int readSize;
	/**
	 * Touched only by the caller's thread. An EOF or FAILURE batch stays here, so later reads
	 * repeat -1 or the same exception without blocking.
	 */
	private Batch currentBatch;
	private final BlockingQueue<Batch> batchQueue;
	private final BlockingQueue<byte[]> recycled;
	/**
	 * Volatile because the caller sets it and the read thread polls it between reads.
	 */
	private volatile boolean closed;
	private final CountDownLatch closedLatch;

	// Statistics
	private final AtomicLong bytesRead = new AtomicLong();
	/**
	 * Updated only by the caller's thread. bytesRead is atomic because the read thread adds to it.
	 */
	private long bytesConsumed;
	private final AtomicInteger blocksRead = null;
	private final AtomicInteger blocksConsumed = null;

	private final Runnable eofCallback;

	/**
	 * @see #PrefetchInputStream(InputStream, int, int, boolean)
	 */
	public PrefetchInputStream(InputStream in) {
		this(in, DEFAULT_READ_SIZE, DEFAULT_BATCH_COUNT, false, null);
	}

	/**
	 * @see #PrefetchInputStream(InputStream, int, int, boolean)
	 */
	public PrefetchInputStream(InputStream in, int readSize, int batchCount) {
		this(in, readSize, batchCount, false, null);
	}

	/**
	 * @see #PrefetchInputStream(InputStream, int, int, boolean, Runnable)
	 */
	public PrefetchInputStream(InputStream in, int readSize, int batchCount, boolean syncClose) {
		this(in, readSize, batchCount, syncClose, null);
	}

	/**
	 * @see #PrefetchInputStream(InputStream, int, int, boolean)
	 */
	public PrefetchInputStream(InputStream in, Runnable eofCallback) {
		this(in, DEFAULT_READ_SIZE, DEFAULT_BATCH_COUNT, false, eofCallback);
	}

	/**
	 * @param in
	 *            the underlying input stream delivering the bytes. This must
	 *            not be null and must support a blocking read operation.
	 * @param readSize
	 *            the size of the reads performed
	 * @param batchCount
	 *            controls the number of batches to buffer
	 * @param syncClose
	 *            if true, then close does not return until the underlying
	 *            stream is closed; when false, close may return prior to the
	 *            underlying stream's close method completing
	 * @param eofCallback
	 *            optional callback run by the read thread when the end of the
	 *            underlying stream is reached
	 * @throws IllegalArgumentException
	 *             if in is null
	 * @throws IllegalArgumentException
	 *             if readSize is less than one
	 * @throws IllegalArgumentException
	 *             if batchCount is less than one
	 */
	public PrefetchInputStream(InputStream in, int readSize, int batchCount, boolean syncClose, Runnable eofCallback) {
		if (in == null) {
			throw new IllegalArgumentException("in is null");
		}
		if (readSize < 1) {
			throw new IllegalArgumentException("read size must be greater than zero; was: " + readSize);
		}
		if (batchCount < 1) {
			throw new IllegalArgumentException("batch count must be greater than zero; was: " + batchCount);
		}
		this.in = in;
		this.readSize = readSize;
		// The read thread blocks on a full queue, so at most batchCount filled buffers wait here;
		// with the defaults that is 32 * 32768 bytes = 1MB.
		this.batchQueue = new ArrayBlockingQueue<>(batchCount);
		// The caller offers spent arrays without blocking. An array that does not fit is dropped,
		// and the read thread allocates a new one.
		this.recycled = new ArrayBlockingQueue<>(batchCount);
		this.eofCallback = eofCallback;
		// Counted down only by the read thread. Null means close() does not wait.
		this.closedLatch = syncClose ? new CountDownLatch(1) : null; // NOPMD
		ThreadManagement.performInThread(new ReadTask(), "PrefetchInputStream.ReadTask");
	}

	@Override
	public int available() {
		// The read thread adds to bytesRead only after queuing a batch, so the caller can consume
		// those bytes first and the difference can briefly be negative. It is clamped to
		// 0..Integer.MAX_VALUE.
		long available = bytesRead.get() - bytesConsumed;
		return Math.max(0, (int) Math.min(Integer.MAX_VALUE, available));
	}

	@Override
	public int read() throws IOException {
		if (closed) {
			throw new IOException("input stream is closed");
		}
		while (true) {
			if (currentBatch == null) {
				currentBatch = nextBatch();
			}
			switch (currentBatch.getReadResult()) {
			case DATA: {
				int b = currentBatch.read();
				// A -1 from a DATA batch only means that batch is spent. Its array goes back to
				// the read thread, and offer drops it when the recycle queue is full.
				if (b != -1) {
					bytesConsumed++;
					return b;
				}
				// current batch is consumed; move on to next batch
				recycled.offer(currentBatch.data);
				currentBatch = null;
				break;
			}
			// currentBatch is left set, so every later read returns -1 again.
			case EOF:
				return -1;
			case FAILURE:
				throw currentBatch.getException();
			}
		}
	}

	/**
	 * Attempts to fill the given buffer. The method blocks until at least one
	 * byte is available. This method may return after it has read fewer bytes
	 * than is requested.
	 */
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
			// A zero length still waits for the first batch; a DATA batch then returns 0 without
			// being consumed.
			switch (currentBatch.getReadResult()) {
			case DATA: {
				int count = currentBatch.read(b, offset, length);
				if (count != -1) {
					bytesConsumed += count;
					return count;
				}
				// current batch is consumed; move on to next batch
				recycled.offer(currentBatch.data);
				currentBatch = null;
				break;
			}
			case EOF:
				return -1;
			case FAILURE:
				throw currentBatch.getException();
			}
		}
	}

	/**
	 * Fetches the next batch. This method blocks until the next batch is
	 * available.
	 */
	private Batch nextBatch() {
		return ThreadUtils.takeUninterruptibly(batchQueue);
	}

	@Override
	public void close() {
		// The read thread checks this flag before each read. Draining the queue lets a read thread
		// blocked on a full queue reach that check.
		closed = true;
		// Clear the queue after the close flag is set to true. We are in
		// overlap with the read thread, so loop on each potential Batch remove.
		while (batchQueue.poll() != null) {
		}
		// Counted down by the read thread once it has tried to close the wrapped stream, whether
		// on close, end of stream or failure.
		if (closedLatch != null) {
			ThreadUtils.awaitUninterruptibly(closedLatch);
		}
	}

	/**
	 * Defines the task that fills the batch queue. Most of the work is done in
	 * the {@link #run()} method.
	 */
	private class ReadTask implements Runnable {

		@Override
		public void run() {
			// Tells a real end of stream apart from a read that returned zero bytes; both end the
			// loop below.
			boolean eof = false;
			while (true) {
				if (closed) {
					batchQueue.offer(Batch.failure(new IOException("input stream is closed")));
					IoUtils.tryClose(in);
					if (closedLatch != null) {
						closedLatch.countDown();
					}
					return;
				}
				// Arrays come back only after the caller has consumed them fully, so overwriting
				// them here is allowed.
				byte[] data = recycled.poll();
				if (data == null) {
					data = new byte[readSize];
				}
				IOException exception = null;
				int totalBytesRead = 0, bytesRead;
				try {
					// One read per batch, so a batch may hold fewer than readSize bytes.
					bytesRead = in.read(data, totalBytesRead, readSize - totalBytesRead);
					if (bytesRead != -1) {
						totalBytesRead += bytesRead;
					} else {
						eof = true;
						IoUtils.tryClose(in);
						// The latch is released before the callback runs, so a synchronous close()
						// may return while the callback is still running.
						if (closedLatch != null) {
							closedLatch.countDown();
						}

						if (eofCallback != null) {
							// Callback failures are logged and swallowed so the EOF batch is still
							// queued.
							try {
								eofCallback.run();
							} catch (Throwable t) {
								LOGGER.error("failure in eof callback", t);
							}
						}
					}
				} catch (IOException ioe) {
					exception = ioe;
				} catch (Throwable t) {
					// Any other Throwable is wrapped, so the caller only ever sees an IOException.
					exception = new IOException("read failure", t);
				}
				if (exception != null) {
					ThreadUtils.putUninterruptibly(batchQueue, Batch.failure(exception));
					IoUtils.tryClose(in);
					if (closedLatch != null) {
						closedLatch.countDown();
					}
					return;
				}
				// Reached at end of stream, and also when the wrapped stream returns 0 bytes,
				// which then ends the stream too.
				if (totalBytesRead <= 0) {
					break;
				}
				// Blocks while the queue is full; this is what bounds the buffered data.
				ThreadUtils.putUninterruptibly(batchQueue, Batch.data(data, totalBytesRead));
				PrefetchInputStream.this.bytesRead.addAndGet(totalBytesRead);
			}
			if (!eof) {
				LOGGER.warn("no bytes read, but eof was not encountered");
			}
			// Repeated close and countDown calls are harmless, since a latch already at zero
			// ignores further countDown.
			ThreadUtils.putUninterruptibly(batchQueue, Batch.eof());
			IoUtils.tryClose(in);
			if (closedLatch != null) {
				closedLatch.countDown();
			}
		}

	}

	/**
	 * Kind of a queued Batch; only DATA carries bytes.
	 */
	private enum ReadResult {
		DATA, EOF, FAILURE;
	}

	/**
	 * Represents a read batch. Each batch holds either <ul>
	 * <li>the data</li>
	 * <li>end of stream</li> <li>a failure</li> </ul>
	 * 
	 */
	private static class Batch {

		private final ReadResult readResult;
		private final byte[] data;
		/**
		 * Read cursor into data, advanced only by the caller's thread.
		 */
		private int offset;
		private final int length;
		private final IOException exception;

		private Batch(ReadResult readResult, byte[] data, int length, IOException exception) {
			this.readResult = readResult;
			this.data = data;
			this.length = length;
			this.exception = exception;
		}

		public static Batch data(byte[] data, int length) {
			if (data == null) {
				throw new IllegalArgumentException("data is null");
			}
			// DATA batches are never empty, so a -1 from read() always means the batch is spent.
			if (length < 1) {
				throw new IllegalArgumentException("empty batch");
			}
			if (length > data.length) {
				throw new IndexOutOfBoundsException(String.format("length is larger than the provided buffer (%s > %s)", length, data.length));
			}
			return new Batch(ReadResult.DATA, data, length, null);
		}

		public static Batch eof() {
			return new Batch(ReadResult.EOF, null, 0, null);
		}

		public static Batch failure(IOException exception) {
			if (exception == null) {
				throw new IllegalArgumentException("exception is null");
			}
			return new Batch(ReadResult.FAILURE, null, 0, exception);
		}

		public ReadResult getReadResult() {
			return readResult;
		}

		/**
		 * Reads the next byte from this batch. Returns -1 if this batch is
		 * consumed. Note that this method does <b>not</b> return -1 if this
		 * batch represents the end of the stream.
		 * 
		 * @throws IllegalStateException
		 *             if this batch is not of the <code>DATA</code> type
		 */
		public int read() {
			if (readResult != ReadResult.DATA) {
				throw new IllegalStateException();
			}
			if (offset >= length) {
				return -1;
			}
			// Masking keeps values in 0..255, e.g. (byte) 0xFF becomes 255 instead of -1, which
			// would read as a spent batch.
			return 0xff & data[offset++];
		}

		/**
		 * Same as {@link InputStream#read(byte[], int, int)}, except that this
		 * method does <b>not</b> block.
		 * 
		 * @throws IllegalStateException
		 *             if this batch is not of the <code>DATA</code> type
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
			// Checked before the remaining-bytes test, so a spent batch still returns 0 for a zero
			// length.
			if (length == 0) {
				return 0;
			}
			int bytesRemaining = this.length - this.offset;
			if (bytesRemaining <= 0) {
				return -1;
			}
			int count = Math.min(length, bytesRemaining);
			System.arraycopy(this.data, this.offset, buffer, offset, count);
			this.offset += count;
			return count;
		}

		/**
		 * Gets the exception that terminated this batch.
		 * 
		 * @throws IllegalStateException
		 *             if this batch is not of the <code>FAILURE</code> type
		 */
		public IOException getException() {
			if (readResult != ReadResult.FAILURE) {
				throw new IllegalStateException();
			}
			return exception;
		}

	}

}
