/*
 * Models the named standard IP access-list configuration context, identified by the list name. It
 * is entered from global configuration mode with the standard access-list command and left with
 * exit back to that mode.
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

public class StandardNamedAclMode extends ContextMode {

    /**
     * This is the access-list name, which the constructor guarantees is non-null, so hashCode can
     * call id.hashCode() directly.
     */
    private final String id;


    /**
     * Class constructor.
     * @param id The standard named ACL name
     */
    public StandardNamedAclMode(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        this.id = id;
    }


    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.STD_NACL_MODE;
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Entry uses send with a null third argument, while exit uses sendNoResponse. The name
        // "BLOCK" yields "ip access-list standard BLOCK", and standard named ACL mode is expected.
        conn.getConnection().send("ip access-list standard " + this.id, CiscoCliModes.STD_NACL_MODE, null);
    }


    @Override
    public void leaveContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }

        conn.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }


    @Override
    public boolean canEnterContext(DeviceCli conn) throws NotConnectedException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        return conn.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandardNamedAclMode)) {
            return false;
        }

        StandardNamedAclMode mode = (StandardNamedAclMode) o;
        // Names are compared exactly, so lists whose names differ only in letter case are distinct
        // instances.
        return Objects.equals(this.id, mode.id);
    }


    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
