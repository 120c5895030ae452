/*
 * Adds the SSH-specific steps to the base connection transport: a connect call that takes the
 * target address, a default timeout and password credentials, and access to the login banner text
 * captured while connecting.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.server.core.cli.transport.AbstractConnectionTransport;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class AbstractSshTransport extends AbstractConnectionTransport {
    public abstract void connect(InetSocketAddress socketAddress, long defaultTimeout, final String userName, final String password) throws IOException, AlreadyConnectedException, IOTimeoutException, AuthenticationException;

    public abstract String getLoginBanner() throws NotConnectedException;
}
