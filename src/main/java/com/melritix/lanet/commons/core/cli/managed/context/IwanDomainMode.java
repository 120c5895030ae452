/*
 * Describes the IWAN domain context, entered by name from global configuration mode.
 * canEnterContext requires configuration mode, enterContext builds the domain command through the
 * public static helper and expects the domain mode, and leaveContext exits back to configuration
 * mode. Instances compare and hash by domain name alone.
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

public class IwanDomainMode extends ContextMode {

    private final String domainName;


    /**
     * Rejecting null here lets equals and hashCode call domainName methods without further checks.
     */
    public IwanDomainMode(String domainName) {
        if (domainName == null) throw new IllegalArgumentException("domainName is null");

        this.domainName = domainName;
    }

    public CliModes getMode() {
        return CiscoCliModes.IWAN_DOMAIN_MODE;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        return connection.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        String cmd = buildEnterIwanDomainModeCommand(domainName);

        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.IWAN_DOMAIN_MODE);
    }

    /**
     * Public and static so the same command text can be produced without an instance; for example,
     * the domain name corp yields domain corp.
     */
    public static String buildEnterIwanDomainModeCommand(String domainName) {
        return String.format("domain %s", domainName);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // The exit is expected to return the device to the configuration mode that canEnterContext
        // requires.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IwanDomainMode)) return false;

        IwanDomainMode mode = (IwanDomainMode) o;

        // Names are compared exactly, with case counted, since String.equals is case-sensitive.
        return domainName.equals(mode.domainName);
    }

    @Override
    public int hashCode() {
        return domainName.hashCode();
    }

}
