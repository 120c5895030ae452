/*
 * Describes the device CLI context for one IP SLA operation type, entered from the IP SLA
 * configuration mode or, when hasMonitor is set, from the IP SLA monitor mode. canEnterContext
 * checks that the device sits in the matching parent mode. enterContext sends the caller-supplied
 * enter command and expects the mode that getMode derives from hasMonitor and type. leaveContext
 * sends exit and expects global configuration mode. Instances compare by all three fields, so
 * equal contexts are recognised in hashed collections.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.io.IOException;
import java.util.Objects;

public class IpSlaProtocolMode extends ContextMode {

    /**
     * Selects which of the two mode families getMode maps into, and which parent mode
     * canEnterContext requires.
     */
    private final boolean hasMonitor;
    private final IpSla.Type type;
    /**
     * Sent verbatim to the device on entry; it is also the only input to hashCode.
     */
    private final String enterCommand;


    public IpSlaProtocolMode(boolean hasMonitor, IpSla.Type type, String enterCommand) {
        if (type == null) throw new IllegalArgumentException("type is null");
        if (enterCommand == null) throw new IllegalArgumentException("enter command is null.");

        this.hasMonitor = hasMonitor;
        this.type = type;
        this.enterCommand = enterCommand;
    }

    /**
     * Maps the pair (hasMonitor, type) to the CLI mode the device should report after the enter
     * command. For example, hasMonitor false with DNS gives IP_SLA_DNS_MODE, and hasMonitor true
     * with DNS gives IP_SLA_MONITOR_DNS_MODE. A type with no case in the chosen switch leaves mode
     * null and ends in a RuntimeException rather than a null return.
     */
    public CiscoCliModes getMode() {
        CiscoCliModes mode = null;

        // With hasMonitor true, ICMP_JITTER matches no case in this switch, so getMode throws for
        // that combination.
        if (hasMonitor) {
            switch (type) {
                case DHCP:
                    mode = CiscoCliModes.IP_SLA_MONITOR_DHCP_MODE;
                    break;
                case DNS:
                    mode = CiscoCliModes.IP_SLA_MONITOR_DNS_MODE;
                    break;
                case FTP:
                    mode = CiscoCliModes.IP_SLA_MONITOR_FTP_MODE;
                    break;
                case HTTP:
                    mode = CiscoCliModes.IP_SLA_MONITOR_HTTP_MODE;
                    break;
                case JITTER:
                    mode = CiscoCliModes.IP_SLA_MONITOR_JITTER_MODE;
                    break;
                case ECHO:
                    mode = CiscoCliModes.IP_SLA_MONITOR_ICMP_ECHO_MODE;
                    break;
                case UDP_ECHO:
                    mode = CiscoCliModes.IP_SLA_MONITOR_UDP_ECHO_MODE;
                    break;
                case PATH_ECHO:
                    mode = CiscoCliModes.IP_SLA_MONITOR_PATH_ECHO_MODE;
                    break;
                case PATH_JITTER:
                    mode = CiscoCliModes.IP_SLA_MONITOR_PATH_JITTER_MODE;
                    break;
                case VIDEO:
                    mode = CiscoCliModes.IP_SLA_MONITOR_VIDEO_MODE;
                    break;
            }
        } else {
            switch (type) {
                case DHCP:
                    mode = CiscoCliModes.IP_SLA_DHCP_MODE;
                    break;
                case DNS:
                    mode = CiscoCliModes.IP_SLA_DNS_MODE;
                    break;
                case FTP:
                    mode = CiscoCliModes.IP_SLA_FTP_MODE;
                    break;
                case HTTP:
                    mode = CiscoCliModes.IP_SLA_HTTP_MODE;
                    break;
                case JITTER:
                    mode = CiscoCliModes.IP_SLA_JITTER_MODE;
                    break;
                case ECHO:
                    mode = CiscoCliModes.IP_SLA_ICMP_ECHO_MODE;
                    break;
                case UDP_ECHO:
                    mode = CiscoCliModes.IP_SLA_UDP_ECHO_MODE;
                    break;
                case PATH_ECHO:
                    mode = CiscoCliModes.IP_SLA_PATH_ECHO_MODE;
                    break;
                case PATH_JITTER:
                    mode = CiscoCliModes.IP_SLA_PATH_JITTER_MODE;
                    break;
                case VIDEO:
                    mode = CiscoCliModes.IP_SLA_VIDEO_MODE;
                    break;
                case ICMP_JITTER:
                    mode = CiscoCliModes.IP_SLA_ICMP_JITTER_MODE;
                    break;
            }
        }

        if (mode == null)
            throw new RuntimeException("Unknown Mode for IpSla Configuration.");

        return mode;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // getMode is evaluated as an argument before send runs, so a type with no mapped mode
        // fails with the RuntimeException before anything reaches the device.
        connection.getConnection().send(enterCommand, getMode(), null);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // The exit is expected to leave the device in global configuration mode, not in the IP SLA
        // parent mode that canEnterContext checks for.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // The required parent mode follows hasMonitor, in step with the mode family getMode maps
        // into.
        if (hasMonitor)
            return connection.getCliMode() == CiscoCliModes.IP_SLA_MONITOR_MODE;

        return connection.getCliMode() == CiscoCliModes.IP_SLA_MODE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpSlaProtocolMode)) return false;

        IpSlaProtocolMode mode = (IpSlaProtocolMode) o;

        // All three fields must match; Objects.equals on hasMonitor compares the boxed Boolean
        // values.
        return Objects.equals(hasMonitor, mode.hasMonitor) && Objects.equals(type, mode.type) && Objects.equals(enterCommand, mode.enterCommand);
    }

    @Override
    public int hashCode() {
        // Hashing only enterCommand stays consistent with equals, because equal instances always
        // share the same enterCommand.
        return enterCommand.hashCode();
    }

}
