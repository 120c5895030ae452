/*
 * Declares the same four mediatrace operations as MediatraceManager in callback form: each method
 * returns void and delivers its outcome to an AsyncCallback, typed Boolean for the connection
 * check, MediatraceManagerResult for execute and refresh, and Void for cancel. Only
 * checkConnection declares checked exceptions, ConnectionUnconfiguredException and
 * NotLoggedInException, which are thrown from the call itself rather than passed to the callback.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;

public interface MediatraceManagerAsync {

    void checkConnection(final DeviceSerial deviceSerial, final String username, final AsyncCallback<Boolean> callback) throws ConnectionUnconfiguredException, NotLoggedInException;

    void executeMediatrace(final DeviceSerial sourceDeviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort, final IpAddress destDeviceIpAddress, final int destDevicePort,
                           final int sessionLifeTime, final String username, final CliConnectionInfo connectionInfo, final AsyncCallback<MediatraceManagerResult> callback);

    void refreshMediatrace(final DeviceSerial deviceSerial, final IpAddress srcDeviceIpAddress, final int srcDevicePort, final IpAddress destDeviceIpAddress, final int destDevicePort,
                           final AsyncCallback<MediatraceManagerResult> callback);

    void cancelMediatraceExecution(DeviceSerial deviceSerial, final AsyncCallback<Void> callback);
}
