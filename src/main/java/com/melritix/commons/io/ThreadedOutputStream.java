package com.melritix.commons.io;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * {@link OutputStream} subclass that performs writes in another thread.
 */
public final class ThreadedOutputStream extends OutputStream {
    private static final int DEFAULT_WRITE_SIZE = 32768;
    private static final int DEFAULT_BATCH_COUNT = 32;

    /** Underlying output stream, written to asynchronously. */
    private final OutputStream out;

    /** Write size; buffer size max. */
    private final int writeSize;

    /** Current batch buffer to write to. */
    private Batch currentBatch;

    /** Batches to write. */
    private final BlockingQueue<Batch> batchQueue;

    /** Byte buffer recycle bin queue. */
    private final BlockingQueue<byte[]> recycled;

    /** Set to true if closed. */
    private boolean closed;

    /** Set to the exception raised if a write fails. */
    private volatile IOException exception;

    /**
     * Constructor.
     *
     * @param out {@link OutputStream} to write to asynchronously, may not be {@code null}
     */
    public ThreadedOutputStream(OutputStream out) {
        this(out, DEFAULT_WRITE_SIZE, DEFAULT_BATCH_COUNT);
    }

    /**
     * Constructor.
     *
     * @param out        {@link OutputStream} to write to asynchronously, may not be {@code null}
     * @param writeSize  write size; buffer size max, may not be less than one
     * @param batchCount maximum number of batches
     */
    public ThreadedOutputStream(OutputStream out, int writeSize, int batchCount) {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }
        if (writeSize < 1) {
            throw new IllegalArgumentException("write size must be greater than zero; was: " + writeSize);
        }
        if (batchCount < 1) {
            throw new IllegalArgumentException("batch count must be greater than zero; was: " + batchCount);
        }

        this.out = out;
        this.writeSize = writeSize;
        // Both queues are bounded: writers block once batchCount batches are waiting, and at most
        // batchCount buffers are kept for reuse.
        this.batchQueue = new ArrayBlockingQueue<>(batchCount);
        this.recycled = new ArrayBlockingQueue<>(batchCount);

        // The writer thread runs until it handles a CLOSE batch or a write fails.
        ThreadManagement.performInThread(new WriteTask(), "ThreadedOutputStream.WriteTask");
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("output stream is closed");
        }

        Batch batch = getBatch();

        // getBatch never returns a full batch, because full batches are sent at once, so false
        // means that rule was broken.
        if (!batch.write(b)) {
            throw new IOException("unexpected batch full");
        } else if (batch.isFull()) {
            sendBatch();
        }
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("output stream is closed");
        }

        while (length > 0) {
            Batch batch = getBatch();

            int written = batch.write(b, offset, length);
            offset += written;
            length -= written;

            if (batch.isFull()) {
                sendBatch();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        if (!closed) {
            // Even an empty or partly filled batch is sent carrying FLUSH, so the writer writes
            // its bytes and then flushes out.
            Batch batch = getBatch();
            CountDownLatch latch = batch.flush();

            sendBatch();

            // wait for flush command to complete, ignores interrupt
            ThreadUtils.awaitUninterruptibly(latch);

            checkWriteFailure();
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            // Set first, so a failing close still leaves the stream closed and a repeated close
            // returns at once.
            closed = true;

            Batch batch = getBatch();
            // CLOSE replaces any FLUSH already attached; the batch data is written before out is
            // closed.
            CountDownLatch latch = batch.close();

            try {
                sendBatch();

                // wait for close command to complete, ignores interrupt
                ThreadUtils.awaitUninterruptibly(latch);

                checkWriteFailure();
            } finally {
                // The writer thread no longer uses out after a failure, so out is closed here.
                if (exception != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                        // the stored write failure is the one reported
                    }
                }
            }
        }
    }

    private Batch getBatch() {
        if (currentBatch == null) {
            // Reuses a buffer the writer thread has finished with, or allocates one when none is
            // free.
            byte[] data = recycled.poll();
            if (data == null) {
                data = new byte[writeSize];
            }

            currentBatch = new Batch(data);
        }

        return currentBatch;
    }

    private void sendBatch() throws IOException {
        Batch batch = currentBatch;
        // Cleared before the failure check, so a throw below still leaves the next getBatch to
        // start a fresh batch.
        currentBatch = null;

        // Checked before queueing, so a failure already recorded is reported instead of the batch
        // going to a writer thread that has stopped taking batches.
        checkWriteFailure();

        // Blocks while the queue is full, which holds writers back to the writer thread's pace.
        ThreadUtils.putUninterruptibly(batchQueue, batch);

        // A writer thread that failed meanwhile may have drained the queue before this put.
        if (exception != null && batchQueue.remove(batch) && batch.latch != null) {
            batch.latch.countDown();
        }
    }

    private void checkWriteFailure() throws IOException {
        // Reads the volatile field once.
        IOException exception = this.exception;
        if (exception != null) {
            throw exception;
        }
    }

    /** Write task implementation. */
    private class WriteTask implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // get next batch, ignore interrupts
                    Batch batch = ThreadUtils.takeUninterruptibly(batchQueue);

                    try {
                        // offset is the number of bytes filled, so the empty batches used for
                        // flush or close write zero bytes.
                        out.write(batch.data, 0, batch.offset);

                        if (batch.command != null) {
                            switch (batch.command) {
                                case FLUSH:
                                    out.flush();
                                    break;
                                case CLOSE:
                                    out.close();
                                    // Ends the thread; no batch is taken after CLOSE.
                                    return;
                            }
                        }
                    } catch (IOException ioe) {
                        // The first failure is stored for the caller's next sendBatch, flush or
                        // close, and the thread ends.
                        exception = ioe;
                        return;
                    } catch (Throwable t) {
                        // wrap in an IOException
                        exception = new IOException("write failure", t);
                        return;
                    } finally {
                        // recycle byte buffer for next write
                        recycled.offer(batch.data);

                        // fire latch, if any
                        if (batch.latch != null) {
                            batch.latch.countDown();
                        }
                    }
                }
            } finally {
                // Discards batches left in the queue after close or failure, firing their latches
                // and freeing room for a put that is blocked in sendBatch.
                Batch left;
                while ((left = batchQueue.poll()) != null) {
                    if (left.latch != null) {
                        left.latch.countDown();
                    }
                }
            }
        }
    }

    /** Batch buffer. */
    private static class Batch {
        /** Data buffer. */
        private final byte[] data;

        /** Current write offset. */
        private int offset;

        /** Write command, if any. */
        private Command command;

        /** Count down latch. */
        private CountDownLatch latch;

        /**
         * Constructor.
         *
         * @param buffer buffer to write into, must not be {@code null}
         */
        public Batch(byte[] buffer) {
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is null");
            }

            data = buffer;
        }

        public boolean write(int b) {
            if (offset >= data.length) {
                return false;
            } else {
                data[offset++] = (byte) b;
                return true;
            }
        }

        public int write(byte[] buffer, int offset, int length) {
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is null");
            } else if (offset < 0) {
                throw new IllegalArgumentException("offset is negative: " + offset);
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else if (offset + length > buffer.length) {
                throw new IndexOutOfBoundsException(String.format("%,d + %,d > %,d", offset, length, buffer.length));
            }

            int remaining = data.length - this.offset;
            if ((length == 0) || (remaining <= 0)) {
                return 0;
            } else {
                int toWrite = Math.min(length, remaining);
                System.arraycopy(buffer, offset, data, this.offset, toWrite);
                this.offset += toWrite;
                return toWrite;
            }
        }

        /**
         * FLUSH does not replace a CLOSE already set; both commands share one latch.
         */
        public CountDownLatch flush() {
            if (latch == null) {
                latch = new CountDownLatch(1);
            }
            if (command == null) {
                command = Command.FLUSH;
            }

            return latch;
        }

        public CountDownLatch close() {
            if (latch == null) {
                latch = new CountDownLatch(1);
            }

            command = Command.CLOSE;

            return latch;
        }

        public boolean isFull() {
            return offset >= data.length;
        }
    }

    /** Asynchronous write command. */
    private enum Command {
        FLUSH,
        CLOSE
    }
}
