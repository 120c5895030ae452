/*
 * Answers misc polling chart data requests by fetching the event through the node forwarder
 * inherited from AbstractServerDataService, passing it to processEvent and returning it. A nested
 * factory builds the empty event for a request: a chart DTO holding only a dataset named by the
 * request key, tagged with a query key made from the request's device serial and key.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.misc.MiscMibPollingChartDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingDatasetDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;

import java.util.Date;

public class SSPMiscPollingChartDataServiceImpl extends
        AbstractServerDataService<MiscPollingChartDataEvent> {

    public SSPMiscPollingChartDataServiceImpl(final QosServerDataServices services,
            final ClientStreamSender sender,
            final DataStreamQueryService<MiscPollingChartDataEvent> dataStreamQueryService) {

        super(services, sender, dataStreamQueryService);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MiscPollingChartDataEvent getData(final DataRequest request) {
        // The forwarder result is passed to processEvent, then returned.
        final MiscPollingChartDataEvent data = nodeForwarder.getData(request);
        processEvent(data);

        return data;
    }

    @Override
    public void processEvent(MiscPollingChartDataEvent event) {
    }

    @Override
    public MiscPollingChartDataEvent getData(DataRequest request, Date start, Date stop) {
        return null;
    }

    /**
     * Builds placeholder data from the request alone, without querying any device.
     */
    public static class MiscPollingChartDataServiceEmptyDataFactory implements DataStreamQueryServiceEmptyDataFactory<MiscPollingChartDataEvent> {
        @Override
        public MiscPollingChartDataEvent getEmptyData(final DataRequest request) {
            final DeviceSerial serial = request.getSerial();
            final String key = request.getKey();
            // The same serial and key feed both the query key and the event, so the empty event
            // lines up with a real one for that request.
            final QueryKey queryKey = new QueryKey(serial, key);

            MiscPollingChartDataEvent data = null;
            final MiscMibPollingChartDto chartsDto = new MiscMibPollingChartDto();

            // The dataset gets only the key, which gives an empty chart a named dataset.
            final MiscPollingDatasetDto dataSetDto = new MiscPollingDatasetDto(key);
            chartsDto.setDataSetDto(dataSetDto);
            data = new MiscPollingChartDataEvent(serial, key, queryKey, chartsDto);

            return data;
        }
    }
}
