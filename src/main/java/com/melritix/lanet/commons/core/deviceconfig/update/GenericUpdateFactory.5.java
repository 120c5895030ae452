package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

/**
 * Holds one UpdateCommand per kind of policy-map change. Each command pairs the CLI call in
 * execute() with a readable failure message built from the same mapping fields.
 */
public class GenericUpdateFactory implements UpdateFactory {

	/**
	 * Adds the mapping's class to a policy map. The constructor rejects null, so execute() and the
	 * message builder can dereference both fields without checks.
	 */
	private static final class AddMappingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Policy policy;

		public AddMappingCommand(Mapping mapping, Policy policy) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (policy == null) {
				throw new IllegalArgumentException("policy is null");
			}
			this.mapping = mapping;
			this.policy = policy;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			// The whole Policy is passed here, not just the mapping's policy name, so CliCommands
			// sees the policy object the class is being added to.
			CliCommands.addClassToPolicyMap(manager, cliLogger, policy, mapping.getClassName());
		}

		@Override
		public String toString() {
			return "AddMappingCommand[mapping=" + mapping + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Add Mapping [policy-map " + mapping.getPolicyName() + "] command was unsuccessful for class "
					+ mapping.getClassName() + ".";
		}
	}

	/**
	 * Removes the mapping's class from its policy map. The policy type and OS type are kept
	 * because the removal call takes both.
	 */
	private static final class RemoveMappingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Policy policy;

		private final CiscoOsType osType;

		public RemoveMappingCommand(Mapping mapping, Policy policy, CiscoOsType osType) {
			ValidationUtils.checkNull(mapping);
			ValidationUtils.checkNull(policy);
			ValidationUtils.checkNull(osType);
			this.mapping = mapping;
			this.policy = policy;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			// Here the policy name comes from the mapping, while the policy object supplies only
			// its type.
			CliCommands.removeClassFromPolicyMap(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
					policy.getType(), osType);
		}

		@Override
		public String toString() {
			return "RemoveMappingCommand[mapping=" + mapping + ",policy=" + policy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Mapping [no policy-map " + mapping.getPolicyName() +
					"] command was unsuccessful for class " + mapping.getClassName() + ".";
		}
	}

	/**
	 * Adds a marking to the class; both arguments are required non-null.
	 */
	private static final class AddMarkingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Marking marking;

		public AddMarkingCommand(Mapping mapping, Marking marking) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (marking == null) {
				throw new IllegalArgumentException("marking is null");
			}
			this.mapping = mapping;
			this.marking = marking;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addMarking(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), marking);
		}

		@Override
		public String toString() {
			return "AddMarkingCommand[mapping=" + mapping + ",marking=" + marking + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The bracketed text is produced by CliCommands.buildAddMarkingString from the same
			// policy, class and marking this command holds.
			return "Add Marking [" + CliCommands.buildAddMarkingString(mapping.getPolicyName(), mapping.getClassName(),
					marking) + "] command was unsuccesful.";
		}
	}

	/**
	 * Adds DBL to the mapping's class. Two instances are equal when their mappings are equal, so
	 * duplicates collapse in hash-based collections.
	 */
	private static final class AddDblCommand implements UpdateCommand {

		private final Mapping mapping;

		public AddDblCommand(Mapping mapping) {
			ValidationUtils.checkNull(mapping);
			this.mapping = mapping;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger)
				throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException,
				ConnectionUnavailableException {
			CliCommands.addDbl(manager, cliLogger, mapping.getPolicyName(),
					mapping.getClassName());
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Add DBL (\"dbl\") command was unsuccessful.";
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof AddDblCommand)) {
				return false;
			}
			return mapping.equals(((AddDblCommand) object).mapping);
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals(): it is based on the mapping alone, like the
			// comparison above.
			return mapping.hashCode();
		}

		@Override
		public String toString() {
			return "AddDblCommand=[mapping=" + mapping + "]";
		}
	}

	/**
	 * Reverse of AddDblCommand, with the same mapping-only equality.
	 */
	private static final class RemoveDblCommand implements UpdateCommand {

		private final Mapping mapping;

		public RemoveDblCommand(Mapping mapping) {
			ValidationUtils.checkNull(mapping);
			this.mapping = mapping;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger)
				throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException,
				ConnectionUnavailableException {
			CliCommands.removeDbl(manager, cliLogger, mapping.getPolicyName(),
					mapping.getClassName());
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove DBL (\"no dbl\") command was unsuccessful.";
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof RemoveDblCommand)) {
				return false;
			}
			return mapping.equals(((RemoveDblCommand) object).mapping);
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals(), which compares only the mapping.
			return mapping.hashCode();
		}

		@Override
		public String toString() {
			return "RemoveDblCommand=[mapping=" + mapping + "]";
		}
	}

	/**
	 * Removes a marking from the class; both arguments are required non-null.
	 */
	private static final class RemoveMarkingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Marking marking;

		public RemoveMarkingCommand(Mapping mapping, Marking marking) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (marking == null) {
				throw new IllegalArgumentException("marking is null");
			}
			this.mapping = mapping;
			this.marking = marking;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeMarking(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), marking);
		}

		@Override
		public String toString() {
			return "RemoveMarkingCommand[mapping=" + mapping + ",marking=" + marking + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Marking [" +
					CliCommands.buildRemoveMarkingString(mapping.getPolicyName(), mapping.getClassName(), marking) +
					"] command was unsuccesful.";
		}
	}

	/**
	 * Adds queueing to the class. Equality covers both the mapping and the queueing, so the same
	 * queueing on another class is a different command.
	 */
	private static final class AddQueueingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Queueing queueing;

		public AddQueueingCommand(Mapping mapping, Queueing queueing) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (queueing == null) {
				throw new IllegalArgumentException("queueing is null");
			}
			this.mapping = mapping;
			this.queueing = queueing;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addQueueing(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
					queueing);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof AddQueueingCommand)) {
				return false;
			}
			AddQueueingCommand command = (AddQueueingCommand) o;
			return mapping.equals(command.mapping) && queueing.equals(command.queueing);
		}

		@Override
		public int hashCode() {
			// XOR keeps the hash in step with equals(): equal pairs give equal hashes. Swapping
			// the two values does not change the result.
			return mapping.hashCode() ^ queueing.hashCode();
		}

		@Override
		public String toString() {
			return "AddQueueingCommand[mapping=" + mapping + ",queueing=" + queueing + "]";
		}

		/**
		 * Rebuilds the CLI form of the queueing for the error text. The cast in each case depends
		 * on getType() matching the concrete Queueing subclass.
		 */
		@Override
		public String getPrettyErrorMessage() {
			String command;
			switch (queueing.getType()) {
				case CLASS_BASED:
					command = "bandwidth ";
					ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
					// The rate unit must be non-null here, because switching on a null enum throws
					// NullPointerException. A unit not listed leaves the text as "bandwidth " with
					// no rate.
					switch (cbq.getRateUnit()) {
						case KBPS:
							command = command + cbq.getRate();
							break;
						case PERCENT:
							command = command + "percent " + cbq.getRate();
							break;
						case PERCENT_REMAINING:
							command = command + "remaining percent " + cbq.getRate();
							break;
						// Example: REMAINING_RATIO with rate 4 yields "bandwidth remaining ratio
						// 4".
						case REMAINING_RATIO:
							command = command + "remaining ratio " + cbq.getRate();
							break;
					}
					break;
				case PRIORITY:
					command = "priority ";
					PriorityQueueing pq = (PriorityQueueing) queueing;
					// The level is written before the rate. Example: level 2, PERCENT 30 yields
					// "priority level 2 percent 30".
					if (pq.getPriorityLevel() != null) {
						command = command + "level " + pq.getPriorityLevel() + " ";
					}
					// A priority with no rate unit is reported as "priority " alone, or with only
					// the level.
					if (pq.getRateUnit() != null) {
						switch (pq.getRateUnit()) {
							case KBPS:
								command = command + pq.getRate();
								break;
							case PERCENT:
								command = command + "percent " + pq.getRate();
								break;
						}
					}
					break;
				case FAIR:
					// The trailing space is kept, so the message reads "Add Queueing [fair-queue ]
					// command was unsuccessful."
					command = "fair-queue ";
					break;
				default:
					// Any queueing type without a case here makes building the message throw. A
					// new type needs its own case.
					throw new RuntimeException("unhandled queueing type: " + queueing.getType());
			}
			return "Add Queueing [" + command + "] command was unsuccessful.";
		}
	}

	/**
	 * Removes queueing from the class. Equality and hash rules are the same as for
	 * AddQueueingCommand.
	 */
	private static final class RemoveQueueingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Queueing queueing;

		public RemoveQueueingCommand(Mapping mapping, Queueing queueing) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (queueing == null) {
				throw new IllegalArgumentException("queueing is null");
			}
			this.mapping = mapping;
			this.queueing = queueing;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeQueueing(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
					queueing);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof RemoveQueueingCommand)) {
				return false;
			}
			RemoveQueueingCommand command = (RemoveQueueingCommand) o;
			return mapping.equals(command.mapping) && queueing.equals(command.queueing);
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals(), which compares both the mapping and the
			// queueing.
			return mapping.hashCode() ^ queueing.hashCode();
		}

		@Override
		public String toString() {
			return "RemoveQueueingCommand[mapping=" + mapping + ",queueing=" + queueing + "]";
		}

		/**
		 * Mirrors the add message with a "no " prefix, so edits to one switch usually belong in
		 * both.
		 */
		@Override
		public String getPrettyErrorMessage() {
			String command;
			switch (queueing.getType()) {
				case CLASS_BASED:
					command = "no bandwidth ";
					ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
					// As in the add message, a null rate unit throws NullPointerException here.
					switch (cbq.getRateUnit()) {
						case KBPS:
							command = command + cbq.getRate();
							break;
						case PERCENT:
							command = command + "percent " + cbq.getRate();
							break;
						case PERCENT_REMAINING:
							command = command + "remaining percent " + cbq.getRate();
							break;
						case REMAINING_RATIO:
							command = command + "remaining ratio " + cbq.getRate();
							break;
					}
					break;
				// Unlike the add message, the priority level is never included. Example: PERCENT
				// 30 yields "no priority percent 30".
				case PRIORITY:
					command = "no priority ";
					PriorityQueueing pq = (PriorityQueueing) queueing;
					if (pq.getRateUnit() != null) {
						switch (pq.getRateUnit()) {
							case KBPS:
								command = command + pq.getRate();
								break;
							case PERCENT:
								command = command + "percent " + pq.getRate();
								break;
						}
					}
					break;
				case FAIR:
					command = "no fair-queue ";
					break;
				default:
					throw new RuntimeException("unhandled queueing type: " + queueing.getType());
			}
			return "Remove Queueing [" + command + "] command was unsuccessful.";
		}
	}

	/**
	 * Adds policing to the class. The OS type is required because the CLI call takes it.
	 */
	private static final class AddPolicingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Policing policing;
		private final CiscoOsType osType;

		public AddPolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (policing == null) {
				throw new IllegalArgumentException("policing is null");
			}
			if (osType == null) {
				throw new IllegalArgumentException("osType is null");
			}
			this.mapping = mapping;
			this.policing = policing;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.addPolicing(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), policing,
					osType);
		}

		@Override
		public String toString() {
			return "AddPolicingCommand[mapping=" + mapping + ",policing=" + policing + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The message is built without the OS type, so it shows the same policing text
			// whatever the OS type.
			return "Add Policing [" + CliCommands.buildAddPolicingString(mapping.getPolicyName(), mapping.getClassName(),
					policing) + "] command was unsuccessful.";
		}
	}

	/**
	 * Removes policing from the class; all three arguments are required non-null.
	 */
	private static final class RemovePolicingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Policing policing;
		private final CiscoOsType osType;

		public RemovePolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (policing == null) {
				throw new IllegalArgumentException("policing is null");
			}
			if (osType == null) {
				throw new IllegalArgumentException("osType is null");
			}
			this.mapping = mapping;
			this.policing = policing;
			this.osType = osType;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removePolicing(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
					policing, osType);
		}

		@Override
		public String toString() {
			return "RemovePolicingCommand[mapping=" + mapping + ",policing=" + policing + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Policing [" + CliCommands.buildRemovePolicingString(mapping.getPolicyName(), mapping.getClassName(),
					policing) + "] command was unsuccessful.";
		}
	}

	/**
	 * Sets shaping on the class; both arguments are required non-null.
	 */
	private static final class SetShapingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Shaping shaping;

		public SetShapingCommand(Mapping mapping, Shaping shaping) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (shaping == null) {
				throw new IllegalArgumentException("shaping is null");
			}
			this.mapping = mapping;
			this.shaping = shaping;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.setShaping(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), shaping);
		}

		@Override
		public String toString() {
			return "SetShapingCommand[mapping=" + mapping + ",shaping=" + shaping + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The policy-map type is derived from the class name alone. A QUEUING class gives a
			// QUEUING policy type; any other result, including an unrecognised name, falls back to
			// QOS.
			ClassMapType classType = ClassMapType.getClassMapTypeForClass(mapping.getClassName());
			PolicyMapType policyType = PolicyMapType.QOS;
			if (classType == ClassMapType.QUEUING) {
				policyType = PolicyMapType.QUEUING;
			}
			return "Set Shaping [" + CliCommands.buildSetShapingString(mapping.getPolicyName(), mapping.getClassName(),
					shaping, policyType) + "] command was unsuccessful.";
		}
	}

	/**
	 * Removes shaping from the class; both arguments are required non-null.
	 */
	private static final class RemoveShapingCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Shaping shaping;

		public RemoveShapingCommand(Mapping mapping, Shaping shaping) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (shaping == null) {
				throw new IllegalArgumentException("shaping is null");
			}
			this.mapping = mapping;
			this.shaping = shaping;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeShaping(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), shaping);
		}

		@Override
		public String toString() {
			return "RemoveShapingCommand[mapping=" + mapping + ",shaping=" + shaping + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Same derivation as in SetShapingCommand: only a QUEUING class changes the type from
			// QOS.
			ClassMapType classType = ClassMapType.getClassMapTypeForClass(mapping.getClassName());
			PolicyMapType policyType = PolicyMapType.QOS;
			if (classType == ClassMapType.QUEUING) {
				policyType = PolicyMapType.QUEUING;
			}
			return "Remove Shaping [" + CliCommands.buildRemoveShapingString(mapping.getPolicyName(), mapping.getClassName(),
					shaping, policyType) + "] command was unsuccessful.";
		}
	}

	/**
	 * Sets a drop action on the class; both arguments are required non-null.
	 */
	private static final class SetDropCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Drop drop;

		public SetDropCommand(Mapping mapping, Drop drop) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (drop == null) {
				throw new IllegalArgumentException("drop is null");
			}
			this.mapping = mapping;
			this.drop = drop;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.setDrop(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), drop);
		}

		@Override
		public String toString() {
			return "SetDropCommand[mapping=" + mapping + ",drop=" + drop + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The message names both the policy and the class, since it cannot tell which level
			// the drop applied to.
			return "Drop [drop " + mapping.getPolicyName() + " or drop " + mapping.getClassName() +
					"] command was unsuccessful.";
		}
	}

	/**
	 * Removes the drop action from the class; both arguments are required non-null.
	 */
	private static final class RemoveDropCommand implements UpdateCommand {

		private final Mapping mapping;
		private final Drop drop;

		public RemoveDropCommand(Mapping mapping, Drop drop) {
			if (mapping == null) {
				throw new IllegalArgumentException("mapping is null");
			}
			if (drop == null) {
				throw new IllegalArgumentException("drop is null");
			}
			this.mapping = mapping;
			this.drop = drop;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
				CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
			CliCommands.removeDrop(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(), drop);
		}

		@Override
		public String toString() {
			return "RemoveDropCommand[mapping=" + mapping + ",drop=" + drop + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			return "Remove Drop [no drop " + mapping.getPolicyName() + " or no drop " + mapping.getClassName() +
					"] command was unsuccessful.";
		}
	}
}
