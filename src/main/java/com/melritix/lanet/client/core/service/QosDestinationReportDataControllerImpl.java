/*
 * Delivers QoS destination report chart events to listeners and keeps the latest inbound and
 * outbound NBAR charts for name lookups. Starting a stream empties that cache before the base
 * class runs. QosInitialInterfaceDataCallback takes the first reply, switches to the Swing event
 * thread, fires it and asks for a continuing stream with the same device, interface and top-N
 * value. Streamed events go through DataProcessor, which also switches to the event thread, so
 * both paths update the cache and notify listeners there.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosDestinationReportDataControllerImpl extends AbstractKeyDataController<QosChartDataEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the IN_NBAR chart of the newest event, or null before any event of the current stream.
     */
    private QosChartDto inNbar;
    private QosChartDto outNbar;

    public QosDestinationReportDataControllerImpl(DataServiceAsync<QosChartDataEvent, DataRequest, DataRequest> qosDataService,
                                                  ClientStreamListenerList<DataListener<QosChartDataEvent>> streamListenerList) {
        super(qosDataService, streamListenerList);
    }

    @Override
    protected AsyncCallback<QosChartDataEvent> getStartStreamCallback() {
        return new QosInitialInterfaceDataCallback();
    }

    @Override
    public void startDataStream(DataRequest request) {
        // Resetting here keeps getInputNbars and getOutputNbars from reporting dataset names of an
        // earlier stream.
        inNbar = null;
        outNbar = null;
        super.startDataStream(request);
    }

    @Override
    public void fireDataEvent(QosChartDataEvent event) {
        // Both charts are overwritten before any listener runs, so a listener that calls the
        // getters sees this event's names.
        inNbar = event.getChartMap().get(QosChartType.IN_NBAR);
        outNbar = event.getChartMap().get(QosChartType.OUT_NBAR);
        for (DataListener<QosChartDataEvent> listener : getListeners()) {
            listener.dataFired(event);
        }
    }

    @Override
    protected DataListener<QosChartDataEvent> getProcessor() {
        // A new processor is returned on each call, and it holds no state of its own.
        return new DataProcessor();
    }

    private class QosInitialInterfaceDataCallback implements AsyncCallback<QosChartDataEvent> {
        @Override
        public void onSuccess(QosChartDataEvent result) {
            // Continue on the EDT
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DeviceSerial serial = result.getSerial();
                    String interfaceName = result.getInterfaceName();
                    int topN = result.getTopN();
                    fireDataEvent(result);
                    DataRequest request = new DataRequestImpl(serial, interfaceName, topN);
                    // With topN 10 in the first reply, the follow-up request also carries 10.
                    addStream(request);
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            LOGGER.error("Failue on Data callback", throwable);
        }
    }

    private class DataProcessor implements DataListener<QosChartDataEvent> {
        @Override
        public void dataFired(final QosChartDataEvent event) {
            // Hand the event over to the EDT
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireDataEvent(event);
                }
            });
        }
    }

    /**
     * Returns a new list on each call, so callers can change it freely; with no cached chart the
     * list is empty.
     */
    public List<String> getInputNbars() {
        List<String> list = new ArrayList<>();
        if (inNbar != null) {
            for (QosDatasetDto dataset : inNbar.getDatasets()) {
                list.add(dataset.getName());
            }
        }
        return list;
    }

    /**
     * Works like getInputNbars but reads the OUT_NBAR chart, e.g. datasets voice and video give
     * [voice, video].
     */
    public List<String> getOutputNbars() {
        List<String> list = new ArrayList<>();
        if (outNbar != null) {
            for (QosDatasetDto dataset : outNbar.getDatasets()) {
                list.add(dataset.getName());
            }
        }
        return list;
    }

}
