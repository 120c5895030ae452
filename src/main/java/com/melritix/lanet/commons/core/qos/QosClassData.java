/*
 * Holds one immutable measurement of a QoS class on a device interface: a data type, a current
 * value and a peak value, identified by a key, device serial, interface name and class name.
 * Instances are built once through the constructor and then only read through getters. They can be
 * ordered two ways: by class name through compareTo, or by value through CLASS_DATA_COMPARATOR.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;

import java.util.Comparator;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains data for a class on an interface for a device.
 */
@Immutable
public class QosClassData implements QosQueryData, Comparable<QosClassData> {

    /**
     * Null elements sort first. Others sort ascending by classData, and equal values fall back to
     * className in reverse order, so 2.0 "b" comes before 5.0 "be", which comes before 5.0 "af".
     */
    public static final Comparator<QosClassData> CLASS_DATA_COMPARATOR = Comparator.nullsFirst(Comparator.comparing(QosClassData::getClassData).thenComparing(QosClassData::getClassName, Comparator.reverseOrder()));

    private final QosClassDataKey key;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final String className;
    private final QosClassDataType dataType;
    private final float classData;
    private final float peakClassData;

    public QosClassData(QosClassDataKey key, DeviceSerial deviceSerial, String interfaceName, String className,
                        QosClassDataType dataType, float classData, float peakClassData) {
        // The five object fields are checked for null, while the two float values are stored
        // without any range check, so negative or NaN values are kept as given.
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(dataType);
        this.key = key;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.className = className;
        this.dataType = dataType;
        this.classData = classData;
        this.peakClassData = peakClassData;
    }

    @Override
    public int compareTo(QosClassData data) {
        // Natural order uses only className, so two instances with the same class name but
        // different device or values compare as 0 even though equals returns false for them.
        return className.compareTo(data.className);
    }

    public QosClassDataKey getKey() {
        return key;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getClassName() {
        return className;
    }

    public QosClassDataType getDataType() {
        return dataType;
    }

    public float getClassData() {
        return classData;
    }

    public float getPeakClassData() {
        return peakClassData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QosClassData)) {
            return false;
        }
        QosClassData that = (QosClassData) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches how
        // the boxed Float values hash in hashCode.
        return Float.compare(that.classData, classData) == 0 && Float.compare(that.peakClassData, peakClassData) == 0
                && key.equals(that.key) && deviceSerial.equals(that.deviceSerial) && interfaceName.equals(that.interfaceName)
                && className.equals(that.className) && dataType == that.dataType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, deviceSerial, interfaceName, className, dataType, classData, peakClassData);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key=" + key + ", deviceSerial=" + deviceSerial.getSerialString() + ", interfaceName=" + interfaceName
                + ", className=" + className + ", dataType=" + dataType + ", classData=" + classData + ", peakClassData=" + peakClassData + "]";
    }
}
