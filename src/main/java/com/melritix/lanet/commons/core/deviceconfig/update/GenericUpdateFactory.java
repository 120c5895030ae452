/*
 * Builds deferred device-configuration actions: each make method wraps its arguments in a small
 * private UpdateCommand object and returns it without contacting any device. A caller later runs
 * execute with a CliMessenger and a CliLogger, and the command forwards its stored values plus
 * those two objects to one static CliCommands routine, so all device traffic and its exceptions
 * come from CliCommands. Each command also offers toString, a bracketed field dump for logs, and
 * getPrettyErrorMessage, a readable failure text that either rebuilds the CLI line through a
 * CliCommands build...String helper or assembles it by hand. The factory holds no instance state,
 * and the static logger is its only shared member.
 */
package com.melritix.lanet.commons.core.deviceconfig.update;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every make method is a one-line constructor call, so any argument check a command's constructor
 * performs surfaces as an exception thrown straight out of the make method, before a command
 * object exists. Commands keep their values in fields assigned only in their constructors, so a
 * built command describes the same change each time it is executed or reported.
 */
public class GenericUpdateFactory implements UpdateFactory {

    /**
     * Shared by the nested commands through the enclosing class; the no-argument
     * LogManager.getLogger() names the logger after GenericUpdateFactory, so all output from these
     * commands appears under that one logger name.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Toggles the basic responder setting with two flags that are fixed at construction and
     * forwarded unchanged, both to changeBasicResponder in execute and to
     * buildChangeBasicResponderString in the error text, so the message quotes the CLI that the
     * same flags produce.
     */
    private static final class ChangeIsResponderCommand implements UpdateCommand {
        private final boolean isResponder;
        private final boolean hasMonitor;

        public ChangeIsResponderCommand(boolean isResponder, boolean hasMonitor) {
            this.isResponder = isResponder;
            this.hasMonitor = hasMonitor;

        }

        /**
         * No pre-checks run here; any ConfigureIOException, CliConfigureException, authentication
         * or connection failure raised by changeBasicResponder propagates unchanged to whoever
         * runs the command.
         */
        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.changeBasicResponder(messenger,cliLogger, isResponder, hasMonitor);
        }

        /**
         * hasMonitor is printed under the shorter key monitor, so isResponder=true with
         * hasMonitor=false reads ChangeIsResponderCommand[isResponder=true,monitor=false].
         */
        @Override
        public String toString() {
            return "ChangeIsResponderCommand[isResponder=" + isResponder + ",monitor=" + hasMonitor + "]";
        }

        /**
         * Wraps the generated CLI text in brackets inside a fixed sentence, so the user sees the
         * attempted command line rather than the two raw boolean values.
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Change Is Responder [" + CliCommands.buildChangeBasicResponderString(isResponder, hasMonitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Removes the schedule of one IP SLA operation addressed by a string id; the id and the
     * monitor flag feed both removeIpSlaScheduleEntry and buildRemoveIpSlaScheduleEntryString,
     * which keeps the executed action and the reported one in step.
     */
    private static final class RemoveIpSlaScheduleCommand implements UpdateCommand {
        private final String id;
        private final boolean monitor;
        /**
         * No argument checks run here, so the id reaches CliCommands exactly as supplied, a null
         * id included.
         */
        public RemoveIpSlaScheduleCommand(String id, boolean monitor) {
            this.id = id;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIpSlaScheduleEntry(messenger,cliLogger, id, monitor);
        }

        /**
         * For id "12" and monitor false this yields
         * RemoveIpSlaScheduleCommand[id=12,monitor=false].
         */
        @Override
        public String toString() {
            return "RemoveIpSlaScheduleCommand[id=" + id + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove IP SLA Schedule [" + CliCommands.buildRemoveIpSlaScheduleEntryString(id, monitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Creates one IP SLA operation from an IpSla entity; unlike most commands in this class, its
     * error text does not rebuild a CLI line but lists the entity's own toString together with the
     * monitor flag.
     */
    private static final class AddIpSlaCommand implements UpdateCommand {

        private final IpSla ipSla;

        /**
         * Forwarded as the last argument of createIpSla and echoed in both text methods; the
         * command itself never branches on it.
         */
        private final boolean monitor;

        public AddIpSlaCommand(IpSla ipSla, boolean monitor) {
            this.ipSla = ipSla;
            this.monitor = monitor;
        }

        /**
         * The messenger parameter is named manager here; it is still passed through as the first
         * argument, as in every other command.
         */
        @Override
        public void execute(CliMessenger manager,CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.createIpSla(manager,cliLogger, ipSla, monitor);
        }

        @Override
        public String toString() {
            return "AddIpSlaCommand[ipSla=" + ipSla + ",monitor=" + monitor + "]";
        }

        /**
         * The IpSla value is concatenated directly, so a null ipSla prints as the text null
         * instead of failing, since Java string concatenation renders null that way.
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Add IP SLA commands were unsuccessful parameters (ipSla=" + ipSla + ",monitor=" + monitor + ").";
        }


    }

    /**
     * Deletes one IP SLA operation by its string id; its error text is produced by
     * IpSlaCommandUtils.makeRemoveIpSlaCommand rather than by a CliCommands builder.
     */
    private static final class RemoveIpSlaCommand implements UpdateCommand {

        private final String id;
        private final boolean monitor;

        public RemoveIpSlaCommand(String id, boolean monitor) {
            this.id = id;
            this.monitor = monitor;
        }

        public void execute(CliMessenger manager,CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIpSla(manager, cliLogger, id, monitor);
        }

        @Override
        public String toString() {
            return "RemoveIpSlaCommand[id=" + id + ",monitor=" + this.monitor +  "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove IP SLA[" + IpSlaCommandUtils.makeRemoveIpSlaCommand(id, monitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Creates a complete policy-map on the device from a single Policy entity through
     * addNewPolicyMap.
     */
    private static final class AddPolicyCommand implements UpdateCommand {
        private final Policy policy;

        public AddPolicyCommand(Policy policy) {
            // Rejecting null here means makeAddPolicyCommand throws IllegalArgumentException at
            // build time, so execute never hands a null Policy to addNewPolicyMap.
            if (policy == null) {
                throw new IllegalArgumentException("policy is null");
            }

            this.policy = policy;
        }

        @Override
        public void execute(CliMessenger manager,CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNewPolicyMap(manager,cliLogger, policy);
        }

        @Override
        public String toString() {
            return "AddPolicyCommand[policy=" + policy + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Prints the Policy through its toString after the policy-map keyword, whereas
            // RemovePolicyCommand uses getName for the same spot.
            return "Add Policy [policy-map " + policy + "] command was unsuccessful.";
        }
    }

    /**
     * The built command rejects a null name, protocol or settings, and any ipProtocol other than
     * the exact lowercase strings tcp or udp, so passing TCP throws IllegalArgumentException right
     * here.
     */
    @Override
    public UpdateCommand makeAddUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
        return new AddUserDefinedNbarProtocolCommand(protocolName, ipProtocol, settings);
    }

    /**
     * Same argument rules as the add variant: all three values non-null and ipProtocol exactly tcp
     * or udp.
     */
    @Override
    public UpdateCommand makeRemoveUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
        return new RemoveUserDefinedNbarProtocolCommand(protocolName, ipProtocol, settings);
    }

    /**
     * Besides the tcp/udp rule, ports must be non-null and non-empty; the list reference is stored
     * as passed, without a copy.
     */
    @Override
    public UpdateCommand makeSetNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
        return new SetNbarProtocolMappingCommand(protocolName, ipProtocol, ports);
    }

    /**
     * Both flags are accepted as they are; no combination of the two is rejected.
     */
    @Override
    public UpdateCommand makeChangeIsResponderCommand(boolean isResponder, boolean hasMonitor) {
        return new ChangeIsResponderCommand(isResponder, hasMonitor);
    }

    /**
     * Enforces the same rules as the set-mapping command, including the non-empty port list.
     */
    @Override
    public UpdateCommand makeRemoveNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
        return new RemoveNbarProtocolMappingCommand(protocolName, ipProtocol, ports);
    }

    /**
     * Neither the schedule entity nor the flag is checked before the command is built.
     */
    @Override
    public UpdateCommand makeAddIpSlaScheduleCommand(IpSlaScheduleEntity ipSlaScheduleEntity, boolean hasMonitor) {
        return new AddIpSlaScheduleCommand(ipSlaScheduleEntity, hasMonitor);
    }

    /**
     * The id is not checked here, so a null id is carried until execute hands it to CliCommands.
     */
    @Override
    public UpdateCommand makeRemoveIpSlaScheduleCommand(String id, boolean hasMonitor) {
        return new RemoveIpSlaScheduleCommand(id, hasMonitor);
    }

    /**
     * The entity is stored without a null check, and the flag is forwarded as it is.
     */
    @Override
    public UpdateCommand makeAddIpSlaCommand(IpSla ipSla, boolean hasMonitor) {
        return new AddIpSlaCommand(ipSla, hasMonitor);
    }

    /**
     * Despite the parameter name ipSla, the argument is a group schedule; it is stored unchecked
     * together with the flag.
     */
    @Override
    public UpdateCommand makeAddIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSla, boolean hasMonitor) {
        return new AddIpSlaGroupScheduleCommand(ipSla, hasMonitor);
    }

    /**
     * Takes the whole group schedule entity rather than an id, unlike the removal of a single
     * schedule entry.
     */
    @Override
    public UpdateCommand makeRemoveIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroupSchedule, boolean hasMonitor) {
        return new RemoveIpSlaGroupScheduleCommand(ipSlaGroupSchedule, hasMonitor);
    }

    /**
     * Removal is by id string, matching the single-schedule removal rather than the entity-based
     * add.
     */
    @Override
    public UpdateCommand makeRemoveIpSlaCommand(String id, boolean hasMonitor) {
        return new RemoveIpSlaCommand(id, hasMonitor);
    }

    /**
     * The constructor passes the definition to ValidationUtils.checkNull before storing it.
     */
    @Override
    public UpdateCommand makeAddOrReplaceTimeRangeCommand(TimeRangeDefinition timeRangeDefinition) {

        return new AddOrReplaceTimeRangeCommand(timeRangeDefinition);
    }

    /**
     * The built command rejects a null ACL or a null list and converts the list with
     * CollectionUtils.toImmutableList; an empty list is accepted.
     */
    @Override
    public UpdateCommand makeAddAclCommand(Acl acl, List<AclCommand> aclCommands) {
        return new AddAclCommand(acl,aclCommands);
    }

    /**
     * Both arguments go through ValidationUtils.checkNull in the constructor before they are
     * stored.
     */
    @Override
    public UpdateCommand makeAddNumberedAclCommand(Acl acl, AclCommand aclCommand) {
        return new AddNumberedAclCommand(acl, aclCommand);
    }

    /**
     * ACL, entry and name all go through ValidationUtils.checkNull; the name is kept in a field
     * called id.
     */
    @Override
    public UpdateCommand makeAddNamedExtendedAclCommand(Acl acl, AclCommand aclCommand, String name) {
        return new AddNamedExtendedAclCommand(acl,aclCommand,name);
    }

    /**
     * Same checks as the named extended variant; only the CliCommands routine called at execute
     * time differs.
     */
    @Override
    public UpdateCommand makeAddNamedStandardAclCommand(Acl acl, AclCommand aclCommand, String name) {
        return new AddNamedStandardAclCommand(acl, aclCommand, name);
    }

    /**
     * Same null rules and immutable-list conversion as makeAddAclCommand.
     */
    @Override
    public UpdateCommand makeRemoveAclCommand(Acl acl, List<AclCommand> aclCommands) {
        return new RemoveAclCommand(acl, aclCommands);
    }

    /**
     * One command type covers both directions: true makes execute call setQosPreClassify, false
     * makes it call removeQosPreClassify.
     */
    @Override
    public UpdateCommand makeSetPreclassifyCommand(String interfaceName, boolean preclassify) {
        return new SetPreclassifyCommand(interfaceName, preclassify);
    }

    /**
     * Interface name and PppMultilink must both be non-null, or IllegalArgumentException is thrown
     * here.
     */
    @Override
    public UpdateCommand makeSetPppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
        return new SetPppMultilinkCommand(interfaceName, pppMultilink);
    }

    /**
     * Same null rules as the set variant; the PppMultilink is forwarded to removeLinkFragmentation
     * while the error text does not read its contents.
     */
    @Override
    public UpdateCommand makeRemovePppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
        return new RemovePppMultilinkCommand(interfaceName, pppMultilink);
    }

    /**
     * Null policies are rejected by the constructor with IllegalArgumentException.
     */
    @Override
    public UpdateCommand makeAddPolicyCommand(Policy policy) {
        return new AddPolicyCommand(policy);
    }

    /**
     * Unlike adding, removal needs the OS type; both arguments go through
     * ValidationUtils.checkNull.
     */
    @Override
    public UpdateCommand makeRemovePolicyCommand(Policy policy, CiscoOsType osType) {
        return new RemovePolicyCommand(policy, osType);
    }

    /**
     * Both the old and the new name must be non-null.
     */
    @Override
    public UpdateCommand makeRenamePolicyCommand(String oldName, String newName) {
        return new RenamePolicyCommand(oldName, newName);
    }

    /**
     * Both the policy name and the description must be non-null; an empty description passes the
     * check.
     */
    @Override
    public UpdateCommand makeSetPolicyDescriptionCommand(String policyName, String description) {
        return new SetPolicyDescriptionCommand(policyName, description);
    }

    /**
     * The entity type is spelled out in full because a plain Class would resolve to
     * java.lang.Class, which every Java source imports implicitly.
     */
    @Override
    public UpdateCommand makeAddClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        return new AddClassCommand(clazz);
    }

    /**
     * The class entity and the OS type must both be non-null.
     */
    @Override
    public UpdateCommand makeRemoveClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, CiscoOsType osType) {
        return new RemoveClassCommand(clazz, osType);
    }

    /**
     * Null checks mirror makeRenamePolicyCommand, for the two class names.
     */
    @Override
    public UpdateCommand makeRenameClassCommand(String oldName, String newName) {
        return new RenameClassCommand(oldName, newName);
    }

    /**
     * Null checks mirror makeSetPolicyDescriptionCommand, for the class name and the description.
     */
    @Override
    public UpdateCommand makeSetClassDescriptionCommand(String className, String description) {
        return new SetClassDescriptionCommand(className, description);
    }

    /**
     * The class entity and the new MatchInfo must both be non-null.
     */
    @Override
    public UpdateCommand makeSetClassMatchOperatorCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchInfo matchOperator) {
        return new SetClassMatchOperatorCommand(clazz, matchOperator);
    }

    /**
     * Class and match statement must both be non-null.
     */
    @Override
    public UpdateCommand makeAddMatchStatementCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchStatement matchStatement) {
        return new AddMatchStatementCommand(clazz, matchStatement);
    }

    /**
     * Same null rules as adding a match statement.
     */
    @Override
    public UpdateCommand makeRemoveMatchStatementCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchStatement matchStatement) {
        return new RemoveMatchStatementCommand(clazz, matchStatement);
    }

    /**
     * The policy-map type is required only for nesting; makeRemoveNestingCommand takes none.
     */
    @Override
    public UpdateCommand makeAddNestingCommand(Nesting nesting, PolicyMapType policyType) {
        return new AddNestingCommand(nesting, policyType);
    }

    /**
     * Only the Nesting itself is needed; it supplies parent, class and child names at execute
     * time.
     */
    @Override
    public UpdateCommand makeRemoveNestingCommand(Nesting nesting) {
        return new RemoveNestingCommand(nesting);
    }

    /**
     * The built command unpacks the ServiceAcl into port name, ACL id and direction only when it
     * runs.
     */
    @Override
    public UpdateCommand makeAddServiceAclCommand(ServiceAcl serviceAcl) {
        return new AddServiceAclCommand(serviceAcl);
    }

    /**
     * Mirror of makeAddServiceAclCommand with the same unpacking at execute time.
     */
    @Override
    public UpdateCommand makeRemoveServiceAclCommand(ServiceAcl serviceAcl) {
        return new RemoveServiceAclCommand(serviceAcl);
    }

    /**
     * All three arguments must be non-null, although the policy-map and OS types reach CliCommands
     * only for interface-type service policies.
     */
    @Override
    public UpdateCommand makeAddServicePolicyCommand(ServicePolicy servicePolicy, PolicyMapType policyType, CiscoOsType osType) {
        return new AddServicePolicyCommand(servicePolicy, policyType, osType);
    }

    /**
     * Same rules as the add variant; its DMVPN, frame-relay and VLAN-range branches likewise leave
     * the two type arguments unused.
     */
    @Override
    public UpdateCommand makeRemoveServicePolicyCommand(ServicePolicy servicePolicy, PolicyMapType policyType, CiscoOsType osType) {
        return new RemoveServicePolicyCommand(servicePolicy, policyType, osType);
    }

    /**
     * Adding a mapping uses the whole Policy and only the class name from the Mapping.
     */
    @Override
    public UpdateCommand makeAddMappingCommand(Mapping mapping, Policy policy) {
        return new AddMappingCommand(mapping, policy);
    }

    /**
     * Removal reads policy and class names from the Mapping and only the type from the Policy, and
     * it also needs the OS type.
     */
    @Override
    public UpdateCommand makeRemoveMappingCommand(Mapping mapping, Policy policy, CiscoOsType osType) {
        return new RemoveMappingCommand(mapping, policy, osType);
    }

    /**
     * Marking commands address their target purely by the mapping's policy and class names.
     */
    @Override
    public UpdateCommand makeAddMarkingCommand(Mapping mapping, Marking marking) {
        return new AddMarkingCommand(mapping, marking);
    }

    /**
     * Same addressing as the add variant; mapping and marking must both be non-null.
     */
    @Override
    public UpdateCommand makeRemoveMarkingCommand(Mapping mapping, Marking marking) {
        return new RemoveMarkingCommand(mapping, marking);
    }

    /**
     * The built command compares equal to another one whose mapping and queueing are both equal.
     */
    @Override
    public UpdateCommand makeAddQueueingCommand(Mapping mapping, Queueing queueing) {
        return new AddQueueingCommand(mapping, queueing);
    }

    /**
     * Equality rules match the add variant, but an add and a remove never equal each other because
     * each equals method tests for its own class.
     */
    @Override
    public UpdateCommand makeRemoveQueueingCommand(Mapping mapping, Queueing queueing) {
        return new RemoveQueueingCommand(mapping, queueing);
    }

    /**
     * The OS type is used at execute time only; the error text is built without it.
     */
    @Override
    public UpdateCommand makeAddPolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
        return new AddPolicingCommand(mapping, policing, osType);
    }

    /**
     * Same rules and OS-type use as the add variant.
     */
    @Override
    public UpdateCommand makeRemovePolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
        return new RemovePolicingCommand(mapping, policing, osType);
    }

    /**
     * The error text of this command derives a policy-map type from the class name; execute passes
     * none.
     */
    @Override
    public UpdateCommand makeSetShapingCommand(Mapping mapping, Shaping shaping) {
        return new SetShapingCommand(mapping, shaping);
    }

    /**
     * Same policy-map type derivation as the set variant.
     */
    @Override
    public UpdateCommand makeRemoveShapingCommand(Mapping mapping, Shaping shaping) {
        return new RemoveShapingCommand(mapping, shaping);
    }

    /**
     * Only the interface name is null-checked; the bandwidth int is stored as given, zero or
     * negative values included.
     */
    @Override
    public UpdateCommand makeSetMaxReservedBandwidthCommand(String interfaceName, int bandwidth) {
        return new SetMaxReservedBandwidthCommand(interfaceName, bandwidth);
    }

    /**
     * Mapping and Drop must be non-null, though only the mapping's names appear in the error text.
     */
    @Override
    public UpdateCommand makeSetDropCommand(Mapping mapping, Drop drop) {
        return new SetDropCommand(mapping, drop);
    }

    /**
     * Same rules as makeSetDropCommand.
     */
    @Override
    public UpdateCommand makeRemoveDropCommand(Mapping mapping, Drop drop) {
        return new RemoveDropCommand(mapping, drop);
    }

    /**
     * Both arguments must be non-null; the error text comes from a CliCommands builder fed with
     * the same values.
     */
    @Override
    public UpdateCommand makeSetCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
        return new SetCompressionHeaderIpCommand(mapping, compressionHeaderIp);
    }

    @Override
    public UpdateCommand makeRemoveCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
        return new RemoveCompressionHeaderIpCommand(mapping, compressionHeaderIp);
    }

    /**
     * The RandomDetect type later selects the CLI keyword quoted in the error text.
     */
    @Override
    public UpdateCommand makeSetRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
        return new SetRandomDetectCommand(mapping, randomDetect);
    }

    @Override
    public UpdateCommand makeRemoveRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
        return new RemoveRandomDetectCommand(mapping, randomDetect);
    }

    /**
     * No null check: the interface name goes straight to enableNbar at execute time.
     */
    @Override
    public UpdateCommand makeAddNbarInterfaceCommand(String interfaceName) {
        return new AddNbarInterfaceCommand(interfaceName);
    }

    /**
     * Likewise unchecked; execute calls disableNbar with the stored name.
     */
    @Override
    public UpdateCommand makeRemoveNbarInterfaceCommand(String interfaceName) {
        return new RemoveNbarInterfaceCommand(interfaceName);
    }

    /**
     * Neither the address nor the port is checked; the port int is forwarded and quoted verbatim.
     */
    @Override
    public UpdateCommand makeAddNetFlowExportDestinationCommand(Ipv4Address address, int port) {
        return new AddNetFlowExportDestinationCommand(address, port);
    }

    /**
     * Same unchecked arguments as the add variant.
     */
    @Override
    public UpdateCommand makeRemoveNetFlowExportDestinationCommand(Ipv4Address address, int port) {
        return new RemoveNetFlowExportDestinationCommand(address, port);
    }

    /**
     * These interface-level NetFlow and route-cache commands each store the name unchecked and
     * differ only in the CliCommands routine they call and the CLI quoted in their message.
     */
    @Override
    public UpdateCommand makeAddNetFlowEgressInterfaceCommand(String interfaceName) {
        return new AddNetFlowEgressInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeAddNetFlowIngressInterfaceCommand(String interfaceName) {
        return new AddNetFlowIngressInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeAddRouteCacheFlowInterfaceCommand(String interfaceName) {
        return new AddRouteCacheFlowInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeRemoveNetFlowEgressInterfaceCommand(String interfaceName) {
        return new RemoveNetFlowEgressInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeRemoveNetFlowIngressInterfaceCommand(String interfaceName) {
        return new RemoveNetFlowIngressInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeRemoveRouteCacheFlowInterfacceCommand(String interfaceName) {
        return new RemoveRouteCacheFlowInterfaceCommand(interfaceName);
    }

    /**
     * The route-map entry must be non-null.
     */
    @Override
    public UpdateCommand makeAddRouteMapEntryCommand(RouteMapEntry entry) {
        return new AddRouteMapEntryCommand(entry);
    }

    /**
     * The version int is stored unchecked and quoted after ip flow-export version in the error
     * text.
     */
    @Override
    public UpdateCommand makeChangeNetFlowExportVersionCommand(int netFlowExportVersion) {
        return new ChangeNetFlowExportVersionCommand(netFlowExportVersion);
    }

    /**
     * The initiator is stored unchecked; its IP address is formatted only when an error message is
     * built.
     */
    @Override
    public UpdateCommand makeAddMediatraceInitiatorCommand(MediatraceInitiator mediatraceInitiator) {
        return new AddMediatraceInitiatorCommand(mediatraceInitiator);
    }

    /**
     * The responder command carries no arguments at all.
     */
    @Override
    public UpdateCommand makeAddMediatraceResponderCommand() {
        return new AddMediatraceResponderCommand();
    }

    /**
     * The entry must be non-null.
     */
    @Override
    public UpdateCommand makeRemoveRouteMapEntryCommand(RouteMapEntry entry) {
        return new RemoveRouteMapEntryCommand(entry);
    }

    /**
     * Name and match must be non-null; the sequence int is unchecked.
     */
    @Override
    public UpdateCommand makeAddRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
        return new AddRouteMapMatchCommand(name, sequence, match);
    }

    @Override
    public UpdateCommand makeRemoveRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
        return new RemoveRouteMapMatchCommand(name, sequence, match);
    }

    /**
     * Name and set must be non-null; the sequence int is unchecked.
     */
    @Override
    public UpdateCommand makeAddRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
        return new AddRouteMapSetCommand(name, sequence, set);
    }

    @Override
    public UpdateCommand makeRemoveRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
        return new RemoveRouteMapSetCommand(name, sequence, set);
    }


    /**
     * Turns flow top-talkers off with no arguments; its error text is a constant quoting the no ip
     * flow-top-talkers line.
     */
    private static final class DisableFlowTopTalkersCommand implements UpdateCommand {

        public DisableFlowTopTalkersCommand() {
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.disableFlowTopTalkers(manager, cliLogger);
        }

        @Override
        public String toString() {
            return "disableFlowTopTalkersCommand[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Disable Flow TopTalkers [no ip flow-top-talkers] command was unsuccessful.";
        }
    }

    /**
     * Adds one match criterion to the flow top-talkers setup; the criterion is required and is
     * also handed to buildAddFlowTopTalkersMatchString for the error text.
     */
    private static final class AddFlowTopTalkersMatchCommand implements UpdateCommand {

        private final FlowTopTalkersMatch match;

        public AddFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
            // A null match throws here, so neither execute nor the string builder ever receives
            // null.
            if (match == null) {
                throw new IllegalArgumentException("flow-top-talkers match is null");
            }
            this.match = match;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addFlowTopTalkersMatch(manager, cliLogger, match);
        }

        @Override
        public String toString() {
            return "AddFlowTopTalkersMatchCommand[match=" + match + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add Flow TopTalkers Match [" + CliCommands.buildAddFlowTopTalkersMatchString(match) + "] command was unsuccessful.";
        }
    }

    /**
     * Removal counterpart with the same null rule; its error text comes from
     * buildRemoveFlowTopTalkersMatchString.
     */
    private static final class RemoveFlowTopTalkersMatchCommand implements UpdateCommand {

        private final FlowTopTalkersMatch match;

        public RemoveFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
            if (match == null) {
                throw new IllegalArgumentException("flow-top-talkers match is null");
            }
            this.match = match;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowTopTalkersMatch(manager, cliLogger, match);
        }

        @Override
        public String toString() {
            return "RemoveFlowTopTalkersMatchCommand[match=" + match + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Flow TopTalkers Match [" + CliCommands.buildRemoveFlowTopTalkersMatchString(match) + "] command was unsuccessful.";
        }
    }

    /**
     * Uses the presence of a Cef entity as a switch: null leads to disableCef, any non-null value
     * to enableCef; the entity's contents are read only by toString.
     */
    private static final class ChangeCefCommand implements UpdateCommand {

        private final Cef cef;

        public ChangeCefCommand(Cef cef) {
            this.cef = cef;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // The branch runs at execute time, so a null passed to makeChangeCefCommand is valid
            // input rather than an error.
            if (cef == null) {
                CliCommands.disableCef(manager, cliLogger);
            } else {
                CliCommands.enableCef(manager, cliLogger);
            }
        }

        @Override
        public String toString() {
            return "ChangeCefCommand[Cef=" + cef + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Mirrors the execute branch so the message matches what was attempted: null gives [no
            // ip cef], non-null gives [ip cef].
            String command = cef == null ? "no ip cef" : "ip cef";
            return "Change Cef [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sends the MLS NetFlow setup with no arguments; the error text is fixed.
     */
    private static final class AddNetFlowMlsCommands implements UpdateCommand {

        public AddNetFlowMlsCommands() {
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowMlsCommands(manager, cliLogger);
        }

        @Override
        public String toString() {
            return "AddNetFlowMlsCommands[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add NetFlow MLS [mls netflow] commands was unsuccessful.";
        }
    }

    /**
     * Sets the NetFlow export source interface; the name is stored unchecked.
     */
    private static final class AddNetFlowExportSourceCommand implements UpdateCommand {

        private final String interfaceName;

        public AddNetFlowExportSourceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowExportSource(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "AddNetFlowExportSourceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Quotes the line by hand, e.g. Loopback0 gives [ip flow-export source Loopback0].
            return "Add NetFlow Export Source [ip flow-export source " + interfaceName + "] command was unsuccessful.";
        }
    }

    /**
     * Both names must be non-null; an interface name of local switches the quoted error line to
     * the ip local policy form.
     */
    @Override
    public UpdateCommand makeAddRouteMapInstanceCommand(String interfaceName, String routeMapName) {
        return new AddRouteMapInstanceCommand(interfaceName, routeMapName);
    }

    /**
     * Only the name is checked; sequence and permit flag are forwarded unchanged.
     */
    @Override
    public UpdateCommand makeSetRouteMapEntryPermitCommand(String name, int sequence, boolean isPermit) {
        return new SetRouteMapEntryPermitCommand(name, sequence, isPermit);
    }

    /**
     * Same checks and local-interface handling as the add variant.
     */
    @Override
    public UpdateCommand makeRemoveRouteMapInstanceCommand(String interfaceName, String routeMapName) {
        return new RemoveRouteMapInstanceCommand(interfaceName, routeMapName);
    }

    /**
     * A null IpFlowTopTalkers is accepted and selects the argument-less setFlowTopTalkers overload
     * at execute time.
     */
    @Override
    public UpdateCommand makeSetFlowTopTalkersCommand(IpFlowTopTalkers ipFlowTopTalkers) {
        return new SetFlowTopTalkersCommand(ipFlowTopTalkers);
    }

    @Override
    public UpdateCommand makeDisableFlowTopTalkersCommand() {
        return new DisableFlowTopTalkersCommand();
    }

    /**
     * The match must be non-null.
     */
    @Override
    public UpdateCommand makeAddFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
        return new AddFlowTopTalkersMatchCommand(match);
    }

    @Override
    public UpdateCommand makeRemoveFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
        return new RemoveFlowTopTalkersMatchCommand(match);
    }

    /**
     * null is meaningful here: the resulting command calls disableCef.
     */
    @Override
    public UpdateCommand makeChangeCefCommand(Cef cef) {
        return new ChangeCefCommand(cef);
    }

    /**
     * A null value yields a command whose execute sends nothing; a non-null one calls
     * enableSnmpServerIfIndexPersistence.
     */
    @Override
    public UpdateCommand makeChangeSnmpServerIfIndexCommand(SnmpServerIfIndex snmpServerIfIndex) {
        return new ChangeSnmpServerIfIndexCommand(snmpServerIfIndex);
    }

    @Override
    public UpdateCommand makeAddNetFlowExportSource(String interfaceName) {
        return new AddNetFlowExportSourceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeAddNetFlowMlsCommand() {
        return new AddNetFlowMlsCommands();
    }

    /**
     * The version int is stored unchecked and quoted in the error text.
     */
    @Override
    public UpdateCommand makeAddMlsNdeSenderVersionCommands(int version) {
        return new AddMlsNdeSenderVersionCommands(version);
    }

    /**
     * Unchecked int, quoted after mls aging long in the error text.
     */
    @Override
    public UpdateCommand makeAddMlsAgingLongCommands(int agingLong) {
        return new AddMlsAgingLongCommands(agingLong);
    }

    /**
     * Unchecked int, quoted after mls aging normal in the error text.
     */
    @Override
    public UpdateCommand makeAddMlsAgingNormalCommands(int agingNormal) {
        return new AddMlsAgingNormalCommands(agingNormal);
    }

    @Override
    public UpdateCommand makeAddMlsFlowIpInterfaceFullCommands() {
        return new AddMlsFlowIpInterfaceFullCommands();
    }

    @Override
    public UpdateCommand makeAddMlsNdeInterfaceCommands() {
        return new AddMlsNdeInterfaceCommands();
    }

    /**
     * The active timeout int is stored unchecked and quoted after ip flow-cache timeout active.
     */
    @Override
    public UpdateCommand makeAddFlowCacheTimeoutActive(int active) {
        return new AddFlowCacheTimeoutActiveCommand(active);
    }

    /**
     * The inactive timeout int is stored unchecked and quoted after ip flow-cache timeout
     * inactive.
     */
    @Override
    public UpdateCommand makeAddFlowCacheTimeoutInactive(int inactive) {
        return new AddFlowCacheTimeoutInactiveCommand(inactive);
    }

    /**
     * Defines a user-defined NBAR protocol from a name, a transport keyword and port settings; the
     * constructor rejects bad input, so execute and the string builder only ever see checked
     * values.
     */
    private static final class AddUserDefinedNbarProtocolCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final NbarProtocolEntry settings;

        public AddUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
            // The null checks come first so the tcp/udp comparison below never calls equals on a
            // null reference.
            if (protocolName == null) {
                throw new IllegalArgumentException("protocolName is null");
            }

            if (ipProtocol == null) {
                throw new IllegalArgumentException("ipProtocol is null");
            }

            if (settings == null) {
                throw new IllegalArgumentException("settings is null");
            }

            // Exact, case-sensitive match: udp passes, while UDP, Tcp or tcp with a trailing space
            // all throw.
            if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
                throw new IllegalArgumentException("ipProtocol must be 'tcp' or 'udp'");
            }
            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            this.settings = settings;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addUserDefinedNbarProtocol(manager, cliLogger, protocolName, ipProtocol, settings);
        }

        @Override
        public String toString() {
            return "AddUserDefinedNbarProtocolCommand[protocolName=" + protocolName + ",ipProtocol=" + ipProtocol + ",settings=" + settings + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Quotes the CLI produced by buildAddUserDefinedNbarProtocolString for the same three
            // values that execute sends.
            return "Add user defined NBar Protocol [" + CliCommands.buildAddUserDefinedNbarProtocolString(protocolName, ipProtocol, settings) + "] command was unsuccessful.";
        }
    }

    /**
     * Removal counterpart with identical constructor rules, so a remove built from the same values
     * as an earlier add passes the same checks.
     */
    private static final class RemoveUserDefinedNbarProtocolCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final NbarProtocolEntry settings;

        public RemoveUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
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
                throw new IllegalArgumentException("ipProtocol must be 'tcp' or 'udp'");
            }
            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            this.settings = settings;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeUserDefinedNbarProtocol(manager, cliLogger, protocolName, ipProtocol, settings);
        }

        @Override
        public String toString() {
            return "RemoveUserDefinedNbarProtocolCommand[protocolName=" + protocolName + ",ipProtocol=" + ipProtocol + ",settings=" + settings + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove user defined NBar Protocol [" + CliCommands.buildRemoveUserDefinedNbarProtocolString(protocolName, ipProtocol, settings) + "] command was unsuccessful.";
        }
    }

    /**
     * Maps a protocol name to a list of ports for one transport; the list must hold at least one
     * port.
     */
    private static final class SetNbarProtocolMappingCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final List<Integer> ports;

        public SetNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
            if (protocolName == null) {
                throw new IllegalArgumentException("protocolName is null");
            }

            if (ipProtocol == null) {
                throw new IllegalArgumentException("ipProtocol is null");
            }

            if (ports == null) {
                throw new IllegalArgumentException("ports is null");
            }

            // Runs after the null checks, so ipProtocol is non-null here, and the emptiness test
            // below relies on the earlier ports null check.
            if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
                throw new IllegalArgumentException("ipProtocol must be 'tcp' or 'udp'");
            }

            // An empty list throws with ports is empty, while a single port such as [8080] is
            // enough to pass.
            if (ports.isEmpty()) {
                throw new IllegalArgumentException("ports is empty");
            }

            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            // The caller's list is kept by reference, so execute sends whatever that list holds
            // when the command runs.
            this.ports = ports;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.setNbarProtocolMapping(manager, cliLogger, protocolName, ipProtocol, ports);
        }

        @Override
        public String toString() {
            // The ports appear in the list's toString form, e.g. an ArrayList of 80 and 8080
            // prints as ports=[80, 8080].
            return "SetNbarProtocolMappingCommand[protocolName=" + protocolName + ",ipProtocol=" + ipProtocol + ",ports=" + ports + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Set NBar Protocol Mapping [" + CliCommands.buildSetNbarProtocolMappingString(protocolName, ipProtocol, ports) + "] command was unsuccessful.";
        }
    }

    /**
     * Removal counterpart with the same checks; the list is again stored by reference.
     */
    private static final class RemoveNbarProtocolMappingCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final List<Integer> ports;

        public RemoveNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
            if (protocolName == null) {
                throw new IllegalArgumentException("protocolName is null");
            }

            if (ipProtocol == null) {
                throw new IllegalArgumentException("ipProtocol is null");
            }

            if (ports == null) {
                throw new IllegalArgumentException("ports is null");
            }

            if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
                throw new IllegalArgumentException("ipProtocol must be 'tcp' or 'udp'");
            }

            if (ports.isEmpty()) {
                throw new IllegalArgumentException("ports is empty");
            }

            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            this.ports = ports;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeNbarProtocolMapping(manager, cliLogger, protocolName, ipProtocol, ports);
        }

        @Override
        public String toString() {
            return "RemoveNbarProtocolMappingCommand[protocolName=" + protocolName + ",ipProtocol=" + ipProtocol + ",ports=" + ports + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove NBar Protocol Mapping Command [" + CliCommands.buildRemoveNbarProtocolMappingString(protocolName, ipProtocol, ports) + "] command was unsuccessful.";
        }
    }

    /**
     * Adds one IP SLA schedule entry; the entity and flag are unchecked and shared by execute and
     * the error text builder.
     */
    private static final class AddIpSlaScheduleCommand implements UpdateCommand {

        private final IpSlaScheduleEntity ipSlaScheduleEntity;
        private final boolean monitor;

        public AddIpSlaScheduleCommand(IpSlaScheduleEntity ipSlaScheduleEntity, boolean monitor) {
            this.ipSlaScheduleEntity = ipSlaScheduleEntity;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addIpSlaScheduleEntry(messenger, cliLogger, ipSlaScheduleEntity, monitor);
        }

        @Override
        public String toString() {
            return "AddIpSlaScheduleCommand[ipSlaScheduleEntity=" + ipSlaScheduleEntity + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add IP SLA Schedule [" + CliCommands.buildAddIpSlaScheduleEntryString(ipSlaScheduleEntity, monitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Schedules a group of IP SLA operations from one IpSlaGroupSchedule; the error text lists the
     * raw entity rather than rebuilt CLI.
     */
    private static final class AddIpSlaGroupScheduleCommand implements UpdateCommand {

        private final IpSlaGroupSchedule ipSlaGroup;
        private final boolean monitor;

        public AddIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroup, boolean monitor) {
            this.ipSlaGroup = ipSlaGroup;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.createIpSlaGroupSchedule(manager, cliLogger, ipSlaGroup, monitor);
        }

        @Override
        public String toString() {
            return "AddIpSlaGroupCommand[ipSlaGroup=" + ipSlaGroup + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add IP SLA Group commands were unsuccessful parameters (ipSlaGroup=" + ipSlaGroup +",monitor=" + monitor + ").";
        }
    }

    /**
     * Removal takes the whole group schedule entity, not an id, and like the add variant reports
     * raw parameters.
     */
    private static final class RemoveIpSlaGroupScheduleCommand implements UpdateCommand {

        private final IpSlaGroupSchedule ipSlaGroupSchedule;
        private final boolean monitor;

        public RemoveIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroupSchedule, boolean monitor) {
            this.ipSlaGroupSchedule = ipSlaGroupSchedule;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIpSlaGroupSchedule(manager, cliLogger, ipSlaGroupSchedule, monitor);
        }

        @Override
        public String toString() {
            return "RemoveIpSlaGroupCommand[ipSlaGroup=" + ipSlaGroupSchedule + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove IP SLA Group Schedule commands were unsuccessful parameters (ipSlaGroupSchedule=" + ipSlaGroupSchedule +",monitor=" + monitor + ").";
        }
    }

	/**
	 * Adds or replaces one named time-range built from a TimeRangeDefinition; its text methods
	 * read the definition's name and raw statements directly.
	 */
	private static final class AddOrReplaceTimeRangeCommand implements UpdateCommand {
		private final TimeRangeDefinition timeRangeDefinition;

		/**
		 * Package-private rather than public, but the nested class is private, so only
		 * GenericUpdateFactory can construct it either way.
		 */
		AddOrReplaceTimeRangeCommand(TimeRangeDefinition timeRangeDefinition) {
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
			// Builds the label piece by piece so optional sections appear only when present, e.g.
			// name WORK with one periodic raw statement weekdays 8:00 to 17:00 and no absolute
			// statement gives AddTimeRangeDefinition[name=WORK, periodicStatements=weekdays 8:00
			// to 17:00].
			StringBuilder toString = new StringBuilder();

			toString.append("AddTimeRangeDefinition[name=");
			toString.append(timeRangeDefinition.getName());

			// An empty periodic list drops the whole section instead of printing an empty one.
			if (!timeRangeDefinition.getPeriodicTimeStatements().isEmpty()) {
				toString.append(", periodicStatements=");
				// Raw statements are joined by a comma with no space, so two statements A and B
				// print as A,B.
				toString.append(timeRangeDefinition.getPeriodicTimeStatements().stream()
				        .map(PeriodicTimeStatement::getRawStatement).collect(Collectors.joining(",")));
			}

			// The absolute statement is optional; a null one is left out instead of being printed
			// as null.
			if (timeRangeDefinition.getAbsoluteTimeRangeStatement() != null) {
				toString.append(", absoluteStatements=");
				toString.append(timeRangeDefinition.getAbsoluteTimeRangeStatement().getRawStatement());
			}

			toString.append("]");

			return toString.toString();
		}

		@Override
		public String getPrettyErrorMessage() {
			// Names only the definition; its periodic and absolute statements appear in toString,
			// not here.
			return "Couldn't create a time-range definition for " + timeRangeDefinition.getName();
		}
	}

	/**
	 * Creates an ACL together with all of its entries in one createAcl call.
	 */
	private static final class AddAclCommand implements UpdateCommand {
		private final Acl acl;

		/**
		 * Holds the entries in the library's ImmutableList type, built once in the constructor.
		 */
		private final ImmutableList<AclCommand> aclCommands;

		public AddAclCommand(Acl acl, List<AclCommand> aclCommands) {
			if (acl == null) {
				throw new IllegalArgumentException("acl is null");
			}

			if (aclCommands == null) {
				throw new IllegalArgumentException("aclCommands is null");
			}

			this.acl = acl;
			// Converted once here; execute and both text methods then work from this converted
			// list.
			this.aclCommands = CollectionUtils.toImmutableList(aclCommands);
		}

		/**
		 * Declares no ConfigureAuthenticationException, unlike most commands here; an override may
		 * narrow its throws clause, so callers holding the UpdateCommand type are unaffected.
		 */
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
			// An empty entry list is accepted and simply prints as an empty list in this message.
			return "Add ACL commands were unsuccessful with the following parameters (acl=" + acl + ",aclCommands=" + aclCommands + ").";
		}
	}

	/**
	 * Adds one entry to a numbered ACL through addNumberedAclCommand.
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
	 * Adds one entry to a named extended ACL; the ACL name is kept in the field id and passed last
	 * to addNamedExtendedAclCommand.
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
	 * Standard-ACL twin of the extended command, with the same checks and a different CliCommands
	 * routine.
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
	 * Deletes an ACL; its entries go to removeAcl as well, converted the same way as in
	 * AddAclCommand.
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

		/**
		 * Picks the CLI prefix from the ACL kind, testing isNamed first: an unnamed ACL yields no
		 * access-list whatever isExtended returns, a named extended one no ip access-list
		 * extended, and a named standard one no ip access-list standard.
		 */
		@Override
		public String getPrettyErrorMessage() {
			// The empty start value is always replaced, since the three branches cover every
			// combination of the two flags.
			String command = "";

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

	/**
	 * Sets or clears QoS pre-classification on one interface, chosen by the stored flag.
	 */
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
			// The flag is read at execute time, so true calls setQosPreClassify and false calls
			// removeQosPreClassify on the same interface name.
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
			// e.g. preclassify false gives Set Preclassify [no qos pre-classify]; the interface
			// name is not part of this message.
			command += preclassify ? "qos pre-classify" : "no qos pre-classify";
			return "Set Preclassify [" + command + "] command was unsuccessful.";
		}
	}

	/**
	 * Applies PPP multilink fragmentation settings to one interface through setLinkFragmentation.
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
			CliCommands.setLinkFragmentation(manager, cliLogger, interfaceName, pppMultilink);
		}

		@Override
		public String toString() {
			return "SetPppMultilinkCommand[interfaceName=" + interfaceName + ",pppMultilink=" + pppMultilink + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Rebuilds two CLI lines joined by a newline, so the message spans two lines; e.g.
			// fragment delay 10 with interleave on gives ppp multilink fragment delay 10, then ppp
			// multilink interleave.
			StringBuilder command = new StringBuilder();
			// A null delay switches the first line to its no form instead of printing null.
			if (pppMultilink.getFragmentDelay() != null) {
				command.append("ppp multilink fragment delay ").append(pppMultilink.getFragmentDelay());
			}
			else {
				command.append("no ppp multilink fragment delay ");
			}

			// The interleave flag likewise picks between the plain and the no form of the second
			// line.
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
	 * Removes PPP multilink fragmentation from one interface; the entity is still forwarded to
	 * removeLinkFragmentation.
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
			// Both no lines are fixed, so the message is the same whatever the PppMultilink holds.
			StringBuilder command = new StringBuilder();
			command.append("no ppp multilink fragment delay ");
			command.append("\nno ppp multilink interleave");
			return "Remove PPP Multilink [" + command.toString() + "] commands were unsuccessful.";
		}
	}

	/**
	 * Removes a policy-map; the OS type is required and forwarded to removePolicyMap.
	 */
	private static final class RemovePolicyCommand implements UpdateCommand {
		private final Policy policy;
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
			// Omits the OS type, so two removals that differ only in OS type log identically.
			return "RemovePolicyCommand[" + "policy=" + policy + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Uses getName, so the quoted line reads no policy-map followed by just the policy's
			// name.
			return "Remove Policy [no policy-map " + policy.getName() + "] command were unsuccessful.";
		}
	}

	/**
	 * Holds an old and a new policy name, both required non-null by the constructor.
	 */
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

	/**
	 * Holds a policy name and a description, both required non-null by the constructor.
	 */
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

	/**
	 * Creates a class-map from a Class entity through addNewClassMap.
	 */
	private static final class AddClassCommand implements UpdateCommand {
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
			// The operator text comes from the entity's match operator, e.g. if getCommandName
			// returns match-any for class VOICE the message quotes class-map match-any VOICE.
			String operator = clazz.getMatchOperator().getCommandName();
			return "Add Class [class-map " + operator + " " + clazz.getName() + "] command was unsuccessful.";
		}
	}

	/**
	 * Removes a class-map; the OS type is required and forwarded to removeClassMap.
	 */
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

	/**
	 * Holds an old and a new class name, both required non-null by the constructor.
	 */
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

	/**
	 * Holds a class name and a description, both required non-null by the constructor.
	 */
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


	/**
	 * Changes the match operator of a class-map; the whole class entity and the new MatchInfo go
	 * to editClassMapMatchInfo.
	 */
	private static final class SetClassMatchOperatorCommand implements UpdateCommand {
		private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
		private final MatchInfo matchOperator;

		public SetClassMatchOperatorCommand(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
				final MatchInfo matchOperator) {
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
			// The class part comes from the entity's toString, not getName as in AddClassCommand,
			// so its exact wording depends on that toString.
			return "Set Class [class-map " + matchOperator.getCommandName() + " " + clazz + "] command was unsuccessful.";
		}
	}

	/**
	 * Adds one match statement to a class-map; the statement alone drives the quoted CLI in the
	 * error text.
	 */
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
			return "Add Match Statement ["
					+ CliCommands.buildAddNewMatchStatementString(matchStatement)
					+ "] command was unsuccessful.";
		}
	}

	/**
	 * Removes one match statement; as with adding, only the statement feeds the CLI builder used
	 * for the error text.
	 */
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
			return "Remove Match Statement ["
					+ CliCommands.buildRemoveMatchStatementString(matchStatement)
					+ "] command was unsuccessful.";
		}
	}

	/**
	 * Enables flow top-talkers, either with explicit settings or without any.
	 */
	private static final class SetFlowTopTalkersCommand implements UpdateCommand {
		private final IpFlowTopTalkers ipFlowTopTalkers;

		public SetFlowTopTalkersCommand(IpFlowTopTalkers ipFlowTopTalkers) {
			this.ipFlowTopTalkers = ipFlowTopTalkers;
		}

		@Override
		public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException,
				ConfigureAuthenticationException, ConnectionUnavailableException {
			// null selects the argument-less setFlowTopTalkers overload and a non-null entity the
			// overload that takes it, so both cases share one command type.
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
			// The message spans two lines and also tells the user that NetFlow MIB polling stays
			// off, whichever overload was tried.
			return "Set Flow Top Talkers [ip flow-top-talkers] command was unsuccessful.\nNetflow MIB polling will not be enabled.";
		}
	}

	/**
	 * Nests a child policy-map under a class of a parent policy-map; the policy-map type travels
	 * on to nestPolicyMap.
	 */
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
			// Unpacks the Nesting into parent name, class name and child name, in that order,
			// before appending the type.
			CliCommands.nestPolicyMap(manager, cliLogger, nesting.getParentPolicyName(), nesting.getClassName(), nesting.getChildPolicyName(), policyType);
		}

		@Override
		public String toString() {
			return "AddNestingCommand[nesting=" + nesting + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// Names the child and the parent but not the class, e.g. child SHAPE under parent WAN
			// puts SHAPE inside the brackets and WAN after for parent policy.
			return "Add Nested Policy Map [policy-map " + nesting.getChildPolicyName()
					+ "] command was unsuccessful "
					+ " for parent policy: " + nesting.getParentPolicyName() + ".";
		}
	}

	/**
	 * Undoes a nesting; unlike adding, no policy-map type is needed.
	 */
	private static final class RemoveNestingCommand implements UpdateCommand {
		/**
		 * Assigned only in the constructor, after the null check.
		 */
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

	/**
	 * Applies an ACL to a service port in one direction.
	 */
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
			// Unpacks the ServiceAcl at execute time, so a ServiceAcl without a service port fails
			// with NullPointerException here, not at construction.
			CliCommands.applyServiceAcl(manager, cliLogger, serviceAcl.getServicePort().getName(), serviceAcl.getAclId(), serviceAcl.getInterfaceDirection());
		}

		@Override
		public String toString() {
			return "AddServiceAclCommand[serviceAcl=" + serviceAcl + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The quoted commands are generated from ACL id and direction only, so the port name
			// does not appear in this message.
			return "Add Service ACL ["
					+ CliCommands.generateCreateServiceAclCommands(serviceAcl.getAclId(), serviceAcl.getInterfaceDirection())
					+ "] command was unsucessful.";
		}
	}

	/**
	 * Removes an ACL from a service port, unpacking the ServiceAcl the same way as
	 * AddServiceAclCommand.
	 */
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

	/**
	 * Attaches a policy-map to one of four port kinds; the ServicePolicy's type decides which port
	 * subclass to expect and which CliCommands routine to call.
	 */
	private static final class AddServicePolicyCommand implements UpdateCommand {
		/**
		 * Wildcard type: the command only reads the policy name, type, direction and port, so any
		 * parameterization fits.
		 */
		private final ServicePolicy<?> servicePolicy;
		private final PolicyMapType policyType;
		private final CiscoOsType osType;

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

			// Each case casts getServicePort to the subclass that matches getType; if the two
			// disagree, the cast throws ClassCastException at execute time.
			switch (servicePolicy.getType()) {
				// Only this branch forwards the policy-map type and the OS type; the other three
				// do not use them.
				case INTERFACE: {
					InterfaceServicePort port = (InterfaceServicePort) servicePolicy.getServicePort();
					CliCommands.addServicePolicy(manager, cliLogger, port.getName(), port.getInterfaceDirection(),
							servicePolicy.getPolicyName(), policyType, osType);
					break;
				}
				// Frame relay policies are applied through a map-class name rather than an
				// interface name.
				case FRAME_RELAY: {
					FrameRelayServicePort frameRelayPort = (FrameRelayServicePort) servicePolicy.getServicePort();
					CliCommands.addFrameRelayMapClassServicePolicy(manager, cliLogger, frameRelayPort.getMapClassName(),
							frameRelayPort.getInterfaceDirection(), servicePolicy.getPolicyName());
					break;
				}
				// DMVPN policies need the tunnel interface name plus an NHRP group name.
				case DMVPN: {
					DmvpnServicePort dmvpnServicePort = (DmvpnServicePort) servicePolicy.getServicePort();
					CliCommands.addDmvpnTunnelServicePolicy(manager, cliLogger, dmvpnServicePort.getInterfaceName(),
							dmvpnServicePort.getInterfaceDirection(), dmvpnServicePort.getGroupName(),
							servicePolicy.getPolicyName());
					break;
				}
				// VLAN-range policies need the interface name plus the range string.
				case VLAN_RANGE: {
					PerPortVlanRangeServicePort vlanServicePort = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					CliCommands.addPerPortVlanRangeServicePolicy(manager, cliLogger, vlanServicePort.getInterfaceName(),
							vlanServicePort.getInterfaceDirection(), vlanServicePort.getVlanRange(),
							servicePolicy.getPolicyName());
					break;
				}
				// Any type outside the four handled cases throws an unchecked RuntimeException,
				// which is not one of the declared configure exceptions.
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
			// Default CLI text for the interface, frame relay and VLAN cases; only the DMVPN case
			// replaces it.
			String command = "service-policy" + servicePolicy.getInterfaceDirection() + " "
					+ servicePolicy.getPolicyName();
			// Despite its name, this local holds the target shown after for in the message, and it
			// hides the policyType field for the rest of the method.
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
				case DMVPN:
					DmvpnServicePort dsp = (DmvpnServicePort) servicePolicy.getServicePort();
					policyType = dsp.getInterfaceName();
					// e.g. group HUB, a direction whose display name is Output, and policy QOS
					// give ip nhrp map group HUB service-policy output QOS; the target reported is
					// the tunnel interface name.
					command = String.format("ip nhrp map group %s service-policy %s %s", dsp.getGroupName(),
							dsp.getInterfaceDirection().getDisplayName().toLowerCase(), servicePolicy.getPolicyName());
					break;
				case VLAN_RANGE:
					PerPortVlanRangeServicePort vlanRange = (PerPortVlanRangeServicePort) servicePolicy.getServicePort();
					policyType = vlanRange.getVlanRange();
					break;
				// Mirrors execute, so an unknown type fails here too and no message is produced.
				default: {
					throw new RuntimeException("unhandled service policy type: " + servicePolicy.getType());
				}
			}
			return "Add Service Policy[" + command + "] command was unsuccessful for "
					+ policyType + ".";
		}
	}

	/**
	 * Detaches a policy-map from one of the same four port kinds, choosing the routine by getType
	 * just as AddServicePolicyCommand does.
	 */
	private static final class RemoveServicePolicyCommand implements UpdateCommand {
		/**
		 * Declared with the raw ServicePolicy type; the members used here need no type argument.
		 */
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

			switch (servicePolicy.getType()) {
				// As in the add command, only the interface branch forwards policy-map type and OS
				// type.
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
			// Same default CLI text as the add message with no in front; the DMVPN case overrides
			// it.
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
				case DMVPN:
					DmvpnServicePort dsp = (DmvpnServicePort) servicePolicy.getServicePort();
					// For DMVPN the target reported after for is the group name, whereas the add
					// message reports the tunnel interface name.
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


	/**
	 * Adds a class to a policy-map; execute passes the whole Policy but only the class name from
	 * the Mapping.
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
			CliCommands.addClassToPolicyMap(manager, cliLogger, policy, mapping.getClassName());
		}

		@Override
		public String toString() {
			return "AddMappingCommand[mapping=" + mapping + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			// The policy name here comes from the Mapping, not from the stored Policy.
			return "Add Mapping [policy-map " + mapping.getPolicyName() + "] command was unsuccessful for class "
					+ mapping.getClassName() + ".";
		}
	}

	/**
	 * Removes a class from a policy-map using names from the Mapping, the type of the Policy and
	 * the OS type.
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
			// Only getType is read from the Policy while the policy name comes from the Mapping,
			// so the two are expected to describe the same policy-map.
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
	 * Adds a marking action inside one class of one policy-map, both named by the Mapping.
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
			// Uses the same three values as execute, so the quoted CLI matches the attempted
			// action.
			return "Add Marking [" + CliCommands.buildAddMarkingString(mapping.getPolicyName(), mapping.getClassName(),
					marking) + "] command was unsuccesful.";
		}
	}

	/**
	 * Adds the dbl setting to the policy-map class named by the Mapping; unlike most commands here
	 * it defines value equality.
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
			// Fixed text that quotes the CLI keyword but not the policy or class names.
			return "Add DBL (\"dbl\") command was unsuccessful.";
		}

		/**
		 * Equal when the other object is also an AddDblCommand whose mapping equals this one, so
		 * two commands for the same class compare equal and a HashSet keeps only one.
		 */
		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			// instanceof is false for null, so equals(null) returns false without a separate null
			// test.
			if (!(object instanceof AddDblCommand)) {
				return false;
			}
			return mapping.equals(((AddDblCommand) object).mapping);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since equal commands hold equal mappings and therefore equal
			// hash codes.
			return mapping.hashCode();
		}

		@Override
		public String toString() {
			return "AddDblCommand=[mapping=" + mapping + "]";
		}
	}

	/**
	 * Removal twin of AddDblCommand with the same equality rules; an add and a remove for one
	 * mapping are never equal because each equals tests its own class.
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
			return mapping.hashCode();
		}

		@Override
		public String toString() {
			return "RemoveDblCommand=[mapping=" + mapping + "]";
		}
	}

	/**
	 * Removes a marking; the message comes from buildRemoveMarkingString with the same arguments
	 * as execute.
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
	 * Adds a queueing action to a policy-map class; equality covers both the mapping and the
	 * queueing.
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
			// Both parts must match, so the same mapping with a different queueing is a different
			// command.
			return mapping.equals(command.mapping) && queueing.equals(command.queueing);
		}

		@Override
		public int hashCode() {
			// XOR of the two hashes keeps equal commands on equal codes; e.g. hashes 10 and 6
			// combine to 12, and two parts with the same hash combine to 0.
			return mapping.hashCode() ^ queueing.hashCode();
		}

		@Override
		public String toString() {
			return "AddQueueingCommand[mapping=" + mapping + ",queueing=" + queueing + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			String command;
			// Rebuilds the CLI by hand from the queueing's type, casting to the subclass that type
			// implies.
			switch (queueing.getType()) {
				case CLASS_BASED:
					command = "bandwidth ";
					ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
					// e.g. rate 30 prints as bandwidth 30 for KBPS, bandwidth percent 30 for
					// PERCENT, bandwidth remaining percent 30 for PERCENT_REMAINING and bandwidth
					// remaining ratio 30 for REMAINING_RATIO; any other unit leaves just
					// bandwidth.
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
				case PRIORITY:
					command = "priority ";
					PriorityQueueing pq = (PriorityQueueing) queueing;
					// An optional level comes first, e.g. level 2 with a rate of 1000 in KBPS
					// gives priority level 2 1000.
					if (pq.getPriorityLevel() != null) {
						command = command + "level " + pq.getPriorityLevel() + " ";
					}
					// A null unit skips the rate entirely, leaving priority or priority level N
					// followed by a space.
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
				// Fair queueing takes no rate, so only the keyword is quoted.
				case FAIR:
					command = "fair-queue ";
					break;
				// An unknown type throws, so no message is returned for it.
				default:
					throw new RuntimeException("unhandled queueing type: " + queueing.getType());
			}
			return "Add Queueing [" + command + "] command was unsuccessful.";
		}
	}

	/**
	 * Removes a queueing action; same equality and hashing scheme as AddQueueingCommand.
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
			return mapping.hashCode() ^ queueing.hashCode();
		}

		@Override
		public String toString() {
			return "RemoveQueueingCommand[mapping=" + mapping + ",queueing=" + queueing + "]";
		}

		@Override
		public String getPrettyErrorMessage() {
			String command;
			switch (queueing.getType()) {
				case CLASS_BASED:
					command = "no bandwidth ";
					ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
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
				case PRIORITY:
					// Unlike the add message, no priority level is printed for removal.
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
	 * Adds policing to a policy-map class; the OS type goes to addPolicing but not to the string
	 * builder.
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
			return "Add Policing [" + CliCommands.buildAddPolicingString(mapping.getPolicyName(), mapping.getClassName(),
					policing) + "] command was unsuccessful.";
		}
	}

	/**
	 * Removal twin of AddPolicingCommand with the same split use of the OS type.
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
	 * Sets shaping on a policy-map class through setShaping.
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
			// The builder needs a policy-map type that execute does not; it is derived from the
			// class name, QUEUING when getClassMapTypeForClass reports QUEUING and QOS for
			// anything else, a null result included.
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
	 * Removal twin with the same policy-map type derivation for its message.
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
	 * Adds a drop action to a policy-map class.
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
			// Lists both names as alternatives, e.g. policy WAN and class SCAVENGER give [drop WAN
			// or drop SCAVENGER].
			return "Drop [drop " + mapping.getPolicyName() + " or drop " + mapping.getClassName() +
					"] command was unsuccessful.";
		}
	}

	/**
	 * Removal twin; its message uses the no drop form for both names.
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


    /**
     * Sets IP header compression on a policy-map class; execute and the message builder receive
     * the same names and entity.
     */
    private static final class SetCompressionHeaderIpCommand implements UpdateCommand {
        private final Mapping mapping;
        private final CompressionHeaderIp compressionHeaderIp;

        public SetCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
            if (mapping == null) {
                throw new IllegalArgumentException("mapping is null");
            }
            if (compressionHeaderIp == null) {
                throw new IllegalArgumentException("compressionHeaderIp is null");
            }
            this.mapping = mapping;
            this.compressionHeaderIp = compressionHeaderIp;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.setCompressionHeaderIp(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
                    compressionHeaderIp);
        }

        @Override
        public String toString() {
            return "SetCompressionHeaderIpCommand[" + "mapping=" + mapping + "," + "compressionHeaderIp="
                    + compressionHeaderIp + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Set Compression Header IP ["
                    + CliCommands.buildSetCompressionHeaderIpString(mapping.getPolicyName(), mapping.getClassName(),
                            compressionHeaderIp) + "] command was unsuccessful.";
        }
    }

    /**
     * Removal twin; execute and the message builder again share the same three values.
     */
    private static final class RemoveCompressionHeaderIpCommand implements UpdateCommand {
        private final Mapping mapping;
        private final CompressionHeaderIp compressionHeaderIp;

        public RemoveCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
            if (mapping == null) {
                throw new IllegalArgumentException("mapping is null");
            }
            if (compressionHeaderIp == null) {
                throw new IllegalArgumentException("compressionHeaderIp is null");
            }
            this.mapping = mapping;
            this.compressionHeaderIp = compressionHeaderIp;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeCompressionHeaderIp(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
                    compressionHeaderIp);
        }

        @Override
        public String toString() {
            return "RemoveCompressionHeaderIpCommand[" + "mapping=" + mapping + "," + "compressionHeaderIp="
                    + compressionHeaderIp + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Compression Header IP ["
                    + CliCommands.buildRemoveCompressionHeaderIpString(mapping.getPolicyName(), mapping.getClassName(),
                            compressionHeaderIp) + "] command was unsuccessful.";
        }
    }

    /**
     * Sets random detect on a policy-map class through setRandomDetect.
     */
    private static final class SetRandomDetectCommand implements UpdateCommand {
        private final Mapping mapping;
        private final RandomDetect randomDetect;

        public SetRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
            if (mapping == null) {
                throw new IllegalArgumentException("mapping is null");
            }
            if (randomDetect == null) {
                throw new IllegalArgumentException("randomDetect is null");
            }
            this.mapping = mapping;
            this.randomDetect = randomDetect;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.setRandomDetect(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
                    randomDetect);
        }

        @Override
        public String toString() {
            return "SetRandomDetectCommand[" + "mapping=" + mapping + "," + "randomDetect=" + randomDetect + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "";
            // Picks the keyword by detection type; a type outside the three cases leaves the text
            // empty, giving Set Random Detect [].
            switch (randomDetect.getType()) {
            case PRECEDENCE:
                command = "random-detect";
                break;
            case DSCP:
                command = "random-detect dscp-based ";
                break;
            case DISCARD_CLASS:
                command = "random-detect discard-class-based ";
                break;
            default:
                break;
            }
            return "Set Random Detect [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Removal twin with the same keyword choice in its no form.
     */
    private static final class RemoveRandomDetectCommand implements UpdateCommand {
        private final Mapping mapping;
        private final RandomDetect randomDetect;

        public RemoveRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
            if (mapping == null) {
                throw new IllegalArgumentException("mapping is null");
            }
            if (randomDetect == null) {
                throw new IllegalArgumentException("randomDetect is null");
            }
            this.mapping = mapping;
            this.randomDetect = randomDetect;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRandomDetect(manager, cliLogger, mapping.getPolicyName(), mapping.getClassName(),
                    randomDetect);
        }

        @Override
        public String toString() {
            return "RemoveRandomDetectCommand[" + "mapping=" + mapping + "," + "randomDetect=" + randomDetect + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "";
            switch (randomDetect.getType()) {
            case PRECEDENCE:
                command = "no random-detect";
                break;
            case DSCP:
                command = "no random-detect dscp-based ";
                break;
            case DISCARD_CLASS:
                command = "no random-detect discard-class-based ";
                break;
            default:
                break;
            }
            return "Remove Random Detect [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sets the maximum reserved bandwidth on one interface through changeMaxReservedBW.
     */
    private static final class SetMaxReservedBandwidthCommand implements UpdateCommand {
        private final String interfaceName;
        private final int bandwidth;

        public SetMaxReservedBandwidthCommand(String interfaceName, int bandwidth) {
            if (interfaceName == null) {
                throw new IllegalArgumentException("interfaceName is null");
            }
            this.interfaceName = interfaceName;
            this.bandwidth = bandwidth;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.changeMaxReservedBW(manager, cliLogger, interfaceName, bandwidth);
        }

        @Override
        public String toString() {
            return "SetMaxReservedBandwidthCommand[" + "interfaceName=" + interfaceName + "," + "bandwidth="
                    + bandwidth + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. bandwidth 75 on Serial0/0 quotes max-reserved-bandwidth 75 and names Serial0/0
            // at the end.
            return "Set Max Reserved Bandwidth [max-reserved-bandwidth " + bandwidth
                    + "] command was unsuccessful for interface " + interfaceName + ".";
        }
    }

    /**
     * Adds a NetFlow export destination by address and port.
     */
    private static final class AddNetFlowExportDestinationCommand implements UpdateCommand {
        private final Ipv4Address address;
        private final int port;

        public AddNetFlowExportDestinationCommand(Ipv4Address adddress, int port) {
            this.address = adddress;
            this.port = port;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowExportDestination(manager, cliLogger, address, port);
        }

        @Override
        public String toString() {
            return "AddNetFlowExportDestinationCommand[" + "address=" + address + "," + "port=" + port + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The address is rendered with Ipv4Address.format here, while toString uses the
            // address object's toString.
            return "Add NetFlow Export Destination[ip flow-export destination " + address.format() + " " + port
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Removes a NetFlow export destination; the address and port go to
     * removeNetFlowExportDestination.
     */
    private static final class RemoveNetFlowExportDestinationCommand implements UpdateCommand {
        private final Ipv4Address address;
        private final int port;

        public RemoveNetFlowExportDestinationCommand(Ipv4Address adddress, int port) {
            this.address = adddress;
            this.port = port;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeNetFlowExportDestination(manager, cliLogger, address, port);
        }

        @Override
        public String toString() {
            return "RemoveNetFlowExportDestinationCommand[" + "address=" + address + "," + "port=" + port + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Fixed text; the address and port are available only through toString.
            return "Remove NetFlow Export Destination [no ip flow-export" + "] command was unsuccessful.";
        }

    }

    /**
     * Adds a route-map entry from one RouteMapEntry through addNewRouteMapEntry.
     */
    private final static class AddRouteMapEntryCommand implements UpdateCommand {
        private final RouteMapEntry entry;

        public AddRouteMapEntryCommand(RouteMapEntry entry) {
            if (entry == null) {
                throw new IllegalArgumentException("entry is null");
            }
            this.entry = entry;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNewRouteMapEntry(manager, cliLogger, entry);
        }

        @Override
        public String toString() {
            return "AddRouteMapEntryCommand[entry=" + entry + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Quotes the name and the permit or deny keyword, e.g. name RM-WAN with isPermit true
            // gives route-map RM-WAN permit.
            String command = "route-map " + entry.getRouteMapName() + " ";
            String operator = entry.isPermit() ? "permit" : "deny";
            command += operator;
            return "Add Route MapEntry [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Removes a route-map entry; its message names only the route-map.
     */
    private static final class RemoveRouteMapEntryCommand implements UpdateCommand {
        private final RouteMapEntry entry;

        public RemoveRouteMapEntryCommand(RouteMapEntry entry) {
            if (entry == null) {
                throw new IllegalArgumentException("entry is null");
            }
            this.entry = entry;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRouteMapEntry(manager, cliLogger, entry);
        }

        @Override
        public String toString() {
            return "RemoveRouteMapEntryCommand[entry=" + entry + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "no route-map " + entry.getRouteMapName() + " ";
            return "Remove Route MapEntry [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Adds one match clause to the route-map entry identified by name and sequence.
     */
    private static final class AddRouteMapMatchCommand implements UpdateCommand {
        private final String name;
        private final int sequence;
        private final RouteMapMatch match;

        public AddRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
            if (name == null) {
                throw new IllegalArgumentException("entry is null");
            }
            if (match == null) {
                throw new IllegalArgumentException("match is null");
            }
            this.name = name;
            this.sequence = sequence;
            this.match = match;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNewRouteMapMatch(manager, cliLogger, name, sequence, match);
        }

        @Override
        public String toString() {
            return "AddRouteMapMatchCommand[name=" + name + ",sequence= " + sequence + ",match= " + match + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The quoted CLI comes from buildAddNewRouteMapMatchString with the same three values
            // as execute.
            return "Add Route Map Match ["
                    + CliCommands.buildAddNewRouteMapMatchString(name, sequence, match)
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Turns on NBAR protocol discovery for one interface; the name is stored unchecked.
     */
    private final static class AddNbarInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public AddNbarInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.enableNbar(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "AddNbarInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add Nbar Interface [ip nbar protocol-discovery] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Turns NBAR protocol discovery off for one interface through disableNbar.
     */
    private final static class RemoveNbarInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public RemoveNbarInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.disableNbar(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "RemoveNbarInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Nbar Interface [no ip nbar protocol-discovery] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Enables egress NetFlow on one interface through addNetFlowEgressInterface.
     */
    private final static class AddNetFlowEgressInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public AddNetFlowEgressInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowEgressInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "AddNetFlowEgressInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add NetFlow Egress Interface [ip flow egress] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Disables egress NetFlow on one interface through removeNetFlowEgressInterface.
     */
    private final static class RemoveNetFlowEgressInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public RemoveNetFlowEgressInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeNetFlowEgressInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "RemoveNetFlowEgressInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove NetFlow Egress Interface [no ip flow egress] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Removes one match clause from the entry identified by name and sequence, with the same
     * checks as adding.
     */
    private static final class RemoveRouteMapMatchCommand implements UpdateCommand {
        private final String name;
        private final int sequence;
        private final RouteMapMatch match;

        public RemoveRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
            if (name == null) {
                throw new IllegalArgumentException("entry is null");
            }
            if (match == null) {
                throw new IllegalArgumentException("match is null");
            }
            this.name = name;
            this.sequence = sequence;
            this.match = match;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRouteMapMatch(manager, cliLogger, name, sequence, match);
        }

        @Override
        public String toString() {
            return "RemoveRouteMapMatchCommand[name=" + name + ",sequence= " + sequence + ",match= " + match + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Route Map Match ["
                    + CliCommands.buildRemoveRouteMapMatchString(name, sequence, match)
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Enables ingress NetFlow on one interface through addNetFlowIngressInterface.
     */
    private final static class AddNetFlowIngressInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public AddNetFlowIngressInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowIngressInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "AddNetFlowIngressInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add NetFlow Ingress Interface [ip flow ingress] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Disables ingress NetFlow on one interface through removeNetFlowIngressInterface.
     */
    private final static class RemoveNetFlowIngressInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public RemoveNetFlowIngressInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeNetFlowIngressInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "RemoveNetFlowIngressInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove NetFlow Ingress Interface [no ip flow ingress] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Adds route-cache flow on one interface through addRouteCacheFlowInterface.
     */
    private final static class AddRouteCacheFlowInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public AddRouteCacheFlowInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addRouteCacheFlowInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "AddRouteCacheFlowInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Add Route Cache Flow Interface [ip route-cache flow] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Removes route-cache flow from one interface through removeRouteCacheFlowInterface.
     */
    private final static class RemoveRouteCacheFlowInterfaceCommand implements UpdateCommand {
        private final String interfaceName;

        public RemoveRouteCacheFlowInterfaceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRouteCacheFlowInterface(manager, cliLogger, interfaceName);
        }

        @Override
        public String toString() {
            return "RemoveRouteCacheFlowInterfaceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Route Cache Flow Interface [no ip route-cache flow] command was unsuccessful for interface"
                    + interfaceName + ".";
        }
    }

    /**
     * Changes the NetFlow export version through changeNetFlowExportVersion.
     */
    private final static class ChangeNetFlowExportVersionCommand implements UpdateCommand {
        private final int netFlowExportVersion;

        public ChangeNetFlowExportVersionCommand(int netFlowExportVersion) {
            this.netFlowExportVersion = netFlowExportVersion;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException,
                CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.changeNetFlowExportVersion(manager, cliLogger, netFlowExportVersion);
        }

        @Override
        public String toString() {
            return "ChangeNetFlowExportVersionCommand[netFlowExportVersion=" + netFlowExportVersion + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. version 9 quotes ip flow-export version 9.
            return "Change NetFlow Export Version [ip flow-export version " + netFlowExportVersion
                    + "] command was unsuccessful.";
        }
    }


    /**
     * Adds one set clause to the route-map entry identified by name and sequence; name and set
     * must be non-null.
     */
    private static final class AddRouteMapSetCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final RouteMapSet set;

        public AddRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
            if (name == null)
                throw new IllegalArgumentException("entry is null");

            if (set == null)
                throw new IllegalArgumentException("set is null");

            this.name = name;
            this.sequence = sequence;
            this.set = set;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNewRouteMapSet(manager, cliLogger, name, sequence, set);
        }

        public String toString() {
            return "AddRouteMapMatchCommand[name=" + name + ",sequence= " + sequence + ",set= " + set + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The quoted CLI comes from buildAddNewRouteMapSetString with the same three values as
            // execute.
            return "Add Route Map Match [" + CliCommands.buildAddNewRouteMapSetString(name, sequence, set) + "] command was unsuccessful.";
        }
    }

    /**
     * Removal twin; the message uses buildRemoveRouteMapSetString with the same values as execute.
     */
    private static final class RemoveRouteMapSetCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final RouteMapSet set;

        public RemoveRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
            if (name == null)
                throw new IllegalArgumentException("name is null");

            if (set == null)
                throw new IllegalArgumentException("set is null");

            this.name = name;
            this.sequence = sequence;
            this.set = set;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRouteMapSet(manager, cliLogger, name, sequence, set);
        }

        public String toString() {
            return "RemoveRouteMapMatchCommand[name=" + name + ",sequence= " + sequence + ",set= " + set + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove Route Map Match [" + CliCommands.buildRemoveRouteMapSetString(name, sequence, set) + "] command was unsuccessful.";
        }
    }


    /**
     * Applies a route-map as policy routing on an interface; the name local is treated specially
     * when the error text is built.
     */
    private static final class AddRouteMapInstanceCommand implements UpdateCommand {        private final String interfaceName;
        private final String routeMapName;

        public AddRouteMapInstanceCommand(String interfaceName, String routeMapName) {
            if (interfaceName == null)
                throw new IllegalArgumentException("interfaceName is null");
            if (routeMapName == null)
                throw new IllegalArgumentException("routeMapName is null");

            this.interfaceName = interfaceName;
            this.routeMapName = routeMapName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNewRouteMapInstance(manager, cliLogger, interfaceName, routeMapName);
        }

        public String toString() {
            return "AddRouteMapInstanceCommand[" + "interfaceName=" + interfaceName + ",routeMapName=" + routeMapName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command;
            // The literal is the receiver of equals, e.g. local with map PBR gives ip local policy
            // route-map PBR, and Gi0/1 gives ip policy route-map PBR.
            if ("local".equals(interfaceName)) {
                command = "ip local policy route-map " + routeMapName;
            } else {
                command = "ip policy route-map " + routeMapName;
            }

            return "Add Route Map Instance [" + command + "] command was unsuccessful for interface" + interfaceName + ".";
        }
    }

    /**
     * Removal twin with the same local special case in its no form.
     */
    private static final class RemoveRouteMapInstanceCommand implements UpdateCommand {

        private final String interfaceName;
        private final String routeMapName;

        public RemoveRouteMapInstanceCommand(String interfaceName, String routeMapName) {
            if (interfaceName == null)
                throw new IllegalArgumentException("interfaceName is null");
            if (routeMapName == null)
                throw new IllegalArgumentException("routeMapName is null");

            this.interfaceName = interfaceName;
            this.routeMapName = routeMapName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeRouteMapInstance(manager, cliLogger, interfaceName, routeMapName);
        }

        public String toString() {
            return "RemoveRouteMapInstanceCommand[" + "interfaceName=" + interfaceName + ",routeMapName=" + routeMapName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command;
            if ("local".equals(interfaceName)) {
                command = "no ip local policy route-map " + routeMapName;
            } else {
                command = "no ip policy route-map " + routeMapName;
            }

            return "Remove Route Map Instance [" + command + "] command was unsuccessful for interface" + interfaceName + ".";
        }
    }

    /**
     * Sets the permit or deny action of one route-map entry through setRouteMapEntryPermit.
     */
    private static final class SetRouteMapEntryPermitCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final boolean isPermit;

        public SetRouteMapEntryPermitCommand(String name, int sequence, boolean isPermit) {
            if (name == null)
                throw new IllegalArgumentException("name is null");

            this.name = name;
            this.sequence = sequence;
            this.isPermit = isPermit;

        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.setRouteMapEntryPermit(manager, cliLogger, name, sequence, isPermit);
        }

        public String toString() {
            return "SetRouteMapEntryPermitCommand[name=" + name + ",sequence=" + sequence + ",isPermit" + isPermit + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. name RM, sequence 10 and isPermit false build route-map RM deny 10.
            String operator = isPermit ? "permit" : "deny";    // permit or deny

            String command = "route-map " + name + " ";
            if (operator != null)
                command += operator + " ";
            command += sequence;

            return "Set Route Map Entry Permit  [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Calls enableSnmpServerIfIndexPersistence only when an entity was supplied; a null entity
     * makes execute send nothing.
     */
    private static final class ChangeSnmpServerIfIndexCommand implements UpdateCommand {
        final private SnmpServerIfIndex snmpServerIfIndex;

        public ChangeSnmpServerIfIndexCommand(SnmpServerIfIndex snmpServerIfIndex) {
            this.snmpServerIfIndex = snmpServerIfIndex;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            if (snmpServerIfIndex != null) {
                CliCommands.enableSnmpServerIfIndexPersistence(manager, cliLogger);
            }
        }

        public String toString() {
            return "ChangeSnmpServerIfIndexCommand[SnmpServerIfIndex=" + snmpServerIfIndex + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Constant text quoting the one CLI line this command can lead to.
            String command = "snmp-server ifindex persist";
            return "Change Snmp Server If Index [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sets the MLS NDE sender version through addMlsNdeSenderVersionCommands.
     */
    private static final class AddMlsNdeSenderVersionCommands implements UpdateCommand {

        private final int version;

        public AddMlsNdeSenderVersionCommands(int version) {
            this.version = version;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMlsNdeSenderVersionCommands(manager, cliLogger, version);
        }

        public String toString() {
            return "AddMlsNdeSenderVersionCommands[version=" + version + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. version 5 quotes mls nde sender version 5.
            String command = "mls nde sender version " + version;
            return "Add MLS NDE Sender Version [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sets the MLS long aging value through addMlsAgingLongCommands.
     */
    private static final class AddMlsAgingLongCommands implements UpdateCommand {

        private final int agingLong;

        public AddMlsAgingLongCommands(int agingLong) {
            this.agingLong = agingLong;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMlsAgingLongCommands(manager, cliLogger, agingLong);
        }

        public String toString() {
            return "AddMlsAgingLongCommands[agingLong=" + agingLong + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. 64 quotes mls aging long 64.
            String command = "mls aging long " + agingLong;
            return "Add MLS Aging Long [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sets the MLS normal aging value through addMlsAgingNormalCommands.
     */
    private static final class AddMlsAgingNormalCommands implements UpdateCommand {

        private final int agingNormal;

        public AddMlsAgingNormalCommands(int agingNormal) {
            this.agingNormal = agingNormal;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMlsAgingNormalCommands(manager, cliLogger, agingNormal);
        }

        public String toString() {
            return "AddMlsAgingNormalCommands[agingNormal=" + agingNormal + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. 32 quotes mls aging normal 32.
            String command = "mls aging normal " + agingNormal;
            return "Add MLS Aging Normal [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Sends the MLS interface-full flow mask setting; it takes no arguments.
     */
    private static final class AddMlsFlowIpInterfaceFullCommands implements UpdateCommand {

        public AddMlsFlowIpInterfaceFullCommands() {
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMlsIpInterfaceFullCommands(manager, cliLogger);
        }

        public String toString() {
            return "AddMlsFlowIpInterfaceFullCommands[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "mls flow ip interface-full";
            return "Add MLS Flow IP Interface Full [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Sends the MLS NDE interface setting; it takes no arguments.
     */
    private static final class AddMlsNdeInterfaceCommands implements UpdateCommand {

        public AddMlsNdeInterfaceCommands() {
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMlsNdeInterfaceCommands(manager, cliLogger);
        }

        public String toString() {
            return "AddMlsNdeInterfaceCommands[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "mls nde interface";
            return "Add MLS NDE Interface [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Sets the inactive flow-cache timeout through addFlowCacheTimeoutInactive.
     */
    private static final class AddFlowCacheTimeoutInactiveCommand implements UpdateCommand {

        private final int inactive;

        public AddFlowCacheTimeoutInactiveCommand(int inactive) {
            this.inactive = inactive;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addFlowCacheTimeoutInactive(manager, cliLogger, inactive);
        }

        public String toString() {
            return "AddNetFlowCacheTimeoutsCommand[inactive=" + inactive + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. 15 quotes ip flow-cache timeout inactive 15.
            String command = "ip flow-cache timeout inactive " + inactive;
            return "Add Flow Cache InActive Timeout [" + command + "] command unsuccessful.";
        }
    }

    /**
     * Sets the active flow-cache timeout through addFlowCacheTimeoutActive.
     */
    private static final class AddFlowCacheTimeoutActiveCommand implements UpdateCommand {

        private final int active;

        public AddFlowCacheTimeoutActiveCommand(int active) {
            this.active = active;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addFlowCacheTimeoutActive(manager, cliLogger, active);
        }

        public String toString() {
            return "AddFlowCacheTimeoutActiveCommand[active=" + active + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. 1 quotes ip flow-cache timeout active 1.
            String command = "ip flow-cache timeout active " + active;
            return "Add Flow Cache Active Timeout [" + command + "] command unsuccessful.";
        }
    }

    /**
     * Configures a mediatrace initiator from an entity that is stored unchecked.
     */
    private static final class AddMediatraceInitiatorCommand implements UpdateCommand {

        private final MediatraceInitiator mediatraceInitiator;

        public AddMediatraceInitiatorCommand(MediatraceInitiator mediatraceInitiator) {
            this.mediatraceInitiator = mediatraceInitiator;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMediatraceInitiator(manager, cliLogger, mediatraceInitiator);
        }

        public String toString() {
            return "AddMediatraceInitiatorCommand[mediatraceInitiator=" + mediatraceInitiator + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Formats the initiator's address with Ipv4Address.format, so the quoted line ends
            // with that formatted address.
            String command = "mediatrace initiator source-ip " + mediatraceInitiator.getIpAddress().format();
            return "Add Mediatrace Initiator[" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Enables the mediatrace responder; it takes no arguments.
     */
    private static final class AddMediatraceResponderCommand implements UpdateCommand {

        public AddMediatraceResponderCommand() {
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addMediatraceResponder(manager, cliLogger);
        }

        public String toString() {
            return "AddMediatraceResponderCommand[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "mediatrace responder";
            return "Add Mediatrace Responder[" + command + "] command was unsuccessful.";
        }
    }

    /**
     * The Mapping goes through ValidationUtils.checkNull in the constructor.
     */
    @Override
    public UpdateCommand makeAddDblCommand(final Mapping mapping) {
        return new AddDblCommand(mapping);
    }

    /**
     * Same check as makeAddDblCommand, for the removal command.
     */
    @Override
    public UpdateCommand makeRemoveDblCommand(final Mapping mapping) {
        return new RemoveDblCommand(mapping);
    }

    /**
     * Creates or edits a flow exporter; the entity is stored unchecked.
     */
    private static final class AddEditFlowExportCommand implements UpdateCommand {

        private final FlowExporter flowExporter;

        public AddEditFlowExportCommand(FlowExporter flowExporter) {
            this.flowExporter = flowExporter;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addEditFlowExporter(manager, cliLogger, flowExporter);
        }

        public String toString() {
            return "AddEditFlowExportCommand[flowExporter=" + flowExporter + "]";
        }

        /**
         * A failure while reading the name, such as getName on a missing exporter, is caught and
         * the message falls back to the exporter's toString in brackets, so a missing exporter
         * still yields a message.
         */
        @Override
        public String getPrettyErrorMessage() {
            try {
                return "Adding/editing flow exporter " + flowExporter.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Add/Edit Flow Exporter was unsuccessful with the following settings [" + flowExporter + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddEditFlowExporterCommand(final FlowExporter flowExporter) {
        return new AddEditFlowExportCommand(flowExporter);
    }

    /**
     * Removes an IWAN domain by its name.
     */
    private static final class RemoveIwanDomainCommand implements UpdateCommand {

        private final String domainName;

        public RemoveIwanDomainCommand(String domainName) {
            this.domainName = domainName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIwanDomain(manager, cliLogger, domainName);
        }

        public String toString() {
            return "RemoveIwanDomainCommand[domainName=" + domainName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            try {
                // The message names the domain; string concatenation prints a null name as null.
                return "Removing Iwan Domain: " + domainName;
            } catch (Exception e) {
                return String.format("Removing the Iwan Domain (%s) was unsuccessful.", domainName);
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveIwanDomainCommand(String domainName) {
        return new RemoveIwanDomainCommand(domainName);
    }

    /**
     * Adds an IWAN domain from an entity through addIwanDomain.
     */
    private static final class AddIwanDomainCommand implements UpdateCommand {

        private final IwanDomainEntity iwanDomainEntity;

        public AddIwanDomainCommand(IwanDomainEntity iwanDomainEntity) {
            this.iwanDomainEntity = iwanDomainEntity;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addIwanDomain(manager, cliLogger, iwanDomainEntity);
        }

        public String toString() {
            return "AddIwanDomainCommand[iwanDomainEntity=" + iwanDomainEntity + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Prefers the entity's toPrettyString; if that throws, a null entity included, the
            // plain toString form is used instead.
            try {
                return "Adding an Iwan Domain was unsuccessful: " + iwanDomainEntity.toPrettyString();
            } catch (Exception e) {
                return "Adding an Iwan Domain was unsuccessful: " + iwanDomainEntity;
            }
        }
    }

    @Override
    public UpdateCommand makeAddIwanDomainCommand(IwanDomainEntity iwanDomainEntity) {
        return new AddIwanDomainCommand(iwanDomainEntity);
    }

    /**
     * Removes a flow exporter, with the same name-then-fallback message pattern as the add/edit
     * command.
     */
    private static final class RemoveFlowExportCommand implements UpdateCommand {

        private final FlowExporter flowExporter;

        public RemoveFlowExportCommand(FlowExporter flowExporter) {
            this.flowExporter = flowExporter;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowExporter(manager, cliLogger, flowExporter);
        }

        public String toString() {
            return "RemoveFlowExportCommand[flowExporter=" + flowExporter + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            try {
                return "Removing flow exporter " + flowExporter.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Remove Flow Exporter was unsuccessful with the following settings [" + flowExporter + "].";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveFlowExporterCommand(FlowExporter flowExporter) {
        return new RemoveFlowExportCommand(flowExporter);
    }

    /**
     * Switches the feature on one interface according to enabled; the flag goes unchanged to
     * changeMaceEnabled.
     */
    private static final class ChangeMaceEnabledCommand implements UpdateCommand {

        private final String interfaceName;
        private final boolean enabled;

        public ChangeMaceEnabledCommand(String interfaceName, boolean enabled) {
            this.interfaceName = interfaceName;
            this.enabled = enabled;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.changeMaceEnabled(manager, cliLogger, interfaceName, enabled);
        }

        public String toString() {
            return "ChangeMaceEnabledCommand[interfaceName=" + interfaceName + ",enabled=" + enabled + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // e.g. enabled false on Gi0/0 starts the message with Disabling and names Gi0/0.
            return (enabled ? "Enabling" : "Disabling") + " the mobile and application conversation exporter on interface " + interfaceName + " was unsuccessful";
        }
    }

    @Override
    public UpdateCommand makeChangeMaceEnabled(String interfaceName, boolean enabled) {
        return new ChangeMaceEnabledCommand(interfaceName, enabled);
    }

    /**
     * Creates or edits a flow record configuration through addEditFlowRecordConfig.
     */
    private static final class AddEditFlowRecordConfigCommand implements UpdateCommand {

        private final FlowRecordConfig flowRecordConfig;

        public AddEditFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig) {
            this.flowRecordConfig = flowRecordConfig;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addEditFlowRecordConfig(manager, cliLogger, flowRecordConfig);
        }

        public String toString() {
            return "AddEditFlowRecordConfigCommand[flowRecordConfig=" + flowRecordConfig + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding/editing flow record " + flowRecordConfig.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddEditFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig) {
        return new AddEditFlowRecordConfigCommand(flowRecordConfig);
    }

    /**
     * Removes a flow record configuration through removeFlowRecordConfig.
     */
    private static final class RemoveFlowRecordConfigCommand implements UpdateCommand {

        private final FlowRecordConfig flowRecordConfig;

        public RemoveFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig) {
            this.flowRecordConfig = flowRecordConfig;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowRecordConfig(manager, cliLogger, flowRecordConfig);
        }

        public String toString() {
            return "RemoveFlowRecordConfigCommand[flowRecordConfig=" + flowRecordConfig + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Removing flow record " + flowRecordConfig.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig) {
        return new RemoveFlowRecordConfigCommand(flowRecordConfig);
    }

    /**
     * Detaches one flow record from the monitors in the supplied list; the list is stored by
     * reference and passed on whole.
     */
    private static final class RemoveFlowRecordConfigFromAllMonitorsCommand implements UpdateCommand {

        private final FlowRecordConfig flowRecordConfig;
        private final List<FlowMonitor> flowMonitorList;

        public RemoveFlowRecordConfigFromAllMonitorsCommand(FlowRecordConfig flowRecordConfig, List<FlowMonitor> flowMonitorList) {
            this.flowRecordConfig = flowRecordConfig;
            this.flowMonitorList = flowMonitorList;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowRecordConfigFromAllMonitors(manager, cliLogger, flowRecordConfig, flowMonitorList);
        }

        public String toString() {
            return "RemoveFlowRecordConfigFromAllMonitorsCommand[flowRecordConfig=" + flowRecordConfig + ",flowMonitorList=" + flowMonitorList + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Removing flow record " + flowRecordConfig.getName() + " from its flow monitors was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveFlowRecordConfigFromAllMonitorsCommand(FlowRecordConfig flowRecordConfig, List<FlowMonitor> flowMonitorList) {
        return new RemoveFlowRecordConfigFromAllMonitorsCommand(flowRecordConfig, flowMonitorList);
    }

    /**
     * Creates or edits a flow monitor through addEditFlowMonitor.
     */
    private static final class AddEditFlowMonitorCommand implements UpdateCommand {

        private final FlowMonitor flowMonitor;

        public AddEditFlowMonitorCommand(FlowMonitor flowMonitor) {
            this.flowMonitor = flowMonitor;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addEditFlowMonitor(manager, cliLogger, flowMonitor);
        }

        public String toString() {
            return "AddEditFlowMonitorCommand[flowMonitor=" + flowMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding/editing flow monitor " + flowMonitor.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddEditFlowMonitorCommand(FlowMonitor flowMonitor) {
        return new AddEditFlowMonitorCommand(flowMonitor);
    }

    /**
     * Attaches a flow record, given only by name, to a flow monitor entity.
     */
    private static final class AddFlowRecordToFlowMonitorCommand implements UpdateCommand {

        private final String flowRecordName;
        private final FlowMonitor flowMonitor;

        public AddFlowRecordToFlowMonitorCommand(String flowRecordName, FlowMonitor flowMonitor) {
            this.flowRecordName = flowRecordName;
            this.flowMonitor = flowMonitor;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addFlowRecordToFlowMonitor(manager, cliLogger, flowRecordName, flowMonitor);
        }

        public String toString() {
            return "AddFlowRecordToFlowMonitorCommand[flowRecordName=" + flowRecordName + ",flowMonitor=" + flowMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding flow record " + flowRecordName + " to flow monitor " + flowMonitor.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddFlowRecordToFlowMonitorCommand(String flowRecordName, FlowMonitor flowMonitor) {
        return new AddFlowRecordToFlowMonitorCommand(flowRecordName, flowMonitor);
    }

    /**
     * Attaches a flow exporter, given only by name, to a flow monitor entity.
     */
    private static final class AddFlowExporterToFlowMonitorCommand implements UpdateCommand {

        private final String flowExporterName;
        private final FlowMonitor flowMonitor;

        public AddFlowExporterToFlowMonitorCommand(String flowExporterName, FlowMonitor flowMonitor) {
            this.flowExporterName = flowExporterName;
            this.flowMonitor = flowMonitor;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addFlowExporterToFlowMonitor(manager, cliLogger, flowExporterName, flowMonitor);
        }

        public String toString() {
            return "AddFlowExporterToFlowMonitorCommand[flowExporterName=" + flowExporterName + ",flowMonitor=" + flowMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding flow exporter " + flowExporterName + " to flow monitor " + flowMonitor.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddFlowExporterToFlowMonitorCommand(String flowExporterName, FlowMonitor flowMonitor) {
        return new AddFlowExporterToFlowMonitorCommand(flowExporterName, flowMonitor);
    }

    /**
     * Removes a flow monitor through removeFlowMonitor.
     */
    private static final class RemoveFlowMonitorCommand implements UpdateCommand {

        private final FlowMonitor flowMonitor;

        public RemoveFlowMonitorCommand(FlowMonitor flowMonitor) {
            this.flowMonitor = flowMonitor;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowMonitor(manager, cliLogger, flowMonitor);
        }

        public String toString() {
            return "RemoveFlowMonitorCommand[flowMonitor=" + flowMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Removing flow monitor " + flowMonitor.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveFlowMonitorCommand(FlowMonitor flowMonitor) {
        return new RemoveFlowMonitorCommand(flowMonitor);
    }

    /**
     * Detaches a flow monitor from all interfaces; only the monitor is supplied, so the interfaces
     * are not listed by this command.
     */
    private static final class RemoveFlowMonitorFromAllInterfacesCommand implements UpdateCommand {

        private final FlowMonitor flowMonitor;

        public RemoveFlowMonitorFromAllInterfacesCommand(FlowMonitor flowMonitor) {
            this.flowMonitor = flowMonitor;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeFlowMonitorFromAllInterfaces(manager, cliLogger, flowMonitor);
        }

        public String toString() {
            return "RemoveFlowMonitorFromAllInterfacesCommand[flowMonitor=" + flowMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Removing flow monitor " + flowMonitor.getName() + " from its interfaces was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveFlowMonitorFromAllInterfacesCommand(FlowMonitor flowMonitor) {
        return new RemoveFlowMonitorFromAllInterfacesCommand(flowMonitor);
    }

    /**
     * Attaches a flow monitor to one interface in one direction.
     */
    private static final class AddIpFlowMonitorToInterfaceCommand implements UpdateCommand {

        private final FlowMonitor flowMonitor;
        private final String interfaceName;
        private final InterfaceDirection interfaceDirection;

        public AddIpFlowMonitorToInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection) {
            this.flowMonitor = flowMonitor;
            this.interfaceName = interfaceName;
            this.interfaceDirection = interfaceDirection;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // Only the monitor's name is passed, so a null monitor throws NullPointerException
            // here before CliCommands is reached.
            CliCommands.addIpFlowMonitorToInterface(manager, cliLogger, flowMonitor.getName(), interfaceName, interfaceDirection);
        }

        public String toString() {
            return "AddIpFlowMonitorToInterfaceCommand[flowMonitor=" + flowMonitor + ",interfaceName=" + interfaceName + ",interfaceDirection=" + interfaceDirection + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding flow monitor " + flowMonitor.getName() + " to interface " + interfaceName + " (" + interfaceDirection + ") was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddIpFlowMonitorToInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection) {
        return new AddIpFlowMonitorToInterfaceCommand(flowMonitor, interfaceName, interfaceDirection);
    }

    /**
     * Detaches a flow monitor from one interface and direction.
     */
    private static final class RemoveIpFlowMonitorFromInterfaceCommand implements UpdateCommand {

        private final FlowMonitor flowMonitor;
        private final String interfaceName;
        private final InterfaceDirection interfaceDirection;

        public RemoveIpFlowMonitorFromInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection) {
            this.flowMonitor = flowMonitor;
            this.interfaceName = interfaceName;
            this.interfaceDirection = interfaceDirection;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // Same name-only use as the add command, with the same NullPointerException on a null
            // monitor.
            CliCommands.removeIpFlowMonitorFromInterfaceCommand(manager, cliLogger, flowMonitor.getName(), interfaceName, interfaceDirection);
        }

        public String toString() {
            return "RemoveIpFlowMonitorFromInterfaceCommand[flowMonitor=" + flowMonitor + ",interfaceName=" + interfaceName + ",interfaceDirection=" + interfaceDirection + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Removing flow monitor " + flowMonitor.getName() + " from interface " + interfaceName + " (" + interfaceDirection + ") was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeRemoveIpFlowMonitorFromInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection) {
        return new RemoveIpFlowMonitorFromInterfaceCommand(flowMonitor, interfaceName, interfaceDirection);
    }

    /**
     * Attaches a flow monitor, given by name, to one class of a policy-map; the policy and class
     * go to CliCommands as entities.
     */
    private static final class AddPolicyMapClassFlowMonitorCommand implements UpdateCommand {

        private final Policy policy;
        private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;
        private final String flowMonitorName;

        public AddPolicyMapClassFlowMonitorCommand(Policy policy, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, String flowMonitorName) {
            this.policy = policy;
            this.clazz = clazz;
            this.flowMonitorName = flowMonitorName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addPolicyMapClassFlowMonitor(manager, cliLogger, policy, clazz, flowMonitorName);
        }

        public String toString() {
            return "AddPolicyMapClassFlowMonitorCommand[policy=" + policy + ",clazz=" + clazz + ",flowMonitorName=" + flowMonitorName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // As in the exporter commands, a null entity makes getName() throw; the fallback then
            // prints the command's settings instead.
            try {
                return "Adding flow monitor " + flowMonitorName + " to class " + clazz.getName() + " of policy " + policy.getName() + " was unsuccessful";
            } catch (Exception e) {
                return "Command was unsuccessful with the following settings [" + this + "]";
            }
        }
    }

    @Override
    public UpdateCommand makeAddPolicyMapClassFlowMonitor(Policy policy, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, String flowMonitorName) {
        return new AddPolicyMapClassFlowMonitorCommand(policy, clazz, flowMonitorName);
    }

    /**
     * Removes a flow monitor from a policy-map class using three plain names.
     */
    private static final class RemovePolicyMapClassFlowMonitorCommand implements UpdateCommand {

        private final String policyName;
        private final String className;
        private final String flowMonitorName;

        public RemovePolicyMapClassFlowMonitorCommand(String policyName, String className, String flowMonitorName) {
            this.policyName = policyName;
            this.className = className;
            this.flowMonitorName = flowMonitorName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removePolicyMapClassFlowMonitor(manager, cliLogger, policyName, className, flowMonitorName);
        }

        public String toString() {
            return "RemovePolicyMapClassFlowMonitorCommand[policyName=" + policyName + ",className=" + className + ",flowMonitorName=" + flowMonitorName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Plain concatenation of three strings, so a missing name prints as null instead of
            // raising an exception.
            return "Removing flow monitor " + flowMonitorName + " from class " + className + " of policy " + policyName + " was unsuccessful";
        }
    }

    /**
     * All three names are stored unchecked.
     */
    @Override
    public UpdateCommand makeRemovePolicyMapClassFlowMonitor(String policyName, String className, String flowMonitorName) {
        return new RemovePolicyMapClassFlowMonitorCommand(policyName, className, flowMonitorName);
    }
}
