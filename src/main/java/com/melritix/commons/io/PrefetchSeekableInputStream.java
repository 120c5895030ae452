package com.melritix.commons.io;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a {@link SeekableInputStream} and prefetches bytes on a separate
 * thread. The wrapped {@link SeekableInputStream} must support a blocking read
 * operation.
 * 
 * <p>
 * The size of the prefetch buffer and the size of the read operations are
 * configurable.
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
public final class PrefetchSeekableInputStream extends SeekableInputStream {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final boolean ENABLE_ASSERTS = true;

	private static final int DEFAULT_PREFETCH_SIZE = 262144; // 256KB
	private static final int DEFAULT_READ_SIZE = 8192; // 8KB

	private final SeekableInputStream in;
	private final int prefetchSize;
	/**
	 * Circular buffer: the unread bytes start at startIndex and wrap past the end to index 0.
	 */
	private final byte[] prefetchBuffer;

	/** Shared lock. */
	private final Lock lock = new ReentrantLock();
	/**
	 * callerCond wakes a caller waiting for data, end of stream or a failure. readerCond wakes the
	 * read thread when space frees up, on a seek that needs new data, or on close.
	 */
	private final Condition callerCond = lock.newCondition();
	private final Condition readerCond = lock.newCondition();

	/** Set by the reader thread; cleared by the caller on a seek. */
	@GuardedBy("lock")
	private boolean eof;

	/** Controlled by the reader thread. */
	@GuardedBy("lock")
	private IOException exception;

	/** Controlled by the caller. */
	@GuardedBy("lock")
	private boolean closeRequested;

	/** Controlled by the reader thread. */
	@GuardedBy("lock")
	private boolean closeCompleted;

	/**
	 * When available is greater than zero, then the index indicates the start
	 * of the available bytes.
	 */
	@GuardedBy("lock")
	private int startIndex;

	/**
	 * The stream offset at index zero of the prefetch buffer.
	 */
	@GuardedBy("lock")
	private long startOffset;

	/**
	 * Controlled by the caller: can be reduced down to zero.
	 * 
	 * Controlled by the reader thread: can be increased from zero up to a
	 * maximum of prefetch size.
	 */
	@GuardedBy("lock")
	private int available;

	/**
	 * @see #PrefetchSeekableInputStream(SeekableInputStream, int, int)
	 */
	public PrefetchSeekableInputStream(SeekableInputStream in) {
		this(in, DEFAULT_PREFETCH_SIZE, DEFAULT_READ_SIZE);
	}

	/**
	 * @see #PrefetchSeekableInputStream(SeekableInputStream, int, int)
	 */
	public PrefetchSeekableInputStream(SeekableInputStream in, int prefetchSize) {
		this(in, prefetchSize, DEFAULT_READ_SIZE);
	}

	/**
	 * @param in
	 *            the underlying input stream delivering the bytes. This must
	 *            not be null and must support a blocking read operation.
	 * @param prefetchSize
	 *            the size of the prefetch buffer in bytes
	 * @param readSize
	 *            the size of the reads performed
	 * @throws IllegalArgumentException
	 *             if in is null
	 * @throws IllegalArgumentException
	 *             if prefetchSize is less than one
	 * @throws IllegalArgumentException
	 *             if readSize is less than one
	 */
	public PrefetchSeekableInputStream(SeekableInputStream in, int prefetchSize, int readSize) {
		if (in == null) {
			throw new IllegalArgumentException("in is null");
		}
		if (prefetchSize < 1) {
			throw new IllegalArgumentException("prefetch size must be greater than zero; was: " + prefetchSize);
		}
		if (readSize < 1) {
			throw new IllegalArgumentException("read size must be greater than zero; was: " + readSize);
		}
		this.in = in;
		this.prefetchSize = prefetchSize;
		this.prefetchBuffer = new byte[prefetchSize];
		ThreadManagement.performInThread(new ReadTask(readSize), String.format("%s.ReadTask", getClass().getSimpleName()));
	}

	@Override
	public long position() throws IOException {
		lock.lock();
		try {
			if (closeRequested) {
				throw new IOException("input stream is closed");
			}
			return startOffset + startIndex;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void position(long pos) throws IOException {
		lock.lock();
		try {
			if (closeRequested) {
				throw new IOException("input stream is closed");
			}

			final long currentPos = startOffset + startIndex;
			final long delta = pos - currentPos;
			if (delta == 0) {
				return;
			}
			// The read thread sleeps only while the buffer is full or eof is set, so only those
			// states need a signal.
			boolean signalReader = (available == prefetchSize);

			// A forward seek within the buffered bytes just skips them. With prefetchSize 100,
			// startIndex 90 and available 30, seeking ahead 20 gives startIndex 10, available 10
			// and startOffset raised by 100.
			if (delta > 0 && delta <= available) {
				available -= delta;
				startIndex += delta;
				if (startIndex >= prefetchSize) {
					startIndex -= prefetchSize;
					startOffset += prefetchSize;
				}
			} else {
				// The read thread also sleeps on eof, so clearing it must wake the reader to fetch
				// from the new position.
				if (eof) {
					signalReader = true;
					eof = false;
				}
				// Backward seeks and seeks past the buffered bytes drop them all. With
				// prefetchSize 256, startIndex 250 and available 10, seeking to 1000 gives
				// startIndex 4 and startOffset 996, so the reader's next position, 996 + 4 + 0, is
				// 1000.
				startIndex = (startIndex + available) % prefetchSize;
				available = 0;
				// The change in startOffset + startIndex + available is how the read thread
				// detects the seek and discards a read it had in flight.
				startOffset = pos - startIndex;
			}
			if (signalReader) {
				readerCond.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int available() throws IOException {
		lock.lock();
		try {
			// Counts only bytes already in the prefetch buffer, not bytes still in the wrapped
			// stream.
			return available;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int read() throws IOException {
		lock.lock();
		try {
			while (true) {
				if (closeRequested) {
					throw new IOException("input stream is closed");
				}
				// Invariant: 0 <= available <= prefetchSize.
				if (ENABLE_ASSERTS && available < 0) {
					throw new AssertionError("available < 0; was " + available);
				}
				if (ENABLE_ASSERTS && available > prefetchSize) {
					throw new AssertionError("available is too large; was " + available);
				}
				if (available != 0) {
					boolean bufferWasFull = (available == prefetchSize);
					int b = 0xff & prefetchBuffer[startIndex];
					available--;
					startIndex++;
					if (startIndex >= prefetchSize) {
						startIndex -= prefetchSize;
						startOffset += prefetchSize;
					}
					// Signal only when leaving the full state, the one state in which the reader
					// waits for room.
					if (bufferWasFull) {
						readerCond.signal();
					}
					return b;
				}
				// Buffered bytes are returned before end of stream or the stored exception is
				// reported. The exception is never cleared, so each later read rethrows it.
				if (eof) {
					return -1;
				}
				if (exception != null) {
					throw exception;
				}
				// The reader signals callerCond only when available was 0, which holds whenever a
				// caller waits here.
				ThreadUtils.awaitUninterruptibly(callerCond);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This method may return after it has read fewer bytes than is requested.
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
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
		// Returns before taking the lock and before the closed check, so a zero length never
		// blocks.
		if (length == 0) {
			return 0;
		}
		lock.lock();
		try {
			while (true) {
				if (closeRequested) {
					throw new IOException("input stream is closed");
				}
				if (ENABLE_ASSERTS && available < 0) {
					throw new AssertionError("available < 0; was " + available);
				}
				if (ENABLE_ASSERTS && available > prefetchSize) {
					throw new AssertionError("available is too large; was " + available);
				}
				if (available != 0) {
					boolean bufferWasFull = (available == prefetchSize);
					int readCount = Math.min(available, length);
					// Copies in up to two parts when the bytes wrap. With prefetchSize 100,
					// startIndex 90, available 30 and length 25, it copies 10 bytes from index 90,
					// then 15 from index 0.
					int readCount1 = Math.min(prefetchSize - startIndex, readCount);
					int readCount2 = readCount - readCount1;
					System.arraycopy(prefetchBuffer, startIndex, b, offset, readCount1);
					if (readCount2 > 0) {
						System.arraycopy(prefetchBuffer, 0, b, offset + readCount1, readCount2);
					}
					available -= readCount;
					startIndex += readCount;
					if (startIndex >= prefetchSize) {
						startIndex -= prefetchSize;
						startOffset += prefetchSize;
					}
					if (bufferWasFull) {
						readerCond.signal();
					}
					return readCount;
				}
				if (eof) {
					return -1;
				}
				if (exception != null) {
					throw exception;
				}
				ThreadUtils.awaitUninterruptibly(callerCond);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void close() {
		lock.lock();
		try {
			if (!closeRequested) {
				closeRequested = true;
				// Does not wait; the read thread closes the wrapped stream when it next checks
				// closeRequested.
				readerCond.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Defines the task that fills the prefetch buffer. Most of the work is done
	 * in the {@link #run()} method.
	 */
	private class ReadTask implements Runnable {

		private final int readSize;
		/**
		 * Allocated lazily, only when the free space wraps around the end of the prefetch buffer.
		 */
		private byte[] readBuffer;
		private long allBytesRead;

		public ReadTask(int readSize) {
			if (readSize < 1) {
				throw new IllegalArgumentException("read size must be greater than zero; was: " + readSize);
			}
			this.readSize = readSize;
		}

		@Override
		public void run() {
			// obtain the initial position of the stream
			long currentReadPos;
			try {
				// If the starting position cannot be read, the failure is stored for the caller
				// and this thread ends.
				currentReadPos = in.position();
			} catch (IOException ioe) {
				lock.lock();
				try {
					exception = ioe;
					callerCond.signal();
					IoUtils.tryClose(in);
				} finally {
					lock.unlock();
				}
				return;
			}

			int available;
			boolean eof;
			int startIndex;
			long requestedReadPos;
			lock.lock();
			try {
				// wait until there is room in the prefetch buffer
				do {
					// The read thread owns closing the wrapped stream; close() itself never
					// touches in.
					if (closeRequested) {
						IoUtils.tryClose(in);
						closeCompleted = true;
						return;
					}

					available = PrefetchSeekableInputStream.this.available;
					eof = PrefetchSeekableInputStream.this.eof;

					if (ENABLE_ASSERTS && available < 0) {
						throw new AssertionError("available < 0; was " + available);
					}
					if (ENABLE_ASSERTS && available > prefetchSize) {
						throw new AssertionError("available is too large; was " + available);
					}
					if ((available == prefetchSize) || eof) {
						ThreadUtils.awaitUninterruptibly(readerCond);
					}
				} while ((available == prefetchSize) || eof);

				// Snapshots are taken under the lock. While the lock is released the caller can
				// only lower available, so the free region computed from them only grows.
				startIndex = PrefetchSeekableInputStream.this.startIndex;

				// compute the position to read from
				requestedReadPos = startOffset + PrefetchSeekableInputStream.this.startIndex +
						PrefetchSeekableInputStream.this.available;
			} finally {
				// the lock must be released to read from the input stream
				lock.unlock();
			}

			IOException exception = null;
			while (exception == null) {
				// With prefetchSize 262144, available 256000 and readSize 8192, only the 6144 free
				// bytes are read.
				final int readCount = Math.min(prefetchSize - available, readSize);

				int bytesRead = 0;
				try {
					// The locally tracked position must match the wrapped stream, so nothing else
					// may move it while this task runs.
					if (currentReadPos != in.position()) {
						throw new AssertionError(
								String.format("before read, mismatch in current position (%,d != %,d)",
										currentReadPos, in.position()));
					}

					// verify the read position and seek if
					// necessary
					if (currentReadPos != requestedReadPos) {
						// Seeks only when the caller has moved away from where the last read
						// ended.
						in.position(requestedReadPos);
						if (in.position() != requestedReadPos) {
							throw new IOException(String.format("failed to seek, position %,d != %,d",
									requestedReadPos, in.position()));
						}
						currentReadPos = requestedReadPos;
					}

					int endIndex = (startIndex + available) % prefetchSize;
					// The free region starts right after the unread bytes and here fits without
					// wrapping.
					if ((endIndex + readCount) <= prefetchSize) {
						bytesRead = in.read(prefetchBuffer, endIndex, readCount);
					} else {
						// the free space wraps around the end of the
						// circular buffer, so read into a separate buffer
						// and copy the data in two parts
						if (readBuffer == null) {
							readBuffer = new byte[readSize];
						}
						bytesRead = in.read(readBuffer, 0, readCount);
						if (bytesRead != -1) {
							int readCount1 = Math.min(prefetchSize - endIndex, bytesRead);
							int readCount2 = bytesRead - readCount1;
							System.arraycopy(readBuffer, 0, prefetchBuffer, endIndex, readCount1);
							if (readCount2 > 0) {
								System.arraycopy(readBuffer, readCount1, prefetchBuffer, 0, readCount2);
							}
						}
					}

					// On -1, currentReadPos stays unchanged; eof is published only if no seek
					// happened meanwhile.
					if (bytesRead == -1) {
						eof = true;
					} else {
						currentReadPos += bytesRead;
						allBytesRead += bytesRead;
					}

					if (currentReadPos != in.position()) {
						throw new AssertionError(
								String.format("after read, mismatch in current position (%,d != %,d)",
										currentReadPos, in.position()));
					}

				} catch (IOException ioe) {
					exception = ioe;
				} catch (Exception e) { // NOPMD
					exception = new IOException("unexpected exception", e);
				}

				lock.lock();
				try {
					// while the lock was released, the available bytes and
					// start offset could have changed

					boolean signalCaller = (PrefetchSeekableInputStream.this.available == 0);

					// Caller reads shift startIndex and available equally, so only a seek changes
					// their sum with startOffset; a mismatch with currentReadPos means this read
					// came from a stale position. signalCaller is taken first because a caller
					// waits only while available is 0.
					boolean seekPending =
							(currentReadPos != startOffset + PrefetchSeekableInputStream.this.startIndex +
									PrefetchSeekableInputStream.this.available +
									(bytesRead >= 0 ? bytesRead : 0));

					// The failure is published, and the outer loop exits after this pass.
					if (exception != null) {
						PrefetchSeekableInputStream.this.exception = exception;
					} else if (eof) {
						// If a seek is pending, then just discard that
						// the end of the stream was reached.
						if (seekPending) {
							// A pending seek discards this end of stream; the next pass reads from
							// the new position.
							signalCaller = false;
						} else {
							PrefetchSeekableInputStream.this.eof = eof;
						}
					} else if (seekPending) {
						// Bytes were read from the stream, but a seek is
						// pending, so just discard that this read occurred.
						signalCaller = false;
					} else {
						PrefetchSeekableInputStream.this.available += bytesRead;
					}

					if (signalCaller) {
						callerCond.signal();
					}

					if (exception != null) {
						IoUtils.tryClose(in);
						return;
					}

					// wait until there is room in the prefetch buffer
					do {
						// Same wait as before the first read: sleep while full or at end of
						// stream, and close the wrapped stream here when asked.
						if (closeRequested) {
							IoUtils.tryClose(in);
							closeCompleted = true;
							return;
						}

						available = PrefetchSeekableInputStream.this.available;
						eof = PrefetchSeekableInputStream.this.eof;

						if (ENABLE_ASSERTS && available < 0) {
							throw new AssertionError("available < 0; was " + available);
						}
						if (ENABLE_ASSERTS && available > prefetchSize) {
							throw new AssertionError("available is too large; was " + available);
						}
						if ((available == prefetchSize) || eof) {
							ThreadUtils.awaitUninterruptibly(readerCond);
						}
					} while ((available == prefetchSize) || eof);

					startIndex = PrefetchSeekableInputStream.this.startIndex;

					// compute the position to read from
					requestedReadPos = startOffset + PrefetchSeekableInputStream.this.startIndex +
							PrefetchSeekableInputStream.this.available;
				} finally {
					lock.unlock();
				}
			}
		}

	}

}
