/*
 * Measures read throughput over large zero-filled "slug" files kept in one directory, using plain
 * streams, RandomAccessFile, FileChannel, a thread pool and AsynchronousFileChannel. Every timing
 * method gets its files from getSlug, which returns the first slug whose name isn't yet in the
 * used-slugs list file and then appends that name. Each slug is therefore handed out once until
 * that list is deleted. makeSlugs must have created enough slug_NNN files first, or getSlug throws
 * "no more slugs". main runs only the SeekableByteChannel variant, ten times.
 */
package com.melritix.lanet.server.core.tech.flow.bench;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.RandomAccessFileInputStream;
import com.melritix.commons.io.SeekableByteChannelInputStream;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadPerf {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Holds both the slug files and the used-slugs list.
     */
    private static final File SLUG_DIR = new File("c:\\dev\\slugs");
    /**
     * Plain text list, one slug file name per line, appended to by getSlug.
     */
    private static final File USED_SLUG_FILE = new File(SLUG_DIR, "used slugs");
    /**
     * 5 * 1024 * 1024 is 5,242,880 as an int; the final 1024L makes the last multiply long, giving
     * 5,368,709,120 bytes (that value would overflow an int).
     */
    private static final long SLUG_SIZE = 5 * 1024 * 1024 * 1024L;

    /**
     * Each of the ten calls takes one fresh slug, so ten unused slugs must exist or the loop stops
     * with "no more slugs".
     */
    public static void main(String... args) throws Exception {
        try {
            Log4jUtils.configureConsoleAppender();

            FileUtils.ensureDir(SLUG_DIR);

            for (int i = 0; i < 10; i++) {
                timeBlockReadSeekableByteChannel(32, 4096, 1);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            LOGGER.info("done");
            // Exit status is 0 whether the run succeeded or an exception was logged.
            System.exit(0);
        }
    }

    /**
     * Reads whole slugs through FileInputStream, passing an array of readSize bytes to each read
     * call, and logs total bytes, seconds and bytes per second.
     */
    private static void timeBlockRead(int readSize, int bufferSize, int iters) throws Exception {
        byte[] readBuffer = new byte[readSize];
        long startNanos = System.nanoTime();
        long totalBytesRead = 0L;

        for (File slug : getSlugs(iters)) {
            InputStream fin = new FileInputStream(slug);
            // A bufferSize of zero or less reads straight from the file stream with no
            // BufferedInputStream layer.
            InputStream in = (bufferSize > 0) ? new BufferedInputStream(fin, bufferSize) : fin;

            int bytesRead;
            while ((bytesRead = in.read(readBuffer)) != -1) {
                totalBytesRead += bytesRead;
            }
            // When buffered, closing in also closes fin; the second close covers the unbuffered
            // case, where in and fin are the same object.
            in.close();
            fin.close();
        }

        long elapsedNanos = System.nanoTime() - startNanos;
        Format byteFormat = new MetricSystemFormat("b", true);

        // The rate is computed in double, so 1e9 times a multi-gigabyte total can't wrap; for
        // example 5,368,709,120 bytes in 10 s gives 536,870,912 b/s.
        LOGGER.info(String.format("block read (read size = %,d, buffer size = %,d):  read %s in %.3fs for a rate of %,d b/s",
                readSize, bufferSize, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, (long) (1e9 * totalBytesRead / elapsedNanos)));
    }

    /**
     * Same loop as timeBlockRead, but the bytes come through the library's
     * RandomAccessFileInputStream over a read-only RandomAccessFile.
     */
    private static void timeBlockReadRandomAccessFile(int readSize, int bufferSize, int iters) throws Exception {
        byte[] readBuffer = new byte[readSize];
        long startNanos = System.nanoTime();
        long totalBytesRead = 0L;

        for (File slug : getSlugs(iters)) {
            RandomAccessFile raf = new RandomAccessFile(slug, "r");
            InputStream fin = new RandomAccessFileInputStream(raf, true);
            InputStream in = (bufferSize > 0) ? new BufferedInputStream(fin, bufferSize) : fin;

            int bytesRead;
            while ((bytesRead = in.read(readBuffer)) != -1) {
                totalBytesRead += bytesRead;
            }
            in.close();
            fin.close();
        }

        long elapsedNanos = System.nanoTime() - startNanos;
        Format byteFormat = new MetricSystemFormat("b", true);

        LOGGER.info(String.format("block read (read size = %,d, buffer size = %,d):  read %s in %.3fs for a rate of %,d b/s",
                readSize, bufferSize, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, (long) (1e9 * totalBytesRead / elapsedNanos)));
    }

    /**
     * Same loop again, reading through the library's SeekableByteChannelInputStream over a channel
     * from Files.newByteChannel.
     */
    private static void timeBlockReadSeekableByteChannel(int readSize, int bufferSize, int iters) throws Exception {
        byte[] readBuffer = new byte[readSize];
        long startNanos = System.nanoTime();
        long totalBytesRead = 0L;

        for (File slug : getSlugs(iters)) {
            SeekableByteChannel sbc = Files.newByteChannel(slug.toPath(), StandardOpenOption.READ);
            InputStream fin = new SeekableByteChannelInputStream(sbc, true);
            InputStream in = bufferSize > 0 ? new BufferedInputStream(fin, bufferSize) : fin;

            int bytesRead;
            while ((bytesRead = in.read(readBuffer)) != -1) {
                totalBytesRead += bytesRead;
            }
            in.close();
            fin.close();
        }

        long elapsedNanos = System.nanoTime() - startNanos;
        Format byteFormat = new MetricSystemFormat("b", true);

        LOGGER.info(String.format("block read (read size = %,d, buffer size = %,d):  read %s in %.3fs for a rate of %,d b/s",
                readSize, bufferSize, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, (long) (1e9 * totalBytesRead / elapsedNanos)));
    }

    /**
     * One segment with no skipping is a plain front-to-back read of a single slug.
     */
    private static void timeBlockReadRandomAccessFile(int readSize) throws Exception {
        timeBlockReadRandomAccessFile(readSize, 1, false);
    }

    /**
     * Splits one slug into segments of fileLength / segments bytes, so the remainder is never
     * read: 5,368,709,120 / 3 = 1,789,569,706, leaving 2 bytes. With skip set, only segments 0, 2,
     * 4 and so on are read.
     */
    private static void timeBlockReadRandomAccessFile(int readSize, int segments, boolean skip) throws Exception {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be greater than zero");
        }

        File slug = getSlug();
        long fileLength = slug.length();
        long segmentSize = fileLength / segments;

        Format byteFormat = new MetricSystemFormat("b", true);
        LOGGER.info("segment size: " + byteFormat.format(segmentSize));

        byte[] buffer = new byte[readSize];

        long startNanos = System.nanoTime();

        RandomAccessFile in = new RandomAccessFile(slug, "r");
        long totalBytesRead = 0L;
        for (int i = 0; i < segments; i++) {
            // read this segment
            long start = i * segmentSize;
            in.seek(start);

            long segmentBytesRemaining = segmentSize;

            int bytesRead;
            // The min keeps the last read inside the segment, and the int cast can't truncate
            // because the value never exceeds buffer.length; a -1 at end of file also ends the
            // segment.
            while (segmentBytesRemaining > 0 && (bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, segmentBytesRemaining))) != -1) {
                segmentBytesRemaining -= bytesRead;
                totalBytesRead += bytesRead;
            }

            if (skip) {
                // skip its pair segment
                i++;
            }
        }
        in.close();

        long elapsedNanos = System.nanoTime() - startNanos;

        LOGGER.info(String.format("random access file block read (read size = %s):  read %s in %.3fs for a rate of %,d b/s",
                readSize, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, 1000000000L * totalBytesRead / elapsedNanos));
    }

    /**
     * FileChannel variant of the segmented read. Each read asks for a full buffer, so when
     * segmentSize isn't a multiple of readSize the last read of a segment runs past its end, and
     * those bytes are counted too.
     */
    private static void timeBlockReadFileChannel(int readSize, int segments, boolean skip) throws Exception {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be greater than zero");
        }

        File slug = getSlug();
        long fileLength = slug.length();
        long segmentSize = fileLength / segments;

        Format byteFormat = new MetricSystemFormat("b", true);
        ByteBuffer buffer = ByteBuffer.allocate(readSize);

        long startNanos = System.nanoTime();

        FileChannel fc = FileChannel.open(slug.toPath(), EnumSet.of(StandardOpenOption.READ));
        long totalBytesRead = 0L;
        for (int i = 0; i < segments; i++) {
            // read this segment
            long start = i * segmentSize;
            fc.position(start);

            long segmentBytesRemaining = segmentSize;

            int bytesRead;
            while (segmentBytesRemaining > 0 && (bytesRead = fc.read(buffer)) != -1) {
                segmentBytesRemaining -= bytesRead;
                totalBytesRead += bytesRead;
                // Resets position to 0 and limit to capacity; without it the full buffer would
                // make every later read return 0 and the loop would never end.
                buffer.clear();
            }

            if (skip) {
                // skip its pair segment
                i++;
            }
        }
        fc.close();

        long elapsedNanos = System.nanoTime() - startNanos;

        LOGGER.info(String.format("file channel block read (read size = %s, segments = %,d, segment size = %s):  read %s in %.3fs for a rate of %,d b/s",
                readSize, segments, byteFormat.format(segmentSize), byteFormat.format(totalBytesRead), elapsedNanos / 1e9, 1000000000L * totalBytesRead / elapsedNanos));
    }

    /**
     * Submits one task per segment to a pool of `threads` threads. Each task opens its own
     * RandomAccessFile, so seeks on different segments don't disturb each other. Per-task counts
     * are added to a shared AtomicLong, and the timing includes pool startup and queueing.
     */
    private static void timeBlockReadRandomAccessFileThreaded(final int readSize, final int segments, int threads) throws Exception {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be greater than zero");
        }

        ExecutorService executor = Executors.newFixedThreadPool(threads);

        final File slug = getSlug();
        long startNanos = System.nanoTime();
        final long fileLength = slug.length();
        final long segmentSize = fileLength / segments;

        Format byteFormat = new MetricSystemFormat("b", true);
        final AtomicLong totalBytesRead = new AtomicLong();

        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (int i = 0; i < segments; i++) {
            // read this segment
            final long start = i * segmentSize;
            futures.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    // read the segment
                    try {
                        byte[] buffer = new byte[readSize];
                        RandomAccessFile in = new RandomAccessFile(slug, "r");
                        in.seek(start);
                        long segmentBytesRemaining = segmentSize;
                        int bytesRead;
                        long segmentBytesRead = 0L;
                        while (segmentBytesRemaining > 0 && (bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, segmentBytesRemaining))) != -1) {
                            segmentBytesRemaining -= bytesRead;
                            segmentBytesRead += bytesRead;
                        }

                        // The total is added once per task, after its loop, rather than once per
                        // read.
                        totalBytesRead.addAndGet(segmentBytesRead);

                        in.close();
                    } catch (Exception e) {
                        LOGGER.error("", e);
                        // Wrapping the error makes the matching future.get throw
                        // ExecutionException, which carries the failure out of this method.
                        throw new RuntimeException(e);
                    }
                }
            }));
        }

        for (Future<?> future : futures) {
            // Blocks in submit order until every task has finished; only after that is the total
            // complete.
            future.get();
        }

        long elapsedNanos = System.nanoTime() - startNanos;
        // Shutdown comes after all tasks are joined, so it only lets the idle pool threads end.
        executor.shutdown();


        LOGGER.info(String.format("random access file block read threaded (read size = %s; segments = %,d, segment size = %s, threads = %,d):  read %s in %.3fs for a rate of %,d b/s",
                byteFormat.format(readSize), segments, byteFormat.format(segmentSize), threads, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, 1000000000L * totalBytesRead.get() / elapsedNanos));
    }

    /**
     * Same segmentation as the threaded version, but driven by completion callbacks. Each
     * SegmentReadTask starts its first read in its constructor and issues the next read from
     * completed until its segment is covered. It then adds its bytes and counts the latch down
     * once.
     */
    private static void timeBlockReadAsyncFileChannel(final int readSize, final int segments, int threads) throws Exception {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be greater than zero");
        }

        ExecutorService executor = Executors.newFixedThreadPool(threads);

        final File slug = getSlug();
        long startNanos = System.nanoTime();
        final long fileLength = slug.length();
        final long segmentSize = fileLength / segments;

        // Passing the executor makes the channel run its completion handlers on these pool
        // threads.
        final AsynchronousFileChannel fc = AsynchronousFileChannel.open(slug.toPath(), EnumSet.of(StandardOpenOption.READ), executor);
        final AtomicLong totalBytesRead = new AtomicLong();
        // One count per segment; every task counts down exactly once, whether it finishes, hits
        // end of file or fails.
        final CountDownLatch doneLatch = new CountDownLatch(segments);

        for (int i = 0; i < segments; i++) {
            // read this segment
            final long start = i * segmentSize;

            // Each instance keeps its own start and running byte count, so one object can
            // re-register itself for every read of its segment.
            class SegmentReadTask implements CompletionHandler<Integer, Void> {
                private final ByteBuffer readBuffer;
                private final long start;
                private long segmentBytesRead;

                public SegmentReadTask(long start) {
                    readBuffer = ByteBuffer.allocate(readSize);
                    this.start = start;
                    segmentBytesRead = 0L;
                    // Because the read starts here, the loop only needs to construct the object;
                    // the handler may run before the constructor returns.
                    fc.read(readBuffer, start, null, this);
                }

                @Override
                public void completed(Integer bytesRead, Void attachment) {
                    // A result of -1 means end of file and goes straight to the final count.
                    if (bytesRead >= 0) {
                        // A zero-byte result adds nothing, and the next read is retried at the
                        // same offset.
                        if (bytesRead > 0) {
                            // The bytes aren't inspected, so the buffer can be emptied at once for
                            // the next read.
                            readBuffer.clear(); // we already have its data so we're ready for more
                            segmentBytesRead += bytesRead;
                        }

                        // With segmentSize 10 and readSize 4, reads return 4, 4 and 4, so 12 bytes
                        // are read and the Math.min below records 10.
                        if (segmentSize > segmentBytesRead) {
                            // keep reading
                            fc.read(readBuffer, start + segmentBytesRead, null, this);
                            return;
                        }
                    }

                    // segment complete or end of file reached
                    totalBytesRead.addAndGet(Math.min(segmentSize, segmentBytesRead));
                    doneLatch.countDown();
                }

                @Override
                public void failed(Throwable exc, Void attachment) {
                    LOGGER.error("read failed", exc);
                    // A failed segment still records its partial bytes and counts down, so the
                    // await below doesn't wait on it forever.
                    totalBytesRead.addAndGet(Math.min(segmentSize, segmentBytesRead));
                    doneLatch.countDown();
                }
            }
            new SegmentReadTask(start);
        }

        // The channel is closed only after every segment's handler has reported.
        doneLatch.await();
        fc.close();

        long elapsedNanos = System.nanoTime() - startNanos;
        executor.shutdown();

        Format byteFormat = new MetricSystemFormat("b", true);
        LOGGER.info(String.format("async file channel block read (read size = %s; segments = %,d, segment size = %s, threads = %,d):  read %s in %.3fs for a rate of %,d b/s",
                byteFormat.format(readSize), segments, byteFormat.format(segmentSize), threads, byteFormat.format(totalBytesRead), elapsedNanos / 1e9, 1000000000L * totalBytesRead.get() / elapsedNanos));
    }
    
    /**
     * Creates count new files of SLUG_SIZE zero bytes; the buffer is never filled. Names run
     * slug_001, slug_002 and so on, skipping any that already exist, so a second call adds files
     * after the existing ones.
     */
    private static void makeSlugs(int count) throws Exception {
        if (count < 0) {
            throw new IllegalArgumentException("negative count: " + count);
        }

        byte[] buffer = new byte[1024];

        int nextSlugId = 1;
        for (int i = 0; i < count; i++) {
            File slugFile;
            do {
                slugFile = new File(SLUG_DIR, String.format("slug_%03d", nextSlugId++));
            } while (slugFile.exists());

            LOGGER.info("creating file: " + slugFile);

            OutputStream out = new BufferedOutputStream(new FileOutputStream(slugFile));
            long bytesWritten = 0L;
            while (bytesWritten < SLUG_SIZE) {
                // SLUG_SIZE is a multiple of 1024, so every write here is a full 1,024 bytes; the
                // min only guards other sizes.
                int writeBytes = (int) Math.min(buffer.length, SLUG_SIZE - bytesWritten);
                out.write(buffer, 0, writeBytes);
                bytesWritten += writeBytes;
            }
            out.close();
        }
    }

    /**
     * Every getSlug call marks its file as used, so the list holds distinct files. If fewer than
     * count remain, the exception comes after the earlier ones have already been marked.
     */
    private static List<File> getSlugs(int count) throws Exception {
        List<File> files = new ArrayList<File>(count);

        for (int i = 0; i < count; i++) {
            files.add(getSlug());
        }
        return files;
    }

    /**
     * Picks the first listed slug_ file whose name isn't in the used list, records it, and returns
     * it. File.listFiles promises no order, so which unused slug comes back can vary.
     */
    private static File getSlug() throws Exception {
        Set<File> usedSlugs = new HashSet<File>();
        if (USED_SLUG_FILE.exists()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(USED_SLUG_FILE)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Names are resolved against SLUG_DIR, the same parent listFiles uses, so
                // File.equals matches entries path for path.
                usedSlugs.add(new File(SLUG_DIR, line));
            }
            reader.close();
        }

        File[] files = SLUG_DIR.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("slug_");
            }
        });

        // listFiles returns null when the directory can't be read; that case falls through to the
        // exception.
        if (files != null) {
            for (File file : files) {
                if (!usedSlugs.contains(file)) {
                    // mark it
                    LOGGER.info("using slug: " + file);
                    // Append mode keeps earlier entries; each call reopens and closes the file, so
                    // the mark is on disk before the slug is returned.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(USED_SLUG_FILE, true)));
                    writer.append(file.getName());
                    writer.newLine();
                    writer.close();

                    return file;
                }
            }
        }

        // Reached when every slug is marked or none exist; run makeSlugs to add more.
        throw new Exception("no more slugs");
    }
}
