/*
 * Presents one device through both CLI and SNMP by building a ConnectionInfoCliMessenger and a
 * ConnectionInfoSnmpMessenger from the given connection infos. Each CLI call is forwarded to the
 * first and each SNMP call to the second, with no state of its own. Both inner messengers are
 * created and owned here, and shutDown shuts down both.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.io.IOException;

public class ConnectionInfoDeviceMessenger implements DeviceMessenger {
    private final ConnectionInfoCliMessenger cliMessenger;
    private final ConnectionInfoSnmpMessenger snmpMessenger;

    /**
     * All three arguments are required and each null is rejected with its own message. The CLI
     * messenger is built without a log directory.
     */
    public ConnectionInfoDeviceMessenger(SnmpManager snmpManager, SnmpConnectionInfo snmpConnectionInfo, CliConnectionInfo cliConnectionInfo) {
        if (snmpManager == null) {
            throw new IllegalArgumentException("snmpManager is null");
        }
        if (snmpConnectionInfo == null) {
            throw new IllegalArgumentException("snmpConnectionInfo is null");
        }
        if (cliConnectionInfo == null) {
            throw new IllegalArgumentException("cliConnectionInfo is null");
        }
        this.cliMessenger = new ConnectionInfoCliMessenger(cliConnectionInfo);
        this.snmpMessenger = new ConnectionInfoSnmpMessenger(snmpManager, snmpConnectionInfo);
    }

    @Override
    public DeviceCli getExclusiveDeviceCli() throws ConnectionUnavailableException, IOException {
        // The returned CLI is tracked by the inner messenger, which closes it at shutdown if it is
        // still connected.
        return cliMessenger.getExclusiveDeviceCli();
    }

    @Override
    public void sendMessage(Message message, CliLogger cliLogger)
            throws ConnectionUnavailableException, NotConnectedException, IOTimeoutException,
            UnexpectedModeException, InvalidModeException, UnexpectedResponseException,
            IOException, AuthenticationException, IncompatibleCliException {
        cliMessenger.sendMessage(message, cliLogger);
    }

    @Override
    public CliConnectionInfo getConnectionInfo() {
        return cliMessenger.getConnectionInfo();
    }

    @Override
    public Ipv4Address getLocalIpAddress() throws ConnectionUnavailableException, NotConnectedException {
        // Can return null when the local address cannot be found or parsed.
        return cliMessenger.getLocalIpAddress();
    }

    @Override
    public SnmpTarget getTarget() throws ConnectionUnavailableException {
        // Throws ConnectionUnavailableException once the SNMP messenger has been shut down.
        return snmpMessenger.getTarget();
    }

    @Override
    public SnmpConnectionInfo getSnmpConnectionInfo() {
        return snmpMessenger.getSnmpConnectionInfo();
    }

    /**
     * SNMP is shut down first, then CLI; each call waits for that messenger's own in-flight calls
     * before returning.
     */
    public void shutDown() {
        snmpMessenger.shutDown();
        cliMessenger.shutDown();
    }

    @Override
    public CiscoOsType getOsType() {
        // No OS type is reported; this always returns null.
        return null;
    }
}
