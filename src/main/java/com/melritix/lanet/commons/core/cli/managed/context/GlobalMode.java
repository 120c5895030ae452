/*
 * Represents the top-level enable context, which needs no command to enter or leave. getMode
 * reports ENABLE_MODE. Both transitions do nothing, and canEnterContext always returns true.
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

public class GlobalMode extends ContextMode {

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.ENABLE_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        // nothing to do
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        // nothing to do
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        // No null check and no mode test, because nothing is sent. It returns true even for a null
        // connection.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Every GlobalMode equals every other, and the constant hashCode keeps hashing consistent
        // with that.
        return (o instanceof GlobalMode);
    }

    @Override
    public int hashCode() {
        return 23456;
    }

}
