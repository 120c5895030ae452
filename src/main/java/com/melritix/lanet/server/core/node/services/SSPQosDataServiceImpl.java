/*
 * Serves QoS chart events that hold a map of charts. getData fetches an event through the
 * inherited nodeForwarder, recolors the datasets of each chart in place via processEvent, and
 * returns it. The nested factory builds a placeholder event from the request's serial, key and
 * topN.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;

import java.util.Collection;
import java.util.Date;

public class SSPQosDataServiceImpl extends AbstractServerDataService<QosChartDataEvent> {

    private final QosServerDataServices qosServerDataServices;

    public SSPQosDataServiceImpl(QosServerDataServices qosServerDataServices, ClientStreamSender sender, DataStreamQueryService<QosChartDataEvent> dataStreamQueryService) {
        super(qosServerDataServices, sender, dataStreamQueryService);
        this.qosServerDataServices = qosServerDataServices;
    }

    @Override
    public QosChartDataEvent getData(DataRequest request) {
        QosChartDataEvent data = nodeForwarder.getData(request);
        processEvent(data);
        return data;
    }

    /**
     * Same as the other overload but limited to the given start and end times.
     */
    @Override
    public QosChartDataEvent getData(DataRequest request, Date start, Date end) {
        QosChartDataEvent data = nodeForwarder.getData(request, start, end);
        processEvent(data);
        return data;
    }

    /**
     * Every chart in the event's map gets its datasets colored; an event with an empty map passes
     * through untouched.
     */
    @Override
    public void processEvent(QosChartDataEvent event) {
        Collection<QosChartDto> charts = event.getChartMap().values();
        for (QosChartDto dto : charts) {
            this.colorDatasets(dto.getDatasets());
        }

    }

    /**
     * The empty event carries the request's topN alongside a QueryKey built from its serial and
     * key.
     */
    public static class QosDataServiceEmptyDataFactory implements DataStreamQueryServiceEmptyDataFactory<QosChartDataEvent> {

        @Override
        public QosChartDataEvent getEmptyData(DataRequest request) {
            DeviceSerial serial = request.getSerial();
            String key = request.getKey();
            QueryKey queryKey = new QueryKey(serial, key);

            QosChartDataEvent data = null;
            data = new QosChartDataEvent(serial, key, queryKey, request.getTopN());
            return data;
        }
    }
}
