/*
 * Represents a vlan-range sub-mode nested inside interface mode. It is entered with "vlan-range
 * <vlanName>" and can only be entered while the CLI is already in IF_MODE. Leaving sends "exit"
 * back to IF_MODE, not to config mode, so a caller must leave the surrounding interface context
 * separately. Equality needs both the interface name and the VLAN name to match.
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

public class InterfaceVlanRangeMode extends ContextMode {

    /**
     * Interface the range belongs to. It takes part in equality and hashing, while the entry
     * command carries only vlanName.
     */
    private final String ifName;
    /**
     * Text appended after "vlan-range". Both fields are checked for null so equals and hashCode
     * can dereference them.
     */
    private final String vlanName;

    public InterfaceVlanRangeMode(String ifName, String vlanName) {
        if (ifName == null)
            throw new IllegalArgumentException("ifName is null");

        if (vlanName == null)
            throw new IllegalArgumentException("vlanName is null");

        this.ifName = ifName;
        this.vlanName = vlanName;
    }

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.IF_VLAN_RANGE_MODE;
    }

    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // The OS type makes no difference, and the result matches getMode().
        return CiscoCliModes.IF_VLAN_RANGE_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        // Example: a vlanName of 10-20 sends "vlan-range 10-20" and expects IF_VLAN_RANGE_MODE.
        connection.getConnection().sendNoResponse("vlan-range " + vlanName, CiscoCliModes.IF_VLAN_RANGE_MODE);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");
        // This exit lands in IF_MODE, one level above, because the context is nested under an
        // interface.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.IF_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // Unlike the top-level sub-modes, entry here requires IF_MODE rather than CONFIG_MODE.
        return (connection.getCliMode() == CiscoCliModes.IF_MODE);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof InterfaceVlanRangeMode))
            return false;
        InterfaceVlanRangeMode mode = (InterfaceVlanRangeMode) o;

        return mode.ifName.equals(ifName) && mode.vlanName.equals(vlanName);
    }

    @Override
    public int hashCode() {
        // XOR of the two string hashes. Equal instances share both strings, so their hashes agree.
        return ifName.hashCode() ^ vlanName.hashCode();
    }

}
