/*
 * Data controller for IP SLA chart events: when initial data for a device arrives, it publishes
 * that data and then requests a stream for the device. getStartStreamCallback returns a new
 * callback on each call. On success the callback moves to the Swing event thread, fires the event
 * through the inherited fireDataEvent and calls the inherited addStream with a request built from
 * the event's serial. On failure it only logs an error, and no stream is requested.
 */
package com.melritix.lanet.client.core.service.ipsla;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.client.core.service.AbstractKeyDataController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaChartDataControllerImpl extends AbstractKeyDataController<IpslaChartDataEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaChartDataControllerImpl(final DataServiceAsync<IpslaChartDataEvent, DataRequest, DataRequest> dataService,
            final ClientStreamListenerList<DataListener<IpslaChartDataEvent>> streamListenerList) {
        super(dataService, streamListenerList);
    }

    @Override
    protected AsyncCallback<IpslaChartDataEvent> getStartStreamCallback() {
        return new IpslaInitialInterfaceDataCallback();
    }

    private class IpslaInitialInterfaceDataCallback implements AsyncCallback<IpslaChartDataEvent> {

        @Override
        public void onSuccess(final IpslaChartDataEvent result) {
            // Both steps run on the Swing event thread, not on the thread that completed the call,
            // and the initial event is always fired before the stream request is made.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final DeviceSerial serial = result.getSerial();

                    fireDataEvent(result);

                    final DataRequest request = new DataRequestImpl(serial, "");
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
