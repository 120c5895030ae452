package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An {@code IoSource} that provides object I/O streams on top of the streams of another {@code IoSource}.
 */
public class ObjectIoSource implements IoSource<ObjectInputStream, ObjectOutputStream>
{
    /**
     * Closed together with this source in close().
     */
    private IoSource<? extends InputStream, ? extends OutputStream> ioSource;

    private ObjectInputStream in;
    private ObjectOutputStream out;

    /**
     * Guards construction of {@code in}, separately from the monitor used by getOutputStream().
     */
    private final Object inLock = new Object();

    /**
     * The first failure is kept and rethrown on every later call, so the underlying source is
     * asked at most once per direction.
     */
    private IOException getInputStreamException;
    private IOException getOutputStreamException;

    /**
     * Constructs an {@code ObjectIoSource} with the input/output streams provided by {@code ioSource}.
     * 
     * @param ioSource the source of the underlying input/output streams
     * @throws IllegalArgumentException if {@code ioSource} is {@code null}.
     */
    public ObjectIoSource(IoSource<? extends InputStream, ? extends OutputStream> ioSource)
    {
        if (ioSource == null)
        {
            throw new IllegalArgumentException("ioSource is null");
        }
        this.ioSource = ioSource;
    }

    /**
     * Synchronized on its own lock so only one ObjectInputStream is ever built. Its constructor
     * reads the stream header and blocks until the peer has written one.
     */
    @Override
    public ObjectInputStream getInputStream() throws IOException
    {
        synchronized (inLock)
        {
            if (getInputStreamException != null)
            {
                throw getInputStreamException;
            }

            if (in == null)
            {
                try
                {
                    in = new ObjectInputStream(ioSource.getInputStream());
                }
                catch (IOException ioe)
                {
                    // The original failure is attached as the cause. The same instance is rethrown on
                    // later calls.
                    getInputStreamException = new IOException("input stream could not be initialized");
                    getInputStreamException.initCause(ioe);
                    throw getInputStreamException;
                }
            }
            return in;
        }
    }

    @Override
    public synchronized ObjectOutputStream getOutputStream() throws IOException
    {
        if (getOutputStreamException != null)
        {
            throw getOutputStreamException;
        }

        if (out == null)
        {
            try
            {
                // The ObjectOutputStream constructor writes the stream header to the underlying
                // stream immediately.
                out = new ObjectOutputStream(ioSource.getOutputStream());
            }
            catch (IOException ioe)
            {
                getOutputStreamException = new IOException("output stream could not be initialized");
                getOutputStreamException.initCause(ioe);
                throw getOutputStreamException;
            }
        }
        return out;
    }

    @Override
    public void close() throws IOException
    {
        // Both object streams are closed even if one fails, and ioSource is closed after them. If
        // both fail, only the input exception is thrown.
        IOException inException = null;
        IOException outException = null;

        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ioe)
            {
                inException = ioe;
            }
        }

        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException ioe)
            {
                outException = ioe;
            }
        }

        // An exception here propagates and replaces any stored input or output failure.
        ioSource.close();

        if (inException != null)
        {
            throw inException;
        }
        if (outException != null)
        {
            throw outException;
        }
    }
}
