/*
 * Describes the VRF context inside an IWAN domain, entered from the domain mode by VRF name.
 * canEnterContext requires the domain mode, enterContext sends the vrf command and expects the
 * domain VRF mode, and leaveContext exits back to the domain mode. The master-controller and
 * border-router contexts both require this VRF mode as their parent.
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

public class IwanDomainVrfMode extends ContextMode {

    private final String vrf;


    public IwanDomainVrfMode(String vrf) {
        // The null check lets equals and hashCode use vrf directly.
        if (vrf == null) throw new IllegalArgumentException("vrf is null");

        this.vrf = vrf;
    }

    public CliModes getMode() {
        return CiscoCliModes.IWAN_DOMAIN_MODE_VRF;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        return connection.getCliMode() == CiscoCliModes.IWAN_DOMAIN_MODE;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // For example, the VRF name RED produces the command vrf RED, which is sent unchanged to
        // the device.
        String cmd = String.format("vrf %s", vrf);

        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.IWAN_DOMAIN_MODE_VRF);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        connection.getConnection().sendNoResponse("exit", CiscoCliModes.IWAN_DOMAIN_MODE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IwanDomainVrfMode)) return false;

        IwanDomainVrfMode mode = (IwanDomainVrfMode) o;

        // Two contexts are equal when their VRF names match exactly; the domain they sit under is
        // not part of the comparison.
        return vrf.equals(mode.vrf);
    }

    @Override
    public int hashCode() {
        return vrf.hashCode();
    }

}
