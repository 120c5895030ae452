/*
 * Immutable, serializable description of one device for a QoS query: its serial, its name and a
 * map from interface index to interface name. The mutable Builder collects interfaces one at a
 * time and build passes them to the private constructor, where the map is turned into an immutable
 * one. Equality and hashing use all three fields, so two containers built with the same interfaces
 * compare equal.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class QosQueryDeviceContainer implements Serializable {
    private final DeviceSerial serial;
    private final String deviceName;
    private final Map<Integer, String> interfaces;

    /**
     * Each argument goes through ValidationUtils.checkNull before being stored, and the interface
     * map is passed through CollectionUtils.toImmutableMap.
     */
    private QosQueryDeviceContainer(DeviceSerial serial, String deviceName, Map<Integer, String> interfaces) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(interfaces);

        this.serial = serial;
        this.deviceName = deviceName;
        this.interfaces = CollectionUtils.toImmutableMap(interfaces);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Map<Integer, String> getInterfaces() {
        return interfaces;
    }

    /**
     * Serial and name are fixed when the builder is created; interfaces can be added any number of
     * times before build.
     */
    public static class Builder {

        private final DeviceSerial serial;
        private final String deviceName;
        private final Map<Integer, String> interfaces = new HashMap<>();

        public Builder(DeviceSerial serial, String deviceName) {
            ValidationUtils.checkNull(serial);
            ValidationUtils.checkNull(deviceName);

            this.serial = serial;
            this.deviceName = deviceName;
        }

        /**
         * Both values are checked for null; putting the same index again replaces the earlier
         * name.
         */
        public void putInterface(Integer index, String name) {
            ValidationUtils.checkNull(index);
            ValidationUtils.checkNull(name);

            this.interfaces.put(index, name);
        }

        /**
         * Each call builds a new container from the interfaces added so far.
         */
        public QosQueryDeviceContainer build() {
            return new QosQueryDeviceContainer(this.serial, this.deviceName, this.interfaces);
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        QosQueryDeviceContainer that = (QosQueryDeviceContainer) o;
        return Objects.equals(serial, that.serial) &&
                Objects.equals(deviceName, that.deviceName) &&
                Objects.equals(interfaces, that.interfaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial, deviceName, interfaces);
    }

    @Override
    public String toString() {
        return "QosQueryDeviceContainer{" +
                "serial=" + serial +
                ", deviceName='" + deviceName + '\'' +
                ", interfaces=" + interfaces +
                '}';
    }

}
