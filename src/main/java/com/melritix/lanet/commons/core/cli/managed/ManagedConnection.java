/*
 * Defines a CLI session that connects on demand, runs Message objects one at a time, keeps track
 * of the device's nested configuration modes and gives access to the underlying DeviceCli.
 * Messages receive this interface in perform and call enterMode, getConnection and
 * gracefulReadCancel on it.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.util.List;

public abstract interface ManagedConnection {
	public abstract void connect() throws IOTimeoutException, IOException, AuthenticationException,
			IncompatibleCliException;

	public abstract void close() throws NotConnectedException, IOException, IncompatibleCliException;

	public abstract void sendMessage(Message paramMessage) throws NotConnectedException, IOTimeoutException,
			UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException,
			AuthenticationException, IncompatibleCliException;

	/**
	 * Takes the full chain of modes, starting from the base. ManagedConnectionImpl keeps the part
	 * of the chain that already matches its stack, leaves the rest of the stack, and enters only
	 * the modes that are still missing.
	 */
	public abstract void enterMode(List<ContextMode> paramList) throws UnexpectedResponseException,
			IOTimeoutException, UnexpectedModeException, InvalidModeException, IOException;

	public abstract void toGlobalMode() throws NotConnectedException, UnexpectedResponseException,
			IOTimeoutException, UnexpectedModeException, IOException;

	/**
	 * In ManagedConnectionImpl the stack is empty until the first connect, and Stack.peek then
	 * throws EmptyStackException.
	 */
	public abstract ContextMode getCurrentContext();

	public abstract DeviceCli getConnection();

	public abstract void cancelOperation() throws IOException;

	/**
	 * InterruptibleReadPollMessage sends the returned text as the data of its final completion
	 * event.
	 */
	public abstract String gracefulReadCancel() throws IOException;

	public abstract void setOsType(CiscoOsType type);

	public abstract CiscoOsType getOsType();

	public abstract void addCliLogger(CliLogger cliLogger);
	
	public abstract void removeCliLogger(CliLogger cliLogger);
}
