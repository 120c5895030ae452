/*
 * Wraps a non-null serial string as a value type whose equality, hash and ordering come only from
 * that string. Two instances built from the same text can stand in for each other as map keys and
 * sort in plain String order.
 */
package com.melritix.lanet.common.domain.device;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents the serial of an {@link com.melritix.lanet.commons.domain.device.Device}.
 */
@Immutable
public final class DeviceSerial implements Serializable, Comparable<DeviceSerial> {

    private final String serialString;
    /**
     * Zero means "not computed yet". The first hashCode call fills it in. Concurrent first calls
     * may each compute it, but they all store the same value. A serial whose string hash is 0 is
     * recomputed on every call.
     */
    private volatile int hashCode = 0;


    /**
     * Constructs a new DeviceSerial instance.
     *
     * @param serialString the serial string
     */
    public DeviceSerial(final String serialString) {
        if (serialString == null) {
            throw new IllegalArgumentException("serialString is null");
        }

        this.serialString = serialString;
    }

    public String getSerialString() {
        return this.serialString;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DeviceSerial)) {
            return false;
        }

        DeviceSerial s = (DeviceSerial)o;
        return this.serialString.equals(s.serialString);
    }

    @Override
    public int hashCode() {
        if (this.hashCode == 0) {
            this.hashCode = this.serialString.hashCode();
        }

        return this.hashCode;
    }

    @Override
    public String toString() {
        return "DeviceSerial[serialString=" + this.serialString + "]";
    }


    @Override
    public int compareTo(DeviceSerial o) {
        return this.serialString.compareTo(o.serialString);
    }

}
