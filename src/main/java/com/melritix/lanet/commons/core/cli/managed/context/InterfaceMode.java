/*
 * Wraps one interface name and moves a managed CLI connection into that interface's configuration
 * mode with "interface <name>" from global config. It returns to config mode with "exit". Both
 * getMode overloads report IF_MODE, so the OS type has no effect here. Equality and hashing go by
 * the interface name alone.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;

public class InterfaceMode extends ContextMode {

    /**
     * Interface name as written on the command line. Never null, and it is the whole identity of
     * the context.
     */
    private final String ifName;

    public InterfaceMode(String ifName) {
        if (ifName == null)
            throw new IllegalArgumentException("ifName is null");
        this.ifName = ifName;
    }

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.IF_MODE;
    }

    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // The OS type is ignored, and the result matches getMode().
        return CiscoCliModes.IF_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        // Example: an ifName of Gi0/1 sends "interface Gi0/1" and expects IF_MODE afterwards. The
        // name is appended unchanged.
        connection.getConnection().sendNoResponse("interface " + ifName, CiscoCliModes.IF_MODE);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        // One "exit" leaves interface mode for global config, which is where canEnterContext
        // requires entry to start.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // True only in CONFIG_MODE. Entering one interface directly from another's mode is
        // refused.
        return (connection.getCliMode() == CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof InterfaceMode))
            return false;
        InterfaceMode mode = (InterfaceMode) o;

        // The string comparison is exact and case-sensitive, so names spelled differently are
        // separate contexts.
        return mode.ifName.equals(ifName);
    }

    @Override
    public int hashCode() {
        return ifName.hashCode();
    }

}
