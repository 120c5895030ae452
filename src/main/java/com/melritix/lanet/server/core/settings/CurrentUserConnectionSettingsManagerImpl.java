/*
 * Exposes the CLI connection settings of the user in the current session, and runs CLI connection
 * tests against devices. Each settings method reads the username from CurrentSession and delegates
 * to UserConnectionSettingsManager. A not-logged-in or unknown-user failure becomes
 * IllegalStateException, and several methods log an AuthorizationException instead of throwing it.
 * A connection test checks the user's configure access and resolves the device's address and node
 * through the config manager. It then sends a request through the node distribution service and
 * turns the reply into null for success or into a failure message.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.distribution.connection.NodeCliConnectionTestRequest;
import com.melritix.lanet.node.distribution.connection.NodeConnectionTestResult;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManager;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurrentUserConnectionSettingsManagerImpl implements CurrentUserConnectionSettingsManager {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Supplies device info and the node each device maps to, and gives the device name used in
	 * authorization messages.
	 */
	private final SdfConfigManager configManager;
	private final AlertsManager alertsManager;
	/**
	 * Used to check the current user's configure access before a connection test.
	 */
	private final UserManager userManager;
	/**
	 * Stores the per-user default, explicit and use-default settings that every settings method
	 * here delegates to.
	 */
	private final UserConnectionSettingsManager userConnectionSettingsManager;
	private final ServerSettings serverSettings;
	/**
	 * Generates request ids and carries the connection test request to the device's node.
	 */
	private final ServerNodeDistributionService serverNodeDistributionService;
	
	/**
	 * Every collaborator is required. A null argument fails with IllegalArgumentException before
	 * any field is assigned.
	 */
	public CurrentUserConnectionSettingsManagerImpl(SdfConfigManager configManager, AlertsManager alertsManager, UserManager userManager, UserConnectionSettingsManager userConnectionSettingsManager, ServerSettings serverSettings, ServerNodeDistributionService serverNodeDistributionService) {
		if (configManager == null) throw new IllegalArgumentException("configManager is null");
		if (alertsManager == null) throw new IllegalArgumentException("alertsManager is null");
		if (userManager == null) throw new IllegalArgumentException("userManager is null");
		if (userConnectionSettingsManager == null) throw new IllegalArgumentException("userConnectionSettingsManager is null");
		if (serverSettings == null) throw new IllegalArgumentException("serverSettings is null");
		if (serverNodeDistributionService == null) throw new IllegalArgumentException("serverNodeDistributionService is null");
		this.configManager = configManager;
		this.alertsManager = alertsManager;
		this.userManager = userManager;
		this.userConnectionSettingsManager = userConnectionSettingsManager;
		this.serverSettings = serverSettings;
		this.serverNodeDistributionService = serverNodeDistributionService;
	}

	/**
	 * Returns null when the node reports a successful connection, and otherwise returns a readable
	 * reason. Authorization is checked before the device is looked up. So a caller without
	 * configure access gets AuthorizationException even for an unknown serial, and the message
	 * then falls back to the serial string.
	 */
	@Override
	public String testCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) throws NoSuchDeviceException {
		if (serial == null) throw new IllegalArgumentException("serial is null");
		if (connectionSettings == null) throw new IllegalArgumentException("connectionSettings is null");
		
		final String username = CurrentSession.getUsername();
		
		try {
			if (!userManager.getUserDeviceAccess(username).hasConfigureAccess(serial)) {
				throw new AuthorizationException("Not authorized to configure this device: " + getDeviceName(serial));
			}
		} catch (NoSuchUserException nsue) {
			// An unknown user is reported as an authorization failure too, with the
			// NoSuchUserException kept as the cause.
			throw new AuthorizationException("Not authorized to configure this device: " + getDeviceName(serial), nsue);
		}
		
		final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
		if (deviceInfo == null) {
			throw new NoSuchDeviceException(serial);
		}

		// The settings are turned into connection info for this device's own address. The request
		// carries that info together with the node id that the config manager assigns to the
		// device.
		Ipv4Address address = deviceInfo.getAddress();
		CliConnectionInfo cliInfo = connectionSettings.getConnectionInfo(address);

		NodeId nodeId = configManager.getNodeIdForDevice(serial);
        
		NodeCliConnectionTestRequest nodeRequest = new NodeCliConnectionTestRequest(serial, nodeId, cliInfo);

		// Each test gets a fresh request id, which process uses together with the request before
		// returning the node replies.
		UUID requestId = serverNodeDistributionService.generateRequestId();
		
		//send request and wait for the response
		Collection<NodeResult> results = serverNodeDistributionService.process(requestId, nodeRequest);
		
		//validate result and obtain connection test result
		if (!results.isEmpty()) {
			// Only the first result is used. Which reply counts as first depends on the
			// collection's iteration order.
			if (results.size() > 1) {
				LOGGER.warn("More than 1 result was returned when testing the CLI connection. Using only the first result.");
			}
			NodeResult nodeResult = results.iterator().next();
			
			if (nodeResult instanceof NodeConnectionTestResult) {
				NodeConnectionTestResult nodeConnectionTestResult = (NodeConnectionTestResult) nodeResult;
				// Success is signalled by null, so every failure path below returns a message
				// instead.
				if (nodeConnectionTestResult.isSuccessfulConnection()) {
					 // Success
					return null;
				} else {
					if (nodeConnectionTestResult.hasFailureReason()) {
						return nodeConnectionTestResult.getFailureReason();
					} else {
						// A failed test without a reason still yields a message, so that it cannot
						// be mistaken for the null success result.
						final String msg = "The CLI connection test failed, but no reason was provided.";
						LOGGER.warn(msg);
						return msg;
					}
				}
			} if (nodeResult instanceof NodeExceptionNodeResult) {
				// An exception reply is reported by its message, and a null message becomes a
				// generic text. The exact text "Node unavailable" is rewritten: that message is
				// returned as "The node containing this device is unavailable.".
				String msg = ((NodeExceptionNodeResult) nodeResult).getException().getMessage();
				if (msg == null) {
					msg = "The CLI connection test failed with an exception, but no reason was provided.";
				}
				if ("Node unavailable".equals(msg)) {
					msg = "The node containing this device is unavailable.";
				}
				LOGGER.warn(msg);
				return msg;
			} else {
				// Any other result type gets a fixed message, while the log line also includes the
				// result itself.
				final String msg = "Unexpected CLI connection test result.";
				LOGGER.warn(msg + ": " + nodeResult);
				return msg;
			}
		} else {
			// An empty reply collection is reported as a failure message, not as success.
			final String msg = "No results were returned when testing the CLI connection.";
			LOGGER.warn(msg);
			return msg;
		}
	}
	
	/**
	 * Returns the current user's stored default settings. A missing session surfaces as
	 * IllegalStateException naming the username, or "null" when none is known.
	 */
	@Override
	public CliConnectionSettings getDefaultCliConnectionSettings() {
		try {
			logInvocationDebugMessage(() -> "getDefaultCliConnectionSettings(" + CurrentSession.getUsername() + ")");
			return userConnectionSettingsManager.getDefaultCliConnectionSettings(CurrentSession.getUsername());
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		}
	}

	/**
	 * True only when the default lookup for the current user returns non-null.
	 */
	@Override
	public boolean hasDefaultCliConnectionSettings() {
		try {
			return userConnectionSettingsManager.getDefaultCliConnectionSettings(CurrentSession.getUsername()) != null;
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		}
	}
	
	/**
	 * Stores connectionSettings as the current user's default, passing it on unchanged.
	 */
	@Override
	public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {
		try {
			logInvocationDebugMessage(() -> "setDefaultCliConnectionSettings(" + CurrentSession.getUsername() + ", " + connectionSettings + ")");
			userConnectionSettingsManager.setDefaultCliConnectionSettings(CurrentSession.getUsername(), connectionSettings);
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		}
	}

	/**
	 * Returns the settings the current user set explicitly for this device, as
	 * UserConnectionSettingsManager returns them.
	 */
	@Override
	public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
		try {
			logInvocationDebugMessage(() -> "getExplicitCliConnectionSettings(" + CurrentSession.getUsername() + ", " + serial.getSerialString() + ")");
			return userConnectionSettingsManager.getExplicitCliConnectionSettings(CurrentSession.getUsername(), serial);
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		}
	}
	
	/**
	 * An authorization failure is only logged: the method returns normally, and the caller is not
	 * told that nothing was stored. Not-logged-in and unknown-user failures become
	 * IllegalStateException.
	 */
	@Override
	public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {
		try {
			logInvocationDebugMessage(() -> "setExplicitCliConnectionSettings(" + CurrentSession.getUsername() + ", " + serial.getSerialString() + ", " + connectionSettings + ")");
			userConnectionSettingsManager.setExplicitCliConnectionSettings(CurrentSession.getUsername(), serial, connectionSettings);
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		} catch (NoSuchUserException nsue) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsername() + "\" not found", nsue);
		} catch (AuthorizationException ae) {
			LOGGER.error("", ae);
		} 
	}

	/**
	 * Batch form of the single-device setter; the username is read once before the loop. An
	 * authorization failure on one serial is logged and skipped, so the rest are still set. A
	 * not-logged-in or unknown-user failure aborts the loop. For example, with serials A, B, C and
	 * an unknown-user failure on B, A keeps its new settings and C is not touched. An empty list
	 * makes no calls.
	 */
	public void setExplicitCliConnectionSettings(List<DeviceSerial> serials, CliConnectionSettings connectionSettings) {
		try {
			final String username = CurrentSession.getUsername();
			
			logInvocationDebugMessage(() -> "setExplicitCliConnectionSettings(" + CurrentSession.getUsername() + ", " + serials + ", " + connectionSettings + ")");
			
			for (DeviceSerial serial : serials) {
				try {
					userConnectionSettingsManager.setExplicitCliConnectionSettings(username, serial, connectionSettings);
				} catch (AuthorizationException ae) {
					LOGGER.error("", ae);
				} 
			}
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		} catch (NoSuchUserException nsue) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsername() + "\" not found", nsue);
		}
	}

	/**
	 * Returns the use-default flag for this device and the current user, as
	 * UserConnectionSettingsManager reports it.
	 */
	@Override
	public boolean isUseDefaultCliConnectionSettings(DeviceSerial serial) {
		try {
			return userConnectionSettingsManager.isUseDefaultCliConnectionSettings(CurrentSession.getUsername(), serial);
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		}
	}
	
	/**
	 * Marks the device to use the current user's defaults. As in the setters above, an
	 * authorization failure is logged and the call returns normally.
	 */
	@Override
	public void setUseDefaultCliConnectionSettings(DeviceSerial serial) {
		try {
			logInvocationDebugMessage(() -> "setUseDefaultCliConnectionSettings(" + CurrentSession.getUsername() + ", " + serial.getSerialString() + ")");
			try {
				userConnectionSettingsManager.setUseDefaultCliConnectionSettings(CurrentSession.getUsername(), serial);
			} catch (AuthorizationException ae) {
				LOGGER.error("", ae);
			} 
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		} catch (NoSuchUserException nsue) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsername() + "\" not found", nsue);
		}
	}

	/**
	 * Returns the settings that apply to this device for the current user, as
	 * UserConnectionSettingsManager computes them. When authorization fails, the error is logged
	 * and null is returned, so a null result may also come from denied access.
	 */
	@Override
	public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
		try {
			logInvocationDebugMessage(() -> "getEffectiveCliConnectionSettings(" + CurrentSession.getUsername() + ", " + serial.getSerialString() + ")");
			try {
				return userConnectionSettingsManager.getEffectiveCliConnectionSettings(CurrentSession.getUsername(), serial);
			} catch (AuthorizationException ae) {
				LOGGER.error("", ae);
			} 
		} catch (NotLoggedInException e) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsernameOrNull() + "\" not logged in", e);
		} catch (NoSuchUserException nsue) {
			throw new IllegalStateException("User \"" + CurrentSession.getUsername() + "\" not found", nsue);
		}
		// Reached only after an AuthorizationException was logged; every other path returns or
		// throws inside the try.
		return null;
	}

	/**
	 * Prefers the device's system name for messages, and falls back to the serial string when the
	 * config manager has no info for the serial.
	 */
	private String getDeviceName(DeviceSerial deviceSerial) {
		DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
		if (deviceInfo != null) {
			return deviceInfo.getSystemName();
		} else {
			return deviceSerial.getSerialString();
		}		
	}

	private void logInvocationDebugMessage(Supplier<String> methodName) {
	}
	
}
