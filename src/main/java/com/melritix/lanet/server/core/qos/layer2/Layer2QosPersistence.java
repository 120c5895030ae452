/*
 * Declares storage for QoS queue threshold data: inserting data, querying a time range for a
 * master device with a filter and selected interfaces per device, and shutdown.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;

import java.util.Map;
import java.util.Set;

public interface Layer2QosPersistence {
    void insertData(QosQueueThresholdData data);

    Recordset query(long startTimeMillis, long stopTimeMillis, DeviceSerial masterSerial,
            Layer2QosStatsFilter layer2QosStatsFilter, Map<DeviceSerial, Set<Integer>> selectedInterfacesByDevice) throws InfluxException;

    void shutdown();
}
