/*
 * Global configuration context: it is entered from enable mode with "config t" and left with
 * "exit" back to enable mode. The class holds no state, so every instance equals every other and
 * all share one constant hash code. Separately created instances are therefore interchangeable in
 * mode paths.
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

public class ConfigurationMode extends ContextMode {
    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.CONFIG_MODE;
    }

    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // osType is ignored: configuration mode is the same on every OS type.
        return CiscoCliModes.CONFIG_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        connection.getConnection().send("config t", CiscoCliModes.CONFIG_MODE, null);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Leaving goes back to enable mode, the only mode from which canEnterContext allows entry.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.ENABLE_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Entry is allowed only from enable mode. The contexts nested under configuration mode
        // require CONFIG_MODE, which forms the chain from enable mode to configuration mode to
        // submode.
        return connection.getCliMode() == CiscoCliModes.ENABLE_MODE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigurationMode;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals, which returns true for any two instances.
        return 123456;
    }
}
