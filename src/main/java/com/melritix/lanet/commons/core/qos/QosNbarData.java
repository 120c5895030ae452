/*
 * Represents the average throughput of one recognized application on a device interface in one
 * direction, together with a lookup map from application ids to names. The device serial is held
 * as a string and turned back into a DeviceSerial each time it is requested. Instances order by
 * average kbps in ascending order, and the application name breaks ties.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.HashMap;
import java.util.Map;

public class QosNbarData implements QosQueryData, Comparable<QosNbarData> {
      private static final long serialVersionUID = 1L;

    private final String deviceSerial;
    private final String interfaceName;
    private final int applicationId;
    private final Map<Integer, String> applicationIdToNameMap = new HashMap<Integer, String>();
    private final String applicationName;
    private final InterfaceDirection interfaceDirection;
    private final float averageKbps;

    public QosNbarData(DeviceSerial deviceSerial, String interfaceName, int applicationId, String applicationName,
            Map<Integer, String> applicationIdToNameMap, InterfaceDirection interfaceDirection, float averageKbps) {
        this.deviceSerial = deviceSerial.getSerialString();
        this.interfaceName = interfaceName;
        this.applicationId = applicationId;
        // The caller's map is copied into this object's own HashMap, so later changes to the
        // argument are not seen here; a null map makes putAll throw NullPointerException.
        this.applicationIdToNameMap.putAll(applicationIdToNameMap);
        this.applicationName = applicationName;
        this.interfaceDirection = interfaceDirection;
        this.averageKbps = averageKbps;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return new DeviceSerial(deviceSerial);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public int getApplicationId() {
        return applicationId;
    }

    /**
     * Returns the internal copy itself, so changes made through the returned map alter this
     * instance.
     */
    public Map<Integer, String> getApplicationIdToNameMap() {
        return applicationIdToNameMap;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public InterfaceDirection getInterfaceDirection() {
        return interfaceDirection;
    }

    public float getAverageKbps() {
        return averageKbps;
    }

    @Override
    public String toString() {
        String msg = "QosNbarData[" + ", " +
                deviceSerial + ", " +
                interfaceName + ", " +
                applicationId + ", " +
                applicationIdToNameMap + ", " +
                applicationName + ", " +
                interfaceDirection + ", " +
                averageKbps + "]";
        return msg;
    }

    @Override
    public int compareTo(QosNbarData other) {
        // Boxing to Float lets equals and compareTo use Float's total ordering, in which NaN
        // equals NaN and sorts above every other value.
        Float thisKbps = getAverageKbps();
        Float otherKbps = other.getAverageKbps();
        if (!thisKbps.equals(otherKbps)) {
            return thisKbps.compareTo(otherKbps);
        } else {
            return this.getApplicationName().compareTo(other.getApplicationName());
        }
    }
}
