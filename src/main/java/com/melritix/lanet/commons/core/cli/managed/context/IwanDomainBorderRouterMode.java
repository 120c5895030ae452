/*
 * Describes the border-router subcontext inside an IWAN domain VRF. canEnterContext requires the
 * device to be in the domain VRF mode, enterContext sends the fixed border command and expects the
 * border-router mode, and leaveContext exits back to the VRF mode. The class carries no state, so
 * every instance equals every other and all share one constant hash.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;

import java.io.IOException;

public class IwanDomainBorderRouterMode extends ContextMode {

    public CliModes getMode() {
        return CiscoCliModes.IWAN_DOMAIN_MODE_VRF_BR;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        return connection.getCliMode() == CiscoCliModes.IWAN_DOMAIN_MODE_VRF;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        String cmd = "border";

        // sendNoResponse is given the mode the device must report after the command,
        // IWAN_DOMAIN_MODE_VRF_BR, which is the same value getMode returns.
        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.IWAN_DOMAIN_MODE_VRF_BR);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // Exiting returns to the VRF mode that canEnterContext requires, so enter and leave form a
        // matched pair.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.IWAN_DOMAIN_MODE_VRF);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IwanDomainBorderRouterMode;
    }

    @Override
    public int hashCode() {
        return 765432;
    }

}
