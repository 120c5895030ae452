/*
 * Implements MediatraceManager by passing each of the four operations straight to another
 * MediatraceManager supplied at construction, returning its results and letting
 * NodeUnavailableException propagate unchanged. No state besides the delegate is kept, so this
 * class adds no ordering, caching or retry of its own, and any call-order rules are those of the
 * delegate.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPMediatraceManager implements MediatraceManager {

    private final MediatraceManager delegate;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All three arguments must pass ValidationUtils.checkNull, but only the delegate is stored and
     * used by the methods below.
     */
    public CSPMediatraceManager(final MediatraceManager delegate,
                                final ClientStreamReceiver clientStreamReceiver,
                                final CamelContext camelContext) {
        ValidationUtils.checkNull(delegate);
        ValidationUtils.checkNull(clientStreamReceiver);
        ValidationUtils.checkNull(camelContext);

        this.delegate = delegate;
    }

    @Override
    public boolean checkConnection(final DeviceSerial deviceSerial, final String username) throws NodeUnavailableException {
        return this.delegate.checkConnection(deviceSerial, username);
    }

    @Override
    public MediatraceManagerResult executeMediatrace(final DeviceSerial deviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort,
                                                     final IpAddress destDeviceIpAddress, final int destDevicePort, final int sessionLifeTime,
                                                     final String username, final CliConnectionInfo connectionInfo) throws NodeUnavailableException {
        // Every argument, including session lifetime, username and connection info, is passed
        // through as given, and the result object is returned exactly as the delegate built it.
        var mediatraceManagerResult = this.delegate.executeMediatrace(deviceSerial, srcDeviceIpAddress, srcDevicePort, destDeviceIpAddress, destDevicePort,
                sessionLifeTime, username, connectionInfo);

        return mediatraceManagerResult;

    }

    @Override
    public MediatraceManagerResult refreshMediatrace(final DeviceSerial deviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort,
                                                     final IpAddress destDeviceIpAddress, final int destDevicePort) throws NodeUnavailableException {
        // Refresh forwards only the device and the two endpoints, matching the interface's shorter
        // signature without lifetime, username or connection info.
        var mediatraceManagerResult = this.delegate.refreshMediatrace(deviceSerial, srcDeviceIpAddress, srcDevicePort, destDeviceIpAddress, destDevicePort);

        return mediatraceManagerResult;
    }

    @Override
    public void cancelMediatraceExecution(final DeviceSerial deviceSerial) throws NodeUnavailableException {
        // Cancellation is identified by the device serial alone and is handed to the delegate
        // unchanged.
        this.delegate.cancelMediatraceExecution(deviceSerial);
    }

}
