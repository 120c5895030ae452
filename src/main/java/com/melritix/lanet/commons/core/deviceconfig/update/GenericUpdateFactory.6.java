package com.melritix.lanet.commons.core.deviceconfig.update;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

/**
 * Builds each device change as a small command object. A command holds the values for one change
 * and sends it through a single CliCommands call in execute. It describes itself in two ways:
 * toString lists every field for logs, and getPrettyErrorMessage gives a short failure text that
 * names the CLI line involved.
 */
public class GenericUpdateFactory implements UpdateFactory {

    /**
     * Sets compression header IP on one class of one policy. Only the mapping's policy name and
     * class name reach the device; the full mapping appears only in toString.
     */
    private static final class SetCompressionHeaderIpCommand implements UpdateCommand {
        private final Mapping mapping;
        private final CompressionHeaderIp compressionHeaderIp;

        public SetCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp) {
            // Both checks run in the constructor, so a bad command fails where it is built.
            // Without them, execute and getPrettyErrorMessage would throw NullPointerException
            // later on the mapping getters, in the middle of a session.
            if (mapping == null) {
                throw new IllegalArgumentException("mapping is null");
            }
            if (compressionHeaderIp == null) {
                throw new IllegalArgumentException("compressionHeaderIp is null");
            }
            this.mapping = mapping;
            this.compressionHeaderIp = compressionHeaderIp;
        }

        /**
         * All four checked exceptions pass straight through to the caller. No command here
         * catches, retries or rolls back.
         */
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

        /**
         * The bracketed text comes from buildSetCompressionHeaderIpString with the same policy,
         * class and header value that execute sends. The message therefore describes the same
         * inputs as the attempted change.
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Set Compression Header IP ["
                    + CliCommands.buildSetCompressionHeaderIpString(mapping.getPolicyName(), mapping.getClassName(),
                            compressionHeaderIp) + "] command was unsuccessful.";
        }
    }

    /**
     * Counterpart of SetCompressionHeaderIpCommand, with the same arguments and the same null
     * rules, routed to removeCompressionHeaderIp.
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
     * Sets random-detect on one class of one policy. The form sent depends on the RandomDetect
     * type.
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

        /**
         * The message is chosen by the random-detect type. PRECEDENCE gives plain "random-detect",
         * and DSCP and DISCARD_CLASS add their keyword. Any other type leaves the brackets empty,
         * e.g. "Set Random Detect [] command was unsuccessful." randomDetect itself cannot be
         * null, but a null from getType() would make the switch throw NullPointerException.
         */
        @Override
        public String getPrettyErrorMessage() {
            String command = "";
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
     * Counterpart of SetRandomDetectCommand, routed to removeRandomDetect with the same policy,
     * class and random-detect value.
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

        /**
         * Same type switch as the set message, with a leading "no". For example, DSCP gives "no
         * random-detect dscp-based ". Other types leave the brackets empty.
         */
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
     * Changes max reserved bandwidth on one interface. Only the interface name is checked.
     * bandwidth is a plain int, passed unchanged to changeMaxReservedBW and printed as is.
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

        /**
         * Example: bandwidth 75 on "Serial0/0" gives "Set Max Reserved Bandwidth
         * [max-reserved-bandwidth 75] command was unsuccessful for interface Serial0/0."
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Set Max Reserved Bandwidth [max-reserved-bandwidth " + bandwidth
                    + "] command was unsuccessful for interface " + interfaceName + ".";
        }
    }

    /**
     * Adds a NetFlow export destination given by IPv4 address and port. The port is a plain int,
     * passed unchanged.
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

        /**
         * address.format() supplies the address as printed in the CLI text, while toString relies
         * on the address's own toString.
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Add NetFlow Export Destination[ip flow-export destination " + address.format() + " " + port
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Counterpart of AddNetFlowExportDestinationCommand, taking the same address and port and
     * passing both to removeNetFlowExportDestination.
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
            return "Remove NetFlow Export Destination [no ip flow-export" + "] command was unsuccessful.";
        }

    }

    /**
     * Adds one whole route map entry; the entry object carries its own name and action.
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

        /**
         * Example: an entry named "RM1" with isPermit() false gives "route-map RM1 deny". The
         * message carries only the name and action.
         */
        @Override
        public String getPrettyErrorMessage() {
            String command = "route-map " + entry.getRouteMapName() + " ";
            String operator = entry.isPermit() ? "permit" : "deny";
            command += operator;
            return "Add Route MapEntry [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Counterpart of AddRouteMapEntryCommand, passing the same entry object to
     * removeRouteMapEntry.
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
            // The text holds "no route-map" and the name, followed by a trailing space.
            String command = "no route-map " + entry.getRouteMapName() + " ";
            return "Remove Route MapEntry [" + command + "] command was unsuccessful.";
        }

    }

    /**
     * Adds a match to the route map entry picked by name and sequence. name and match must be
     * non-null; sequence is not range-checked here.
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

        /**
         * The text comes from buildAddNewRouteMapMatchString with the same name, sequence and
         * match that execute sends.
         */
        @Override
        public String getPrettyErrorMessage() {
            return "Add Route Map Match ["
                    + CliCommands.buildAddNewRouteMapMatchString(name, sequence, match)
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Turns NBAR protocol discovery on for one interface. RemoveNbarInterfaceCommand is the
     * matching "no" form. The interface name is stored as given.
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
     * Counterpart of AddNbarInterfaceCommand, routed to disableNbar with the same interface name.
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
     * Turns on NetFlow egress accounting for one interface, shown in the message as "ip flow
     * egress".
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
     * Counterpart of AddNetFlowEgressInterfaceCommand, shown as "no ip flow egress".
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
     * Counterpart of AddRouteMapMatchCommand, with the same name, sequence and match and the same
     * null rules, routed to removeRouteMapMatch.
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
            // The text comes from buildRemoveRouteMapMatchString, so it follows whatever form
            // CliCommands uses for the removal.
            return "Remove Route Map Match ["
                    + CliCommands.buildRemoveRouteMapMatchString(name, sequence, match)
                    + "] command was unsuccessful.";
        }

    }

    /**
     * Turns on NetFlow ingress accounting for one interface, shown in the message as "ip flow
     * ingress".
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
     * Counterpart of AddNetFlowIngressInterfaceCommand, shown as "no ip flow ingress".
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
     * Turns on route-cache flow for one interface, shown in the message as "ip route-cache flow".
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
     * Counterpart of AddRouteCacheFlowInterfaceCommand, shown as "no ip route-cache flow".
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
     * Sets the NetFlow export version for the whole device; no interface is involved. The int is
     * passed unchanged to changeNetFlowExportVersion.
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
            // Example: version 9 gives "Change NetFlow Export Version [ip flow-export version 9]
            // command was unsuccessful."
            return "Change NetFlow Export Version [ip flow-export version " + netFlowExportVersion
                    + "] command was unsuccessful.";
        }
    }

}
