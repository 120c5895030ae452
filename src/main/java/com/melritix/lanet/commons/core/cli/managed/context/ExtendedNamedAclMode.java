/*
 * Context for editing one named extended IP access list. It is entered from configuration mode
 * with "ip access-list extended <id>" and left with "exit" back to configuration mode. The id is
 * its only state and defines equality and the hash code.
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

public class ExtendedNamedAclMode extends ContextMode {
    /**
     * The constructor rejects null, so equals and hashCode can dereference it without a check.
     */
    private final String id;

    public ExtendedNamedAclMode(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        this.id = id;
    }

    /**
     * getMode(CiscoOsType) is not overridden, so it returns null from ContextMode for every OS
     * type.
     */
    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.EXT_NACL_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // For example, id "web-in" sends "ip access-list extended web-in" and expects
        // EXT_NACL_MODE.
        connection.getConnection().send("ip access-list extended " + id, CiscoCliModes.EXT_NACL_MODE, null);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // "exit" returns to configuration mode, which is the mode canEnterContext requires.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        return connection.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtendedNamedAclMode)) {
            return false;
        }
        ExtendedNamedAclMode mode = (ExtendedNamedAclMode) o;
        // Matching is exact and case-sensitive on the id string.
        return id.equals(mode.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
