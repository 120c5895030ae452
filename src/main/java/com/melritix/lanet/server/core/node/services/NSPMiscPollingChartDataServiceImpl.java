/*
 * Serves miscellaneous MIB polling chart data for one device serial and polling key. It works
 * either as a stream through MiscPollingDataQueryManager or as a single answer read from the SNMP
 * store. The single answer is computed against the current system time in milliseconds, so it
 * depends on the moment of the call. The time-range overload returns null.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.misc.MiscMibPollingChartDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.server.core.tech.basic.MiscPollingChartSetupQueryTask;
import com.melritix.lanet.server.core.tech.basic.MiscPollingDataQueryManager;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.QueryManager;

import java.util.Date;

public class NSPMiscPollingChartDataServiceImpl extends AbstractNodeDataService<MiscPollingChartDataEvent> {

    public NSPMiscPollingChartDataServiceImpl(QosNodeDataServices services) {
        super(services);
    }

    @Override
    protected QueryManager<MiscPollingChartDataEvent> getQueryManager(QosNodeDataServices services, DataStreamRequest dataStreamRequest) {
        return new MiscPollingDataQueryManager(services, dataStreamRequest.getSerial(), dataStreamRequest.getKey());
    }

    @Override
    public MiscPollingChartDataEvent getData(DataRequest request) {
        DeviceSerial serial = request.getSerial();
        String key = request.getKey();
        MiscPollingChartSetupQueryTask task = new MiscPollingChartSetupQueryTask(services.getSnmpStore(), serial, key);
        // The chart is computed relative to the clock at the moment of the call, not to any time
        // carried by the request.
        MiscMibPollingChartDto chartsDto = task.getChartData(System.currentTimeMillis());

        // The key goes into the event twice: once on its own, and once inside the QueryKey
        // together with the serial.
        MiscPollingChartDataEvent dataEvent = new MiscPollingChartDataEvent(serial, key, new QueryKey(serial, key), chartsDto);

        return dataEvent;
    }

    @Override
    public MiscPollingChartDataEvent getData(DataRequest request, Date start, Date stop) {
        return null;
    }
}
