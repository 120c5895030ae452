package com.melritix.commons.io;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link SeekableInputStream} implementation that reads from a {@link
 * SeekableByteChannel}.
 * <p>
 * Reading uses an internal buffer. This means that an instance can only be
 * used concurrently if there is external synchronization.
 */
@NotThreadSafe
public class SeekableByteChannelInputStream extends SeekableInputStream {
    private static final Logger LOGGER = LogManager.getLogger();

    /** The default buffer size. */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** The underlying channel. */
    private final SeekableByteChannel in;

    /** The read buffer. */
    private ByteBuffer buffer;

    /** The tracked position. */
    private long position;

    /** Close the underlying channel when this instance is closed? */
    private final boolean closeUnderlyingChannel;

    /**
     * Constructs an instance to read from the given {@code file}.
     *
     * @param file {@link File} to read, may not be {@code null}
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(File file) throws IOException {
        this(file, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructs an instance to read from the given {@code file}.
     *
     * @param file       {@link File} to read, may not be {@code null}
     * @param bufferSize non-zero positive buffer size
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(File file, int bufferSize) throws IOException {
        this(Files.newByteChannel(file.toPath(), StandardOpenOption.READ), bufferSize, true);
    }

    /**
     * Constructs an instance to read from the given {@code in} channel.
     *
     * @param in {@link SeekableByteChannel} to read from, may not be {@code null}
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(SeekableByteChannel in) throws IOException {
        this(in, DEFAULT_BUFFER_SIZE, false);
    }

    /**
     * Constructs an instance to read from the given {@code in} channel.
     *
     * @param in         {@link SeekableByteChannel} to read from, may not be {@code null}
     * @param bufferSize non-zero positive buffer size
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(SeekableByteChannel in, int bufferSize) throws IOException {
        this(in, bufferSize, false);
    }

    /**
     * Constructs an instance to read from the given {@code in} stream.
     *
     * @param in                    the {@link SeekableByteChannel} to read from, may not be {@code null}
     * @param closeUnderlyingChannel close underlying channel if {@link #close()} is called?
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(SeekableByteChannel in, boolean closeUnderlyingChannel) throws IOException {
        this(in, DEFAULT_BUFFER_SIZE, closeUnderlyingChannel);
    }

    /**
     * Constructs an instance to read from the given {@code in} stream.
     *
     * @param in                    {@link SeekableByteChannel} to read from, may not be {@code null}
     * @param bufferSize            non-zero positive buffer size
     * @param closeUnderlyingChannel close underlying channel if {@link #close()} is called?
     * @throws IOException if an I/O error occurs
     */
    public SeekableByteChannelInputStream(SeekableByteChannel in, int bufferSize, boolean closeUnderlyingChannel)
            throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("buffer size must be non-zero positive; was: " + bufferSize);
        }

        this.in = in;
        // The buffer comes from this thread's recycler and may be a previously used direct buffer
        // of the same capacity, so its contents are stale.
        buffer = BufferRecycler.instance().allocateBuffer(bufferSize);
        this.closeUnderlyingChannel = closeUnderlyingChannel;
        // Tracking starts at the channel's current position, so position() reports absolute
        // channel offsets even for a channel that has already been advanced.
        position = in.position();

        // A limit of zero marks the buffer as empty so the first read fills it from the channel;
        // otherwise it would appear to hold capacity bytes of old data.
        buffer.limit(0);
    }

    //--- SeekableInputStream methods --------------------------------------------------------------------------------------------

    @Override
    public int available() throws IOException {
        // Counts only bytes already buffered; the channel is not queried.
        if (buffer == null) {
            throw new IOException("stream is closed");
        }
        return buffer.remaining();
    }

    @Override
    public long position() throws IOException {
        // A null buffer is the closed marker set by close().
        if (buffer == null) {
            throw new IOException("stream is closed");
        }
        return position;
    }

    @Override
    public void position(long pos) throws IOException {
        if (buffer == null) {
            throw new IOException("stream is closed");
        }
        if (pos < 0) {
            throw new IOException("position must be non-negative; was: " + pos);
        }

        // Invariant: the channel position equals position plus buffer.remaining(), because unread
        // buffered bytes have already been taken from the channel.
        if (position != pos) {
            // only try to adjust buffer position, invalidate and reload if necessary
            long delta = pos - position;
            // Backward moves, and forward moves past the buffered data, discard the buffer and
            // seek the channel. Example: at 100 with 50 bytes buffered, 130 only advances the
            // buffer, 160 seeks, and 150 leaves the buffer empty without seeking.
            if ((delta <= 0) || (delta > buffer.remaining())) {
                // clear() followed by flip() leaves position 0 and limit 0, an empty buffer, which
                // keeps the invariant once the channel is moved to pos.
                buffer.clear();
                buffer.flip();
                in.position(pos);
            } else {
                // The cast fits because delta is no larger than buffer.remaining().
                buffer.position(buffer.position() + (int) delta);
            }

            // store new position
            position = pos;
        }
    }

    //--- java.io.InputStream methods ------------------------------------------------------------------------------------------

    @Override
    public int read() throws IOException {
        if (buffer == null) {
            throw new IOException("stream is closed");
        }

        if (!buffer.hasRemaining()) {
            // fill buffer
            buffer.clear();
            // One channel read may return fewer bytes than the capacity; any fill that adds no
            // bytes, end of stream included, is reported as -1.
            in.read(buffer);
            buffer.flip();

            if (!buffer.hasRemaining()) {
                return -1;
            }
        }

        // return buffered byte
        ++position;
        // The mask returns 0 to 255, as InputStream requires, so a 0xFF byte is not confused with
        // -1.
        return buffer.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        if (b == null) {
            throw new IllegalArgumentException("b is null");
        }

        // A length of 0 returns 0 without touching the channel.
        int pos = offset;
        int endOffset = offset + length;

        if ((offset < 0) || (endOffset > b.length)) {
            throw new IndexOutOfBoundsException();
        }
        if (buffer == null) {
            throw new IOException("stream is closed");
        }

        // read in batches up to length bytes from buffer
        while (pos < endOffset) {
            if (!buffer.hasRemaining()) {
                // fill buffer
                buffer.clear();
                in.read(buffer);
                buffer.flip();

                if (!buffer.hasRemaining()) {
                    // nothing more available
                    if (pos > offset) {
                        int bytesRead = pos - offset;
                        // The tracked position advances only by bytes actually handed to the
                        // caller.
                        position += bytesRead;
                        return bytesRead;
                    } else {
                        return -1;
                    }
                }
            }

            int toRead = Math.min(endOffset - pos, buffer.remaining());
            buffer.get(b, pos, toRead);
            pos += toRead;
        }

        // return number of bytes read
        int bytesRead = pos - offset;
        position += bytesRead;
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        // After close the buffer is null, so a second close does nothing.
        if (buffer != null) {
            try {
                // The channel is closed only when this instance owns it; the File constructors
                // pass true.
                if (closeUnderlyingChannel) {
                    in.close();
                }
            } finally {
                // Runs even if closing the channel throws, so the buffer is always returned and
                // the stream is marked closed. The buffer goes to the recycler of the thread
                // calling close.
                BufferRecycler.instance().releaseBuffer(buffer);
                buffer = null;
            }
        }
    }

    /**
     * ByteBuffer recycler that allows buffers to be reused.
     */
    private static class BufferRecycler {
        /** The maximum number of recycled buffers to keep in the cache. */
        private static final int MAX_RECYCLED_BUFFERS = 1000;
        /**
         * The statistics methods run only when this is true.
         */
        private static final boolean DEBUG = false;

        /**
         * One recycler per thread, so the map and counters need no locking; a buffer released on
         * another thread joins that thread's pool.
         */
        private static final ThreadLocal<BufferRecycler> THREAD_LOCAL_RECYCLER = ThreadLocal.withInitial(() -> new BufferRecycler());

        /**
         * LazyMap creates an empty list for a size on first get, so get never returns null.
         */
        private final Map<Integer, List<SoftReference<ByteBuffer>>> buffersMap = LazyMap.decorate(
                new HashMap<>(),
                () -> new ArrayList<>()
        );

        /**
         * Counts pooled list entries, including soft references the collector may already have
         * cleared.
         */
        private int recycledBufferCount = 0;

        private int allocCount = 0;
        private int releaseCount = 0;

        private void recordAlloc() {
            allocCount++;
            LOGGER.debug(".");
            // A blank line every 100 events and a statistics line every 500.
            if ((allocCount + releaseCount) % 100 == 0) {
                LOGGER.debug("");
            }

            if ((allocCount + releaseCount) % 500 == 0) {
                showAllocReleaseStats();
            }
        }

        private void recordRelease() {
            releaseCount++;
            LOGGER.debug("#");
            if ((allocCount + releaseCount) % 100 == 0) {
                LOGGER.debug("");
            }

            if ((allocCount + releaseCount) % 500 == 0) {
                showAllocReleaseStats();
            }
        }

        private void showAllocReleaseStats() {
            LOGGER.info(String.format("alloc/release: %,d / %,d ; count = %,d", allocCount, releaseCount, recycledBufferCount));

            if (Thread.currentThread().getName().equals("Finalizer")) {
                LOGGER.warn("releasing on finalizer thread", new Exception());
            }
        }

        public ByteBuffer allocateBuffer(int size) {
            if (size <= 0) {
                throw new IllegalArgumentException("size must be greater than zero; was: " + size);
            }

            if (DEBUG) {
                recordAlloc();
            }

            List<SoftReference<ByteBuffer>> buffers = buffersMap.get(size);
            // Takes the most recently released entry first; each cleared reference is dropped and
            // uncounted, and when the list runs out a new buffer is allocated.
            while (buffers.size() > 0) {
                --recycledBufferCount;
                ByteBuffer buffer = buffers.remove(buffers.size() - 1).get();
                if (buffer != null) {
                    return buffer;
                }
            }

            return ByteBuffer.allocateDirect(size);
        }

        public void releaseBuffer(ByteBuffer buffer) {
            if (DEBUG) {
                recordRelease();
            }

            // With 1000 entries pooled, further released buffers are not kept and are left to the
            // collector.
            if (recycledBufferCount < MAX_RECYCLED_BUFFERS) {
                // Keyed by capacity, matching the size requested in allocateBuffer.
                List<SoftReference<ByteBuffer>> buffers = buffersMap.get(buffer.capacity());
                // A soft reference lets the collector reclaim a pooled buffer under memory
                // pressure.
                buffers.add(new SoftReference<ByteBuffer>(buffer));
                ++recycledBufferCount;
            }
        }

        public static BufferRecycler instance() {
            return THREAD_LOCAL_RECYCLER.get();
        }
    }
}
