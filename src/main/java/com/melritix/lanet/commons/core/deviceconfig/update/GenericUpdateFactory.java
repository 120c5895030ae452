package com.melritix.lanet.commons.core.deviceconfig.update;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one UpdateCommand per call and never caches or shares instances. Creating a command does
 * not touch the device; the work happens only when a caller runs execute with a CliMessenger and
 * CliLogger. Constructors keep the passed references as given and do not copy them.
 */
public class GenericUpdateFactory implements UpdateFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sets the basic responder state. Both flags are fixed at construction and feed both execute
     * and the error message.
     */
    private static final class ChangeIsResponderCommand implements UpdateCommand {
        private final boolean isResponder;
        private final boolean hasMonitor;

        public ChangeIsResponderCommand(boolean isResponder, boolean hasMonitor) {
            this.isResponder = isResponder;
            this.hasMonitor = hasMonitor;

        }

        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.changeBasicResponder(messenger,cliLogger, isResponder, hasMonitor);
        }

        @Override
        public String toString() {
            return "ChangeIsResponderCommand[isResponder=" + isResponder + ",monitor=" + hasMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The message text is built by CliCommands from the same two flags that execute sends,
            // so it shows the responder command for this exact pair of values.
            return "Change Is Responder [" + CliCommands.buildChangeBasicResponderString(isResponder, hasMonitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Removes one IP SLA schedule entry. The id stays a String and reaches CliCommands unchanged,
     * with no parsing or range check here.
     */
    private static final class RemoveIpSlaScheduleCommand implements UpdateCommand {
        private final String id;
        private final boolean monitor;
        public RemoveIpSlaScheduleCommand(String id, boolean monitor) {
            this.id = id;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIpSlaScheduleEntry(messenger,cliLogger, id, monitor);
        }

        @Override
        public String toString() {
            return "RemoveIpSlaScheduleCommand[id=" + id + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The command string in the message is rebuilt from id and monitor, so it always
            // matches the arguments this instance was given.
            return "Remove IP SLA Schedule [" + CliCommands.buildRemoveIpSlaScheduleEntryString(id, monitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Creates an IP SLA from a full IpSla entity. The entity reference is stored, not copied.
     */
    private static final class AddIpSlaCommand implements UpdateCommand {

        private final IpSla ipSla;

        private final boolean monitor;

        public AddIpSlaCommand(IpSla ipSla, boolean monitor) {
            this.ipSla = ipSla;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger manager,CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.createIpSla(manager,cliLogger, ipSla, monitor);
        }

        @Override
        public String toString() {
            return "AddIpSlaCommand[ipSla=" + ipSla + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // Unlike the remove commands, this message shows the entity through its toString
            // instead of a rebuilt CLI line. It speaks of commands in the plural, so the error may
            // come from any one of them.
            return "Add IP SLA commands were unsuccessful parameters (ipSla=" + ipSla + ",monitor=" + monitor + ").";
        }


    }

    /**
     * Removes an IP SLA by id. Only the id and the flag are kept, so nothing else about the SLA is
     * known at execute time.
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
            // The text in brackets comes from IpSlaCommandUtils.makeRemoveIpSlaCommand, not from
            // CliCommands, and uses the same id and flag passed to execute.
            return "Remove IP SLA[" + IpSlaCommandUtils.makeRemoveIpSlaCommand(id, monitor) + "] command was unsuccessful.";
        }
    }

    /**
     * Adds a policy map. This is the only command here whose constructor rejects a null argument.
     */
    private static final class AddPolicyCommand implements UpdateCommand {
        private final Policy policy;

        public AddPolicyCommand(Policy policy) {
            // A null policy fails when the command is created, so the IllegalArgumentException
            // reaches the caller of makeAddPolicyCommand before any messenger is involved.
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
            // The policy is rendered by its toString after "policy-map ", so that toString decides
            // what the error message shows.
            return "Add Policy [policy-map " + policy + "] command was unsuccessful.";
        }
    }

    @Override
    public UpdateCommand makeAddUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
        return new AddUserDefinedNbarProtocolCommand(protocolName, ipProtocol, settings);
    }

    @Override
    public UpdateCommand makeRemoveUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
        return new RemoveUserDefinedNbarProtocolCommand(protocolName, ipProtocol, settings);
    }

    @Override
    public UpdateCommand makeSetNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
        return new SetNbarProtocolMappingCommand(protocolName, ipProtocol, ports);
    }

    @Override
    public UpdateCommand makeChangeIsResponderCommand(boolean isResponder, boolean hasMonitor) {
        // The flag arrives as hasMonitor and is kept on the command for both execute and the
        // message.
        return new ChangeIsResponderCommand(isResponder, hasMonitor);
    }

    @Override
    public UpdateCommand makeRemoveNbarProtocolMappingCommand(String protocolName, String ipProtocol, List<Integer> ports) {
        return new RemoveNbarProtocolMappingCommand(protocolName, ipProtocol, ports);
    }

    @Override
    public UpdateCommand makeAddIpSlaScheduleCommand(IpSlaScheduleEntity ipSlaScheduleEntity, boolean hasMonitor) {
        // The schedule entity reference is passed through as is. It is not copied or checked here.
        return new AddIpSlaScheduleCommand(ipSlaScheduleEntity, hasMonitor);
    }

    @Override
    public UpdateCommand makeRemoveIpSlaScheduleCommand(String id, boolean hasMonitor) {
        // The id is not validated here. An empty or null id reaches the command unchanged.
        return new RemoveIpSlaScheduleCommand(id, hasMonitor);
    }

    @Override
    public UpdateCommand makeAddIpSlaCommand(IpSla ipSla, boolean hasMonitor) {
        // The IpSla is not checked for null here, unlike the policy in makeAddPolicyCommand.
        return new AddIpSlaCommand(ipSla, hasMonitor);
    }

    @Override
    public UpdateCommand makeAddIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSla, boolean hasMonitor) {
        return new AddIpSlaGroupScheduleCommand(ipSla, hasMonitor);
    }

    @Override
    public UpdateCommand makeRemoveIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroupSchedule, boolean hasMonitor) {
        return new RemoveIpSlaGroupScheduleCommand(ipSlaGroupSchedule, hasMonitor);
    }

    @Override
    public UpdateCommand makeRemoveIpSlaCommand(String id, boolean hasMonitor) {
        return new RemoveIpSlaCommand(id, hasMonitor);
    }

    @Override
    public UpdateCommand makeAddOrReplaceTimeRangeCommand(TimeRangeDefinition timeRangeDefinition) {

        return new AddOrReplaceTimeRangeCommand(timeRangeDefinition);
    }

    @Override
    public UpdateCommand makeAddAclCommand(Acl acl, List<AclCommand> aclCommands) {
        // The list of ACL commands is handed over as is. Later changes to that list by the caller
        // are visible to the command.
        return new AddAclCommand(acl,aclCommands);
    }

    @Override
    public UpdateCommand makeAddNumberedAclCommand(Acl acl, AclCommand aclCommand) {
        return new AddNumberedAclCommand(acl, aclCommand);
    }

    @Override
    public UpdateCommand makeAddNamedExtendedAclCommand(Acl acl, AclCommand aclCommand, String name) {
        return new AddNamedExtendedAclCommand(acl,aclCommand,name);
    }

    @Override
    public UpdateCommand makeAddNamedStandardAclCommand(Acl acl, AclCommand aclCommand, String name) {
        return new AddNamedStandardAclCommand(acl, aclCommand, name);
    }

    @Override
    public UpdateCommand makeRemoveAclCommand(Acl acl, List<AclCommand> aclCommands) {
        // Same as the add case: the list reference is passed on without a copy.
        return new RemoveAclCommand(acl, aclCommands);
    }

    @Override
    public UpdateCommand makeSetPreclassifyCommand(String interfaceName, boolean preclassify) {
        return new SetPreclassifyCommand(interfaceName, preclassify);
    }

    @Override
    public UpdateCommand makeSetPppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
        return new SetPppMultilinkCommand(interfaceName, pppMultilink);
    }

    @Override
    public UpdateCommand makeRemovePppMultilinkCommand(String interfaceName, PppMultilink pppMultilink) {
        return new RemovePppMultilinkCommand(interfaceName, pppMultilink);
    }

    @Override
    public UpdateCommand makeAddPolicyCommand(Policy policy) {
        // Throws IllegalArgumentException for a null policy, through the AddPolicyCommand
        // constructor.
        return new AddPolicyCommand(policy);
    }

    @Override
    public UpdateCommand makeRemovePolicyCommand(Policy policy, CiscoOsType osType) {
        // Removal takes a CiscoOsType, but adding does not. Callers must supply the OS type even
        // though makeAddPolicyCommand needs none.
        return new RemovePolicyCommand(policy, osType);
    }

    @Override
    public UpdateCommand makeRenamePolicyCommand(String oldName, String newName) {
        return new RenamePolicyCommand(oldName, newName);
    }

    @Override
    public UpdateCommand makeSetPolicyDescriptionCommand(String policyName, String description) {
        return new SetPolicyDescriptionCommand(policyName, description);
    }

    @Override
    public UpdateCommand makeAddClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        return new AddClassCommand(clazz);
    }

    @Override
    public UpdateCommand makeRemoveClassCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, CiscoOsType osType) {
        // Same rule as policies: removing a class takes an OS type, while makeAddClassCommand
        // takes none.
        return new RemoveClassCommand(clazz, osType);
    }

    @Override
    public UpdateCommand makeRenameClassCommand(String oldName, String newName) {
        return new RenameClassCommand(oldName, newName);
    }

    @Override
    public UpdateCommand makeSetClassDescriptionCommand(String className, String description) {
        return new SetClassDescriptionCommand(className, description);
    }

    @Override
    public UpdateCommand makeSetClassMatchOperatorCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchInfo matchOperator) {
        return new SetClassMatchOperatorCommand(clazz, matchOperator);
    }

    @Override
    public UpdateCommand makeAddMatchStatementCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchStatement matchStatement) {
        return new AddMatchStatementCommand(clazz, matchStatement);
    }

    @Override
    public UpdateCommand makeRemoveMatchStatementCommand(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchStatement matchStatement) {
        return new RemoveMatchStatementCommand(clazz, matchStatement);
    }

    @Override
    public UpdateCommand makeAddNestingCommand(Nesting nesting, PolicyMapType policyType) {
        return new AddNestingCommand(nesting, policyType);
    }

    @Override
    public UpdateCommand makeRemoveNestingCommand(Nesting nesting) {
        return new RemoveNestingCommand(nesting);
    }

    @Override
    public UpdateCommand makeAddServiceAclCommand(ServiceAcl serviceAcl) {
        return new AddServiceAclCommand(serviceAcl);
    }

    @Override
    public UpdateCommand makeRemoveServiceAclCommand(ServiceAcl serviceAcl) {
        return new RemoveServiceAclCommand(serviceAcl);
    }

    @Override
    public UpdateCommand makeAddServicePolicyCommand(ServicePolicy servicePolicy, PolicyMapType policyType, CiscoOsType osType) {
        // Both the add and remove service-policy commands take the same policy type and OS type.
        // Callers should pass the same pair to both for one service policy.
        return new AddServicePolicyCommand(servicePolicy, policyType, osType);
    }

    @Override
    public UpdateCommand makeRemoveServicePolicyCommand(ServicePolicy servicePolicy, PolicyMapType policyType, CiscoOsType osType) {
        return new RemoveServicePolicyCommand(servicePolicy, policyType, osType);
    }

    @Override
    public UpdateCommand makeAddMappingCommand(Mapping mapping, Policy policy) {
        return new AddMappingCommand(mapping, policy);
    }

    @Override
    public UpdateCommand makeRemoveMappingCommand(Mapping mapping, Policy policy, CiscoOsType osType) {
        // Only removing a mapping takes an OS type; makeAddMappingCommand is built from the
        // mapping and policy alone.
        return new RemoveMappingCommand(mapping, policy, osType);
    }

    @Override
    public UpdateCommand makeAddMarkingCommand(Mapping mapping, Marking marking) {
        return new AddMarkingCommand(mapping, marking);
    }

    @Override
    public UpdateCommand makeRemoveMarkingCommand(Mapping mapping, Marking marking) {
        return new RemoveMarkingCommand(mapping, marking);
    }

    @Override
    public UpdateCommand makeAddQueueingCommand(Mapping mapping, Queueing queueing) {
        return new AddQueueingCommand(mapping, queueing);
    }

    @Override
    public UpdateCommand makeRemoveQueueingCommand(Mapping mapping, Queueing queueing) {
        return new RemoveQueueingCommand(mapping, queueing);
    }

    @Override
    public UpdateCommand makeAddPolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
        // Policing is the only per-mapping action whose add and remove both take an OS type.
        return new AddPolicingCommand(mapping, policing, osType);
    }

    @Override
    public UpdateCommand makeRemovePolicingCommand(Mapping mapping, Policing policing, CiscoOsType osType) {
        return new RemovePolicingCommand(mapping, policing, osType);
    }

    @Override
    public UpdateCommand makeSetShapingCommand(Mapping mapping, Shaping shaping) {
        return new SetShapingCommand(mapping, shaping);
    }

    @Override
    public UpdateCommand makeRemoveShapingCommand(Mapping mapping, Shaping shaping) {
        return new RemoveShapingCommand(mapping, shaping);
    }

    @Override
    public UpdateCommand makeSetMaxReservedBandwidthCommand(String interfaceName, int bandwidth) {
        // No range check is made here. Any int, zero or negative included, reaches the command as
        // given.
        return new SetMaxReservedBandwidthCommand(interfaceName, bandwidth);
    }

    @Override
    public UpdateCommand makeSetDropCommand(Mapping mapping, Drop drop) {
        return new SetDropCommand(mapping, drop);
    }

    @Override
    public UpdateCommand makeRemoveDropCommand(Mapping mapping, Drop drop) {
        return new RemoveDropCommand(mapping, drop);
    }

    @Override
    public UpdateCommand makeSetCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
        return new SetCompressionHeaderIpCommand(mapping, compressionHeaderIp);
    }

    @Override
    public UpdateCommand makeRemoveCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
        return new RemoveCompressionHeaderIpCommand(mapping, compressionHeaderIp);
    }

    @Override
    public UpdateCommand makeSetRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
        return new SetRandomDetectCommand(mapping, randomDetect);
    }

    @Override
    public UpdateCommand makeRemoveRandomDetectCommand(Mapping mapping, RandomDetect randomDetect) {
        return new RemoveRandomDetectCommand(mapping, randomDetect);
    }

    @Override
    public UpdateCommand makeAddNbarInterfaceCommand(String interfaceName) {
        return new AddNbarInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeRemoveNbarInterfaceCommand(String interfaceName) {
        return new RemoveNbarInterfaceCommand(interfaceName);
    }

    @Override
    public UpdateCommand makeAddNetFlowExportDestinationCommand(Ipv4Address address, int port) {
        // Neither the address nor the port is checked here. The port is passed on as a plain int,
        // with no bound applied.
        return new AddNetFlowExportDestinationCommand(address, port);
    }

    @Override
    public UpdateCommand makeRemoveNetFlowExportDestinationCommand(Ipv4Address address, int port) {
        return new RemoveNetFlowExportDestinationCommand(address, port);
    }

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

    @Override
    public UpdateCommand makeAddRouteMapEntryCommand(RouteMapEntry entry) {
        return new AddRouteMapEntryCommand(entry);
    }

    @Override
    public UpdateCommand makeChangeNetFlowExportVersionCommand(int netFlowExportVersion) {
        // The version number is passed through unchecked. This factory does not restrict it to any
        // set of values.
        return new ChangeNetFlowExportVersionCommand(netFlowExportVersion);
    }

    @Override
    public UpdateCommand makeAddMediatraceInitiatorCommand(MediatraceInitiator mediatraceInitiator) {
        return new AddMediatraceInitiatorCommand(mediatraceInitiator);
    }

    @Override
    public UpdateCommand makeAddMediatraceResponderCommand() {
        // Takes no arguments, but each call still returns a fresh instance.
        return new AddMediatraceResponderCommand();
    }

    @Override
    public UpdateCommand makeRemoveRouteMapEntryCommand(RouteMapEntry entry) {
        return new RemoveRouteMapEntryCommand(entry);
    }

    @Override
    public UpdateCommand makeAddRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
        // The route map is named by name and sequence, and neither is checked here. The same pair
        // must be given to the remove, set and match commands to address the same entry.
        return new AddRouteMapMatchCommand(name, sequence, match);
    }

    @Override
    public UpdateCommand makeRemoveRouteMapMatchCommand(String name, int sequence, RouteMapMatch match) {
        return new RemoveRouteMapMatchCommand(name, sequence, match);
    }

    @Override
    public UpdateCommand makeAddRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
        return new AddRouteMapSetCommand(name, sequence, set);
    }

    @Override
    public UpdateCommand makeRemoveRouteMapSetCommand(String name, int sequence, RouteMapSet set) {
        return new RemoveRouteMapSetCommand(name, sequence, set);
    }
}
