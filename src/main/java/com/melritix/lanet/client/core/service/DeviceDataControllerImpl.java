/*
 * Drives a device CPU and memory data stream on top of AbstractKeyDataController, which receives
 * the service and the stream listener list. The only override supplies the callback for the first
 * reply. That callback moves onto the Swing event thread, passes the reply to fireDataEvent and
 * then registers a follow-up stream request for the same device with addStream.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDataControllerImpl extends AbstractKeyDataController<DeviceCpuMemDataEvent> {

    public DeviceDataControllerImpl(DataServiceAsync<DeviceCpuMemDataEvent, DataRequest, DataRequest> dataService,
                                    ClientStreamListenerList<DataListener<DeviceCpuMemDataEvent>> streamListenerList) {
        super(dataService, streamListenerList);
    }

    @Override
    protected AsyncCallback<DeviceCpuMemDataEvent> getStartStreamCallback() {
        return new DeviceDataCallback();
    }

    private static final Logger LOGGER = LogManager.getLogger();

    private class DeviceDataCallback implements AsyncCallback<DeviceCpuMemDataEvent> {
        @Override
        public void onSuccess(DeviceCpuMemDataEvent result) {
            // Continue on the EDT
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The request is keyed only by the reply's serial with an empty second
                    // argument, so the stream follows the same device.
                    DeviceSerial serial = result.getSerial();
                    fireDataEvent(result);
                    DataRequest request = new DataRequestImpl(serial, "");
                    addStream(request);
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed first reply is only logged, and no stream is added for it.
            LOGGER.error("Failue on Data callback", throwable);
        }
    }
}
