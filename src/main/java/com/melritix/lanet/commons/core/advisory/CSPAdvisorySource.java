package com.melritix.lanet.commons.core.advisory;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An AdvisorySource that registers advisory listeners using registration on a remote AdvisorySource
 * and dispatching events received from the remote AdvisorySource using Client Stream Processors.
 */
public class CSPAdvisorySource implements AdvisorySource {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AdvisorySource remoteAdvisorySource;
    /**
     * Listeners are tracked locally by stream; only stream tokens go to the remote source.
     */
    private final ClientStreamListenerList<AdvisoryListener> listenerList;

    public CSPAdvisorySource(final AdvisorySource remoteAdvisorySource, final ClientStreamReceiver receiver, final CamelContext context) {
        if (remoteAdvisorySource == null) {
            throw new IllegalArgumentException("remoteAdvisorySource is null");
        }

        this.remoteAdvisorySource = remoteAdvisorySource;
        listenerList = new ClientStreamListenerList<>(receiver, context, AdvisoryListener.class);
    }

    @Override
    public void addAdvisoryListener(AdvisoryListener listener) {
        final ClientStreamListenerList.ListenerStream<AdvisoryListener> stream = listenerList.createListenerStream(listener);
        // Already registered
        if (stream == null) {
            return;
        }

        // If remote registration fails, the local stream is dropped so a later add starts fresh;
        // the exception is logged, not passed on.
        try {
            remoteAdvisorySource.addAdvisoryListener(stream.getStreamToken());
        } catch (Exception e) {
            stream.remove();
            LOGGER.warn("failed to add client stream", e);
        }
    }

    @Override
    public void removeAdvisoryListener(AdvisoryListener listener) {
        final ClientStreamListenerList.ListenerStream<AdvisoryListener> stream = listenerList.getListenerStream(listener);
        // Already unregistered
        if (stream == null) {
            return;
        }

        boolean removed = false;

        // A failure is logged, not thrown; the stream is kept, so a later remove can retry with
        // the same token.
        try {
            remoteAdvisorySource.removeAdvisoryListener(stream.getStreamToken());
            removed = true;
        } catch (Exception e) {
            LOGGER.warn("failed to remove client stream", e);
        }

        // Only remove the stream if the listener was removed from the remote advisory source
        if (removed) {
            stream.remove();
        }
    }
}
