/*
 * Base controller that holds the data listeners, the async data service and the client stream
 * listener list that subclasses build data streams on. fireDataEvent passes each event to every
 * registered listener in registration order, on the calling thread. Subclasses reach the service
 * and the stream list through the getters.
 */
package com.melritix.lanet.client.core.service;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractDataController<T, S, R> implements DataController<T, S, R> {
    /**
     * A plain list: adding the same listener twice makes it receive each event twice. A single
     * removeListener call drops only its first occurrence.
     */
    private final Collection<DataListener<T>> listeners = new ArrayList<>();
    private final DataServiceAsync<T, S, R> dataService;
    private final ClientStreamListenerList<DataListener<T>> streamListenerList;

    public AbstractDataController(final DataServiceAsync<T, S, R> dataService,
                                  final ClientStreamListenerList<DataListener<T>> streamListenerList) {
        checkNull(dataService);
        checkNull(streamListenerList);

        this.dataService = dataService;
        this.streamListenerList = streamListenerList;
    }

    @Override
    public void addListener(final DataListener<T> listener) {
        checkNull(listener);
        listeners.add(listener);
    }

    @Override
    public void removeListener(final DataListener<T> request) {
        checkNull(request);
        listeners.remove(request);
    }

    @Override
    public void fireDataEvent(final T event) {
        // Listeners are called one after another in the order they were added. An exception from
        // one listener stops delivery to the listeners after it.
        for (final DataListener<T> listener : listeners) {
            listener.dataFired(event);
        }
    }

    /**
     * Returns the live list itself, so changes made through it affect who receives later events.
     */
    public Collection<DataListener<T>> getListeners() {
        return listeners;
    }

    public DataServiceAsync<T, S, R> getAsyncDataService() {
        return dataService;
    }

    public ClientStreamListenerList<DataListener<T>> getStreamListenerList() {
        return streamListenerList;
    }
}
