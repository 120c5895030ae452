/*
 * Runs a keyed data-stream lifecycle on top of AbstractDataController, keyed by the QueryKey built
 * from a request's serial and key. startDataStream replaces any stream for that key with a new
 * processor and listener stream, then fetches initial data through the subclass callback.
 * addStream then registers that stream with the remote service once. removeStream unregisters it
 * remotely if it was registered, removes the local stream, and forgets the key. addStream has an
 * effect only after startDataStream has recorded a processor for the key.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.client.core.ipsla.DataProcessor;
import com.melritix.lanet.client.core.service.callback.AddStreamCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList.ListenerStream;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractKeyDataController<T> extends AbstractDataController<T, DataRequest, DataRequest> {

    /**
     * Processor currently bound to each key. Its listener stream is looked up through the stream
     * listener list.
     */
    protected Map<QueryKey, DataListener<T>> streamToProcessorMap = new HashMap<>();
    /**
     * The presence of a key means addStream has sent the remote registration. Only containsKey is
     * ever checked, so the value is always TRUE.
     */
    protected Map<QueryKey, Boolean> streamActivatedMap = new HashMap<>();

    private static final Logger LOGGER = LogManager.getLogger();


    public AbstractKeyDataController(final DataServiceAsync<T, DataRequest, DataRequest> dataService,
                                     final ClientStreamListenerList<DataListener<T>> streamListenerList) {
        super(dataService, streamListenerList);
    }

    @Override
    public void addStream(final DataRequest request) {
        checkNull(request);

        final DeviceSerial serial = request.getSerial();
        final Collection<String> path = request.getPath();
        final int topN = request.getTopN();
        final QueryKey queryKey = new QueryKey(request.getSerial(), request.getKey());
        // Acts only for a started, not-yet-registered key. Repeated addStream calls register once,
        // and an addStream before startDataStream does nothing.
        if (streamToProcessorMap.containsKey(queryKey) && !streamActivatedMap.containsKey(queryKey)) {
            final DataListener processor = streamToProcessorMap.get(queryKey);
            final ListenerStream<DataListener<T>> stream = getStreamListenerList().getListenerStream(processor);
            LOGGER.debug(() -> "addStream: " + request + " id: " + (stream != null ? stream.getStreamId() : null));

            // If the processor has no stream in the list, nothing is sent and the key stays
            // unregistered, so a later addStream can try again.
            if (stream != null) {
                final AddStreamCallback<DataListener<T>> callback = new AddStreamCallback<>(stream);
                // The stream token tells the remote service which client stream to push data into.
                final DataStreamRequest streamRequest =
                        new DataStreamRequest(serial, path, topN, request.getObjectPair(), stream.getStreamToken());
                getAsyncDataService().addDataStream(streamRequest, callback);
                // The key is marked registered as soon as the request is sent, without waiting for
                // the callback's outcome.
                streamActivatedMap.put(queryKey, Boolean.TRUE);
            }
        }
    }

    @Override
    public void removeStream(final DataRequest request) {
        checkNull(request);

        LOGGER.debug("removeStream: {}", request);

        final DeviceSerial serial = request.getSerial();
        final String key = request.getKey();
        final int topN = request.getTopN();
        // The key is built the same way as in addStream and startDataStream, so it finds the same
        // entries.
        final QueryKey queryKey = new QueryKey(serial, key);

        if (streamToProcessorMap.containsKey(queryKey)) {
            final DataListener processor = streamToProcessorMap.get(queryKey);
            final ListenerStream<DataListener<T>> stream = getStreamListenerList().getListenerStream(processor);
            if (stream != null) {
                final DataStreamRequest streamRequest =
                        new DataStreamRequest(serial, key, topN, request.getObjectPair(), stream.getStreamToken());
                // For a registered key, the local stream is removed only after the remote side
                // confirms. A failure is only logged and leaves the local stream in place. The
                // registration mark is dropped either way.
                if (streamActivatedMap.containsKey(queryKey)) {
                    getAsyncDataService().removeDataStream(streamRequest, new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(final Void result) {
                            stream.remove();
                        }

                        @Override
                        public void onFailure(final Throwable throwable) {
                            LOGGER.warn("failed to remove data stream for query: " + queryKey);
                        }
                    });
                    streamActivatedMap.remove(queryKey);
                } else {
                    stream.remove();
                }
                // The processor mapping is dropped in both branches, but only when its stream was
                // found. A missing stream leaves both maps unchanged.
                streamToProcessorMap.remove(queryKey);
            }
        }
    }

    @Override
    public void startDataStream(final DataRequest request) {
        // Calling removeStream first means that restarting an existing key tears down its previous
        // stream before a new one is made.
        removeStream(request);
        final DataListener processor = getProcessor();
        final ListenerStream<DataListener<T>> stream = getStreamListenerList().createListenerStream(processor);
        LOGGER.debug(() -> "startDataStream: " + request + " id: " + stream.getStreamId());
        final QueryKey queryKey = new QueryKey(request.getSerial(), request.getKey());
        streamToProcessorMap.put(queryKey, processor);
        // The registration mark is cleared so the next addStream registers the new stream's token.
        streamActivatedMap.remove(queryKey);
        final AsyncCallback<T> callback = getStartStreamCallback();
        // A null callback skips the initial fetch, but the new stream and mapping are still set
        // up.
        if (callback != null) {
            getAsyncDataService().getData(request, callback);
        }
    }

    /**
     * By default each start creates a new DataProcessor bound to this controller. Subclasses may
     * override this.
     */
    protected DataListener<T> getProcessor() {
        return new DataProcessor<>(this);
    }

    /**
     * Callback for the initial getData result. It may return null to skip that fetch.
     */
    protected abstract AsyncCallback<T> getStartStreamCallback();
}
