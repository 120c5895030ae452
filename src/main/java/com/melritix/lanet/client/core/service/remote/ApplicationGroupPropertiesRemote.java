/*
 * Client-side front for the application group properties service that registers and unregisters
 * listener streams with the server and forwards property change batches. A listener is wrapped in
 * an ExecutorProxy and tracked as a stream in the shared ClientStreamListenerList, and that
 * stream's token is what the server receives. Changes go through the async service with a null
 * callback, so the caller gets no result back.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesService;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesServiceAsync;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationGroupPropertiesRemote {


    private final ApplicationGroupPropertiesService service;
    private final ApplicationGroupPropertiesServiceAsync serviceAsync;
    private final ClientStreamListenerList<ReplicableStateEventChangeListener> streamListenerList;

    private static final Logger LOGGER = LogManager.getLogger();


    public ApplicationGroupPropertiesRemote(ApplicationGroupPropertiesService ipService,
                                            ApplicationGroupPropertiesServiceAsync ipServiceAsync,
                                            ClientStreamListenerList<ReplicableStateEventChangeListener> streamListenerList) {
        ValidationUtils.checkNull(ipService);
        ValidationUtils.checkNull(ipServiceAsync);
        ValidationUtils.checkNull(streamListenerList);

        this.service = ipService;
        this.serviceAsync = ipServiceAsync;
        this.streamListenerList = streamListenerList;
    }


    public void addStream(ReplicableStateEventChangeListener listener) {
        ValidationUtils.checkNull(listener);

        // The proxy, not the raw listener, is what the stream list stores, and removeStream
        // rebuilds it the same way to find this stream again.
        ReplicableStateEventChangeListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicableStateEventChangeListener> stream = streamListenerList.createListenerStream(listenerProxy);

        // A null stream means nothing was registered locally, so the server is not contacted.
        if (stream != null) {
            try {
                service.addStream(stream.getStreamToken());
            } catch (Exception e) {
                // If the server call throws, the local stream is dropped so no token stays tracked
                // that the server never accepted, and the error is only logged, not rethrown.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    public void removeStream(ReplicableStateEventChangeListener listener) {
        ValidationUtils.checkNull(listener);

        ReplicableStateEventChangeListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicableStateEventChangeListener> stream = streamListenerList.getListenerStream(listenerProxy);

        if (stream != null) {
            try {
                service.removeStream(stream.getStreamToken());
                // The local stream is removed whether the server call succeeds or throws, so the
                // client stops tracking it either way.
                stream.remove();
            } catch (Exception e) {
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    public void performChanges(List<ReplicablePropertyChangeOp> changes) {
        ValidationUtils.checkNull(changes);
        // The call returns without waiting for the server to apply the changes.
        serviceAsync.performChanges(changes, null);
    }
}
