package com.melritix.lanet.node.distribution.connection;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.server.core.discoverymanager.ConnectionSetupEngine;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cancellable task that tests the CLI connection to a device
 */
public class TestCliConnectionTask implements Cancellable<Collection<NodeResult>>
{
	private static final Logger LOGGER = LogManager.getLogger();
	
	private final DeviceId deviceId;
	private final CliConnectionInfo cliInfo;
	private final AlertsManager alertsManager;
	private final ConnectionSetupEngine  connectionSetupEngine;
	/**
	 * Volatile because cancel may run on a different thread than call.
	 */
	private volatile boolean canceled = false;
	
	/**
	 * Constructs a new TestCliConnectionTask.
	 * @param deviceId Device ID to test the connection to
	 * @param cliInfo CLI connection info
	 * @param serverSettings Server settings to be used for the connection
	 * @param alertsManager Used to submit alerts for the responses
	 */
	public TestCliConnectionTask(DeviceId deviceId, CliConnectionInfo cliInfo, ServerSettings serverSettings, AlertsManager alertsManager)
	{
		ValidationUtils.checkNull(deviceId);
		ValidationUtils.checkNull(cliInfo);
		ValidationUtils.checkNull(serverSettings);
		ValidationUtils.checkNull(alertsManager);
		
		this.deviceId = deviceId;
		this.cliInfo = cliInfo;
		this.alertsManager = alertsManager;
		// One engine per task, so cancel and call act on the same connection attempt.
		this.connectionSetupEngine = new ConnectionSetupEngine(deviceId.getDeviceSerial(), cliInfo, serverSettings);
	}
	
	@Override
	public void cancel()
	{
		// The engine is cancelled at most once. An IOException from it is logged, not rethrown, so
		// the flag is still set.
		if (!canceled)
		{
			try
			{
				connectionSetupEngine.cancel();
			}
			catch (IOException ioe)
			{
				LOGGER.error("An exception occurred while canceling the device connection test", ioe);
			}
		}
		canceled = true;
	}

	@Override
	public Collection<NodeResult> call() throws Exception
	{
		CompoundCliLogger cliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
		
		// Logging and alerting are handled for every attempt, successful or not, before the result
		// is chosen.
		boolean successfullConnection = connectionSetupEngine.testLogin(cliLogger);
		
		// Generate the log and handle appropriate alerting
		CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Test CLI connection", cliLogger, deviceId, cliInfo.getAddress(),
				cliInfo.getUsername(), cliInfo.getLaUsername(), alertsManager);
		
		
		if (successfullConnection)
		{
			return Collections.<NodeResult>singleton(NodeConnectionTestResult.createSuccessfulResult());
		}
		else
		{
			return Collections.<NodeResult>singleton(NodeConnectionTestResult.createFailureResult(getErrorMessage(connectionSetupEngine)));
		}
	}
	
	/**
	 * Gets the error message for the current state of the provided setup object
	 * @param setup Connection setup to retrieve a failure reason string for
	 * @return Failure reason string.  Never null.
	 */
	private String getErrorMessage(ConnectionSetupEngine setup)
	{
		if (setup == null)
		{
			throw new IllegalArgumentException("setup is null");
		}
		
		// Checks follow the order a login progresses: host name, connection, credentials, enable
		// mode. The first failing stage supplies the message, and "Unknown error." is returned
		// when all stages report success.
		if (!setup.isValidHostname())
		{
			return "Invalid host name!";
		}
		if (!setup.isConnectionEstablished())
		{
			String message = "A connection to the device cannot be established!";
			String reason = setup.getConnectionFailureReason();
			if (reason != null)
			{
				message += "\n" + reason;
			}
			return message;
		}
		if (!setup.isValidLogin())
		{
			return "Incorrect user name or password!";
		}
		if (!setup.isEnableMode())
		{
			return "Invalid enable password!";
		}
		
		return "Unknown error.";
	}
}
