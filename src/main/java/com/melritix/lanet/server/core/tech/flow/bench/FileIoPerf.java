/*
 * Benchmarks file I/O throughput with read tests over the regular files in a given directory, a
 * bulk write test, and tests that write and read a simple flow-record format through FlowWriter
 * and FlowReader. Every test builds a descriptive name and passes a Callable to time, which runs
 * it, measures the elapsed nanoseconds and logs the units per second. The read tests share one
 * pattern: a queue pre-filled with files, worker threads that drain it, an AtomicLong that sums
 * their totals, and a CountDownLatch the task waits on. The write tests instead create a fresh
 * numbered directory under ROOT_TEST_DIR through makeTestDir.
 */
package com.melritix.lanet.server.core.tech.flow.bench;

import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Format;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileIoPerf {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixed root under which makeTestDir creates numbered per-run directories; only the write
     * tests use it, while the read tests take their directory as a parameter.
     */
    private static final File ROOT_TEST_DIR = new File("c:\\dev\\perftest");

    /** the number of bytes of overhead for each capture file */
    private static final int FILE_OVERHEAD_BYTES = 10;

    /** the number of bytes of overhead for each flow record */
    private static final int FLOW_OVERHEAD_BYTES = 7;

    /** the size of the input/output buffers */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Plain console logging at INFO is set up first so that the progress and timing lines from
     * time and from the worker threads are printed; then the bulk write test runs.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        writeTest();
    }

    /**
     * Reads readSize bytes, skips skipSize bytes, and repeats through each queued file using
     * positional FileChannel reads, returning the bytes actually read as the timed unit. With both
     * sizes at 4096 and a 10,000-byte file, it reads 4096 bytes at 0 and moves to 8192, then reads
     * min(4096, 1808) = 1808 bytes. The next position, 14096, ends the loop, so 5,904 bytes are
     * counted.
     */
    private static void fileChannelReadTest(final File dir) throws Exception {
        final int threadCount = 1;
        final int readSize = 4096;
        final int skipSize = 4096;

        int fileCount = 0;
        long totalBytes = 0;
        // Only regular files are queued, so subdirectories are skipped. The queue capacity equals
        // the number of entries, so add never fails, and the file count and byte total feed only
        // the test name.
        final List<File> files = Arrays.asList(dir.listFiles());
        final BlockingQueue<File> fileQueue = new ArrayBlockingQueue<>(files.size());
        for (final File file : files) {
            if (file.isFile()) {
                fileQueue.add(file);
                fileCount++;
                totalBytes += file.length();
            }
        }

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("file channel read test, %,d threads, dir = %s, %,d files, %s total, read size %s",
                threadCount,
                dir.getName(),
                fileCount,
                bytesFormat.format(totalBytes),
                bytesFormat.format(readSize));

        // The timed task starts threadCount workers that drain the shared queue, then blocks on
        // the latch until all have finished and returns the combined byte count; the workers add
        // into an AtomicLong because they run concurrently.
        time(testName, "bytes", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong allBytesRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                try {
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        new Thread(new Runnable() {
                            // Each worker gets its own buffer, so concurrent workers never share
                            // one; its capacity bounds each chunk read.
                            private final ByteBuffer buffer = ByteBuffer.allocate(readSize);
                            @Override
                            public void run() {
                                long threadBytesRead = 0;
                                try {
                                    File file;
                                    // poll returns null instead of blocking once the queue is
                                    // drained, which is how each worker knows to stop.
                                    while ((file = fileQueue.poll()) != null) {
                                        RandomAccessFile in = new RandomAccessFile(file, "r");
                                        final long length = in.length();
                                        FileChannel fc = in.getChannel();
                                        long fileBytesRead = 0;
                                        int thisReadSize;
                                        // Each step consumes the bytes read plus skipSize, so the
                                        // next read starts past the skipped region; the last read
                                        // is shortened to the bytes remaining.
                                        for (long fileBytesConsumed = 0; fileBytesConsumed < length; fileBytesConsumed += thisReadSize + skipSize) {
                                            thisReadSize = (int)Math.min(readSize, length - fileBytesConsumed);
                                            final long position = fileBytesConsumed;
                                            // clear resets the position to zero and limit then
                                            // caps the fill at this chunk, so one read cannot
                                            // spill into the skipped region.
                                            buffer.clear();
                                            buffer.limit(thisReadSize);
                                            // A positional read leaves the channel's own position
                                            // unchanged and may return fewer bytes than asked. The
                                            // loop therefore reads again at position plus what has
                                            // already arrived, while the buffer's position
                                            // advances, until the chunk is full. Clamping
                                            // thisReadSize to the bytes remaining keeps this loop
                                            // from reaching end of file.
                                            for (int read = 0; read < thisReadSize; read += fc.read(buffer, position + read)) {
                                                ;
                                            }
                                            fileBytesRead += thisReadSize;
                                        }
                                        in.close();
                                        threadBytesRead += fileBytesRead;
                                    }
                                } catch(Exception e) {
                                    LOGGER.error("file read failed", e);
                                } finally {
                                    // Running in finally keeps partial totals and counts the latch
                                    // down even when a read throws; without it, await in the task
                                    // would block forever.
                                    allBytesRead.addAndGet(threadBytesRead);
                                    doneLatch.countDown();
                                }
                            }
                        }).start();
                    }
                } catch(Exception e) {
                    LOGGER.error("file read failed", e);
                }

                doneLatch.await();

                return allBytesRead.get();
            }
        });
    }

    /**
     * Samples each file in 32 MiB blocks, reading the first 128 KiB of each block with
     * RandomAccessFile and skipping the rest. For a 40 MiB file it reads 128 KiB at 0 and skips 32
     * MiB minus 128 KiB to reach 32 MiB. It then reads 128 KiB and skips the remaining 8 MiB minus
     * 128 KiB, so 256 KiB are counted.
     */
    private static void randomAccessReadTest(final File dir) throws Exception {
        final int threadCount = 1;
        final int blockSize = 32 * 1024 * 1024;
        final int readSize =    0 + 128 * 1024;
        // readSize plus skipSize equals blockSize, so each read starts on a block boundary.
        final int skipSize = blockSize - readSize;

        int fileCount = 0;
        long totalBytes = 0;
        final List<File> files = Arrays.asList(dir.listFiles());
        final BlockingQueue<File> fileQueue = new ArrayBlockingQueue<>(files.size());
        for (final File file : files) {
            if (file.isFile()) {
                fileQueue.add(file);
                fileCount++;
                totalBytes += file.length();
            }
        }

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("random access read test, %,d threads, dir = %s, %,d files, %s total, read size %s, skip size %s",
                threadCount,
                dir.getName(),
                fileCount,
                bytesFormat.format(totalBytes),
                bytesFormat.format(readSize),
                bytesFormat.format(skipSize));

        time(testName, "bytes", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong allBytesRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                try {
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        new Thread(new Runnable() {
                            private final byte[] buffer = new byte[Math.max(readSize, skipSize)];
                            @Override
                            public void run() {
                                // Counts the chunks this worker reads across all its files; the
                                // total is logged once the queue is drained.
                                int writes = 0;
                                final int skip2 = 0;
                                long threadBytesRead = 0;
                                try {
                                    File file;
                                    while ((file = fileQueue.poll()) != null) {
                                        RandomAccessFile in = new RandomAccessFile(file, "r");
                                        final long length = in.length();
                                        long fileBytesRead = 0;
                                        int thisReadSize;
                                        for (long fileBytesConsumed = 0; fileBytesConsumed < length; fileBytesConsumed += thisReadSize + skipSize) {
                                            writes++;
                                            thisReadSize = (int)Math.min(readSize, length - fileBytesConsumed);
                                            // The skip is clamped to what remains after this read,
                                            // so near the end of the file the skip loop below
                                            // never asks to go past it.
                                            int thisSkipSize = (int)Math.min(skipSize, length - fileBytesConsumed - thisReadSize);
                                            // readFully blocks until thisReadSize bytes arrive or
                                            // throws EOFException, so unlike the channel test no
                                            // retry loop is needed.
                                            in.readFully(buffer, 0, thisReadSize);
                                            // skipBytes may skip fewer bytes than requested, so
                                            // the loop subtracts what was skipped and calls it
                                            // again until the clamped amount is used up.
                                            for (; thisSkipSize > 0; thisSkipSize -= in.skipBytes(thisSkipSize)) {
                                                ;
                                            }
                                            fileBytesRead += thisReadSize;
                                        }
                                        in.close();
                                        threadBytesRead += fileBytesRead;
                                    }

                                    LOGGER.info("writes: " + writes);
                                } catch(Exception e) {
                                    LOGGER.error("file read failed", e);
                                } finally {
                                    allBytesRead.addAndGet(threadBytesRead);
                                    doneLatch.countDown();
                                }
                            }
                        }).start();
                    }
                } catch(Exception e) {
                    LOGGER.error("file read failed", e);
                }

                doneLatch.await();

                return allBytesRead.get();
            }
        });
    }

    /**
     * Reads every file from start to end in readSize chunks, seeking to each chunk's offset before
     * reading it. Because the chunks are contiguous, each seek lands where the previous read
     * ended, so this times seek plus read over a sequential pattern.
     */
    private static void randomAccessReadTest2(final File dir) throws Exception {
        final int threadCount = 1;
        final int readSize = 4096;

        int fileCount = 0;
        long totalBytes = 0;
        final List<File> files = Arrays.asList(dir.listFiles());
        final BlockingQueue<File> fileQueue = new ArrayBlockingQueue<>(files.size());
        for (final File file : files) {
            if (file.isFile()) {
                fileQueue.add(file);
                fileCount++;
                totalBytes += file.length();
            }
        }

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("random access read test, %,d threads, dir = %s, %,d files, %s total, read size %s",
                threadCount,
                dir.getName(),
                fileCount,
                bytesFormat.format(totalBytes),
                bytesFormat.format(readSize));

        time(testName, "bytes", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong allBytesRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                try {
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        new Thread(new Runnable() {
                            private final byte[] buffer = new byte[readSize];
                            @Override
                            public void run() {
                                long threadBytesRead = 0;
                                try {
                                    File file;
                                    while ((file = fileQueue.poll()) != null) {
                                        RandomAccessFile in = new RandomAccessFile(file, "r");
                                        final long length = in.length();
                                        long fileBytesRead = 0;
                                        int thisReadSize;
                                        // There is no skip here: the offset advances only by the
                                        // bytes read, so every byte of the file is read and
                                        // counted.
                                        for (long fileBytesConsumed = 0; fileBytesConsumed < length; fileBytesConsumed += thisReadSize) {
                                            thisReadSize = (int)Math.min(readSize, length - fileBytesConsumed);
                                            final long position = fileBytesConsumed;
                                            in.seek(position);
                                            in.readFully(buffer, 0, thisReadSize);
                                            fileBytesRead += thisReadSize;
                                        }
                                        in.close();
                                        threadBytesRead += fileBytesRead;
                                    }
                                } catch(Exception e) {
                                    LOGGER.error("file read failed", e);
                                } finally {
                                    allBytesRead.addAndGet(threadBytesRead);
                                    doneLatch.countDown();
                                }
                            }
                        }).start();
                    }
                } catch(Exception e) {
                    LOGGER.error("file read failed", e);
                }

                doneLatch.await();

                return allBytesRead.get();
            }
        });
    }

    /**
     * Reads each file sequentially through a FileInputStream, optionally wrapped in a
     * BufferedInputStream, and counts the bytes returned by each read.
     */
    private static void readTest(final File dir) throws Exception {
        final int threadCount = 1;
        final int readSize = 4096;
        final boolean useBufferedStream = true;

        int fileCount = 0;
        long totalBytes = 0;
        final List<File> files = Arrays.asList(dir.listFiles());
        final BlockingQueue<File> fileQueue = new ArrayBlockingQueue<>(files.size());
        for (final File file : files) {
            if (file.isFile()) {
                fileQueue.add(file);
                fileCount++;
                totalBytes += file.length();
            }
        }

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("read test, %,d threads, dir = %s, %,d files, %s total, read size %s, %s buffering",
                threadCount,
                dir.getName(),
                fileCount,
                bytesFormat.format(totalBytes),
                bytesFormat.format(readSize),
                useBufferedStream ? "with" : "without");

        time(testName, "bytes", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong allBytesRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                try {
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        new Thread(new Runnable() {
                            // readSize is passed as the read length into this buffer, so it must
                            // not exceed BUFFER_SIZE; both are 4096 here.
                            private final byte[] buffer = new byte[BUFFER_SIZE];
                            @Override
                            public void run() {
                                long bytesRead = 0;
                                try {
                                    File file;
                                    while ((file = fileQueue.poll()) != null) {
                                        FileInputStream fin = new FileInputStream(file);
                                        InputStream in = useBufferedStream ? new BufferedInputStream(fin) : fin;
                                        int count;
                                        // read returns -1 at end of stream, which ends the loop
                                        // for this file.
                                        while ((count = in.read(buffer, 0, readSize)) > 0) {
                                            bytesRead += count;
                                        }
                                        in.close();
                                        fin.close();
                                    }
                                } catch(Exception e) {
                                    LOGGER.error("file read failed", e);
                                } finally {
                                    allBytesRead.addAndGet(bytesRead);
                                    doneLatch.countDown();
                                }
                            }
                        }).start();
                    }
                } catch(Exception e) {
                    LOGGER.error("file read failed", e);
                }

                doneLatch.await();

                return allBytesRead.get();
            }
        });
    }


    /**
     * Each thread writes fileCount zero-filled files, each exactly bytes long, into a new
     * directory, and the test reports the planned total as the timed unit. With 1 GiB per file and
     * 1,024-byte writes, each file takes 1,048,576 full writes with no remainder, and the 4 files
     * total 4 GiB.
     */
    private static void writeTest() throws Exception {
        final File dir = makeTestDir("write");

        final int threadCount = 1;        // number of threads
        final int fileCount = 4;          // number of files per thread
        final long bytes = 1024L * 1024 * 1024; // number of bytes per file
        final int writeSize = 1024;                    // size of buffer used for writes
        final boolean useBufferedStream = true;// use buffered stream
        final boolean enableSync = true;       // enable sync to disk
        final int totalFileCount = threadCount * fileCount; // total number of files
        // threadCount times fileCount is an int, but multiplying by the long bytes promotes the
        // product to long, so 4 times 1 GiB does not overflow.
        final long totalBytes = totalFileCount * bytes;

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("write test, %,d threads, %,d files/thread (%,d total files), %s/file (%s total), write size %s, %s buffering, %s sync",
                threadCount,
                fileCount,
                totalFileCount,
                bytesFormat.format(bytes),
                bytesFormat.format(totalBytes),
                bytesFormat.format(writeSize),
                useBufferedStream ? "with" : "without",
                enableSync ? "with" : "without");

        time(testName, "bytes", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Each writer thread counts down in finally, so await returns even if a write
                // throws; the value returned is the planned byte count, not a measured one.
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                for (int threadId = 0; threadId < threadCount; threadId++) {
                    final int threadIdFinal = threadId;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] buffer = new byte[writeSize];
                                for (int fileId = 0; fileId < fileCount; fileId++) {
                                    // File names combine the thread id and the file id, so
                                    // concurrent threads never write the same file.
                                    String filename = String.format("thread_%s_file_%s", threadIdFinal, fileId);
                                    FileOutputStream fout = new FileOutputStream(new File(dir, filename));
                                    OutputStream out = useBufferedStream ? new BufferedOutputStream(fout) : fout;
                                    // The file is split into whole-buffer writes plus one shorter
                                    // write for the remainder, so its length comes out exactly
                                    // bytes.
                                    long writeCount = bytes / buffer.length;
                                    long writeRem = bytes % buffer.length;
                                    for (int i = 0; i < writeCount; i++) {
                                        out.write(buffer);
                                    }
                                    if (writeRem > 0) {
                                        out.write(buffer, 0, (int)writeRem);
                                    }
                                    // flush moves the buffered bytes into the FileOutputStream
                                    // before sync, so the sync covers the whole file; close comes
                                    // last because sync needs the descriptor still open.
                                    out.flush();
                                    fout.getFD().sync();
                                    out.close();
                                }
                            } catch (Exception e) {
                                LOGGER.error("file write failed", e);
                            } finally {
                                doneLatch.countDown();
                            }
                        }
                    }).start();
                }

                doneLatch.await();

                return totalBytes;
            }
        });
    }

    /**
     * Counts flow records rather than bytes: each worker parses its queued files with FlowReader
     * into a buffer of maxFlowSize bytes.
     */
    private static void readFlowsTest(final File dir) throws Exception {
        final int threadCount = 1;
        final boolean useBufferedStream = true;

        int fileCount = 0;
        long totalBytes = 0;
        final List<File> files = Arrays.asList(dir.listFiles());
        final BlockingQueue<File> fileQueue = new ArrayBlockingQueue<>(files.size());
        for (final File file : files) {
            if (file.isFile()) {
                fileQueue.add(file);
                fileCount++;
                totalBytes += file.length();
            }
        }

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("read flows test, %,d threads, dir = %s, %,d files, %s total, %s buffering",
                threadCount,
                dir.getName(),
                fileCount,
                bytesFormat.format(totalBytes),
                useBufferedStream ? "with" : "without");

        // A flow longer than this makes FlowReader.read throw, which ends that worker's loop; the
        // flows it counted before that are still added in finally.
        final int maxFlowSize = 1024;
        time(testName, "flows", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong allFlowsRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(threadCount);

                try {
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int flowsRead = 0;
                                try {
                                    final byte[] flowBuffer = new byte[maxFlowSize];
                                    File file;
                                    while ((file = fileQueue.poll()) != null) {
                                        FlowReader reader = new FlowReader(file, useBufferedStream);
                                        while (reader.read(flowBuffer)) {
                                            flowsRead++;
                                        }
                                        reader.close();
                                    }

                                    LOGGER.info("flows read: " + flowsRead);
                                } catch(Exception e) {
                                    LOGGER.error("file read failed", e);
                                } finally {
                                    allFlowsRead.addAndGet(flowsRead);
                                    doneLatch.countDown();
                                }
                            }
                        }).start();
                    }
                } catch(Exception e) {
                    LOGGER.error("file read failed", e);
                }

                doneLatch.await();

                return allFlowsRead.get();
            }
        });
    }

    /**
     * Writes flowCount zero-filled flows of flowBytes each, rolling over to a new file named
     * file_N whenever FlowWriter reports the current file full.
     */
    private static void writeFlowsTest() throws Exception {
        final File dir = makeTestDir("writeFlows");

        final long flowCount = 1 * 100 * 1000000;   // number of flows to write
        final int flowBytes = 50;                        // number of bytes per flow
        // Each record takes 57 bytes (50 of data plus 7 of overhead), and each file starts with a
        // 10-byte header. One file therefore holds (1,073,741,824 - 10) / 57 = 18,837,575 flows,
        // so 100 million flows fill file_1 to file_5 and put the remaining 5,812,125 in file_6.
        final long maxFileSize = 1 * 1024 * 1024 * 1024; // number of bytes per file
        final boolean useBufferedStream = true;    // use buffered stream
        final boolean enableSync = true;           // enable sync to disk

        final Format bytesFormat = new MetricSystemFormat("b", true);
        final String testName = String.format("%,d flows, %s/flow, %s/file (max), %s buffering, %s sync",
                flowCount,
                bytesFormat.format(flowBytes),
                bytesFormat.format(maxFileSize),
                useBufferedStream ? "with" : "without",
                enableSync ? "with" : "without");

        time(testName, "flows", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                int nextFileId = 1;
                final byte[] flowData = new byte[flowBytes];

                FlowWriter writer = null;
                for (long i = 0; i < flowCount; i++) {
                    // The first writer is opened lazily on the first flow, and because nextFileId
                    // starts at 1 the names run file_1, file_2, and so on.
                    if (writer == null) {
                        String filename = String.format("file_%s", nextFileId++);
                        writer = new FlowWriter(new File(dir, filename), maxFileSize, useBufferedStream, enableSync);
                    }

                    // A false return means the flow was not written, so the same flow is retried
                    // in a fresh file; if even an empty file cannot take it, the failure is only
                    // logged and the loop moves on.
                    if (!writer.write(flowData)) {
                        writer.close();

                        String filename = String.format("file_%s", nextFileId++);
                        writer = new FlowWriter(new File(dir, filename), maxFileSize, useBufferedStream, enableSync);

                        if (!writer.write(flowData)) {
                            LOGGER.error("could not write flow");
                        }
                    }
                }

                // The last writer is still open after the loop, so closing it here flushes it and
                // syncs when enabled; writer is still null only when flowCount is zero.
                if (writer != null) {
                    writer.close();
                }

                // Returns the requested count, not a count of the flows actually written.
                return flowCount;
            }
        });
    }

    /**
     * Parses the layout FlowWriter produces: a FILE_OVERHEAD_BYTES file header, then records made
     * of a two-byte big-endian length, five header bytes and the payload.
     */
    private static class FlowReader {
        private final FileInputStream fin;
        private final DataInputStream in;
        private final byte[] buffer = new byte[BUFFER_SIZE];

        /** Creates a reader that uses a buffered stream. */
        public FlowReader(File file) throws IOException {
            this(file, true);
        }

        /** Full constructor. */
        public FlowReader(File file, boolean useBufferedStream) throws IOException {
            // The file header is skipped with a single read right after the streams are opened, so
            // the first call to read starts at the first record.
            fin = new FileInputStream(file);
            in = new DataInputStream(useBufferedStream ? new BufferedInputStream(fin) : fin);

            // skip header
            in.read(buffer, 0, FILE_OVERHEAD_BYTES);
        }

        /** Reads the next flow in the file. */
        public boolean read(byte[] flowData) throws IOException {
            // read flow size
            final int flowSize;
            try {
                // readShort reads a signed big-endian value, matching DataOutputStream.writeShort.
                // An EOFException here, including one caused by a lone trailing byte, is treated
                // as the normal end of the file.
                flowSize = in.readShort();
            } catch(EOFException eofe) {
                return false;
            }
            // Zero and negative sizes are rejected, and that includes stored lengths of 32,768 or
            // more, which readShort turns negative.
            if (flowSize <= 0) {
                throw new IOException("illegal flow size: " + flowSize);
            }

            // The caller's buffer must hold the whole payload, and only its first flowSize bytes
            // are overwritten.
            if (flowData.length < flowSize) {
                throw new IOException(String.format("buffer too small: %s < %s", flowData.length, flowSize));
            }

            // read flow header
            for (int i = 0; i < 5; i++) {
                // The five record-header bytes are read and discarded; readByte throws
                // EOFException if the file ends inside them.
                in.readByte();
            }

            // read flow into buffer
            int position = 0;
            // read can return fewer bytes than requested, so the loop keeps filling from the next
            // position until flowSize bytes have arrived; a return of -1 means the file ended
            // inside a record.
            for (int i = flowSize; i > 0; ) {
                final int bytesRead = in.read(flowData, position, i);
                if (bytesRead < 0) {
                    throw new IOException("unexpected end of file");
                }
                i -= bytesRead;
                position += bytesRead;
            }

            return true;
        }

        /** Closes this reader. */
        public void close() throws IOException {
            // Closing the DataInputStream also closes the streams it wraps, down to the
            // FileInputStream.
            in.close();
        }
    }

    /**
     * Writes the flow format that FlowReader parses, refusing any flow that would push the file
     * past maxFileSizeBytes. Headers are staged in the reusable in-memory bout through dout and
     * then copied to the file stream, while payloads go straight to out. bytesWritten counts the
     * file header and all records, so the size limit covers the whole file.
     */
    private static class FlowWriter {
        /**
         * That is 4,096 - 7 = 4,089 bytes, which keeps the length written by writeFlowHeader
         * within the positive range of a short.
         */
        private static final int MAX_FLOW_SIZE = BUFFER_SIZE - FLOW_OVERHEAD_BYTES;

        private final FileOutputStream fout;
        private final DataOutputStream out;
        private final boolean enableSync;

        private final long maxFileSizeBytes;
        private final ByteArrayOutputStream bout = new ByteArrayOutputStream(BUFFER_SIZE);
        private final DataOutputStream dout = new DataOutputStream(bout);

        /**
         * Holds FILE_OVERHEAD_BYTES after construction and grows by the payload plus
         * FLOW_OVERHEAD_BYTES for each accepted flow.
         */
        private long bytesWritten;

        /** Full constructor. */
        public FlowWriter(File file, long maxFileSizeBytes, boolean useBufferedStream, boolean enableSync) throws IOException {
            // Opening a FileOutputStream on a File replaces any existing content of that file.
            fout = new FileOutputStream(file);
            out = new DataOutputStream(useBufferedStream ? new BufferedOutputStream(fout) : fout);

            this.maxFileSizeBytes = maxFileSizeBytes;
            this.enableSync = enableSync;

            // write header
            writeHeader(dout);
            // The staged header is copied to out and bout is then reset, so bout is empty for the
            // first flow header.
            dout.flush();
            bout.writeTo(out);
            bout.reset();
            bytesWritten += FILE_OVERHEAD_BYTES;
        }

        /**
         * The file header is FILE_OVERHEAD_BYTES zero bytes, which FlowReader skips without
         * checking them.
         */
        private static void writeHeader(DataOutputStream dout) throws IOException {
            for (int i = 0; i < FILE_OVERHEAD_BYTES; i++) {
                dout.writeByte(0);
            }
        }

        /** Writes a flow header to dout. */
        private static void writeFlowHeader(byte[]flowData,DataOutputStream dout)throws IOException{
            // The length goes out as two big-endian bytes followed by five zero bytes, which make
            // up the FLOW_OVERHEAD_BYTES = 7 of overhead per record.
            dout.writeShort((short) flowData.length);
            for (int i = 0; i < 5; i++) {
                dout.writeByte(0);
            }
        }

        /** Writes the specified flow. */
        public boolean write(byte[] flowData) throws IOException {
            // The size check throws before the capacity check runs, so an oversized flow is an
            // error and not a signal to roll over to a new file.
            if (flowData.length > MAX_FLOW_SIZE) {
                throw new IllegalArgumentException("flow record too large: " + flowData.length);
            }
            // Returns false without writing anything, leaving the file unchanged so the caller can
            // retry the same flow in a new file. For example, with 1,073,741,785 bytes written and
            // a 50-byte flow, the sum 1,073,741,842 exceeds 1,073,741,824, so the flow is refused.
            if ((bytesWritten + flowData.length + FLOW_OVERHEAD_BYTES) > maxFileSizeBytes) {
                return false;
            }

            final int byteCount = FLOW_OVERHEAD_BYTES + flowData.length;

            // write header
            writeFlowHeader(flowData, dout);
            // The staged header is copied to out before the payload so that it precedes the
            // payload in the file, and the reset then empties bout for the next call.
            dout.flush();

            // write data
            bout.writeTo(out);
            bout.reset();
            out.write(flowData);

            bytesWritten += byteCount;
            return true;
        }

        /** Closes this writer. */
        public void close() throws IOException {
            // Buffered bytes are flushed into the FileOutputStream first, so that sync, when
            // enabled, forces the whole file to the device before close.
            out.flush();
            if (enableSync) {
                fout.getFD().sync();
            }
            out.close();
        }
    }

    //=== HELPER METHODS ===========================================================================

    /** Performs and times a task. */
    private static void time(String name, String unit, Callable<Long> task) throws Exception {
        // Only name and task are checked, not unit.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        LOGGER.info(String.format("performing task \"%s\"...", name));

        // nanoTime measures elapsed time regardless of wall-clock changes, and the task's return
        // value is taken as the number of units processed.
        long startNanos = System.nanoTime();
        final long units = task.call();
        long endNanos = System.nanoTime();

        final long elapsedNanos = endNanos - startNanos;
        final double elapsedSeconds = elapsedNanos / 1000000000.0;
        final Format hzFormat = new MetricSystemFormat("Hz", false);

        LOGGER.info(String.format("completed task \"%s\".", name));
        // The rate is units divided by elapsed seconds, truncated to a long; for example,
        // 4,294,967,296 bytes in 8.0 s logs 536,870,912 bytes/s.
        LOGGER.info(String.format("running time: %.3fs; %,d %s; %,d %s/s", elapsedSeconds, units, unit, (long) (units / elapsedSeconds), unit));
    }

    /** Creates and returns the next available test directory. */
    private static File makeTestDir(String baseName) throws IOException {
        // The root is created if it is missing; mkdir creates only the last level of the path, so
        // the root's parent must already exist.
        makeDir(ROOT_TEST_DIR);

        // Tries baseName1, baseName2 and so on, and creates the first one that does not exist;
        // with write1 and write2 present, a write test gets write3, so each run writes into a
        // directory of its own.
        for (int i = 1;; i++) {
            final File dir = new File(ROOT_TEST_DIR, baseName + i);
            if (!dir.exists()) {
                makeDir(dir);
                LOGGER.info("using test dir: " + dir);
                return dir;
            }
        }
    }

    /** Creates a directory. */
    private static void makeDir(File dir) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        // An existing directory passes, so repeated calls are harmless, while an existing plain
        // file fails the isDirectory check that follows.
        if (!dir.exists() && !dir.mkdir()) {
            throw new IOException("failed to create dir: " + dir);
        }
        if (!dir.isDirectory()) {
            throw new IOException("not a directory: " + dir);
        }
        if (!dir.canRead()) {
            throw new IOException("directory is unreadable: " + dir);
        }
    }
} // class FileIoPerf
