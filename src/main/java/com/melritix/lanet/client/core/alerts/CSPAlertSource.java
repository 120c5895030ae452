/*
 * Adapts a remote alert source so that local AlertListener objects can be registered on it through
 * client streams. Each listener is given a stream from a ClientStreamListenerList, and that
 * stream's token is what gets added to or removed from the remote source. Adding drops the new
 * local stream if the remote registration throws. Removing discards the local stream only after
 * the remote removal has succeeded, so local and remote registrations stay paired.
 */
package com.melritix.lanet.client.core.alerts;

import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Alert source which registers listeners on a remote alert source through client streams.
 */
public class CSPAlertSource implements AlertSource {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AlertSource remoteAlertSource;
    private final ClientStreamListenerList<AlertListener> listenerList;

    public CSPAlertSource(AlertSource remoteAlertSource, ClientStreamReceiver receiver, CamelContext context) {
        if (remoteAlertSource == null) {
            throw new IllegalArgumentException("remoteAlertSource is null");
        }
        this.remoteAlertSource = remoteAlertSource;
        // Only the remote source is checked for null here; the receiver and context are handed
        // straight to the listener list.
        this.listenerList = new ClientStreamListenerList(receiver, context, AlertListener.class);
    }

    @Override
    public void addAlertListener(AlertListener listener) {
        ClientStreamListenerList.ListenerStream<AlertListener> stream = listenerList.createListenerStream(listener);
        // When no stream is returned, the remote source is not contacted at all.
        if (stream != null) {
            try {
                remoteAlertSource.addAlertListener(stream.getStreamToken());
            } catch (Exception e) {
                // Registration failures are logged, and the local stream is dropped so no local
                // entry is left without a remote counterpart.
                LOGGER.warn("failed to add client stream", e);
                stream.remove();
            }
        }
    }

    @Override
    public void removeAlertListener(AlertListener listener) {
        ClientStreamListenerList.ListenerStream<AlertListener> stream = listenerList.getListenerStream(listener);
        // A listener with no stream in the list makes this call do nothing.
        if (stream != null) {
            boolean removed = false;
            try {
                remoteAlertSource.removeAlertListener(stream.getStreamToken());
                removed = true;
            } catch (Exception e) {
                LOGGER.warn("failed to remove client stream", e);
            }
            // If the remote removal threw, the local stream is kept, so the listener stays mapped
            // to a token the remote side may still be using.
            if (removed) {
                stream.remove();
            }
        }
    }
}
