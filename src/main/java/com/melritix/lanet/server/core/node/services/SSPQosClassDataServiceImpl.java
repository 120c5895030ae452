/*
 * Serves QoS class chart events. Each getData call fetches an event through the inherited
 * nodeForwarder, recolors its datasets in place via processEvent, and returns the same object. The
 * nested factory builds a placeholder event for a request when there is no data.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SSPQosClassDataServiceImpl extends AbstractServerDataService<QosClassChartDataEvent> {

    public SSPQosClassDataServiceImpl(QosServerDataServices services, ClientStreamSender sender, DataStreamQueryService<QosClassChartDataEvent> dataStreamQueryService) {
        super(services, sender, dataStreamQueryService);
    }

    /**
     * Both getData overloads rely on the forwarder returning a non-null event with a chart DTO,
     * since processEvent dereferences both.
     */
    @Override
    public QosClassChartDataEvent getData(DataRequest request) {
        QosClassChartDataEvent data = nodeForwarder.getData(request);
        processEvent(data);
        return data;
    }

    @Override
    public QosClassChartDataEvent getData(DataRequest request, Date start, Date stop) {
        QosClassChartDataEvent data = nodeForwarder.getData(request, start, stop);
        processEvent(data);
        return data;
    }

    @Override
    public void processEvent(QosClassChartDataEvent event) {

        // The class chart holds one dataset collection; the inherited colorDatasets is applied to
        // it directly, altering the returned event.
        QosClassChartDto qosClassChartDto = event.getQosClassChartDto();
        Collection<QosDatasetDto> datasets = qosClassChartDto.getDatasets();

        this.colorDatasets(datasets);
    }

    /**
     * Builds an empty event whose QueryKey combines the request's serial and key, so it lines up
     * with real data for that request.
     */
    public static class QosClassDataServiceEmptyDataFactory implements DataStreamQueryServiceEmptyDataFactory<QosClassChartDataEvent> {

        @Override
        public QosClassChartDataEvent getEmptyData(DataRequest request) {
            DeviceSerial serial = request.getSerial();
            String key = request.getKey();
            QueryKey queryKey = new QueryKey(serial, key);

            QosClassChartDataEvent data = null;
            // A fresh list is created on each call, so no two empty events share a dataset
            // collection.
            QosClassChartDto dto = new QosClassChartDto(serial, "", new ArrayList<>(), null);
            data = new QosClassChartDataEvent(queryKey, dto);
            return data;
        }

    }
}
