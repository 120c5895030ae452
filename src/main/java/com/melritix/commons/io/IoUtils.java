/*
 * Static helpers for byte streams and Java serialization: reading a whole stream into memory,
 * copying, skipping or discarding a fixed number of bytes, chaining streams end to end, and
 * testing or sizing an object's serialized form by writing it to a NullOutputStream. The
 * serialization helpers share one exception pattern: NotSerializableException reaches the caller,
 * and any other IOException or ClassNotFoundException is wrapped in RuntimeException.
 * serializeDeserialize is built on toByteArray(Object), and bufferedCopyStream and pipeStream are
 * built on copyStream. pipeStream runs its copy on a ThreadManagement thread and reports failures
 * through LOGGER instead of throwing.
 */
package com.melritix.commons.io;

import com.melritix.commons.concurrent.ThreadManagement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An assortment of IO utilities.
 */
public final class IoUtils
{
    /**
     * Used by tryClose and by pipeStream's worker to report failures that those methods swallow
     * instead of rethrowing.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Prevent instantiation. */
    private IoUtils()
    {
    }

    /**
     * Creates a deep copy of {@code Object} {@code object} via Java serialization.
     * 
     * @param <T> the {@code Object} type
     * @param object the {@code Object} to be copied
     * @return a deep copy of {@code Object} {@code object} via Java serialization
     * @throws NotSerializableException if a non-serializable object is encountered
     */
    public static <T> T serializeDeserialize(T object) throws NotSerializableException
    {
        // Null is returned at once, without a serialization round trip.
        if (object == null)
        {
            return null;
        }
        try
        {
            // The whole graph is serialized into memory first, so a copy briefly needs room for
            // the serialized bytes as well as the new object graph.
            byte[] bytes = toByteArray(object);
            @SuppressWarnings("resource")
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The cast is unchecked, so a readResolve or writeReplace that yields a different type
            // surfaces as a ClassCastException at the caller, not here.
            @SuppressWarnings("unchecked")
            T copy = (T)in.readObject();
            return copy;
        }
        catch (NotSerializableException nse)
        {
            // NotSerializableException is a subclass of IOException, so this catch must stay above
            // the IOException one, or callers could no longer tell an unserializable graph apart
            // from other failures.
            throw nse;
        }
        catch (IOException ioe)
        {
            // Other IOExceptions, for example from custom readObject or writeObject methods,
            // become unchecked.
            throw new RuntimeException("unexpected exception", ioe);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Raised when a class named in the stream cannot be resolved during deserialization.
            throw new RuntimeException("unexpected exception", cnfe);
        }
    }

    /**
     * Converts an {@code Object} to Java serialized {@code byte[]} representation.
     * 
     * @param o the {@code Object} to be serialized
     * @return the Java serialized {@code byte[]} representation of {@code Object} {@code o}
     * @throws NotSerializableException if the object is not serializable
     */
    public static byte[] toByteArray(Object o) throws NotSerializableException
    {
        try
        {
            @SuppressWarnings("resource")
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The ObjectOutputStream constructor writes the stream header into bytes immediately.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            return bytes.toByteArray();
        }
        catch (NotSerializableException nse)
        {
            throw nse;
        }
        catch (IOException ioe)
        {
            throw new RuntimeException("unexpected exception", ioe);
        }
    }

    /**
     * Reads until end of stream, holding everything in memory; an empty stream gives a zero-length
     * array, and the stream is left open for the caller.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException
    {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int nRead;
        // A read may return fewer than 4096 bytes, so only the first nRead bytes of the buffer are
        // appended.
        while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1)
        {
            byteArrayOutputStream.write(buffer, 0, nRead);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    public static String readString(InputStream in) throws IOException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("in is null");
        }
        // InputStreamReader built without a charset decodes with the platform default charset, so
        // the result depends on the JVM's default encoding.
        return readString(new InputStreamReader(in));
    }

    /**
     * Accumulates the reader's entire content in 1024-char chunks; the reader is not closed.
     */
    public static String readString(Reader in) throws IOException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("in is null");
        }
        StringBuilder buf = new StringBuilder();
        char[] buffer = new char[1024];
        int len;
        while ((len = in.read(buffer)) != -1)
        {
            buf.append(buffer, 0, len);
        }
        return buf.toString();
    }

    /**
     * Copies until end of input; neither stream is flushed or closed, so the caller keeps
     * ownership of both and must flush out if it buffers.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException
    {
        if (inputStream == null)
        {
            throw new IllegalArgumentException("inputStream is null");
        }
        if (outputStream == null)
        {
            throw new IllegalArgumentException("outputStream is null");
        }

        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Both streams are wrapped in buffers; the underlying streams stay open after the copy.
     */
    public static void bufferedCopyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException
    {
        if (inputStream == null)
        {
            throw new IllegalArgumentException("inputStream is null");
        }
        if (outputStream == null)
        {
            throw new IllegalArgumentException("outputStream is null");
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        copyStream(bufferedInputStream, bufferedOutputStream);
        // Without this flush, up to one buffer of trailing bytes would stay in the wrapper, which
        // the caller never sees and cannot flush.
        bufferedOutputStream.flush();
    }

    public static InputStream concatenate(InputStream... inputStreams)
    {
        return concatenate(Arrays.asList(inputStreams));
    }

    /**
     * The returned stream drains each listed stream in order before moving to the next; the list
     * is iterated lazily as reads advance, and null elements are passed over by the read loops.
     */
    public static InputStream concatenate(final List<InputStream> inputStreams)
    {
        if (inputStreams == null)
        {
            throw new IllegalArgumentException("inputStreams is null");
        }

        return new InputStream()
        {
            // One iterator is created when the stream is built; in holds the stream currently
            // being read, and is null before the first read and after each stream ends.
            private final Iterator<InputStream> iter = inputStreams.iterator();

            private InputStream in;

            @Override
            public int read() throws IOException
            {
                // Loops until a byte is found or the list runs out. Example with streams of 2 and
                // 1 bytes: calls return b0 and b1, then the first stream's -1 makes it advance and
                // return b2, then the list is exhausted and -1 is returned.
                for (;;)
                {
                    if (in == null)
                    {
                        if (!iter.hasNext())
                        {
                            return -1;
                        }
                        in = iter.next();
                    }
                    else
                    {
                        int b = in.read();
                        if (b != -1)
                        {
                            return b;
                        }
                        in = null;
                    }
                }
            }

            @Override
            public int read(byte[] b, int offset, int length) throws IOException
            {
                for (;;)
                {
                    if (in == null)
                    {
                        if (!iter.hasNext())
                        {
                            return -1;
                        }
                        in = iter.next();
                    }
                    else
                    {
                        // A single call never spans two streams, so it may return fewer than
                        // length bytes even when later streams still have data; a length of 0
                        // returns 0 from the current stream.
                        int bytesRead = in.read(b, offset, length);
                        if (bytesRead != -1)
                        {
                            return bytesRead;
                        }
                        in = null;
                    }
                }
            }

            @Override
            public long skip(long n) throws IOException
            {
                // Skips within the current (or next) stream only, never across a boundary, and
                // returns 0 once every stream is exhausted; skipBytes reacts to such a 0 by
                // falling back to reading.
                if (in == null && iter.hasNext())
                {
                    in = iter.next();
                }
                return in != null ? in.skip(n) : 0;
            }

            @Override
            public void close() throws IOException
            {
                // Closes every listed stream, including ones already read to the end; the first
                // exception stops the remaining closes.
                for (InputStream inputStream : inputStreams)
                {
                    inputStream.close();
                }
            }
        };
    }

    /**
     * Only NotSerializableException becomes false; other failures still propagate as
     * RuntimeException.
     */
    public static boolean isTransitivelySerializable(Object o)
    {
        try
        {
            assertTransitivelySerializable(o);
            return true;
        }
        catch (NotSerializableException nse)
        {
            return false;
        }
    }

    public static void assertTransitivelySerializable(Object o) throws NotSerializableException
    {
        try
        {
            // writeObject walks the whole reachable graph, so any unserializable object in it
            // throws, while the discarded output keeps no bytes in memory.
            ObjectOutputStream out = new ObjectOutputStream(new NullOutputStream());
            out.writeObject(o);
        }
        catch (NotSerializableException nse)
        {
            throw nse;
        }
        catch (IOException ioe)
        {
            throw new RuntimeException("unexpected exception", ioe);
        }
    }

    public static long getSerializedSize(Object o) throws NotSerializableException
    {
        try
        {
            // The counter sits between the serializer and the discarding sink, so the count
            // includes the stream header as well as the object data.
            CountingOutputStream cout = new CountingOutputStream(new NullOutputStream());
            ObjectOutputStream out = new ObjectOutputStream(cout);
            out.writeObject(o);
            // Closing first pushes out data the ObjectOutputStream still holds in its own buffer,
            // so getCount sees every byte.
            out.close();
            return cout.getCount();
        }
        catch (NotSerializableException nse)
        {
            throw nse;
        }
        catch (IOException ioe)
        {
            throw new RuntimeException("unexpected exception", ioe);
        }
    }

    /**
     * Intended for cleanup paths: null is ignored and a failed close is only logged at warn level.
     */
    public static void tryClose(AutoCloseable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
                LOGGER.warn("failed to close", e);
            }
        }
    }

    /**
     * skip may skip fewer bytes than asked for, so the loop subtracts what was skipped. Once a
     * skip returns 0, the rest is read and discarded, and an end of stream there raises
     * EOFException. Example: n = 3000 and skip returns 0 gives a 1024-byte buffer and reads of
     * 1024, 1024, then 952.
     */
    public static void skipBytes(InputStream in, long n) throws IOException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("in is null");
        }
        if (n < 0)
        {
            throw new IllegalArgumentException("n is negative");
        }
        final int maxSkipBufferSize = 1024;
        long skipped;
        while (n > 0)
        {
            skipped = in.skip(n);
            if (skipped == 0)
            {
                // skip made no progress; fall back to reading and discarding the remaining bytes
                int skipBufferSize = maxSkipBufferSize < n ? maxSkipBufferSize : (int)n;
                byte[] skipBuffer = new byte[skipBufferSize];
                while (n > 0)
                {
                    // The last chunk is trimmed to the bytes still owed, so no byte past n is
                    // consumed.
                    int toRead = skipBufferSize < n ? skipBufferSize : (int)n;
                    int bytesRead = in.read(skipBuffer, 0, toRead);
                    if (bytesRead < 0)
                    {
                        throw new EOFException();
                    }
                    n -= bytesRead;
                }
            }
            else
            {
                n -= skipped;
            }
        }
    }

    /**
     * Works like the read fallback of skipBytes without trying skip first; n = 0 allocates an
     * empty buffer and reads nothing.
     */
    public static void consumeBytes(InputStream in, long n) throws IOException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("in is null");
        }
        if (n < 0)
        {
            throw new IllegalArgumentException("n is negative");
        }
        final int maxBufferSize = 1024;
        int bufferSize = maxBufferSize < n ? maxBufferSize : (int)n;
        byte[] buffer = new byte[bufferSize];
        while (n > 0)
        {
            int toRead = bufferSize < n ? bufferSize : (int)n;
            int bytesRead = in.read(buffer, 0, toRead);
            if (bytesRead < 0)
            {
                throw new EOFException();
            }
            n -= bytesRead;
        }
    }

    /**
     * With no latch, the caller has no way to wait for the copy to finish.
     */
    public static void pipeStream(final InputStream in, final OutputStream out)
    {
        pipeStream(in, out, null);
    }

    /**
     * Copies data from {@code InputStream} {@code in} to {@code OutputStream} {@code out} in a background thread.
     * 
     * @param in the {@code InputStream} from which to read data
     * @param out the {@code OutputStream} to which to write data
     * @param doneLatch an optional {@code CountDownLatch} to allow other threads to block until the {@code copy} operation is complete.
     */
    public static void pipeStream(final InputStream in, final OutputStream out, final CountDownLatch doneLatch)
    {
        if (in == null)
        {
            throw new IllegalArgumentException("in is null");
        }
        if (out == null)
        {
            throw new IllegalArgumentException("out is null");
        }

        // Returns at once while the copy runs on a ThreadManagement thread; neither stream is
        // closed, copy errors are only logged, and the latch is counted down in finally, so
        // threads waiting on it are released whether the copy succeeded or failed.
        ThreadManagement.performInThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    copyStream(in, out);
                }
                catch (Exception e)
                {
                    LOGGER.error("error reading or writing stream", e);
                }
                finally
                {
                    if (doneLatch != null)
                    {
                        doneLatch.countDown();
                    }
                }
            }
        });
    }
}
