/*
 * Moves a managed CLI connection into and out of an IP SLA entry sub-mode. The hasMonitor flag
 * picks between the "ip sla monitor <id>" and "ip sla <id>" command forms and between their two
 * target modes. Entry is allowed only from global config. Leaving checks the current mode first,
 * so "exit" is not sent when the session is already back in config mode. Equality needs both the
 * flag and the id to match, while hashCode uses the id alone.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;

import java.io.IOException;
import java.util.Objects;

public class IpSlaMode extends ContextMode {

    /**
     * Selects the command keyword and the resulting mode throughout. It must agree between getMode
     * and getIpSlaMode.
     */
    private final boolean hasMonitor;
    private final String id;

    public IpSlaMode(boolean hasMonitor, String id) {
        this.hasMonitor = hasMonitor;
        this.id = id;
    }

    @Override
    public CiscoCliModes getMode() {
        // Gives the same answer as getIpSlaMode below.
        if (hasMonitor)
            return CiscoCliModes.IP_SLA_MONITOR_MODE;
        else
            return CiscoCliModes.IP_SLA_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        String ipSlaEnterCommand = getEnterIpSlaCommand();
        CiscoCliModes mode = getIpSlaMode();
        // Sends via send with a null third argument rather than sendNoResponse, naming the mode
        // chosen by hasMonitor as the target.
        connection.getConnection().send(ipSlaEnterCommand, mode, null);
    }


    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        // only exit when the connection is not already back in config mode
        if (connection.getConnection().getCliMode() != CiscoCliModes.CONFIG_MODE)
            connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        return (connection.getCliMode() == CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof IpSlaMode))
            return false;
        IpSlaMode mode = (IpSlaMode) o;

        // The booleans are boxed for Objects.equals. The id comparison is done by Objects.equals,
        // and both fields must match.
        return Objects.equals(this.hasMonitor, mode.hasMonitor) && Objects.equals(this.id, mode.id);
    }

    @Override
    public int hashCode() {
        // Only the id is hashed. Two instances that differ only in hasMonitor share a hash but are
        // not equal, which is consistent with equals.
        return id.hashCode();
    }

    /**
     * Example: id 5 with hasMonitor true gives "ip sla monitor 5", and with false gives "ip sla
     * 5".
     */
    private String getEnterIpSlaCommand() {
        if (hasMonitor)
            return "ip sla monitor " + this.id;
        else
            return "ip sla " + this.id;
    }

    private CiscoCliModes getIpSlaMode() {
        if (hasMonitor)
            return CiscoCliModes.IP_SLA_MONITOR_MODE;
        else
            return CiscoCliModes.IP_SLA_MODE;
    }
}
