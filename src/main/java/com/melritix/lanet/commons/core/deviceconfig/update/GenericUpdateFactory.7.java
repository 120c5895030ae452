package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

/**
 * This class implements the UpdateFactory interface using the standard CliCommands class to do the actual work.
 */
public class GenericUpdateFactory implements UpdateFactory {

    /**
     * Each nested command stores its arguments in final fields when it is constructed and does no
     * device I/O until execute. Execute hands the stored values to a static CliCommands method.
     * getPrettyErrorMessage only rebuilds CLI text for error reporting and sends nothing.
     */
    private static final class AddRouteMapSetCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final RouteMapSet set;

        /**
         * A null name or set is rejected here, so a bad command fails when it is built, not
         * partway through a device session. The sequence is passed through unchecked.
         */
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
            // The bracketed text is built by CliCommands from the same name, sequence and set that
            // execute passes on.
            return "Add Route Map Match [" + CliCommands.buildAddNewRouteMapSetString(name, sequence, set) + "] command was unsuccessful.";
        }
    }

    private static final class RemoveRouteMapSetCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final RouteMapSet set;

        /**
         * The null rules are the same as in the add variant. Both the name and the set are needed
         * to build the removal text.
         */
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
            // "local" is the only interface name that selects the router-level form; any other
            // name is used as an interface. For example, routeMapName "RM" gives "ip local policy
            // route-map RM" for "local" and "ip policy route-map RM" for any other name.
            if ("local".equals(interfaceName)) {
                command = "ip local policy route-map " + routeMapName;
            } else {
                command = "ip policy route-map " + routeMapName;
            }

            return "Add Route Map Instance [" + command + "] command was unsuccessful for interface" + interfaceName + ".";
        }
    }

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
            // This is the add form with a "no" prefix. For example, it gives "no ip local policy
            // route-map RM" when interfaceName is "local".
            if ("local".equals(interfaceName)) {
                command = "no ip local policy route-map " + routeMapName;
            } else {
                command = "no ip policy route-map " + routeMapName;
            }

            return "Remove Route Map Instance [" + command + "] command was unsuccessful for interface" + interfaceName + ".";
        }
    }

    private static final class SetRouteMapEntryPermitCommand implements UpdateCommand {

        private final String name;
        private final int sequence;
        private final boolean isPermit;

        /**
         * Only the name is checked. The sequence and the permit flag are primitives, so they
         * always hold a value.
         */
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
            String operator = isPermit ? "permit" : "deny";    // permit or deny

            // Example: name "RM", sequence 10 and isPermit false give "route-map RM deny 10".
            String command = "route-map " + name + " ";
            if (operator != null)
                command += operator + " ";
            command += sequence;

            return "Set Route Map Entry Permit  [" + command + "] command was unsuccessful.";
        }
    }

    private static final class ChangeCefCommand implements UpdateCommand {
        final private Cef cef;

        public ChangeCefCommand(Cef cef) {
            this.cef = cef;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // A null Cef means CEF is turned off, and any non-null Cef turns it on. The contents
            // of the Cef object are never read.
            if (cef == null) {
                CliCommands.disableCef(manager, cliLogger);
            } else {
                CliCommands.enableCef(manager, cliLogger);
            }
        }

        public String toString() {
            return "ChangeCefCommand[Cef=" + cef + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // This follows the same rule as execute: null gives "no ip cef" and non-null gives "ip
            // cef".
            String command = (cef == null) ? "no ip cef" : "ip cef";
            return "Change Cef [" + command + "] command was unsuccessful.";
        }
    }

    private static final class ChangeSnmpServerIfIndexCommand implements UpdateCommand {
        final private SnmpServerIfIndex snmpServerIfIndex;

        public ChangeSnmpServerIfIndexCommand(SnmpServerIfIndex snmpServerIfIndex) {
            this.snmpServerIfIndex = snmpServerIfIndex;
        }

        @Override
        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            // Only a non-null value sends anything. A null leaves the device unchanged, so this
            // command never turns interface-index persistence off.
            if (snmpServerIfIndex != null) {
                CliCommands.enableSnmpServerIfIndexPersistence(manager, cliLogger);
            }
        }

        public String toString() {
            return "ChangeSnmpServerIfIndexCommand[SnmpServerIfIndex=" + snmpServerIfIndex + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            // The message always names the persist command, even when execute sent nothing because
            // the value was null.
            String command = "snmp-server ifindex persist";
            return "Change Snmp Server If Index [" + command + "] command was unsuccessful.";
        }
    }

    /**
     * Argument-free commands like this one take no input, so what is sent is decided entirely
     * inside CliCommands.
     */
    private static final class AddNetFlowMlsCommands implements UpdateCommand {

        public AddNetFlowMlsCommands() {
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowMlsCommands(manager, cliLogger);
        }

        public String toString() {
            return "AddNetFlowMlsCommands[]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "mls netflow";
            return "Add NetFlow MLS [" + command + "] commands was unsuccessful.";
        }
    }

    private static final class AddMlsNdeSenderVersionCommands implements UpdateCommand {

        /**
         * The version is used unchanged and is not range-checked here. For example, version 9 is
         * reported as "mls nde sender version 9".
         */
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
            String command = "mls nde sender version " + version;
            return "Add MLS NDE Sender Version [" + command + "] command was unsuccessful.";
        }
    }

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
            String command = "mls aging long " + agingLong;
            return "Add MLS Aging Long [" + command + "] command was unsuccessful.";
        }
    }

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
            String command = "mls aging normal " + agingNormal;
            return "Add MLS Aging Normal [" + command + "] command was unsuccessful.";
        }
    }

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

    private static final class AddFlowCacheTimeoutInactiveCommand implements UpdateCommand {

        /**
         * The timeout values are not checked here. For example, 15 is reported as "ip flow-cache
         * timeout inactive 15".
         */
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
            String command = "ip flow-cache timeout inactive " + inactive;
            return "Add Flow Cache InActive Timeout [" + command + "] command unsuccessful.";
        }
    }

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
            String command = "ip flow-cache timeout active " + active;
            return "Add Flow Cache Active Timeout [" + command + "] command unsuccessful.";
        }
    }

    private static final class AddNetFlowExportSourceCommand implements UpdateCommand {

        /**
         * Null is not rejected here. In that case the message reads "ip flow-export source null".
         */
        private final String interfaceName;

        public AddNetFlowExportSourceCommand(String interfaceName) {
            this.interfaceName = interfaceName;
        }

        public void execute(CliMessenger manager, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
            CliCommands.addNetFlowExportSource(manager, cliLogger, interfaceName);
        }

        public String toString() {
            return "AddNetFlowExportSourceCommand[interfaceName=" + interfaceName + "]";
        }

        @Override
        public String getPrettyErrorMessage() {
            String command = "ip flow-export source " + interfaceName;
            return "Add NetFlow Export Source [" + command + "] command was unsuccessful.";
        }
    }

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
            // Both the initiator and its IP address are dereferenced here, so both must be
            // non-null for the message to be built. The constructor does not enforce this.
            String command = "mediatrace initiator source-ip " + mediatraceInitiator.getIpAddress().format();
            return "Add Mediatrace Initiator[" + command + "] command was unsuccessful.";
        }
    }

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
     * The factory methods create a new command on every call. Nothing reaches the device until
     * execute is invoked on the command.
     */
    @Override
    public UpdateCommand makeAddDblCommand(final Mapping mapping) {
        return new AddDblCommand(mapping);
    }

    @Override
    public UpdateCommand makeRemoveDblCommand(final Mapping mapping) {
        return new RemoveDblCommand(mapping);
    }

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

        @Override
        public String getPrettyErrorMessage() {
            // A null exporter makes getName() throw NullPointerException here. The fallback then
            // prints the exporter through string conversion, which gives "[null]" instead of
            // failing a second time.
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
                // Concatenating a null domain name yields "null" rather than throwing.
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
            // If toPrettyString throws, this falls back to plain string conversion, so an error
            // there does not stop the error message from being built.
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
            // This uses the same getName fallback as the add/edit exporter command.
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

}
