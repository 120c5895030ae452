/*
 * Declares the blocking mediatrace operations for one device, identified by its DeviceSerial: a
 * connection check for a user, starting a trace between a source and destination IP address and
 * port for a given session lifetime, refreshing a trace for the same endpoints, and cancelling by
 * device. Every method reports node unavailability through the checked NodeUnavailableException.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.node.NodeUnavailableException;

public interface MediatraceManager {

    boolean checkConnection(final DeviceSerial deviceSerial, final String username) throws NodeUnavailableException;

    MediatraceManagerResult executeMediatrace(final DeviceSerial deviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort,
                                              final IpAddress destDeviceIpAddress, final int destDevicePort, final int sessionLifeTime,
                                              final String username, final CliConnectionInfo connectionInfo) throws NodeUnavailableException;

    MediatraceManagerResult refreshMediatrace(final DeviceSerial deviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort,
                                              final IpAddress destDeviceIpAddress, final int destDevicePort) throws NodeUnavailableException;

    void cancelMediatraceExecution(DeviceSerial deviceSerial) throws NodeUnavailableException;
}
