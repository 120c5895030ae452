/*
 * Client-side implementation of HistoricalDeviceInfoClientServerManagerService2 that delegates to
 * another instance of the same interface while keeping a local ClientStreamListenerList in step.
 * addStream wraps the listener in an ExecutorProxy, creates a local stream and registers its token
 * with the delegate. removeStream rebuilds the proxy the same way to look the stream up,
 * unregisters its token and drops it locally.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPHistoricalDeviceInfoClientServerManagerService2 implements HistoricalDeviceInfoClientServerManagerService2 {

    private static final Logger LOGGER = LogManager.getLogger();

    private final HistoricalDeviceInfoClientServerManagerService2 historicalDeviceInfoClientServerManagerService;
    private final ClientStreamListenerList<ReplicateHistoricalDeviceInfoListener> streamListenerList;

    public CSPHistoricalDeviceInfoClientServerManagerService2(
            HistoricalDeviceInfoClientServerManagerService2 historicalDeviceInfoClientServerManagerService,
            ClientStreamListenerList<ReplicateHistoricalDeviceInfoListener> streamListenerList) {
        ValidationUtils.checkNull(historicalDeviceInfoClientServerManagerService);
        ValidationUtils.checkNull(streamListenerList);
        this.historicalDeviceInfoClientServerManagerService = historicalDeviceInfoClientServerManagerService;
        this.streamListenerList = streamListenerList;
    }

    @Override
    public void addStream(ReplicateHistoricalDeviceInfoListener listener) {
        ValidationUtils.checkNull(listener);

        ReplicateHistoricalDeviceInfoListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        // createListenerStream may return null, in which case the delegate is never called.
        ClientStreamListenerList.ListenerStream<ReplicateHistoricalDeviceInfoListener> listenerStream =
                streamListenerList.createListenerStream(listenerProxy);

        if (listenerStream != null) {
            try {
                historicalDeviceInfoClientServerManagerService.addStream(listenerStream.getStreamToken());
            } catch (Exception e) {
                // The error is logged first, then the local stream is removed so no token remains
                // that the delegate never accepted, and the exception is swallowed.
                LOGGER.fatal("Adding a stream has failed", e);
                listenerStream.remove();
            }
        }
    }

    @Override
    public void removeStream(ReplicateHistoricalDeviceInfoListener listener) {
        ValidationUtils.checkNull(listener);

        // Built the same way as in addStream because the stream lookup is keyed by the proxy.
        ReplicateHistoricalDeviceInfoListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        ClientStreamListenerList.ListenerStream<ReplicateHistoricalDeviceInfoListener> listenerStream =
                streamListenerList.getListenerStream(listenerProxy);

        if (listenerStream != null) {
            try {
                historicalDeviceInfoClientServerManagerService.removeStream(listenerStream.getStreamToken());
                // Removed on both the success and the failure path, so a failing delegate still
                // leaves no local stream behind.
                listenerStream.remove();
            } catch (Exception e) {
                LOGGER.fatal("Removing a stream has failed", e);
                listenerStream.remove();
            }
        }
    }
}
