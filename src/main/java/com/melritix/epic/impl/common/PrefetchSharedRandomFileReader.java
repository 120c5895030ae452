package com.melritix.epic.impl.common;

import com.melritix.commons.io.FileTracer;
import com.melritix.commons.io.FileTracerSeekableInputStream;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.NonClosingInputStream;
import com.melritix.commons.io.PrefetchSeekableInputStream;
import com.melritix.commons.io.SeekAvoidingSeekableInputStream;
import com.melritix.commons.io.SeekableByteChannelInputStream;
import com.melritix.commons.io.SeekableInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Reads from shared random files with optimized seeking and forward skipping.
 * </p>
 * <p>
 * The implementation uses a prefetch input stream over a seek-avoiding input stream over a seekable byte channel input stream. The seek-avoiding input
 * stream allows forward skipping increasingly larger distances without having to repeatedly seek.
 * </p>
 * <p>
 * For forward-reading files, the prefetch layer greatly helps seek-avoiding beneath it by discarding the extra data skipped at read ends with an in-memory
 * copy rather than requiring a seek to skip the data. Combine the two and small/medium size skips do not require seeking at all.
 * </p>
 */
public class PrefetchSharedRandomFileReader implements SharedRandomFileReader {

    
    //================================================================================
    // Properties
    //================================================================================    
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Compile-time constant; while it is false the debug logging below never runs.
     */
    private static final boolean ENABLE_DEBUG_LOGGING = false;

    private static final int READ_SIZE = 8 * 1024;

    private static final int PREFETCH_SIZE = 64 * 1024;

    /**
     * Forward skips of up to 64 KiB are left to the seek-avoiding layer instead of a seek. The
     * limit is tied to PREFETCH_SIZE.
     */
    private static final long MAX_SKIP_SIZE = PREFETCH_SIZE;

    private final FileTracer tracer;

    private File file;

    private SeekableInputStream sis;

    /**
     * Non-null while a caller holds the stream returned by read; any other read call then fails.
     */
    private InputStream activeIn;

    private boolean closed;

    
    //================================================================================
    // Constructors
    //================================================================================    
    
    /**
     * Creates an instance with the specified file tracer.
     * 
     * @param tracer
     *            file tracer (may be null)
     */
    public PrefetchSharedRandomFileReader(FileTracer tracer) {
        this.tracer = tracer;
    }
    
    
    //================================================================================
    // Methods
    //================================================================================    
    
    /**
     * {@inheritDoc}
     * <p/>
     * It is not necessary to close it before opening another file. It is also not necessary to close it after seeking to the end of the current file.
     */
    @Override
    public InputStream read(File file, long offset) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset is negative: " + offset);
        }
        // Only one stream may be outstanding, so the caller must close the previous one first.
        // After close this field is null, so the closed check below applies.
        if (activeIn != null) {
            throw new IOException("shared random file reader is currently in use");
        }
        if (closed) {
            throw new IOException("shared random file reader is closed");
        }
        
        // A new file closes the old stream stack. The same file reuses sis, so its prefetched data
        // and skip handling carry over between reads.
        if (!file.equals(this.file)) {
            this.file = null;
            if (sis != null) {
                sis.close();
                sis = null;
            }
            this.sis = openFile(file);
            this.file = file;
            // A freshly opened stream starts at 0, so no seek is needed for offset 0.
            if (offset != 0) {
                this.sis.position(offset);
            }
        } else {
            // Simply seek to the new offset. The seek-avoiding input stream will properly handle efficient skips and seeks.
            this.sis.position(offset);
        }
        // Closing clears activeIn only if this is still the current stream, so closing an older
        // stream late cannot free the reader for a newer one.
        activeIn = new NonClosingInputStream(sis) {
            @Override
            public void close() throws IOException {
                try {
                    if (activeIn == this) {
                        activeIn = null;
                    }
                } finally {
                    super.close();
                }
            }
        };
        return activeIn;
    }

    private SeekableInputStream openFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        
        final boolean simulateSkip = true;
        
        // Time is measured only when tracing, so nanoTime is not called otherwise.
        long startNanos = (tracer != null) ? System.nanoTime() : 0;
        SeekableInputStream sis = new SeekableByteChannelInputStream(file);
        if (tracer != null) {
            // The tracer sits just above the channel, below seek avoidance and prefetch, so it
            // sees only I/O that reaches the channel.
            sis = new FileTracerSeekableInputStream(sis, tracer, file);
        }
        sis = new SeekAvoidingSeekableInputStream(sis, MAX_SKIP_SIZE, simulateSkip);
        // Prefetch is outermost, so a skip inside already-buffered data is served from memory
        // before seek avoidance is involved.
        sis = new PrefetchSeekableInputStream(sis, PREFETCH_SIZE, READ_SIZE);
        if (tracer != null) {
            long elapsedNanos = System.nanoTime() - startNanos;
            tracer.fileOpen(file, elapsedNanos);
        }
        if (ENABLE_DEBUG_LOGGING) {
            LOGGER.debug("opened file: {}", file);
        }
        return sis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        
        // Idempotent. Afterwards read always throws IOException.
        if (!closed) {

            closed = true;
            try {
                // The outstanding stream is closed before the shared one. The fields are cleared
                // in finally even if a close fails.
                IoUtils.tryClose(activeIn);
                IoUtils.tryClose(sis);
            } finally {
                file = null;
                activeIn = null;
                sis = null;
            }
        }    
    }    
    
}
