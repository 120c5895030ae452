/*
 * Carries one device interface, given as a serial plus two strings, together with a non-negative
 * value, and sorts such values from highest to lowest. Equality and hashing use the serial, the
 * second string and the value; the third string, returned as the interface name, takes no part in
 * either.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

public class DeviceLanDto implements Comparable<DeviceLanDto>, Serializable {

    private final ImmutableTriple<DeviceSerial, String, String> interfaceInfo;
    private final float value;

    public DeviceLanDto(ImmutableTriple<DeviceSerial, String, String> interfaceInfo, float value) {
        ValidationUtils.checkNull(interfaceInfo);

        // Zero is accepted; only values below zero are rejected.
        if (value < 0)
            throw new IllegalArgumentException("average cannot be below 0.");

        this.interfaceInfo = interfaceInfo;
        this.value = value;
    }

    public ImmutableTriple<DeviceSerial, String, String> getInterfaceInfo() {
        return interfaceInfo;
    }

    public DeviceSerial getDeviceSerial() {
        return interfaceInfo.getFirst();
    }

    public String getInterfaceIndex() {
        return interfaceInfo.getSecond();
    }

    public String getInterfaceName() {
        return interfaceInfo.getThird();
    }

    public float getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceLanDto)) {
            return false;
        }

        DeviceLanDto dto = (DeviceLanDto) obj;
        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, unlike ==.
        return interfaceInfo.getFirst().equals(dto.interfaceInfo.getFirst()) && interfaceInfo.getSecond().equals(dto.interfaceInfo.getSecond()) && (Float.compare(value, dto.value) == 0);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the float and uses Float.hashCode, which agrees with the
        // Float.compare test in equals.
        return interfaceInfo.getFirst().hashCode() + interfaceInfo.getSecond().hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        String msg = "DeviceLanDto=[serial=" + interfaceInfo.getFirst().getSerialString() + ", ";
        msg += "interfaceIndex=" + interfaceInfo.getSecond() + ", ";
        msg += "average=" + value + "]";

        return msg;
    }

    @Override
    public int compareTo(DeviceLanDto dto) {
        // The arguments are swapped so that larger values sort first: 2.0 and 5.0 sort as 5.0,
        // then 2.0.
        return Float.compare(dto.value, this.value);
    }

}
