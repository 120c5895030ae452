/*
 * Defines the contract of a per-device query. It is a flow-store poll listener, built from a
 * device serial and an insertion event type, that also manages DataListeners for results of type T
 * and can be closed.
 */
package com.melritix.lanet.server.core.tech.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;

import java.util.Collection;

public abstract class QueryManager<T> extends AbstractFlowStorePollListener {

    public QueryManager(DeviceSerial deviceSerial, FlowStoreInsertionEvent.Type type) {
        super(deviceSerial, type);
    }

    public abstract void addDataListener(DataListener<T> listener);

    public abstract void removeDataListener(DataListener<T> listener);

    public abstract void clearListeners();

    public abstract Collection<DataListener<T>> getDataListeners();

    public abstract void fireDataEvent(T event);

    /**
     * AbstractQueryManager leaves this abstract too, so each concrete manager must supply it.
     */
    public abstract void close();

}
