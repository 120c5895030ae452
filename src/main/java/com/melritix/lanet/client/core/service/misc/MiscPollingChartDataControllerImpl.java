package com.melritix.lanet.client.core.service.misc;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.AbstractKeyDataController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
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

/**
 * Keeps a per-path map of listeners on top of the base class's listener list. Events reach only
 * listeners whose path equals [serial string, OID] in that order.
 */
public class MiscPollingChartDataControllerImpl extends AbstractKeyDataController<MiscPollingChartDataEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The map of property listeners for the poll properties. */
    private Map<Collection<String>, Collection<DataListener<MiscPollingChartDataEvent>>> listenerMap = new HashMap<>();

    public MiscPollingChartDataControllerImpl(final DataServiceAsync<MiscPollingChartDataEvent, DataRequest,
            DataRequest> dataService, final ClientStreamListenerList<DataListener<MiscPollingChartDataEvent>>
                                                      streamListenerList) {
        super(dataService, streamListenerList);
    }

    @Override
    protected AsyncCallback<MiscPollingChartDataEvent> getStartStreamCallback() {
        return new MiscPollingInitialDataCallback();
    }

    /**
     * A very simple property listener.
     *
     * @param path the path of the properties being listened to
     * @param listener the listener itself
     */
    public void addListener(final Collection<String> path, final DataListener<MiscPollingChartDataEvent> listener) {
        // The path must be a non-empty collection and the listener must not be null.
        ValidationUtils.checkEmptyCollection(path);
        ValidationUtils.checkNull(listener);

        // Get or create the listeners for the property and add the listener to the map
        Collection<DataListener<MiscPollingChartDataEvent>> propertyListeners = listenerMap.get(path);
        // The same listener can be added twice for one path, and it is then notified twice per
        // event.
        if (propertyListeners == null) {
            propertyListeners = new ArrayList<DataListener<MiscPollingChartDataEvent>>();
        }
        propertyListeners.add(listener);
        // The path is a HashMap key, so lookup uses its equals and hashCode. An ArrayList ["ABC",
        // "x"] matches the list built in fireDataEvent, while ["x", "ABC"] or a Set with the same
        // strings does not.
        listenerMap.put(path, propertyListeners);

        // Add the listener to the global list
        getListeners().add(listener);
    }

    /**
     * Notify the listeners for the fired data event.
     *
     * @param event the data event
     */
    @Override
    public void fireDataEvent(final MiscPollingChartDataEvent event) {
        // Create the path and notify the listeners
        final Collection<String> path = new ArrayList<String>();
        // The serial comes first and the OID second. Registered paths must use this exact order.
        path.add(event.getSerial().getSerialString());
        path.add(event.getOid());

        // This override delivers only to per-path listeners and does not call the base
        // implementation.
        final Collection<DataListener<MiscPollingChartDataEvent>> propertyListeners = listenerMap.get(path);

        // An event whose path has no registration is dropped without notice.
        if (propertyListeners != null) {
            for (final DataListener<MiscPollingChartDataEvent> listener : propertyListeners) {
                listener.dataFired(event);
            }
        }
    }

    /**
     * Remove the listener for a given property path.
     *
     * @param path the path describing the property that should no longer be updated
     * @param request the listener that should be removed
     */
    public void removeListener(final Collection<String> path, final DataListener<MiscPollingChartDataEvent> request) {
        ValidationUtils.checkEmptyCollection(path);
        ValidationUtils.checkNull(request);

        // The per-path collection and the global list are changed, and the key stays in the map
        // even when its collection becomes empty. Only one occurrence is removed.
        final Collection<DataListener<MiscPollingChartDataEvent>> propertyListeners = listenerMap.get(path);
        if (propertyListeners != null && propertyListeners.remove(request)) {
            getListeners().remove(request);
        }
    }

    private class MiscPollingInitialDataCallback implements AsyncCallback<MiscPollingChartDataEvent> {

        @Override
        public void onSuccess(final MiscPollingChartDataEvent result) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final DeviceSerial serial = result.getSerial();

                    fireDataEvent(result);

                    // The stream request uses the same serial and OID as the path this event was
                    // delivered under.
                    final DataRequest request = new DataRequestImpl(serial, result.getOid());
                    addStream(request);
                }
            });
        }

        @Override
        public void onFailure(final Throwable throwable) {
            LOGGER.error("Failue on Data callback", throwable);
        }
    }

}
