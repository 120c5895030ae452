/*
 * Holds one device's threshold objects in a HashMap, together with a query time and a data type.
 * The copy constructor takes the device serial separately and copies only the other instance's
 * entries, so queryTime and type start at their defaults, 0 and null.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class aggregates the QosQueueThreshold objects of a device, keyed by QosQueueThresholdKey.
 *
 */
public class QosQueueThresholdData implements Serializable {

    private final Map<QosQueueThresholdKey, QosQueueThreshold> qosQueueThresholds = new HashMap<>();
    private final DeviceSerial deviceSerial;
    private long queryTime;
    private DataType type;

    public QosQueueThresholdData(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
    }

    public QosQueueThresholdData(DeviceSerial deviceSerial, QosQueueThresholdData qosQueueThresholdData) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;

        putAll(qosQueueThresholdData);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void put(QosQueueThresholdKey key, QosQueueThreshold value) {
        qosQueueThresholds.put(key, value);
    }

    public void putAll(QosQueueThresholdData qosQueueThresholdData) {
        // Keys already present here are replaced by the other instance's values.
        this.qosQueueThresholds.putAll(qosQueueThresholdData.getMap());
    }

    public QosQueueThreshold get(QosQueueThresholdKey key) {
        return qosQueueThresholds.get(key);
    }

    private Map<QosQueueThresholdKey, QosQueueThreshold> getMap() {
        return CollectionUtils.toImmutableMap(this.qosQueueThresholds);
    }

    public boolean contains(QosQueueThresholdKey key) {
        return qosQueueThresholds.containsKey(key);
    }

    public int size() {
        return qosQueueThresholds.size();
    }

    /**
     * Returns the live HashMap view, so removing through it or through entrySet changes this
     * object.
     */
    public Collection<QosQueueThreshold> values() {
        return qosQueueThresholds.values();
    }

    public Set<Map.Entry<QosQueueThresholdKey, QosQueueThreshold>> entrySet() {
        return qosQueueThresholds.entrySet();
    }

    public void setDataType(DataType type) {
        this.type = type;
    }

    public DataType getType() {
        return type;
    }

    /**
     * Clears only the entries; deviceSerial, queryTime and type keep their values.
     */
    public void clear() {
        qosQueueThresholds.clear();
    }

    public enum DataType {
        CISCO7600_CAT6500, DEFAULT, UNSUPPORTED
    }
}
