package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

/**
 * Holds the UpdateCommand implementations. Each command wraps exactly one CliCommands call in
 * execute, gives a diagnostic form in toString, and gives the user-facing failure text in
 * getPrettyErrorMessage.
 */
public class GenericUpdateFactory implements UpdateFactory {

	private static final class SetClassMatchOperatorCommand implements UpdateCommand {
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
		private final MatchInfo matchOperator;

		public SetClassMatchOperatorCommand(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
				final MatchInfo matchOperator) {
			// Arguments are checked here so that execute and getPrettyErrorMessage can dereference
			// the fields without their own null checks.
			if (clazz == null) {
				throw new IllegalArgumentException("clazz is null");
			}
			if (matchOperator == null) {
				throw new IllegalArgumentException("matchOperator is null");
			}
			this.clazz = clazz;
			this.matchOperator = matchOperator;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.editClassMapMatchInfo(manager, cliLogger, clazz, matchOperator);
		}

		@Override
		public String toString() {
			return "SetClassMatchOperatorCommand[classe=" + clazz + ",matchOperator=" + matchOperator + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The class part of the message relies on the toString of the Class entity.
			return "Set Class [class-map " + matchOperator.getCommandName() + " " + clazz + "] command was unsuccessful.";
		}
	}

	private static final class AddMatchStatementCommand implements UpdateCommand {
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
		private final MatchStatement matchStatement;

		public AddMatchStatementCommand(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
				final MatchStatement matchStatement) {
			if (clazz == null) {
				throw new IllegalArgumentException("clazz is null");
			}
			if (matchStatement == null) {
				throw new IllegalArgumentException("matchStatement is null");
			}
			this.clazz = clazz;
			this.matchStatement = matchStatement;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addNewMatchStatement(manager, cliLogger, clazz, matchStatement);
		}

		@Override
		public String toString() {
			return "AddMatchStatementCommand[class=" + clazz + ",matchStatement=" + matchStatement + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The message text comes from CliCommands built from the match statement, not from
			// toString, so it shows the CLI line instead of the object dump.
			return "Add Match Statement ["
					+ CliCommands.buildAddNewMatchStatementString(matchStatement)
					+ "] command was unsuccessful.";
		}
	}

	private static final class RemoveMatchStatementCommand implements UpdateCommand {
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
		private final MatchStatement matchStatement;

		public RemoveMatchStatementCommand(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
				final MatchStatement matchStatement) {
			if (clazz == null) {
				throw new IllegalArgumentException("className is null");
			}
			if (matchStatement == null) {
				throw new IllegalArgumentException("matchStatement is null");
			}
			this.clazz = clazz;
			this.matchStatement = matchStatement;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeMatchStatement(manager, cliLogger, clazz, matchStatement);
		}

		@Override
		public String toString() {
			return "RemoveMatchStatementCommand[class=" + clazz + ",matchStatement=" + matchStatement + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// As in the add command, the CLI text comes from a CliCommands builder, here the
			// removal form.
			return "Remove Match Statement ["
					+ CliCommands.buildRemoveMatchStatementString(matchStatement)
					+ "] command was unsuccessful.";
		}
	}

	private static final class SetFlowTopTalkersCommand implements UpdateCommand {
		private final IpFlowTopTalkers ipFlowTopTalkers;

		public SetFlowTopTalkersCommand(IpFlowTopTalkers ipFlowTopTalkers) {
			this.ipFlowTopTalkers = ipFlowTopTalkers;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// The constructor allows a null ipFlowTopTalkers, unlike the other commands; null
			// selects the setFlowTopTalkers overload that takes no settings object.
			if (ipFlowTopTalkers == null) {
				CliCommands.setFlowTopTalkers(manager, cliLogger);
			}
			else {
				CliCommands.setFlowTopTalkers(manager, cliLogger, ipFlowTopTalkers);
			}
		}

		@Override
		public String toString() {
			return "SetFlowTopTalkersCommand[ipFlowTopTalkers=" + ipFlowTopTalkers + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Set Flow Top Talkers [ip flow-top-talkers] command was unsuccessful.\nNetflow MIB polling will not be enabled.";
		}
	}

	/**
	 * Holds no state, so every instance behaves the same.
	 */
	private static final class DisableFlowTopTalkersCommand implements UpdateCommand {

		public DisableFlowTopTalkersCommand() {
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.disableFlowTopTalkers(manager, cliLogger);
		}

		@Override
		public String toString() {
			// Diagnostic text only; the user-facing text is in getPrettyErrorMessage.
			return "disableFlowTopTalkersCommand[]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Disable Flow TopTalkers [no ip flow-top-talkers] command was unsuccessful.";
		}
	}

	private static final class AddFlowTopTalkersMatchCommand implements UpdateCommand {
		private final FlowTopTalkersMatch match;

		public AddFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
			if (match == null) {
				throw new IllegalArgumentException("flow-top-talkers match is null");
			}
			this.match = match;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addFlowTopTalkersMatch(manager, cliLogger, match);
		}

		@Override
		public String toString() {
			return "AddFlowTopTalkersMatchCommand[match=" + match + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The bracketed part is built by CliCommands from the match itself.
			return "Add Flow TopTalkers Match ["
					+ CliCommands.buildAddFlowTopTalkersMatchString(match)
					+ "] command was unsuccessful.";
		}
	}

	private static final class RemoveFlowTopTalkersMatchCommand implements UpdateCommand {
		private final FlowTopTalkersMatch match;

		public RemoveFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
			if (match == null) {
				throw new IllegalArgumentException("flow-top-talkers match is null");
			}
			this.match = match;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeFlowTopTalkersMatch(manager, cliLogger, match);
		}

		@Override
		public String toString() {
			return "RemoveFlowTopTalkersMatchCommand[match=" + match + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Flow TopTalkers Match ["
					+ CliCommands.buildRemoveFlowTopTalkersMatchString(match)
					+ "] command was unsuccessful.";
		}
	}

	private static final class AddNestingCommand implements UpdateCommand {
		private final Nesting nesting;
		private final PolicyMapType policyType;

		public AddNestingCommand(final Nesting nesting, final PolicyMapType policyType) {
			if (nesting == null) {
				throw new IllegalArgumentException("nesting is null");
			}
			if (policyType == null) {
				throw new IllegalArgumentException("policyType is null");
			}
			this.nesting = nesting;
			this.policyType = policyType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// Argument order is parent policy, class, child policy; the policy map type is passed
			// only when nesting, and unnestPolicyMap below takes no type.
			CliCommands.nestPolicyMap(manager, cliLogger, nesting.getParentPolicyName(), nesting.getClassName(), nesting.getChildPolicyName(), policyType);
		}

		@Override
		public String toString() {
			return "AddNestingCommand[nesting=" + nesting + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Both the child and the parent policy names are shown, because one child can be
			// nested under several parents.
			return "Add Nested Policy Map [policy-map " + nesting.getChildPolicyName()
					+ "] command was unsuccessful "
					+ " for parent policy: " + nesting.getParentPolicyName() + ".";
		}
	}

	private static final class RemoveNestingCommand implements UpdateCommand {
		private Nesting nesting;

		public RemoveNestingCommand(final Nesting nesting) {
			if (nesting == null) {
				throw new IllegalArgumentException("nesting is null");
			}
			this.nesting = nesting;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// Removal needs the same parent, class and child names used when nesting, in the same
			// order.
			CliCommands.unnestPolicyMap(manager, cliLogger, nesting.getParentPolicyName(), nesting.getClassName(), nesting.getChildPolicyName());
		}

		@Override
		public String toString() {
			return "RemoveNestingCommand[nesting=" + nesting + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Nested Policy Map [no policy-map " + nesting.getChildPolicyName()
					+ "] command was unsuccessful "
					+ " for parent policy: " + nesting.getParentPolicyName() + ".";
		}
	}

	private static final class AddServiceAclCommand implements UpdateCommand {
		private final ServiceAcl serviceAcl;

		public AddServiceAclCommand(final ServiceAcl serviceAcl) {
			if (serviceAcl == null) {
				throw new IllegalArgumentException("serviceAcl is null");
			}
			this.serviceAcl = serviceAcl;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// The port name comes from serviceAcl.getServicePort(), which the constructor does not
			// check, so a missing port fails only when the command runs.
			CliCommands.applyServiceAcl(manager, cliLogger, serviceAcl.getServicePort().getName(), serviceAcl.getAclId(), serviceAcl.getInterfaceDirection());
		}

		@Override
		public String toString() {
			return "AddServiceAclCommand[serviceAcl=" + serviceAcl + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The message is built from the ACL id and direction only, so it does not say which
			// port was affected.
			return "Add Service ACL ["
					+ CliCommands.generateCreateServiceAclCommands(serviceAcl.getAclId(), serviceAcl.getInterfaceDirection())
					+ "] command was unsucessful.";
		}
	}

	private static final class RemoveServiceAclCommand implements UpdateCommand {
		private final ServiceAcl serviceAcl;

		public RemoveServiceAclCommand(final ServiceAcl serviceAcl) {
			if (serviceAcl == null) {
				throw new IllegalArgumentException("serviceAcl is null");
			}
			this.serviceAcl = serviceAcl;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// As when applying, a missing service port surfaces here, not at construction.
			CliCommands.unapplyServiceAcl(manager, cliLogger, serviceAcl.getServicePort().getName(), serviceAcl.getAclId(), serviceAcl.getInterfaceDirection());
		}

		@Override
		public String toString() {
			return "RemoveServiceAclCommand[serviceAcl=" + serviceAcl + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Service ACL ["
					+ CliCommands.generateRemoveServiceAclCommands(serviceAcl.getAclId(), serviceAcl.getInterfaceDirection())
					+ "] command was unsuccessful.";
		}
	}

	private static final class AddServicePolicyCommand implements UpdateCommand {
		private final ServicePolicy<?> servicePolicy;
		private final PolicyMapType policyType;
		private final CiscoOsType osType;

		/**
		 * All three arguments must be non-null even though only the INTERFACE path uses policyType
		 * and osType.
		 */
		public AddServicePolicyCommand(final ServicePolicy<?> servicePolicy,
				final PolicyMapType policyType, final CiscoOsType osType) {
			if (servicePolicy == null) {
				throw new IllegalArgumentException("servicePolicy is null");
			}
			if (policyType == null) {
				throw new IllegalArgumentException("policyType is null");
			}
			if (osType == null) {
				throw new IllegalArgumentException("osType is null");
			}
			this.servicePolicy = servicePolicy;
			this.policyType = policyType;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {

			// The cast in each branch assumes getType() agrees with the runtime class of
			// getServicePort(); a policy whose type and port class differ fails here with
			// ClassCastException before any CLI command is sent.
			switch (servicePolicy.getType()) {
				// Only the INTERFACE branch passes policyType and osType on to CliCommands; the
				// frame-relay, DMVPN and VLAN-range commands use the port fields and policy name
				// alone, so the constructor's non-null checks matter only for interface policies.
				case INTERFACE: {
					InterfaceServicePort port = (InterfaceServicePort) servicePolicy.getServicePort();
					CliCommands.addServicePolicy(manager, cliLogger, port.getName(), port.getInterfaceDirection(),
							servicePolicy.getPolicyName(), policyType, osType);
					break;
				}
				case FRAME_RELAY: {
					FrameRelayServicePort frameRelayPort = (FrameRelayServicePort) servicePolicy.getServicePort();
					CliCommands.addFrameRelayMapClassServicePolicy(manager, cliLogger, frameRelayPort.getMapClassName(),
							frameRelayPort.getInterfaceDirection(), servicePolicy.getPolicyName());
					break;
				}
				case DMVPN: {
					DmvpnServicePort dmvpnServicePort = (DmvpnServicePort) servicePolicy.getServicePort();
					CliCommands.addDmvpnTunnelServicePolicy(manager, cliLogger, dmvpnServicePort.getInterfaceName(),
							dmvpnServicePort.getInterfaceDirection(), dmvpnServicePort.getGroupName(),
							servicePolicy.getPolicyName());
					break;
				}
				case VLAN_RANGE: {
					PerPortVlanRangeServicePort vlanServicePort = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					CliCommands.addPerPortVlanRangeServicePolicy(manager, cliLogger, vlanServicePort.getInterfaceName(),
							vlanServicePort.getInterfaceDirection(), vlanServicePort.getVlanRange(),
							servicePolicy.getPolicyName());
					break;
				}
				// An unlisted type throws an unchecked RuntimeException, not one of the checked
				// configure exceptions, so callers that catch only the declared exceptions let it
				// propagate.
				default: {
					throw new RuntimeException("unhandled service policy type: " + servicePolicy.getType());
				}
			}
		}

		@Override
		public String toString() {
			return "AddServicePolicyCommand[servicePolicy=" + servicePolicy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The default command text is replaced only in the DMVPN branch; the other types keep
			// this form.
			String command = "service-policy" + servicePolicy.getInterfaceDirection() + " "
					+ servicePolicy.getPolicyName();
			// This local holds the name of the target the policy applies to (interface, map class
			// or VLAN range), not a PolicyMapType, and hides the field of the same name within
			// this method.
			String policyType;
			switch (servicePolicy.getType()) {
				case INTERFACE:
					InterfaceServicePort port = (InterfaceServicePort) servicePolicy.getServicePort();
					policyType = port.getName();
					break;
				case FRAME_RELAY:
					FrameRelayServicePort frameRelayPort = (FrameRelayServicePort) servicePolicy.getServicePort();
					policyType = frameRelayPort.getMapClassName();
					break;
				// For DMVPN the command text is replaced with the NHRP group form, and the target
				// named is the tunnel interface. For example, group G, direction "Output" and
				// policy P give "ip nhrp map group G service-policy output P".
				case DMVPN:
					DmvpnServicePort dsp = (DmvpnServicePort) servicePolicy.getServicePort();
					policyType = dsp.getInterfaceName();
					command = String.format("ip nhrp map group %s service-policy %s %s", dsp.getGroupName(),
							dsp.getInterfaceDirection().getDisplayName().toLowerCase(), servicePolicy.getPolicyName());
					break;
				case VLAN_RANGE:
					PerPortVlanRangeServicePort vlanRange = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					policyType = vlanRange.getVlanRange();
					break;
				// Mirrors the default branch of execute, so building the message for an unlisted
				// type also throws instead of returning text.
				default: {
					throw new RuntimeException("unhandled service policy type: " + servicePolicy.getType());
				}
			}
			return "Add Service Policy[" + command + "] command was unsuccessful for "
					+ policyType + ".";
		}
	}

	private static final class RemoveServicePolicyCommand implements UpdateCommand {
		private final ServicePolicy servicePolicy;
		private final PolicyMapType policyType;
		private final CiscoOsType osType;

		public RemoveServicePolicyCommand(final ServicePolicy servicePolicy,
				final PolicyMapType policyType, final CiscoOsType osType) {
			if (servicePolicy == null) {
				throw new IllegalArgumentException("servicePolicy is null");
			}
			if (policyType == null) {
				throw new IllegalArgumentException("policyType is null");
			}
			if (osType == null) {
				throw new IllegalArgumentException("osType is null");
			}
			this.servicePolicy = servicePolicy;
			this.policyType = policyType;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {

			// Same dispatch as AddServicePolicyCommand.execute: the port cast must match
			// getType(), and only INTERFACE uses policyType and osType.
			switch (servicePolicy.getType()) {
				case INTERFACE: {
					InterfaceServicePort port = (InterfaceServicePort) servicePolicy.getServicePort();
					CliCommands.removeServicePolicy(manager, cliLogger, port.getName(),
							port.getInterfaceDirection(), servicePolicy.getPolicyName(), policyType, osType);

					break;
				}
				case FRAME_RELAY: {
					FrameRelayServicePort frameRelayPort = (FrameRelayServicePort) servicePolicy.getServicePort();
					CliCommands.removeFrameRelayMapClassServicePolicy(manager, cliLogger, frameRelayPort.getMapClassName(),
							frameRelayPort.getInterfaceDirection(), servicePolicy.getPolicyName());
					break;
				}
				case DMVPN: {
					DmvpnServicePort dmvpnServicePort = (DmvpnServicePort) servicePolicy.getServicePort();
					CliCommands.removeDmvpnTunnelServicePolicy(manager, cliLogger, dmvpnServicePort.getInterfaceName(),
							dmvpnServicePort.getInterfaceDirection(), dmvpnServicePort.getGroupName(),
							servicePolicy.getPolicyName());
					break;
				}
				case VLAN_RANGE: {
					PerPortVlanRangeServicePort vlanServicePort = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					CliCommands.removePerPortVlanRangeServicePolicy(manager, cliLogger, vlanServicePort.getInterfaceName(),
							vlanServicePort.getInterfaceDirection(), vlanServicePort.getVlanRange(),
							servicePolicy.getPolicyName());
					break;
				}
				default: {
					throw new RuntimeException("unhandled service policy type: " + servicePolicy.getType());
				}
			}
		}

		@Override
		public String toString() {
			return "RemoveServicePolicyCommand[servicePolicy=" + servicePolicy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The other types keep this default "no service-policy" text; only DMVPN replaces it.
			String command = "no service-policy" + servicePolicy.getInterfaceDirection() + " "
					+ servicePolicy.getPolicyName();
			String policyType;
			switch (servicePolicy.getType()) {
				case INTERFACE:
					InterfaceServicePort port = (InterfaceServicePort) servicePolicy.getServicePort();
					policyType = port.getName();
					break;
				case FRAME_RELAY:
					FrameRelayServicePort frameRelayPort = (FrameRelayServicePort) servicePolicy.getServicePort();
					policyType = frameRelayPort.getMapClassName();
					break;
				// For DMVPN the target named in the message is the group name, and the command
				// text is replaced with the "no ip nhrp map group" form.
				case DMVPN:
					DmvpnServicePort dsp = (DmvpnServicePort) servicePolicy.getServicePort();
					policyType = dsp.getGroupName();
					command = String.format("no ip nhrp map group %s service-policy %s %s", dsp.getGroupName(),
							dsp.getInterfaceDirection().getDisplayName().toLowerCase(), servicePolicy.getPolicyName());
					break;
				case VLAN_RANGE:
					PerPortVlanRangeServicePort vlanRange = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					policyType = vlanRange.getVlanRange();
					break;
				default: {
					throw new RuntimeException("unhandled service policy type: " + servicePolicy.getType());
				}
			}
			return "Remove Service Policy[" + command + "] command was unsuccessful for "
					+ policyType + ".";
		}
	}

}
