package com.melritix.epic.impl.common;

import com.melritix.commons.io.CountingInputStream;
import com.melritix.commons.io.FileTracer;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.RandomAccessFileInputStream;
import com.melritix.commons.io.TracedRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a shared random file with forward skipping and optional file tracing.
 */
@NotThreadSafe
public final class RandomAccessFileSharedRandomFileReader implements SharedRandomFileReader {

	// ================================================================================
	// Properties
	// ================================================================================

	private static final Logger LOGGER = LogManager.getLogger();

	private static final boolean ENABLE_DEBUG_LOGGING = false;

	/**
	 * Forward gaps of up to 64 KiB are read and discarded; larger gaps and backward moves seek
	 * instead.
	 */
	private static final long MAX_SKIP_SIZE = 64 * 1024;

	/**
	 * Skipping reads at most 4 KiB per call into skipBuffer. For example, a 10 KiB gap takes reads
	 * of 4, 4 and 2 KiB.
	 */
	private static final int SKIP_SIZE = 4 * 1024;

	private final FileTracer fileTracer;

	private File file;

	private RandomAccessFile raf;

	private CountingInputStream cin;

	/**
	 * The offset of the file where {@link #cin} was created.
	 */
	private long cinBase;

	private final byte[] skipBuffer = new byte[SKIP_SIZE];

	private InputStream activeIn;

	private boolean closed;

	// ================================================================================
	// Constructors
	// ================================================================================

	/**
	 * Creates an instance with no file tracer.
	 */
	public RandomAccessFileSharedRandomFileReader() {
		this(null);
	}

	/**
	 * Creates an instance with the specified file tracer.
	 *
	 * @param fileTracer
	 *            file tracer (may be null)
	 */
	public RandomAccessFileSharedRandomFileReader(FileTracer fileTracer) {
		this.fileTracer = fileTracer;
	}

	// ================================================================================
	// Methods
	// ================================================================================

	/**
	 * {@inheritDoc}
	 * <p/>
	 * It is not necessary to close the input stream before opening another file. It is also not necessary to close it after seeking to the end of the current
	 * file.
	 */
	@Override
	public InputStream read(File file, long offset) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("file is null");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("offset is negative: " + offset);
		}
		if (activeIn != null) {
			throw new IOException("shared random file reader is currently in use");
		}
		if (closed) {
			throw new IOException("shared random file reader is closed");
		}

		if (!file.equals(this.file)) {
			this.file = file;
			if (raf != null) {
				raf.close();
			}
			// The RandomAccessFile is opened read-only, and traced only when a tracer was given.
			this.raf = (fileTracer != null) ? TracedRandomAccessFile.create(file, "r", fileTracer) : new RandomAccessFile(file, "r");
			if (offset != 0) {
				raf.seek(offset);
			}
			if (ENABLE_DEBUG_LOGGING) {
				LOGGER.debug("opened file: {}", file);
			}
		} else {
			// cin is set here because this file already matched a previous read. The current
			// position is where cin started plus the bytes read through it.
			long position = this.cinBase + this.cin.getCount();
			long delta = offset - position;
			if (delta < 0 || delta > MAX_SKIP_SIZE) {
				raf.seek(offset);
			} else {
				while (delta > 0) {
					long startNanos = (fileTracer != null) ? System.nanoTime() : 0;
					int toSkip = (int) Math.min(skipBuffer.length, delta);
					// A short read simply loops for the remainder.
					long skipped = this.cin.read(skipBuffer, 0, toSkip);
					if (fileTracer != null) {
						long elapsedNanos = System.nanoTime() - startNanos;
						fileTracer.fileSkip(file, toSkip, skipped, elapsedNanos);
					}
					delta -= skipped;
				}
			}
			if (ENABLE_DEBUG_LOGGING) {
				LOGGER.debug("seek/skip to offset: {}", offset);
			}
		}
		// The new base is the requested offset, whether the position was reached by seek or by
		// skip.
		this.cinBase = offset;
		this.cin = new CountingInputStream(new RandomAccessFileInputStream(raf) {
			{ activeIn = this; }
			@Override
			public void close() throws IOException {
				try {
					// Only the current stream clears activeIn, so an older stream closed late
					// cannot free the reader.
					if (activeIn == this) {
						activeIn = null;
					}
				} finally {
					super.close();
				}
			}
		});
		return cin;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {

		if (!closed) {

			// NOTE
			// InputStream.read(byte) and InputStream.read(byte[], int, int) are not thread safe so callers of this method are responsible for blocking
			// until all reads have completed before closing.

			closed = true;
			try {
				// Only the file is closed here; activeIn stays set if a stream is out. A later
				// read then fails as "in use" rather than "closed".
				IoUtils.tryClose(raf);
			} finally {
				file = null;
				raf = null;
				cin = null;
				cinBase = 0;
			}
		}
	}

}
