/*
 * Presents a CLI messenger and an SNMP messenger as a single device messenger. Each call is
 * forwarded unchanged to one of the two. CLI access, message sending, CLI connection info, local
 * address and OS type go to the CLI side. The SNMP target and SNMP connection info go to the SNMP
 * side. No state is kept beyond the two delegates, which are fixed at construction.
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
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.io.IOException;

final public class DeviceMessengerImpl implements DeviceMessenger {

    private final SnmpMessenger snmpMessenger;
    private final CliMessenger cliMessenger;


    /**
     * Both delegates are checked here, so the forwarding methods can never dereference a null
     * field. Either argument being null throws IllegalArgumentException, and no instance is
     * created.
     */
    public DeviceMessengerImpl(CliMessenger cliMessenger, SnmpMessenger snmpMessenger) {
        if (cliMessenger == null) {
            throw new IllegalArgumentException("cliMessenger is null");
        }
        if (snmpMessenger == null) {
            throw new IllegalArgumentException("snmpMessenger is null");
        }

        this.cliMessenger = cliMessenger;
        this.snmpMessenger = snmpMessenger;
    }


    @Override
    public DeviceCli getExclusiveDeviceCli() throws ConnectionUnavailableException, IOException {
        return cliMessenger.getExclusiveDeviceCli();
    }


    @Override
    public void sendMessage(Message message, CliLogger cliLogger) throws ConnectionUnavailableException, NotConnectedException,
            IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException,
            AuthenticationException, IncompatibleCliException {
        // Every exception raised by the CLI messenger propagates to the caller as it is. Nothing
        // here retries or wraps it.
        cliMessenger.sendMessage(message, cliLogger);
    }


    @Override
    public CliConnectionInfo getConnectionInfo() {
        return cliMessenger.getConnectionInfo();
    }


    @Override
    public Ipv4Address getLocalIpAddress() throws ConnectionUnavailableException, NotConnectedException {
        return cliMessenger.getLocalIpAddress();
    }

    @Override
    public SnmpTarget getTarget() throws ConnectionUnavailableException {
        // Only this SNMP call can throw ConnectionUnavailableException; getSnmpConnectionInfo
        // below declares no checked exception.
        return snmpMessenger.getTarget();
    }


    @Override
    public SnmpConnectionInfo getSnmpConnectionInfo() {
        return snmpMessenger.getSnmpConnectionInfo();
    }

    @Override
    public CiscoOsType getOsType() {
        // The OS type is taken from the CLI messenger, not from the SNMP messenger.
        return cliMessenger.getOsType();
    }

}
