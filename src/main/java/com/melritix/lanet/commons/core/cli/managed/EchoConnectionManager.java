/*
 * Serves CliMessenger callers from an echoing CLI instead of a device. sendMessage runs each
 * Message on a ManagedConnection that EchoManagedConnectionFactory builds over a StringBuffer.
 * setBuffer swaps in a new connection over a caller-supplied buffer, so the text written by
 * messages can be inspected there. getExclusiveDeviceCli hands out a separate echo CLI with its
 * own fresh buffer.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoEchoDeviceCli;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

import java.io.IOException;

/**
 * An implementation of CliMessenger backed by an echo connection.
 *
 */
public class EchoConnectionManager implements CliMessenger {

	/**
	 * The default connection writes to a buffer no caller can reach. Its OS type is not set,
	 * unlike connections made by setBuffer.
	 */
	private ManagedConnection connection = EchoManagedConnectionFactory
			.makeEchoManagedConnection(new StringBuffer());
	private CiscoOsType osType;

	public EchoConnectionManager() {
	}

	public EchoConnectionManager(CiscoOsType osType) {
		this.osType = osType;
	}

	public void setBuffer(StringBuffer buffer) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer is null");
		}
		// Replaces the whole connection, not just its buffer, and copies the OS type given to the
		// constructor.
		this.connection = EchoManagedConnectionFactory.makeEchoManagedConnection(buffer);
		this.connection.setOsType(osType);
	}

	/** {@inheritDoc} */
	@Override
	public DeviceCli getExclusiveDeviceCli() throws IOException {
		// Each call returns a new CLI unrelated to the managed connection, so its output does not
		// reach the setBuffer buffer.
		return new CiscoEchoDeviceCli(new StringBuffer(), osType);
	}

	/** {@inheritDoc} */
	@Override
	public void sendMessage(Message message, CliLogger cliLogger) throws NotConnectedException, IOTimeoutException,
			UnexpectedModeException, InvalidModeException, UnexpectedResponseException,
			IOException, AuthenticationException, IncompatibleCliException {
		this.connection.sendMessage(message);
	}

	@Override
	public CliConnectionInfo getConnectionInfo() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Ipv4Address getLocalIpAddress() throws NotConnectedException {
		// An echo connection has no local address, so callers get null.
		return null;
	}

	@Override
	public CiscoOsType getOsType() {
		return this.osType;
	}
}
