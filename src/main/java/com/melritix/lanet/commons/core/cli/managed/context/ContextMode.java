/*
 * Base type for one step in a CLI mode path. Each subclass names the mode it leads to, checks
 * whether the current CLI mode allows entering it, and sends the commands to enter and leave it.
 * equals and hashCode are abstract, so every subclass must define its own value equality.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;

public abstract class ContextMode {

    public abstract CliModes getMode();

    /**
     * Subclasses that do not override this return null for every OS type; ExtendedNamedAclMode and
     * FlowExporterMode are examples.
     */
    public CliModes getMode(CiscoOsType osType) {
        return null;
    }

    /**
     * This check inspects the DeviceCli directly, while enterContext and leaveContext take the
     * ManagedConnection that wraps it.
     */
    public abstract boolean canEnterContext(DeviceCli connection) throws NotConnectedException;

    public abstract void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException;

    public abstract void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException;

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
