package com.melritix.lanet.commons.core.deviceconfig.cli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.List;

/**
 * Static helpers that build and send CLI configuration commands to a device.
 */
public final class CliCommands {

	/**
	 * Add an IP SLA Schedule entry
	 */
	public static void addIpSlaScheduleEntry(CliMessenger messenger, CliLogger cliLogger, IpSlaScheduleEntity startEntity, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {

		// The null checks run before any command is built, so invalid arguments never reach the
		// device.
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (startEntity == null) {
			throw new IllegalArgumentException("startEntity is null");
		}

		String id = startEntity.getId();
		// The same builder that callers use to preview the command also builds the sent text, so
		// the two always match.
		String command = buildAddIpSlaScheduleEntryString(startEntity, hasMonitor);
		try {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, command));
		} catch (CliConfigureException ex) {
			// A "Past time detected" rejection is treated as success, because the device still
			// keeps the schedule and starts it on the next day. Every other CLI failure is
			// rethrown to the caller.
			if (!ex.getMessage().contains("Past time detected, operation will be started on the next day")) {
				throw ex;
			}
		}
	}

	/**
	 * Create the IP SLA schedule command and return the schedule command string.
	 */
	public static String buildAddIpSlaScheduleEntryString(IpSlaScheduleEntity startEntity, boolean hasMonitor) {

		if (startEntity == null) {
			throw new IllegalArgumentException("startEntity is null");
		}

		// Keywords are appended in a fixed order: schedule id, optional life, start-time, optional
		// ageout, optional recurring. With id "5", life "forever", start time "now", empty ageout,
		// recurring and hasMonitor true, the result is "ip sla monitor schedule 5 life forever
		// start-time now recurring".
		String command = "ip sla ";
		if (hasMonitor) {
			command += "monitor ";
		}

		command += "schedule " + startEntity.getId() + " ";
		String life = startEntity.getLife();
		// Life must be non-null, because isEmpty is called on it. An empty string leaves out the
		// whole "life" clause.
		if (!life.isEmpty()) {
			command += "life " + life + " ";
		}

		// Start-time is always emitted. Unlike life and ageout, it has no empty check.
		command += "start-time " + startEntity.getStartTime() + " ";
		String ageout = startEntity.getAgeOut();
		// Ageout must be non-null. An empty string leaves out the "ageout" clause.
		if (!ageout.isEmpty()) {
			command += "ageout " + ageout + " ";
		}

		// Every earlier clause ends in a space. A non-recurring schedule therefore returns a
		// trailing space, for example "ip sla schedule 5 start-time now ".
		if (startEntity.isRecurring()) {
			command += "recurring";
		}
		return command;
	}

	/**
	 * Remove an IP SLA Schedule entry.
	 */
	public static void removeIpSlaScheduleEntry(CliMessenger messenger, CliLogger cliLogger, String id, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		StringBuffer buf = new StringBuffer("no ip sla ");
		if (hasMonitor) {
			buf.append("monitor ");
		}
		buf.append("schedule ").append(id);

		// The removal text comes from the shared builder, so it matches
		// buildRemoveIpSlaScheduleEntryString exactly.
		String command = buildRemoveIpSlaScheduleEntryString(id, hasMonitor);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, command));
	}

	/**
	 * Create the remove IP SLA schedule command and return the command string.
	 */
	public static String buildRemoveIpSlaScheduleEntryString(String id, boolean hasMonitor) {
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		// For id "7" with hasMonitor true, this builds "no ip sla monitor schedule 7". Without the
		// monitor, it builds "no ip sla schedule 7".
		StringBuffer buf = new StringBuffer("no ip sla ");
		if (hasMonitor) {
			buf.append("monitor ");
		}
		buf.append("schedule ").append(id);
		return buf.toString();
	}

	/**
	 * Create an IPSLA.
	 */
	public static void createIpSla(CliMessenger messenger, CliLogger cliLogger, IpSla ipSla, boolean hasMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSla == null) {
			throw new IllegalArgumentException("ipSla is null");
		}
		String id = ipSla.getId();
		IpSla.Type type = ipSla.getType();

		// create the IPSLAs protocol command
		String protocolCommand;
		List<String> basicCommands;
		protocolCommand = IpSlaCommandUtils.generateIpSlaProtocolCommands(ipSla, hasMonitor);
		basicCommands = IpSlaCommandUtils.generateBasicIpSlaCommands(ipSla, hasMonitor);
		int basicSize = basicCommands.size();
		// Basic commands go out before the type-specific ones, one message per command. Each
		// message repeats the id, type and protocol command so that it enters the same IP SLA
		// mode.
		for (String command : basicCommands) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, command));
		}

		List<String> secondaryCommands = IpSlaCommandUtils.generateSpecificIpSlaCommands(ipSla, hasMonitor);
		int secondSize = secondaryCommands.size();
		for (String command : secondaryCommands) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, command));
		}

		// When both command lists are empty, one message with an empty command is still sent. This
		// way the IP SLA entry and its protocol line are always created.
		if (basicSize == 0 && secondSize == 0) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, ""));
		}
	}

	/**
	 * Remove an IPSLA.
	 */
	public static void removeIpSla(CliMessenger messenger, CliLogger cliLogger, String id, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		// Removal is sent as a plain global configuration message instead of an IP SLA mode
		// message, so no protocol command is needed.
		String removeCommand = IpSlaCommandUtils.makeRemoveIpSlaCommand(id, hasMonitor);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeCommand));
	}

	/**
	 * Create IPSLA group
	 */
	public static void createIpSlaGroupSchedule(CliMessenger messenger, CliLogger cliLogger, IpSlaGroupSchedule ipSlaGroup, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSlaGroup == null) {
			throw new IllegalArgumentException("ipSla is null");
		}

		String id = ipSlaGroup.getId();
		// Group schedules go through the same schedule message as single entries, keyed by the
		// group id.
		String ipslaGroupCommand = IpSlaCommandUtils.getAddIpSlaGroupScheduleCommand(ipSlaGroup, hasMonitor);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, ipslaGroupCommand));
	}

	/**
	 * Remove IPSLA group schedule
	 */
	public static void removeIpSlaGroupSchedule(CliMessenger messenger, CliLogger cliLogger, IpSlaGroupSchedule ipSlaGroup, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSlaGroup == null) {
			throw new IllegalArgumentException("ipSla is null");
		}

		String id = ipSlaGroup.getId();
		String ipslaGroupCommand = IpSlaCommandUtils.getRemoveIpSlaGroupScheduleCommand(ipSlaGroup, hasMonitor);
		try {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, ipslaGroupCommand));
		} catch (CliConfigureException ex) {
			// Deleting the last member also deletes the whole group, and the device reports that
			// as an error. That one message is swallowed so that removing a group's final schedule
			// counts as success. Every other CLI failure still propagates.
			if (!ex.getMessage().contains("All members of group schedule deleted, group deleted")) {
				throw ex;
			}
		}
	}

	public static void addNetFlowMlsCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls netflow"));
	}

	public static void addMlsNdeSenderVersionCommands(CliMessenger messenger, CliLogger cliLogger, int version) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The version is appended as given, with no range check here. Any value the device rejects
		// comes back as a CLI exception.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls nde sender version " + version));
	}

	public static void addMlsAgingLongCommands(CliMessenger messenger, CliLogger cliLogger, int agingLong) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The aging value is written verbatim into the command. For example, 64 gives "mls aging
		// long 64".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls aging long " + agingLong));
	}

	public static void addMlsAgingNormalCommands(CliMessenger messenger, CliLogger cliLogger, int agingNormal) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls aging normal " + agingNormal));
	}

	public static void addMlsIpInterfaceFullCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls flow ip interface-full"));
	}

	public static void addMlsNdeInterfaceCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls nde interface"));
	}

	/**
	 * IP flow cache timeout active command
	 */
	public static void addFlowCacheTimeoutActive(CliMessenger messenger, CliLogger cliLogger, int active) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The timeout is passed as an int and appended unchanged. For example, 30 gives "ip
		// flow-cache timeout active 30".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-cache timeout active " + active));
	}

	/**
	 * IP flow cache timeout inactive command
	 */
	public static void addFlowCacheTimeoutInactive(CliMessenger messenger, CliLogger cliLogger, int inactive) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-cache timeout inactive " + inactive));
	}

	/**
	 * Add netflow export source interface
	 */
	public static void addNetFlowExportSource(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export source " + interfaceName));
	}

	/**
	 * Add mediatrace initiator source IP
	 */
	public static void addMediatraceInitiator(CliMessenger messenger, CliLogger cliLogger, MediatraceInitiator mediatraceInitiator) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (mediatraceInitiator == null) {
			throw new IllegalArgumentException("mediatraceInitiator is null");
		}
		// The address is written in its formatted text form after "source-ip".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mediatrace initiator source-ip " + mediatraceInitiator.getIpAddress().format()));
	}

	/**
	 * Add mediatrace responder
	 */
	public static void addMediatraceResponder(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mediatrace responder"));
	}

	/**
	 * Add a tunnel interface service policy.
	 */
	public static void addDmvpnTunnelServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String groupName, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (groupName == null) {
			throw new IllegalArgumentException("groupName is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The direction's display name is lowercased to fit the CLI keyword. For example, a
		// display name of "Output" with group "G" and policy "P" gives "ip nhrp map group G
		// service-policy output P".
		String command = String.format("ip nhrp map group %s service-policy %s %s", groupName, interfaceDirection.getDisplayName().toLowerCase(), policyName);
		// The command runs inside the named interface's configuration mode, not in global mode.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Remove a tunnel interface service policy.
	 */
	public static void removeDmvpnTunnelServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String groupName, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (groupName == null) {
			throw new IllegalArgumentException("groupName is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The text mirrors the add command with a leading "no", so the same group, direction and
		// policy must be given to undo it.
		String command = String.format("no ip nhrp map group %s service-policy %s %s", groupName, interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Add a service policy to a VLAN range of an interface.
	 */
	public static void addPerPortVlanRangeServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String vlanRange, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (vlanRange == null) {
			throw new IllegalArgumentException("vlanRange is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// This command carries no interface or VLAN text. The message places it inside the
		// VLAN-range mode of the interface.
		String command = String.format("service-policy %s %s", interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceVlanRangeModeMessage(interfaceName, vlanRange, command));
	}

	/**
	 * Remove a service policy from a VLAN range of an interface.
	 */
	public static void removePerPortVlanRangeServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String vlanRange, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (vlanRange == null) {
			throw new IllegalArgumentException("vlanRange is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The arguments must match the ones used when adding the policy, or the device will not
		// find the policy to remove.
		String command = String.format("no service-policy %s %s", interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceVlanRangeModeMessage(interfaceName, vlanRange, command));
	}
}
