/*
 * Builds a ManagedConnection around a CiscoDeviceCli made from the given connection details and
 * log directory.
 */
package com.melritix.lanet.server.core.cli.managed;

import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnectionImpl;
import com.melritix.lanet.server.core.cli.devicecli.CiscoDeviceCli;

import java.io.File;

public class ManagedConnectionFactory {

    /**
     * Each call creates a new CiscoDeviceCli and wrapper, so no instance is cached or shared.
     */
    public static ManagedConnection makeManagedConnection(CliConnectionInfo connectionInfo, File logFileDir) {
        return new ManagedConnectionImpl(new CiscoDeviceCli(connectionInfo, logFileDir), true);
    }
}
