/*
 * Routes QoS class chart events to listeners by the path each listener registered for. addListener
 * puts the listener both in a per-path list in listenerMap and in the base class listener
 * collection, and removeListener takes it out of both. fireDataEvent ignores the base collection
 * and notifies only the list whose key equals the event's path. QosInitialClassDataCallback takes
 * the first reply on the Swing event thread. It fires that reply and adds a follow-up stream
 * request built from the same device, path and object pair.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassChartDataControllerImpl extends AbstractKeyDataController<QosClassChartDataEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keys are compared with the collections' own equals and hashCode, so a List path [a, b] does
     * not match [b, a].
     */
    private Map<Collection<String>, Collection<DataListener<QosClassChartDataEvent>>> listenerMap = new HashMap<>();

    public QosClassChartDataControllerImpl(DataServiceAsync<QosClassChartDataEvent, DataRequest, DataRequest> qosDataService,
                                           ClientStreamListenerList<DataListener<QosClassChartDataEvent>> streamListenerList) {
        super(qosDataService, streamListenerList);
    }

    public void addListener(Collection<String> path, DataListener<QosClassChartDataEvent> listener) {
        ValidationUtils.checkEmptyCollection(path);
        ValidationUtils.checkNull(listener);
        Collection<DataListener<QosClassChartDataEvent>> propertyListeners = listenerMap.get(path);
        // Creates the list for a new path; for an existing path, the put below just stores the
        // same list again.
        if (propertyListeners == null) {
            propertyListeners = new ArrayList<>();
        }
        // There is no duplicate check: adding one listener twice for a path makes it fire twice
        // per event and appear twice in the base collection.
        propertyListeners.add(listener);
        listenerMap.put(path, propertyListeners);
        getListeners().add(listener);
    }

    /**
     * The listener is removed from the per-path list and, if it was there, once from the base
     * listener collection. If no list exists for the path, nothing happens.
     */
    public void removeListener(Collection<String> path, DataListener<QosClassChartDataEvent> listener) {
        ValidationUtils.checkEmptyCollection(path);
        ValidationUtils.checkNull(listener);
        Collection<DataListener<QosClassChartDataEvent>> propertyListeners = listenerMap.get(path);
        if (propertyListeners != null) {
            if (propertyListeners.remove(listener)) {
                getListeners().remove(listener);
            }
        }
    }

    @Override
    public void fireDataEvent(QosClassChartDataEvent event) {
        Collection<DataListener<QosClassChartDataEvent>> propertyListeners = listenerMap.get(event.getPath());
        if (propertyListeners != null) {
            // An event whose path has no registered list is dropped without notice.
            for (DataListener<QosClassChartDataEvent> listener : propertyListeners) {
                listener.dataFired(event);
            }
        }
    }

    @Override
    protected AsyncCallback<QosClassChartDataEvent> getStartStreamCallback() {
        return new QosInitialClassDataCallback();
    }

    private class QosInitialClassDataCallback implements AsyncCallback<QosClassChartDataEvent> {
        @Override
        public void onSuccess(QosClassChartDataEvent result) {

            // The thread name is supplied lazily, so it is only looked up when debug logging is
            // on.
            LOGGER.debug("onSuccess Thread name {}", () -> Thread.currentThread().getName());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DeviceSerial serial = result.getSerial();
                    Collection<String> path = result.getPath();
                    fireDataEvent(result);
                    // The follow-up request copies the reply's path, so later events can match the
                    // same listener list.
                    DataRequest request = new DataRequestImpl(serial, path, result.getObjectPair());
                    addStream(request);
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            LOGGER.error("Failue on Data callback", throwable);
        }
    }
}
