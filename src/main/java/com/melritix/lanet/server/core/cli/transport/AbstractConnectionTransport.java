package com.melritix.lanet.server.core.cli.transport;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public abstract class AbstractConnectionTransport {
    protected final CharsetDecoder decoder = Charset.forName("latin1").newDecoder();
    protected final CharsetEncoder encoder = Charset.forName("latin1").newEncoder();

    private final static String charsetName = "latin1";

    /**
     * reads from the input buffer.
     *
     * @param maxChars Maximum number of characters to be read
     * @param timeout  how long to wait to receive these bytes from the device
     *                 before timing out; zero means block indefinitely, a negative timeout
     *                 means don't block, just check to see if anything is waiting to be read.
     */
    public abstract int read(StringBuffer buf, int maxChars, long timeout) throws IOException, NotConnectedException;

    public abstract void write(String data, long timeout) throws IOException, NotConnectedException, IOTimeoutException;

    public abstract boolean isConnected();

    public abstract InetAddress getLocalAddress() throws NotConnectedException;

    public abstract boolean setWindowSize(final int rows, final int cols, final int height, final int width) throws NotConnectedException, IOException;

    public abstract void close() throws IOException;

    public abstract void cancelOperation() throws IOException;
}
