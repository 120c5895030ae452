/*
 * Serves device CPU and memory data events on the server side, on top of
 * AbstractServerDataService. Single requests are answered by the inherited nodeForwarder, and the
 * result is returned unchanged. The nested factory builds placeholder events for a request,
 * addressed by the request's device serial and key and carrying a DTO with no values set.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;

import java.util.Date;

public class SSPDeviceDataServiceImpl extends AbstractServerDataService<DeviceCpuMemDataEvent> {

    public SSPDeviceDataServiceImpl(QosServerDataServices serverServices, ClientStreamSender sender, DataStreamQueryService<DeviceCpuMemDataEvent> queryService) {
        super(serverServices, sender, queryService);
    }

    @Override
    public DeviceCpuMemDataEvent getData(DataRequest request) {
        // nodeForwarder is inherited from the base class, which sets it up from the services,
        // sender and query service given to the super constructor.
        DeviceCpuMemDataEvent data = nodeForwarder.getData(request);
        return data;
    }

    @Override
    public DeviceCpuMemDataEvent getData(DataRequest request, Date startDate, Date stopDate) {
        return null;
    }

    @Override
    public void processEvent(DeviceCpuMemDataEvent data) {
        // NOP
    }

    /**
     * Builds an event with an empty DTO for the request's device and key.
     */
    public static class DeviceDataServiceEmptyDataFactory implements DataStreamQueryServiceEmptyDataFactory<DeviceCpuMemDataEvent> {
        @Override
        public DeviceCpuMemDataEvent getEmptyData(DataRequest dataRequest) {
            DeviceSerial serial = dataRequest.getSerial();
            String key = dataRequest.getKey();

            // The QueryKey pairs the request's serial with its key, so the empty event is
            // addressed the same way a real answer to that request would be.
            QueryKey queryKey = new QueryKey(serial, key);

            DeviceCpuMemDataEvent data;
            DeviceCpuMemDataDto dto = new DeviceCpuMemDataDto();
            data = new DeviceCpuMemDataEvent(serial, queryKey, dto);

            return data;
        }
    }
}
