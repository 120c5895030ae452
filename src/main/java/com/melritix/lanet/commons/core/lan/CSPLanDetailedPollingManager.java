/*
 * Decorates another LanDetailedPollingManager so that listeners are kept as client streams instead
 * of being handed to it. startPolling wraps the listener through ExecutorProxy (async, onEdt),
 * registers it in a ClientStreamListenerList and passes only the stream token to the delegate.
 * stopPolling wraps the listener the same way and looks up its stream. If one exists, it stops the
 * delegate with that token and then removes the stream.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;

import java.util.function.Supplier;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPLanDetailedPollingManager implements LanDetailedPollingManager {

    private final LanDetailedPollingManager delegate;
    private final ClientStreamListenerList<LanDetailedPollingManagerListener> listeners;

    private static final Logger LOGGER = LogManager.getLogger();

    private void logDebugMessage(Supplier<String> message) {
    }

    public CSPLanDetailedPollingManager(LanDetailedPollingManager delegate, ClientStreamReceiver receiver, CamelContext context) {
        ValidationUtils.checkNull(delegate);
        ValidationUtils.checkNull(receiver);
        ValidationUtils.checkNull(context);
        this.delegate = delegate;
        // The listener list is bound to the receiver and Camel context and typed to
        // LanDetailedPollingManagerListener.
        this.listeners = new ClientStreamListenerList<>(receiver, context, LanDetailedPollingManagerListener.class);
    }

    @Override
    public void stopPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        logDebugMessage(() -> "stopPolling() invoked for " + deviceSerial.getSerialString());

        lanDetailedPollingManagerListener = ExecutorProxy.wrap(lanDetailedPollingManagerListener).async().onEdt();

        ClientStreamListenerList.ListenerStream<LanDetailedPollingManagerListener> stream
                = listeners.getListenerStream(lanDetailedPollingManagerListener);

        // If this listener has no stream, nothing is stopped: the delegate is not called and no
        // error is raised.
        if (stream != null) {
            delegate.stopPolling(deviceSerial, stream.getStreamToken());
            stream.remove();
        }
    }

    @Override
    public void startPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        logDebugMessage(() -> "startPolling() invoked for " + deviceSerial.getSerialString());

        lanDetailedPollingManagerListener = ExecutorProxy.wrap(lanDetailedPollingManagerListener).async().onEdt();

        ClientStreamListenerList.ListenerStream<LanDetailedPollingManagerListener> stream
                = listeners.createListenerStream(lanDetailedPollingManagerListener);

        // The delegate sees only the token, while the listener object itself stays in this class's
        // list.
        delegate.startPolling(deviceSerial, stream.getStreamToken());
    }
}
