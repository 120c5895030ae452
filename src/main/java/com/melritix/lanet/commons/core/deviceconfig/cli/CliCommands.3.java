package com.melritix.lanet.commons.core.deviceconfig.cli;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.List;

/**
 * Static helpers that build Cisco CLI command lines and send them through sendMessage.
 * MessageFactory wraps each line in the mode it needs: class, interface or global configuration.
 * Each method checks its required arguments before building or sending anything.
 */
public final class CliCommands {

	/**
	 * Adds an class-based queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final ClassBasedQueueing queueing)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		// Each method rejects null required arguments with IllegalArgumentException before any
		// message is sent, so a bad request never reaches the device.
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// This builds the bandwidth line from the rate unit. Examples: KBPS 512 gives "bandwidth
		// 512"; PERCENT_REMAINING 30 gives "bandwidth remaining percent 30"; REMAINING_RATIO 4
		// gives "bandwidth remaining ratio 4".
		String queueingCommand = "bandwidth ";
		switch (queueing.getRateUnit()) {
			case KBPS:
				queueingCommand += queueing.getRate();
				break;
			case PERCENT:
				queueingCommand += "percent " + queueing.getRate();
				break;
			case PERCENT_REMAINING:
				queueingCommand += "remaining percent " + queueing.getRate();
				break;
			case REMAINING_RATIO:
				queueingCommand += "remaining ratio " + queueing.getRate();
				break;
			default:
				// A rate unit without a case here fails at runtime after validation, but before
				// anything is sent to the device.
				throw new RuntimeException("unhandled rate unit: " + queueing.getRateUnit());
		}
		// The offset clause is optional and, when present, always comes after the rate.
		if (queueing.getUserDefinedOffset() != null) {
			queueingCommand += " account user-defined " + queueing.getUserDefinedOffset();
		}

		// The bandwidth line is sent before the queue-limit line. If this send throws, no
		// queue-limit is sent; if the second send throws, the class keeps the bandwidth setting
		// without a limit.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));

		final QueueLimit queueLimit = queueing.getQueueDepth();
		if (queueLimit != null) {
			String command = "queue-limit ";
			// Word order depends on the unit. PACKETS gives a bare number ("queue-limit 64").
			// PERCENT puts the unit word first ("queue-limit <percent word> 20"). Every other unit
			// puts the value first, then the unit's write command. The %d conversions need
			// getValue() to return an integral type, or String.format throws
			// IllegalFormatConversionException.
			switch (queueLimit.getUnit()) {
				case PACKETS:
					command += queueLimit.getValue();
					break;
				case PERCENT:
					command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
					break;
				default:
					command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
					break;
			}

			sendMessage(messenger, cliLogger,
					MessageFactory.makeGenericClassModeMessage(policyName, className, command));
		}
	}

	/**
	 * Adds an priority queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final PriorityQueueing queueing)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// The parts are optional and are written in a fixed order: level, rate, burst. Example:
		// level 1, KBPS 256, burst 8000 gives "priority level 1 256 8000". The trailing spaces
		// after "priority" and after the level stay when later parts are absent.
		String queueingCommand = "priority ";
		if (queueing.getPriorityLevel() != null) {
			queueingCommand += "level " + queueing.getPriorityLevel() + " ";
		}
		// A null rate unit means no rate is written. Only KBPS and PERCENT are accepted here; any
		// other unit throws RuntimeException before sending.
		if (queueing.getRateUnit() != null) {
			switch (queueing.getRateUnit()) {
				case KBPS:
					queueingCommand += queueing.getRate();
					break;
				case PERCENT:
					queueingCommand += "percent " + queueing.getRate();
					break;
				default:
					throw new RuntimeException("unhandled rate unit: " + queueing.getRateUnit());
			}
		}
		// The burst is always the last token, after any rate.
		if (queueing.getBurstSize() != null) {
			queueingCommand += " " + queueing.getBurstSize();
		}

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
	}

	/**
	 * Adds an fair queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final FairQueueing queueing)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// The queue count is optional. With 16 the line is "fair-queue 16". Without it the line is
		// "fair-queue " with a trailing space.
		String queueingCommand = "fair-queue ";
		if (queueing.getNumQueues() != null) {
			queueingCommand += queueing.getNumQueues();
		}

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));

		final QueueLimit queueLimit = queueing.getQueueDepth();
		if (queueLimit != null) {
			String command = "queue-limit ";
			// The queue-limit handling is the same as in the class-based overload. Unit word order
			// and the integral-value requirement of %d apply here too.
			switch (queueLimit.getUnit()) {
				case PACKETS:
					command += queueLimit.getValue();
					break;
				case PERCENT:
					command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
					break;
				default:
					command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
					break;
			}

			sendMessage(messenger, cliLogger,
					MessageFactory.makeGenericClassModeMessage(policyName, className, command));
		}
	}

	/**
	 * Adds an queueing configuration to a class-map.
	 *
	 * @param messenger    messenger
	 * @param cliLogger    cliLogger
	 * @param policyName   policyName
	 * @param className    className
	 * @param queueing     queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final Queueing queueing)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// The cast relies on getType() matching the object's runtime class; a mismatch throws
		// ClassCastException before anything is sent. The static type after each cast picks which
		// overload runs, so that overload repeats its own null checks.
		switch (queueing.getType()) {
			case CLASS_BASED:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (ClassBasedQueueing) queueing);
				break;
			case PRIORITY:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (PriorityQueueing) queueing);
				break;
			case FAIR:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (FairQueueing) queueing);
				break;
			case NEXUS:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (NexusQueueing) queueing);
				break;
			default:
				throw new RuntimeException("unhandled queueing type: " + queueing.getType());
		}
	}

	/**
	 * Adds a flow monitor to a class-map of a given policy-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policy      policy
	 * @param clazz       clazz
	 * @param flowMonitorName name of the flow monitor
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addPolicyMapClassFlowMonitor(final CliMessenger messenger, final CliLogger cliLogger,
													final Policy policy,
													final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
													final String flowMonitorName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(policy, "policy is null");
		ValidationUtils.checkNull(clazz, "clazz is null");
		ValidationUtils.checkNull(flowMonitorName, "flowMonitorName is null");

		// Adding passes the policy's own type to the message, while removal always uses PERFMON.
		final String command = "flow monitor ".concat(flowMonitorName);

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policy.getName(), clazz.getName(), command, policy.getType()));
	}

	/**
	 * Removes a flow monitor from a class-map of a given policy-map.
	 *
	 * @param messenger   	messenger
	 * @param cliLogger   	cliLogger
	 * @param policyName    name of the policy-map
	 * @param className		name of the class-map
	 * @param flowMonitorName name of the flow monitor
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void removePolicyMapClassFlowMonitor(final CliMessenger messenger, final CliLogger cliLogger,
													   final String policyName, final String className,
													   final String flowMonitorName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(policyName, "policyName is null");
		ValidationUtils.checkNull(className, "className is null");
		ValidationUtils.checkNull(flowMonitorName, "flowMonitorName is null");

		// The policy-map type is fixed to PERFMON here, whatever type the policy was created with.
		final String command = "no flow monitor ".concat(flowMonitorName);

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.PERFMON));
	}

	/**
	 * Enables or disables the mobile and application conversation exporter.
	 *
	 * @param messenger		messenger
	 * @param cliLogger		cliLogger
	 * @param interfaceName name of the interface to configure
	 * @param maceEnabled	true if mobile and application conversation exporter should be enabled
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void changeMaceEnabled(final CliMessenger messenger, final CliLogger cliLogger,
										 final String interfaceName, final boolean maceEnabled)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(interfaceName, "interfaceName is null");

		// true gives "mace enable" and false gives "no mace enable"; no other command is sent.
		final String command = (maceEnabled ? "" : "no ") + "mace enable";

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Creates an RMON alarm for interface input discards
	 *
	 */
	public static void addRmonAlarmIfInDiscards(final CliMessenger messenger, final CliLogger cliLogger,
												final String ifIndex, final String alarmIndex, final String eventIndex)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ifIndex == null) {
			throw new IllegalArgumentException("ifIndex is null");
		}
		if (alarmIndex == null) {
			throw new IllegalArgumentException("alarmIndex is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}

		// Both alarms sample every 10 with delta sampling. A rising threshold of 1 and a falling
		// threshold of 0 mean any rise of at least one discard between samples crosses the rising
		// threshold. Both thresholds fire the same event index.
		final String interval = "10";
		// The trailing dot lets the ifIndex be appended directly as the instance suffix. Example:
		// alarmIndex 5, ifIndex 3, eventIndex 7 gives "rmon alarm 5 ifInDiscards.3 10 delta
		// rising-threshold 1 7 falling-threshold 0 7".
		final String alarmVariable = "ifInDiscards.";

		final String command = String.format("rmon alarm %s %s%s %s delta rising-threshold 1 %s falling-threshold 0 %s",
				alarmIndex,
				alarmVariable,
				ifIndex,
				interval,
				eventIndex,
				eventIndex);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Creates an RMON alarm for interface output discards
	 *
	 */
	public static void addRmonAlarmIfOutDiscards(final CliMessenger messenger, final CliLogger cliLogger,
												 final String ifIndex, final String alarmIndex, final String eventIndex)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ifIndex == null) {
			throw new IllegalArgumentException("ifIndex is null");
		}
		if (alarmIndex == null) {
			throw new IllegalArgumentException("alarmIndex is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}

		final String interval = "10";
		// This is the same alarm layout as the input-discard alarm, using the output-discard
		// counter. Example: "rmon alarm 6 ifOutDiscards.3 10 delta rising-threshold 1 7
		// falling-threshold 0 7".
		final String alarmVariable = "ifOutDiscards.";

		final String command = String.format("rmon alarm %s %s%s %s delta rising-threshold 1 %s falling-threshold 0 %s",
				alarmIndex,
				alarmVariable,
				ifIndex,
				interval,
				eventIndex,
				eventIndex);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Add an RMON event
	 *
	 */
	public static void addRmonEvent(final CliMessenger messenger, final CliLogger cliLogger,
									final String eventIndex, final String community)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}
		if (community == null) {
			throw new IllegalArgumentException("community is null");
		}

		// The event index should match the one given to the RMON alarms so that their thresholds
		// raise this trap. Example: index 7, community "comm" gives "rmon event 7 trap comm".
		sendMessage(messenger,
				cliLogger,
				MessageFactory.makeGenericConfigurationMessage("rmon event " + eventIndex + " trap " + community));
	}

	/**
	 * Changes the state of the basic ip sla responder service.
	 *
	 * @param isResponder			isResponder
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void changeBasicResponder(final CliMessenger messenger, final CliLogger cliLogger,
											final boolean isResponder, final boolean hasMonitor)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}

		final String command = buildChangeBasicResponderString(isResponder, hasMonitor);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Returns the command corresponding to changing the basic responder mode.
	 *
	 * @param isResponder		    true if the basic responder should be enabled
	 * @return	the changeBasicResponder command
	 */
	public static String buildChangeBasicResponderString(final boolean isResponder, final boolean hasMonitor) {
		final String command;
		// There are four outcomes. hasMonitor selects the "ip sla monitor responder" form over "ip
		// sla responder". isResponder false adds the "no " prefix to whichever form is chosen.
		if (isResponder) {
			if (hasMonitor) {
				command = "ip sla monitor responder";
			} else {
				command = "ip sla responder";
			}
		} else {
			if (hasMonitor) {
				command = "no ip sla monitor responder";
			} else {
				command = "no ip sla responder";
			}
		}

		return command;
	}

	/**
	 * Adds a service-policy on a given interface.
	 *
	 *
	 * @param messenger 		messenger
	 * @param cliLogger			cliLogger
	 * @param interfaceName		name of the interface
	 * @param direction			direction
	 * @param policyName 		name of the policy
	 * @param policyType 		type of the policy
	 * @param osType			OS type of the device
	 *
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addServicePolicy(final CliMessenger messenger, final CliLogger cliLogger,
										final String interfaceName, final InterfaceDirection direction, final String policyName,
										final PolicyMapType policyType, final CiscoOsType osType)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (policyType == null) {
			throw new IllegalArgumentException("policyType is null");
		}
		if (osType == null) {
			throw new IllegalArgumentException("osType is null");
		}

		// add the command, take the interface direction, keep it lowercase
		// so that the command is service-policy input|output $policyName
		String command = "service-policy ";
		// On NX-OS the policy type is always written. An OS type other than NX_OS and IOS gets no
		// type clause at all.
		if (osType == CiscoOsType.NX_OS) {
			command += "type " + policyType.getType() + " ";

		}
		// on IOS, the policy type is only given for performance-monitor and MACE policies
		if (osType == CiscoOsType.IOS && (PolicyMapType.PERFMON.equals(policyType) || PolicyMapType.MACE.equals(policyType))) {
			command += "type " + policyType.getType() + " ";
		}
		// The direction's display name is lowercased to form the keyword. If the display name is
		// "Input", an IOS QoS policy named WAN gives "service-policy input WAN".
		command += direction.getDisplayName().toLowerCase() + " " + policyName;

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Adds an snmper v2c host
	 *
	 */
	public static void addSnmpV2Host(final CliMessenger messenger, final CliLogger cliLogger,
									 final String ipAddress, final String communityString, final String port)
		throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipAddress == null) {
			throw new IllegalArgumentException("ipAddress is null");
		}
		if (communityString == null) {
			throw new IllegalArgumentException("communityString is null");
		}
		if (port == null) {
			throw new IllegalArgumentException("port is null");
		}

		// The community string goes right after "traps", and the port always comes last with
		// "udp-port". Example: community "comm", port "162" gives "snmp-server host <ip> traps
		// comm udp-port 162".
		final String command = String.format("snmp-server host %s traps %s udp-port %s", ipAddress, communityString, port);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Adds an snmper v3 host
	 *
	 */
	public static void addSnmpV3Host(final CliMessenger messenger, final CliLogger cliLogger,
									 final String ipAddress, final String securityModel, final String username, final String port)
		throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipAddress == null) {
			throw new IllegalArgumentException("ipAddress is null");
		}
		if (securityModel == null) {
			throw new IllegalArgumentException("securityModel is null");
		}
		if (username == null) {
			throw new IllegalArgumentException("username is null");
		}
		if (port == null) {
			throw new IllegalArgumentException("port is null");
		}

		// The security model word comes before the username. Example: model "priv", user "ops",
		// port "162" gives "snmp-server host <ip> traps version 3 priv ops udp-port 162".
		final String command = String.format("snmp-server host %s traps version 3 %s %s udp-port %s",
				ipAddress, securityModel, username, port);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Adds a user-defined NBAR protocol.
	 *
	 * @param messenger 	messenger
	 * @param cliLogger		cliLogger
	 * @param protocolName 	name of the protocol
	 * @param ipProtocol	ip protocol, can be either "tcp" or "udp"
	 * @param settings 		settings of the rule itself
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addUserDefinedNbarProtocol(final CliMessenger messenger, final CliLogger cliLogger,
												  final String protocolName, final String ipProtocol,
												  final NbarProtocolEntry settings)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (protocolName == null) {
			throw new IllegalArgumentException("protocolName is null");
		}
		if (ipProtocol == null) {
			throw new IllegalArgumentException("ipProtocol is null");
		}
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}
		// The match is exact and case-sensitive, so "TCP" is rejected. The builder repeats this
		// check so callers that build the string directly are held to the same rule.
		if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
			throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
		}

		final String command = buildAddUserDefinedNbarProtocolString(protocolName, ipProtocol, settings);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Returns the command corresponding to adding a user-defined NBAR protocol.
	 *
	 * @param protocolName 	    name of the protocol
	 * @param ipProtocol	    ip protocol, can be either "tcp" or "udp"
	 * @param settings 		    settings of the rule itself
	 * @return	the addUserDefinedNbarProtocol command
	 */
	public static String buildAddUserDefinedNbarProtocolString(final String protocolName, final String ipProtocol,
															   final NbarProtocolEntry settings)
	{
		// These checks mirror the sending method because this builder is public and can be called
		// on its own.
		if (protocolName == null) {
			throw new IllegalArgumentException("protocolName is null");
		}
		if (ipProtocol == null) {
			throw new IllegalArgumentException("ipProtocol is null");
		}
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}
		if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
			throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
		}

		// getPorts() must return a list, since isEmpty() is called on it. At least one of ports or
		// range is required. Both may be given, and the range is then written before the single
		// ports.
		final List<Integer> ports = settings.getPorts();
		final PortRange portRange = settings.getPortRange();

		if (ports.isEmpty() && portRange == null) {
			throw new IllegalArgumentException("No ports specified.");
		}

		String command = "ip nbar custom " + protocolName;

		// A null direction makes this switch throw NullPointerException. BOTH writes no direction
		// word, so the protocol follows the name directly. Example: "ip nbar custom myproto tcp
		// 443".
		switch (settings.getDirection()) {
			case SOURCE:
				command += " source";
				break;
			case DEST:
				command += " destination";
				break;
			case BOTH:
				// Nothing here, source|destination are not set in this case
				break;
			default:
				throw new RuntimeException("unhandled match direction");
		}

		command += " " + ipProtocol;

		// Example with DEST, tcp, range 8000–8080 and ports [443, 8443]: "ip nbar custom myproto
		// destination tcp range 8000 8080 443 8443".
		if (portRange != null) {
			command += " range " + portRange.getFrom() + " " + portRange.getTo();
		}
		if (!ports.isEmpty()) {
			command += " " + StringUtils.join(ports, " ");
		}

		return command;
	}

	/**
	 * Applies the service-ACL.
	 *
	 * @param messenger 		messenger
	 * @param cliLogger 		cliLogger
	 * @param interfaceName		name of the interface
	 * @param aclId				id of the service-ACL
	 * @param direction			direction
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void applyServiceAcl(final CliMessenger messenger, final CliLogger cliLogger,
									   final String interfaceName, final String aclId,
									   final InterfaceDirection direction)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (aclId == null) {
			throw new IllegalArgumentException("aclId is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		// Apply and unapply differ only in which builder supplies the interface-mode command.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
				generateCreateServiceAclCommands(aclId, direction)));
	}

	/**
	 * Removes the service-ACL.
	 *
	 * @param messenger			messenger
	 * @param cliLogger			cliLogger
	 * @param interfaceName		name of the interface
	 * @param aclId				id of the service-ACL
	 * @param direction			direction
	 *
	 * @throws ConfigureIOException				if an IO error occurred
	 * @throws CliConfigureException 			if something is wrong
	 * @throws ConfigureAuthenticationException	if failed to authenticate to the device
	 * @throws ConnectionUnavailableException	if no connection could be obtained to the device
	 */
	public static void unapplyServiceAcl(final CliMessenger messenger, final CliLogger cliLogger,
										 final String interfaceName, final String aclId,
										 final InterfaceDirection direction)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (aclId == null) {
			throw new IllegalArgumentException("aclId is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
				generateRemoveServiceAclCommands(aclId, direction)));
	}

}
