/*
 * Holds the listener list and query key that concrete query managers share, so subclasses supply
 * only polling behaviour and close. fireDataEvent hands each event synchronously to every listener
 * registered at that moment, in registration order. The key pairs the device serial with the
 * caller's key string.
 */
package com.melritix.lanet.server.core.tech.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractQueryManager<T> extends QueryManager<T> {

    /**
     * Plain ArrayList with no locking. Duplicates are kept, so a listener added twice is called
     * twice per event, and remove drops only its first occurrence.
     */
    private final List<DataListener<T>> listeners;
    private final QueryKey              queryKey;

    public AbstractQueryManager(DeviceSerial deviceSerial, String key) {
        super(deviceSerial, FlowStoreInsertionEvent.Type.DEVICE_CHANGE);
        this.listeners = new ArrayList<DataListener<T>>();
        this.queryKey = new QueryKey(deviceSerial, key);
    }

    public void addDataListener(DataListener<T> listener) {
        ValidationUtils.checkNull(listener);
        this.listeners.add(listener);
    }

    public void removeDataListener(DataListener<T> listener) {
        ValidationUtils.checkNull(listener);
        this.listeners.remove(listener);
    }

    /**
     * Returns a copy, so callers can iterate it while the manager's own list changes.
     */
    public Collection<DataListener<T>> getDataListeners() {
        return new ArrayList<DataListener<T>>(listeners);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public QueryKey getQueryKey() {
        return queryKey;
    }

    /**
     * Iterates the live list, so a listener must not add or remove listeners from inside
     * dataFired.
     */
    public void fireDataEvent(T event) {
        ValidationUtils.checkNull(event);
        for (DataListener<T> listener : this.listeners) {
            listener.dataFired(event);
        }
    }

}
