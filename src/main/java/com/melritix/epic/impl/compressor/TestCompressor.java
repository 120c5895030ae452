/*
 * A command-line harness that loads a data file and round-trips it twenty times through a block
 * compressor's output and input streams, logging sizes, compression factor and total elapsed time.
 * Each pass compresses into an in-memory buffer through copy2, decompresses that result back and
 * compares the bytes with the original; on a mismatch it hex-dumps all three arrays. The other
 * private methods time the JNI LZ4 binding and Snappy directly, and main calls none of them.
 */
package com.melritix.epic.impl.compressor;

import com.github.decster.jnicompressions.BlockCompression;
import com.github.decster.jnicompressions.Lz4Compression;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.iq80.snappy.Snappy;

public class TestCompressor
{
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(final String... args) throws Exception
    {
        Log4jUtils.configureConsoleAppender();
        // The input path is fixed, and main ignores its arguments.
        final File collectorDir = new File("c:\\dev\\collector");
        final File dataFile = new File(collectorDir, "flows2.dat");
        // The whole file is read into memory, so it must fit in the heap.
        final byte[] data = loadFile(dataFile);
        test(data, new Lz4BlockCompressor());
    }

    private static void test(final byte[] data, final BlockCompressor compressor) throws IOException
    {
        // The timing covers all twenty passes, including both directions, the array copies, the
        // comparison and the logging, not compression alone.
        final long startNanos = System.nanoTime();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 20; ++i)
        {
            // The same output buffer is reused for both phases, so reset keeps this pass from
            // appending to the previous bytes.
            out.reset();
            // copy2 closes both streams once the input is exhausted, and the compressed bytes are
            // taken only after it returns.
            copy2(new ByteArrayInputStream(data), new BlockCompressorOutputStream(out, compressor));

            final byte[] compressed = out.toByteArray();

            out.reset();
            copy2(new BlockCompressorInputStream(new ByteArrayInputStream(compressed), compressor), out);

            final byte[] uncompressed = out.toByteArray();
            if (Arrays.equals(data, uncompressed))
            {
                // The factor is the original size over the compressed size, and the ratio is its
                // inverse as a percentage: 1,000,000 bytes compressed to 250,000 gives a factor of
                // 4.00 and a ratio of 25.0%.
                final double factor = (double) data.length / (double) compressed.length;
                final double ratio = 100.0 / factor;
                LOGGER.info(String.format("round-trip successful."));
                LOGGER.info(String.format("original size: %,d", data.length));
                LOGGER.info(String.format("compressed size: %,d", compressed.length));
                LOGGER.info(String.format("compression factor: %.2f", factor));
                LOGGER.info(String.format("compression ratio: %.1f%%", ratio));
            }
            else
            {
                LOGGER.info("round-trip failed!");
                // The dumps cover the full arrays, so for a large file they produce very large log
                // entries.
                LOGGER.info("original: " + BufferUtils.hexDump(new FixedByteBuffer(data)));
                LOGGER.info("compressed: " + BufferUtils.hexDump(new FixedByteBuffer(compressed)));
                LOGGER.info("uncompressed: " + BufferUtils.hexDump(new FixedByteBuffer(uncompressed)));
            }
        }
        final long elapsedNanos = System.nanoTime() - startNanos;
        LOGGER.info(String.format("compressed/decompressed in %,.1f ms", elapsedNanos / 1e6));
    }

    @SuppressWarnings("unused")
    private static void testLz4()
    {
        // A freshly allocated input holds only zero bytes; the logged sizes let the compressed and
        // decompressed lengths be compared with 100.
        final byte[] data = new byte[100];
        final byte[] compressed = new byte[100];
        final byte[] decompressed = new byte[100];
        final BlockCompression compression = new Lz4Compression();
        final int compressedSize = compression.Compress(data, 0, data.length, compressed, 0);
        LOGGER.info("compressed size: " + compressedSize);
        // Only the compressedSize bytes actually produced are fed back to the decompressor.
        final int decompressedSize = compression.Decompress(compressed, 0, compressedSize, decompressed, 0);
        LOGGER.info("decompressed size: " + decompressedSize);
    }

    @SuppressWarnings("unused")
    private static void timeSnappy(final byte[] data, final int iters)
    {
        // This times iters compressions of the whole array with Snappy; each result is discarded
        // and nothing is checked.
        final long startNanos = System.nanoTime();
        for (int i = 0; i < iters; ++i)
        {
            Snappy.compress(data);
        }
        final long elapsedNanos = System.nanoTime() - startNanos;
        LOGGER.info(String.format("compressed in %,.1f ms", elapsedNanos / 1e6));
    }

    @SuppressWarnings("unused")
    private static void timeLz4(final byte[] data, final int iters)
    {
        final BlockCompression compression = new Lz4Compression();
        final long startNanos = System.nanoTime();
        for (int i = 0; i < iters; ++i)
        {
            // The returned compressed array is discarded, so only compression time is measured.
            compression.CompressSimple(data);
        }
        final long elapsedNanos = System.nanoTime() - startNanos;
        LOGGER.info(String.format("compressed in %,.1f ms", elapsedNanos / 1e6));
    }

    private static byte[] loadFile(final File file) throws IOException
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // try-with-resources closes the file even when a read fails; the buffered wrapper keeps
        // the byte-at-a-time reads below from reaching the file on every call.
        try (final InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            int c;
            while ((c = in.read()) != -1)
            {
                bout.write(c);
            }
        }
        return bout.toByteArray();
    }

    @SuppressWarnings("unused")
    private static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        int c;
        while ((c = in.read()) != -1)
        {
            out.write(c);
        }
        // Only out is closed here; in is left for the caller.
        out.close();
    }

    private static void copy2(final InputStream in, final OutputStream out) throws IOException
    {
        int bytesRead;
        // Data moves in 1024-byte chunks, and only bytesRead bytes are written because a read may
        // fill the buffer only partly.
        final byte[] buffer = new byte[1024];
        while ((bytesRead = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, bytesRead);
        }
        // Both streams are closed before returning; closing a ByteArrayOutputStream has no effect,
        // so test can still read it afterwards.
        in.close();
        out.close();
    }
}
