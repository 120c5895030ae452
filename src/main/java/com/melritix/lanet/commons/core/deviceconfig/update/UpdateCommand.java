package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

import java.io.Serializable;

/**
 * Implementations must be serializable as a whole, so every non-transient field a command holds
 * must itself be Serializable, or writing the command out fails.
 */
public interface UpdateCommand extends Serializable {

	/**
	 * Executes a command that update equipment configuration.
	 *
	 * @param messenger Where the command will send its messages.
	 * @throws ConfigureIOException           On connection IO errors.
	 * @throws CliConfigureException          On CLI command application errors.
	 * @throws ConnectionUnavailableException If connection is unavailable.
	 */
	void execute(CliMessenger messenger, CliLogger logger)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException;

	/**
	 * Text meant for reporting a failed execute. It declares no checked exceptions, so an error
	 * handler can call it.
	 */
	String getPrettyErrorMessage();
}
