package com.melritix.lanet.commons.core.deviceconfig.update;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

import java.util.List;

/**
 * Builds one UpdateCommand for each kind of device config change. Each command wraps a single
 * CliCommands call: execute sends it and lets the declared checked exceptions propagate unchanged,
 * with no catching or retry here. getPrettyErrorMessage describes a failed command, mostly by
 * rebuilding the CLI text through the matching CliCommands builder. Arguments are held in final
 * fields, but only some commands validate them.
 */
public class GenericUpdateFactory implements UpdateFactory {

    /**
     * Stateless. Every instance sends the same command, so the constructor takes nothing.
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

    private static final class AddFlowTopTalkersMatchCommand implements UpdateCommand {

        private final FlowTopTalkersMatch match;

        public AddFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
            // A null match is rejected up front because both execute and getPrettyErrorMessage
            // hand it to CliCommands.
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

    private static final class RemoveFlowTopTalkersMatchCommand implements UpdateCommand {

        private final FlowTopTalkersMatch match;

        public RemoveFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
            // Same rule as the add command: the match must be non-null before it is stored.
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

    private static final class ChangeCefCommand implements UpdateCommand {

        private final Cef cef;

        /**
         * Null is accepted on purpose because it selects the disable branch in execute.
         */
        public ChangeCefCommand(Cef cef) {
            this.cef = cef;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // A null Cef means turn CEF off. Any non-null Cef turns it on, and its fields are
            // never read here, so two different non-null Cef values send the same command.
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
            // This must use the same null test as execute so the message names the command that
            // was actually sent.
            String command = cef == null ? "no ip cef" : "ip cef";
            return "Change Cef [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Stateless, like the disable command. It carries no arguments and always sends the same
     * command set.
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

    private static final class AddNetFlowExportSourceCommand implements UpdateCommand {

        /**
         * interfaceName is not checked. It is passed to CliCommands and concatenated into the
         * message as given, so a null would appear as the text "null".
         */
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
            // This message is built inline instead of through a CliCommands builder, so it must be
            // kept in step with addNetFlowExportSource by hand.
            return "Add NetFlow Export Source [ip flow-export source " + interfaceName + "] command was unsuccessful.";
        }
    }

    @Override
    public UpdateCommand makeAddRouteMapInstanceCommand(String interfaceName, String routeMapName) {
        return new AddRouteMapInstanceCommand(interfaceName, routeMapName);
    }

    @Override
    public UpdateCommand makeSetRouteMapEntryPermitCommand(String name, int sequence, boolean isPermit) {
        return new SetRouteMapEntryPermitCommand(name, sequence, isPermit);
    }

    @Override
    public UpdateCommand makeRemoveRouteMapInstanceCommand(String interfaceName, String routeMapName) {
        return new RemoveRouteMapInstanceCommand(interfaceName, routeMapName);
    }

    @Override
    public UpdateCommand makeSetFlowTopTalkersCommand(IpFlowTopTalkers ipFlowTopTalkers) {
        return new SetFlowTopTalkersCommand(ipFlowTopTalkers);
    }

    @Override
    public UpdateCommand makeDisableFlowTopTalkersCommand() {
        return new DisableFlowTopTalkersCommand();
    }

    @Override
    public UpdateCommand makeAddFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
        // A null match throws IllegalArgumentException here, at build time, not when the command
        // is executed.
        return new AddFlowTopTalkersMatchCommand(match);
    }

    @Override
    public UpdateCommand makeRemoveFlowTopTalkersMatchCommand(FlowTopTalkersMatch match) {
        // A null match throws IllegalArgumentException here, as in the add case.
        return new RemoveFlowTopTalkersMatchCommand(match);
    }

    @Override
    public UpdateCommand makeChangeCefCommand(Cef cef) {
        // A null cef is passed straight through and yields a command that disables CEF.
        return new ChangeCefCommand(cef);
    }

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

    @Override
    public UpdateCommand makeAddMlsNdeSenderVersionCommands(int version) {
        return new AddMlsNdeSenderVersionCommands(version);
    }

    @Override
    public UpdateCommand makeAddMlsAgingLongCommands(int agingLong) {
        return new AddMlsAgingLongCommands(agingLong);
    }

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

    @Override
    public UpdateCommand makeAddFlowCacheTimeoutActive(int active) {
        return new AddFlowCacheTimeoutActiveCommand(active);
    }

    @Override
    public UpdateCommand makeAddFlowCacheTimeoutInactive(int inactive) {
        return new AddFlowCacheTimeoutInactiveCommand(inactive);
    }

    private static final class AddUserDefinedNbarProtocolCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final NbarProtocolEntry settings;

        public AddUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
            // All checks run in the constructor, so bad input fails with IllegalArgumentException
            // before anything goes over the CLI session. The three null checks come before the
            // value check below.
            if (protocolName == null) {
                throw new IllegalArgumentException("protocolName is null");
            }

            if (ipProtocol == null) {
                throw new IllegalArgumentException("ipProtocol is null");
            }

            if (settings == null) {
                throw new IllegalArgumentException("settings is null");
            }

            // The null check above must come first, because equals on a null ipProtocol would
            // throw NullPointerException instead of the intended IllegalArgumentException. The
            // match is exact and case-sensitive, so "TCP" or " tcp" is rejected.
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
            return "Add user defined NBar Protocol [" + CliCommands.buildAddUserDefinedNbarProtocolString(protocolName, ipProtocol, settings) + "] command was unsuccessful.";
        }
    }

    private static final class RemoveUserDefinedNbarProtocolCommand implements UpdateCommand {

        private final String protocolName;
        private final String ipProtocol;
        private final NbarProtocolEntry settings;

        public RemoveUserDefinedNbarProtocolCommand(String protocolName, String ipProtocol, NbarProtocolEntry settings) {
            // Validation matches the add command exactly, so any input accepted for an add is also
            // accepted for the matching remove.
            if (protocolName == null) {
                throw new IllegalArgumentException("protocolName is null");
            }

            if (ipProtocol == null) {
                throw new IllegalArgumentException("ipProtocol is null");
            }

            if (settings == null) {
                throw new IllegalArgumentException("settings is null");
            }

            // Same ordering and exact, case-sensitive match as the add command, so only "tcp" and
            // "udp" pass.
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

            // Only the exact lowercase values "tcp" and "udp" are accepted, as in the NBAR
            // protocol commands.
            if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
                throw new IllegalArgumentException("ipProtocol must be 'tcp' or 'udp'");
            }

            // Empty lists are rejected, so execute and the message builder always get at least one
            // port. Individual ports are not range-checked, and duplicates are not removed here.
            if (ports.isEmpty()) {
                throw new IllegalArgumentException("ports is empty");
            }

            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            // The caller's list is stored without copying. Changing it after construction changes
            // what execute sends and what the messages show.
            this.ports = ports;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.setNbarProtocolMapping(manager, cliLogger, protocolName, ipProtocol, ports);
        }

        @Override
        public String toString() {
            return "SetNbarProtocolMappingCommand[protocolName=" + protocolName + ",ipProtocol=" + ipProtocol + ",ports=" + ports + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Set NBar Protocol Mapping [" + CliCommands.buildSetNbarProtocolMappingString(protocolName, ipProtocol, ports) + "] command was unsuccessful.";
        }
    }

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

            // Same rule as the set command: a remove needs at least one port. Values and
            // duplicates are not checked.
            if (ports.isEmpty()) {
                throw new IllegalArgumentException("ports is empty");
            }

            this.protocolName = protocolName;
            this.ipProtocol = ipProtocol;
            // The list is kept by reference, so later changes by the caller reach execute and the
            // messages.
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
     * Both flags are forwarded together to one CliCommands call. The same pair also feeds the
     * message builder, so the message matches what was sent.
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
            CliCommands.changeBasicResponder(messenger, cliLogger, isResponder, hasMonitor);
        }

        @Override
        public String toString() {
            return "ChangeIsResponderCommand[isResponder=" + isResponder + ",monitor=" + hasMonitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Change Is Responder [" + CliCommands.buildChangeBasicResponderString(isResponder, hasMonitor) + "] command was unsuccessful.";
        }
    }

    private static final class AddIpSlaScheduleCommand implements UpdateCommand {

        private final IpSlaScheduleEntity ipSlaScheduleEntity;
        private final boolean monitor;

        public AddIpSlaScheduleCommand(IpSlaScheduleEntity ipSlaScheduleEntity, boolean monitor) {
            // No null check is done here. The entity goes to CliCommands and its builder exactly
            // as given.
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

    private static final class RemoveIpSlaScheduleCommand implements UpdateCommand {

        private final String id;
        private final boolean monitor;

        /**
         * Removal identifies the schedule only by id and the monitor flag, while adding takes the
         * full entity.
         */
        public RemoveIpSlaScheduleCommand(String id, boolean monitor) {
            this.id = id;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.removeIpSlaScheduleEntry(messenger, cliLogger, id, monitor);
        }

        @Override
        public String toString() {
            return "RemoveIpSlaScheduleCommand[id=" + id + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            return "Remove IP SLA Schedule [" + CliCommands.buildRemoveIpSlaScheduleEntryString(id, monitor) + "] command was unsuccessful.";
        }
    }

    private static final class AddIpSlaCommand implements UpdateCommand {

        private final IpSla ipSla;
        private final boolean monitor;

        public AddIpSlaCommand(IpSla ipSla, boolean monitor) {
            // No validation is done here. Whatever CliCommands.createIpSla requires of ipSla must
            // be ensured by the caller.
            this.ipSla = ipSla;
            this.monitor = monitor;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.createIpSla(manager, cliLogger, ipSla, monitor);
        }

        @Override
        public String toString() {
            return "AddIpSlaCommand[ipSla=" + ipSla + ",monitor=" + monitor + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // No CLI text builder is used for this message. It shows ipSla through its toString,
            // together with the monitor flag.
            return "Add IP SLA commands were unsuccessful parameters (ipSla=" + ipSla +",monitor=" + monitor + ").";
        }
    }

    private static final class AddIpSlaGroupScheduleCommand implements UpdateCommand {

        private final IpSlaGroupSchedule ipSlaGroup;
        private final boolean monitor;

        public AddIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroup, boolean monitor) {
            // No validation is done here. The group and flag are passed unchanged to CliCommands.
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
            // Like the IP SLA add message, this uses the toString of the group instead of rebuilt
            // CLI text.
            return "Add IP SLA Group commands were unsuccessful parameters (ipSlaGroup=" + ipSlaGroup +",monitor=" + monitor + ").";
        }
    }

    private static final class RemoveIpSlaGroupScheduleCommand implements UpdateCommand {

        private final IpSlaGroupSchedule ipSlaGroupSchedule;
        private final boolean monitor;

        public RemoveIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipSlaGroupSchedule, boolean monitor) {
            // Removal takes the whole group schedule, not just an id, unlike single schedule
            // removal.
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
            // The message reports the group schedule through its toString, because no CLI text
            // builder is used here.
            return "Remove IP SLA Group Schedule commands were unsuccessful parameters (ipSlaGroupSchedule=" + ipSlaGroupSchedule +",monitor=" + monitor + ").";
        }
    }
}
