package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.cli.IpSlaCommandUtils;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the UpdateCommand implementations. Each one captures its arguments at construction and
 * hands them to a single CliCommands call when execute runs with a messenger and logger. toString
 * feeds log output, while getPrettyErrorMessage gives the failure text built from the same fields.
 */
public class GenericUpdateFactory implements UpdateFactory {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Removes the IP SLA entry identified by id. The monitor flag is passed unchanged to both the
	 * removal call and the message text.
	 */
	private static final class RemoveIpSlaCommand implements UpdateCommand {
		private final String id;

		private final boolean monitor;

		/**
		 * No argument is checked here; id reaches removeIpSla and the error message exactly as
		 * given.
		 */
		public RemoveIpSlaCommand(String id, boolean monitor) {
			this.id = id;
			this.monitor = monitor;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
		        CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeIpSla(manager, cliLogger, id, monitor);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("RemoveIpSlaCommand[");
			sb.append("id=").append(id);
			sb.append(",monitor").append(monitor);
			sb.append("]");
			return sb.toString();
		}

		@Override
		public String getPrettyErrorMessage() {
			// The message shows the removal command text that IpSlaCommandUtils builds from the
			// same id and monitor flag that execute passes to removeIpSla.
			return "Remove IP SLA[" + IpSlaCommandUtils.makeRemoveIpSlaCommand(id, monitor) + "] command was unsuccessful.";
		}
	}

	private static final class AddOrReplaceTimeRangeCommand implements UpdateCommand {
		private final TimeRangeDefinition timeRangeDefinition;

		AddOrReplaceTimeRangeCommand(TimeRangeDefinition timeRangeDefinition) {
			// The definition must not be null, since toString and getPrettyErrorMessage call
			// methods on it.
			ValidationUtils.checkNull(timeRangeDefinition);
			this.timeRangeDefinition = timeRangeDefinition;
		}

		@Override
		public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addOrReplaceTimeRangeDef(messenger, cliLogger, timeRangeDefinition);

		}

		@Override
		public String toString() {
			StringBuilder toString = new StringBuilder();

			toString.append("AddTimeRangeDefinition[name=");
			toString.append(timeRangeDefinition.getName());

			// An empty list of periodic statements is left out entirely. Otherwise their raw
			// statements are joined with commas, so a definition "work" with one periodic
			// statement and no absolute one renders as "AddTimeRangeDefinition[name=work,
			// periodicStatements=<raw>]".
			if (!timeRangeDefinition.getPeriodicTimeStatements().isEmpty()) {
				toString.append(", periodicStatements=");
				toString.append(timeRangeDefinition.getPeriodicTimeStatements().stream()
				        .map(PeriodicTimeStatement::getRawStatement).collect(Collectors.joining(",")));
			}

			// The absolute statement is optional; null means the field is omitted from the text.
			if (timeRangeDefinition.getAbsoluteTimeRangeStatement() != null) {
				toString.append(", absoluteStatements=");
				toString.append(timeRangeDefinition.getAbsoluteTimeRangeStatement().getRawStatement());
			}

			toString.append("]");

			return toString.toString();
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Couldn't create a time-range definition for " + timeRangeDefinition.getName();
		}
	}

	/**
	 * Sends a whole list of ACL entries in one createAcl call. The single-entry variants below
	 * each add just one entry.
	 */
	private static final class AddAclCommand implements UpdateCommand {
		private final Acl acl;

		private final ImmutableList<AclCommand> aclCommands;

		public AddAclCommand(Acl acl, List<AclCommand> aclCommands) {
			if (acl == null) {
				throw new IllegalArgumentException("acl is null");
			}

			if (aclCommands == null) {
				throw new IllegalArgumentException("aclCommands is null");
			}

			this.acl = acl;
			// The null check above must stay before this conversion so that a null list fails with
			// the named message.
			this.aclCommands = CollectionUtils.toImmutableList(aclCommands);
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			CliCommands.createAcl(manager, cliLogger, acl, aclCommands);
		}

		@Override
		public String toString() {
			return "AddAclCommand[" + "acl=" + acl + ",aclCommands=" + aclCommands + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Add ACL commands were unsuccessful with the following parameters (acl=" + acl + ",aclCommands=" + aclCommands + ").";
		}
	}

	/**
	 * Adds one entry to a numbered ACL.
	 */
	private static final class AddNumberedAclCommand implements UpdateCommand {
		private final Acl acl;
		private final AclCommand aclCommand;

		public AddNumberedAclCommand(Acl acl, AclCommand aclCommand) {
			ValidationUtils.checkNull(acl);
			ValidationUtils.checkNull(aclCommand);

			this.acl = acl;
			this.aclCommand = aclCommand;
		}

		@Override
		public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			CliCommands.addNumberedAclCommand(messenger, cliLogger, acl, aclCommand);
		}

		@Override
		public String toString() {
			return "AddNumberedAclCommand[acl=" + acl + ",aclCommand=" + aclCommand + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Adding numbered ACL was unsuccessful with the following parameters (acl=" + acl + ",aclCommand=" + aclCommand + ").";
		}
	}

	/**
	 * Adds one entry to a named extended ACL; id is passed through to addNamedExtendedAclCommand.
	 */
	private static final class AddNamedExtendedAclCommand implements UpdateCommand {
		private final Acl acl;
		private final AclCommand aclCommand;
		private final String id;

		public AddNamedExtendedAclCommand(Acl acl, AclCommand aclCommand, String id) {
			ValidationUtils.checkNull(acl);
			ValidationUtils.checkNull(aclCommand);
			ValidationUtils.checkNull(id);

			this.acl = acl;
			this.aclCommand = aclCommand;
			this.id = id;
		}

		@Override
		public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			CliCommands.addNamedExtendedAclCommand(messenger, cliLogger, acl, aclCommand, id);
		}

		@Override
		public String toString() {
			return "AddNamedExtendedAclCommand[acl=" + acl + "aclCommand=" + aclCommand + ",id=" + id + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Adding named extended ACL was unsuccessful with the following parameters (acl=" + acl + "aclCommand=" + aclCommand + ",id=" + id + ").";
		}
	}

	/**
	 * Adds one entry to a named standard ACL; id is passed through to addNamedStandardAclCommand.
	 */
	private static final class AddNamedStandardAclCommand implements UpdateCommand {
		private final Acl acl;
		private final AclCommand aclCommand;
		private final String id;

		public AddNamedStandardAclCommand(Acl acl, AclCommand aclCommand, String id) {
			ValidationUtils.checkNull(acl);
			ValidationUtils.checkNull(aclCommand);
			ValidationUtils.checkNull(id);

			this.aclCommand = aclCommand;
			this.id = id;
			this.acl = acl;
		}

		@Override
		public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			CliCommands.addNamedStandardAclCommand(messenger, cliLogger, acl, aclCommand, id);
		}

		@Override
		public String toString() {
			return "AddNamedStandardAclCommand[acl=" + acl + ",aclCommand=" + aclCommand + ",id=" + id + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Adding named standard ACL was unsuccessful with the following parameters (acl=" + acl + ",aclCommand=" + aclCommand + ",id=" + id
			        + ").";
		}
	}

	/**
	 * Takes the entry list as well as the ACL and hands both to removeAcl. The error message,
	 * however, shows only the removal command prefix.
	 */
	private static final class RemoveAclCommand implements UpdateCommand {
		private final Acl acl;

		private final ImmutableList<AclCommand> aclCommands;

		public RemoveAclCommand(Acl acl, List<AclCommand> aclCommands) {
			if (acl == null) {
				throw new IllegalArgumentException("acl is null");
			}

			if (aclCommands == null) {
				throw new IllegalArgumentException("aclCommands is null");
			}

			this.acl = acl;
			// As in AddAclCommand, the list is null-checked before it is converted to an
			// ImmutableList.
			this.aclCommands = CollectionUtils.toImmutableList(aclCommands);
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeAcl(manager, cliLogger, acl, aclCommands);
		}

		@Override
		public String toString() {
			return "RemoveAclCommand[" + "acl=" + acl + "aclCommands=" + aclCommands + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			String command = "";

			// The ACL kind picks the removal wording. Unnamed ACLs are tested first, so isExtended
			// only decides between the extended and standard forms for named ACLs.
			if (!acl.isNamed()) {
				command = "no access-list";
			}
			else if (acl.isExtended()) {
				command = "no ip access-list extended ";
			}
			else {
				command = "no ip access-list standard ";
			}

			return "Remove ACL [" + command + "] command was unsuccessful.";
		}
	}

	private static final class SetPreclassifyCommand implements UpdateCommand {
		private final String interfaceName;
		private final boolean preclassify;

		public SetPreclassifyCommand(String interfaceName, boolean preclassify) {
			if (interfaceName == null) {
				throw new IllegalArgumentException("interfaceName is null");
			}

			this.interfaceName = interfaceName;
			this.preclassify = preclassify;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			// One command covers both directions: true applies the setting on the interface and
			// false removes it.
			if (preclassify) {
				CliCommands.setQosPreClassify(manager, cliLogger, interfaceName);
			}
			else {
				CliCommands.removeQosPreClassify(manager, cliLogger, interfaceName);
			}
		}

		@Override
		public String toString() {
			return "SetPreclassifyCommand[interfaceName=" + interfaceName + ",preclassify=" + preclassify + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			String command = "";
			// With preclassify false the message reads "Set Preclassify [no qos pre-classify]
			// command was unsuccessful."
			command += preclassify ? "qos pre-classify" : "no qos pre-classify";
			return "Set Preclassify [" + command + "] command was unsuccessful.";
		}
	}

	/**
	 * Applies the fragment delay and interleave settings held by pppMultilink to the named
	 * interface.
	 */
	private static final class SetPppMultilinkCommand implements UpdateCommand {
		private final String interfaceName;
		private final PppMultilink pppMultilink;

		public SetPppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
			if (interfaceName == null) {
				throw new IllegalArgumentException("interfaceName is null");
			}
			if (pppMultilink == null) {
				throw new IllegalArgumentException("pppMultilink is null");
			}

			this.interfaceName = interfaceName;
			this.pppMultilink = pppMultilink;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			// The whole PppMultilink object goes to setLinkFragmentation together with the
			// interface it applies to.
			CliCommands.setLinkFragmentation(manager, cliLogger, interfaceName, pppMultilink);
		}

		@Override
		public String toString() {
			return "SetPppMultilinkCommand[interfaceName=" + interfaceName + ",pppMultilink=" + pppMultilink + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			StringBuilder command = new StringBuilder();
			// This rebuilds the two CLI lines for the message only; execute does not use this
			// text. A null fragment delay is shown in its "no" form, and the interleave flag
			// chooses between enabling and negating. A delay of 10 with interleave on gives "Set
			// PPP Multilink [ppp multilink fragment delay 10\nppp multilink interleave] commands
			// were unsuccessful."
			if (pppMultilink.getFragmentDelay() != null) {
				command.append("ppp multilink fragment delay ").append(pppMultilink.getFragmentDelay());
			}
			else {
				command.append("no ppp multilink fragment delay ");
			}

			if (pppMultilink.isInterleave()) {
				command.append("\nppp multilink interleave");
			}
			else {
				command.append("\nno ppp multilink interleave");
			}

			return "Set PPP Multilink [" + command.toString() + "] commands were unsuccessful.";
		}
	}

	/**
	 * Removes link fragmentation from the named interface. pppMultilink is still required here and
	 * is passed to removeLinkFragmentation.
	 */
	private static final class RemovePppMultilinkCommand implements UpdateCommand {
		private final String interfaceName;
		private final PppMultilink pppMultilink;

		public RemovePppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
			if (interfaceName == null) {
				throw new IllegalArgumentException("interfaceName is null");
			}
			if (pppMultilink == null) {
				throw new IllegalArgumentException("pppMultilink is null");
			}

			this.interfaceName = interfaceName;
			this.pppMultilink = pppMultilink;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeLinkFragmentation(manager, cliLogger, interfaceName, pppMultilink);
		}

		@Override
		public String toString() {
			return "RemovePppMultilinkCommand[interfaceName=" + interfaceName + ",pppMultilink=" + pppMultilink + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Both negations are always listed, whatever the fields of pppMultilink hold.
			StringBuilder command = new StringBuilder();
			command.append("no ppp multilink fragment delay ");
			command.append("\nno ppp multilink interleave");
			return "Remove PPP Multilink [" + command.toString() + "] commands were unsuccessful.";
		}
	}

	private static final class AddPolicyCommand implements UpdateCommand {
		private final Policy policy;

		public AddPolicyCommand(Policy policy) {
			if (policy == null) {
				throw new IllegalArgumentException("policy is null");
			}

			this.policy = policy;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addNewPolicyMap(manager, cliLogger, policy);
		}

		@Override
		public String toString() {
			return "AddPolicyCommand[" + "policy=" + policy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// This message embeds the policy's toString, while the removal message uses getName.
			return "Add Policy [policy-map " + policy + "] command was unsuccessful.";
		}
	}

	private static final class RemovePolicyCommand implements UpdateCommand {
		private final Policy policy;
		/**
		 * The OS type is passed to removePolicyMap along with the policy, but toString and the
		 * error message leave it out.
		 */
		private final CiscoOsType osType;

		public RemovePolicyCommand(Policy policy, CiscoOsType osType) {
			ValidationUtils.checkNull(policy);
			ValidationUtils.checkNull(osType);

			this.policy = policy;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removePolicyMap(manager, cliLogger, policy, osType);
		}

		@Override
		public String toString() {
			return "RemovePolicyCommand[" + "policy=" + policy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Only the policy name appears in this message; toString prints the whole policy.
			return "Remove Policy [no policy-map " + policy.getName() + "] command were unsuccessful.";
		}
	}

	private static final class RenamePolicyCommand implements UpdateCommand {
		private final String oldName;
		private final String newName;

		public RenamePolicyCommand(String oldName, String newName) {
			if (oldName == null) {
				throw new IllegalArgumentException("oldName is null");
			}
			if (newName == null) {
				throw new IllegalArgumentException("newName is null");
			}

			this.oldName = oldName;
			this.newName = newName;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			LOGGER.warn("RenamePolicyCommand not implemented");
		}

		@Override
		public String toString() {
			return "RenamePolicyCommand[oldName=" + oldName + ",newName=" + newName + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Rename Policy [oldName=" + oldName + ", newName=" + newName + "] command was unsuccessful.";
		}
	}

	private static final class SetPolicyDescriptionCommand implements UpdateCommand {
		private final String policyName;
		private final String description;

		public SetPolicyDescriptionCommand(String policyName, String description) {
			if (policyName == null) {
				throw new IllegalArgumentException("policyName is null");
			}
			if (description == null) {
				throw new IllegalArgumentException("description is null");
			}

			this.policyName = policyName;
			this.description = description;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			LOGGER.warn("SetPolicyDescriptionCommand not implemented");
		}

		@Override
		public String toString() {
			return "SetPolicyDescriptionCommand[policyName=" + policyName + ",description=" + description + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Set Policy Description [policy=" + policyName + ",description=" + description + "] command unsuccessful.";
		}
	}

	private static final class AddClassCommand implements UpdateCommand {
		/**
		 * The fully qualified name keeps the model's Class type apart from java.lang.Class, which
		 * is imported implicitly.
		 */
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;

		public AddClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
			if (clazz == null) {
				throw new IllegalArgumentException("clazz is null");
			}

			this.clazz = clazz;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addNewClassMap(manager, cliLogger, clazz);
		}

		@Override
		public String toString() {
			return "AddClassCommand[" + "clazz=" + clazz + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The operator's command name sits between "class-map" and the class name. If it
			// returned "match-any" for a class named "voice", the text would be "Add Class
			// [class-map match-any voice] command was unsuccessful." getMatchOperator must be
			// non-null by the time a message is built.
			String operator = clazz.getMatchOperator().getCommandName();
			return "Add Class [class-map " + operator + " " + clazz.getName() + "] command was unsuccessful.";
		}
	}

	private static final class RemoveClassCommand implements UpdateCommand {
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
		private final CiscoOsType osType;

		public RemoveClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
		        CiscoOsType osType) {
			if (clazz == null) {
				throw new IllegalArgumentException("clazz is null");
			}
			if (osType == null) {
				throw new IllegalArgumentException("osType is null");
			}

			this.clazz = clazz;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConfigureAuthenticationException, ConnectionUnavailableException {
			// The OS type goes to removeClassMap with the class; only the class appears in
			// toString.
			CliCommands.removeClassMap(manager, cliLogger, clazz, osType);
		}

		@Override
		public String toString() {
			return "RemoveClassCommand[" + "clazz=" + clazz + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Class [no class-map " + clazz.getName() + "] command was unsuccessful.";
		}
	}

	private static final class RenameClassCommand implements UpdateCommand {
		private final String oldName;
		private final String newName;

		public RenameClassCommand(String oldName, String newName) {
			if (oldName == null) {
				throw new IllegalArgumentException("oldName is null");
			}
			if (newName == null) {
				throw new IllegalArgumentException("newName is null");
			}

			this.oldName = oldName;
			this.newName = newName;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			LOGGER.warn("RenameClassCommand not implemented");
		}

		@Override
		public String toString() {
			return "RenameClassCommand[oldName=" + oldName + ",newName=" + newName + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Rename Class [oldName=" + oldName + ",newName=" + newName + "] command unsuccessful.";
		}
	}

	private static final class SetClassDescriptionCommand implements UpdateCommand {
		private final String className;
		private final String description;

		public SetClassDescriptionCommand(String className, String description) {
			if (className == null) {
				throw new IllegalArgumentException("className is null");
			}
			if (description == null) {
				throw new IllegalArgumentException("description is null");
			}

			this.className = className;
			this.description = description;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
		        ConnectionUnavailableException {
			LOGGER.warn("SetClassDescriptionCommand not implemented");
		}

		@Override
		public String toString() {
			return "SetClassDescriptionCommand[className=" + className + ",description=" + description + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Set Class Description [class=" + className + ",description=" + description + "] command unsuccessful.";
		}
	}
}
