/*
 * Serves CPU and memory data for the device named by a request's serial. It works either as a
 * stream, through a query manager made per stream request, or as a single snapshot computed at
 * once. Both paths are given the shared services and the SNMP store schema version manager. The
 * time-range overload returns null for every input.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.server.core.tech.basic.DeviceDataQueryManager;
import com.melritix.lanet.server.core.tech.basic.DeviceDataQueryTask2;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.QueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Date;

public class NSPDeviceDataServiceImpl extends AbstractNodeDataService<DeviceCpuMemDataEvent> {

    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

    public NSPDeviceDataServiceImpl(QosNodeDataServices services, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager) {
        super(services);
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    }

    @Override
    protected QueryManager<DeviceCpuMemDataEvent> getQueryManager(QosNodeDataServices services, DataStreamRequest dataStreamRequest) {
        // A new manager is made for each stream request, holding both the serial and the key of
        // that request.
        return new DeviceDataQueryManager(services, snmpStoreSchemaVersionManager, dataStreamRequest.getSerial(), dataStreamRequest.getKey());
    }

    @Override
    public DeviceCpuMemDataEvent getData(DataRequest request) {
        // The snapshot task is built from the serial alone. The request key goes only into the
        // QueryKey that tags the returned event.
        DeviceDataQueryTask2 queryTask = new DeviceDataQueryTask2(services, snmpStoreSchemaVersionManager, request.getSerial());

        return new DeviceCpuMemDataEvent(request.getSerial(), new QueryKey(request.getSerial(), request.getKey()), queryTask.getDeviceData());
    }

    @Override
    public DeviceCpuMemDataEvent getData(DataRequest request, Date start, Date stop) {
        return null;
    }
}
