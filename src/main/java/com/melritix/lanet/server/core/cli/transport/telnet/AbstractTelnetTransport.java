package com.melritix.lanet.server.core.cli.transport.telnet;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.server.core.cli.transport.AbstractConnectionTransport;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Base Telnet transport class.
 */
public abstract class AbstractTelnetTransport extends AbstractConnectionTransport {

    /**
     * Connect to a host
     *
     * @param address the address with port to connect to
     * @param timeout the connection time out
     * @throws IOException              if an I/O error occurs
     * @throws AlreadyConnectedException if the connection is already connected
     * @throws IOTimeoutException       if the host does not respond in time
     */
    public abstract void connect(InetSocketAddress address, long timeout) throws IOException, AlreadyConnectedException, IOTimeoutException;
}
