/*
 * Describes the master-controller context inside an IWAN domain VRF, in either its hub or branch
 * form. canEnterContext requires the domain VRF mode. enterContext sends master hub or master
 * branch and expects the master-controller mode in both cases. leaveContext exits back to the VRF
 * mode.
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

public class IwanDomainMasterControllerMode extends ContextMode {

    private final boolean isHub;


    public IwanDomainMasterControllerMode(boolean isHub) {
        this.isHub = isHub;
    }

    public CliModes getMode() {
        return CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        return connection.getCliMode() == CiscoCliModes.IWAN_DOMAIN_MODE_VRF;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // isHub only chooses the command text; the mode reached is the same either way, which is
        // why getMode ignores it.
        String cmd = isHub ? "master hub" : "master branch";

        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        connection.getConnection().sendNoResponse("exit", CiscoCliModes.IWAN_DOMAIN_MODE_VRF);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances compare equal whatever their isHub value, and hashCode returns a
        // constant, so a hub context and a branch context are interchangeable as keys.
        return o instanceof IwanDomainMasterControllerMode;
    }

    @Override
    public int hashCode() {
        return 654321;
    }

}
