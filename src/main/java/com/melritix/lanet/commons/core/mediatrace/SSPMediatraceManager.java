/*
 * Wraps another MediatraceManager and forwards each call to it. For checkConnection and
 * executeMediatrace it replaces the caller's username with the one from CurrentSession before
 * forwarding. refreshMediatrace and cancelMediatraceExecution pass their arguments through
 * unchanged, and all results and NodeUnavailableException come straight from the delegate.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.node.NodeUnavailableException;

public class SSPMediatraceManager implements MediatraceManager {

    private final MediatraceManager delegate;

    private final ClientStreamSender sender;

    /**
     * Both dependencies go through ValidationUtils.checkNull before being stored, and are then
     * fixed for the wrapper's lifetime.
     */
    public SSPMediatraceManager(MediatraceManager delegate, ClientStreamSender sender) {
        ValidationUtils.checkNull(delegate);
        ValidationUtils.checkNull(sender);

        this.delegate = delegate;
        this.sender = sender;
    }

    @Override
    public boolean checkConnection(DeviceSerial deviceSerial, String username) throws NodeUnavailableException {
        // The username argument is discarded; the delegate always receives the session's user.
        username = CurrentSession.getUsername();
        return this.delegate.checkConnection(deviceSerial, username);
    }

    @Override
    public MediatraceManagerResult executeMediatrace(DeviceSerial deviceSerial, IpAddress sourceIpAddres, int sourcePort, IpAddress destinationIpAddres,
            int destinationPort, int sessionLifeTime, String username, CliConnectionInfo cliConnectionInfo) throws NodeUnavailableException {
        // Same substitution as checkConnection. All other arguments, including cliConnectionInfo,
        // are forwarded untouched.
        username = CurrentSession.getUsername();
        return this.delegate.executeMediatrace(deviceSerial, sourceIpAddres, sourcePort, destinationIpAddres, destinationPort, sessionLifeTime, username,
                cliConnectionInfo);
    }

    @Override
    public MediatraceManagerResult refreshMediatrace(DeviceSerial deviceSerial, IpAddress sourceIpAddres, int sourcePort, IpAddress destinationIpAddres,
            int destinationPort) throws NodeUnavailableException {
        // Takes no username, so nothing is substituted here.
        return this.delegate.refreshMediatrace(deviceSerial, sourceIpAddres, sourcePort, destinationIpAddres, destinationPort);
    }

    @Override
    public void cancelMediatraceExecution(DeviceSerial deviceSerial) throws NodeUnavailableException {
        this.delegate.cancelMediatraceExecution(deviceSerial);
    }
}
