/*
 * Holds one bandwidth sample for a device interface: a millisecond timestamp, the device serial,
 * the interface index and the input and output bit rates. All five values are set once in the
 * constructor and read back through getters. equals and hashCode use the same five fields, so
 * equal records hash alike in hash-based collections.
 */
package com.melritix.lanet.commons.analytics.snmp;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class BandwidthRecord implements Serializable {

    private final long timestampMillis;
    private final String deviceSerial;
    private final int interfaceIndex;
    private float inputBandwidthBitRate;
    private float outputBandwidthBitRate;

    public BandwidthRecord(final long timestampMillis, final String deviceSerial, final int interfaceIndex, final float inputBandwidthBitRate, final float outputBandwidthBitRate) {
        ValidationUtils.checkNull(timestampMillis);
        ValidationUtils.checkNull(deviceSerial);

        this.timestampMillis = timestampMillis;
        this.deviceSerial = deviceSerial;
        this.interfaceIndex = interfaceIndex;
        this.inputBandwidthBitRate = inputBandwidthBitRate;
        this.outputBandwidthBitRate = outputBandwidthBitRate;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    public float getInputBandwidthBitRate() {
        return inputBandwidthBitRate;
    }

    public float getOutputBandwidthBitRate() {
        return outputBandwidthBitRate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Because the class is final, this getClass test behaves the same as an instanceof test.
        if (o == null || getClass() != o.getClass()) return false;
        BandwidthRecord that = (BandwidthRecord) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // how Float.hashCode behaves inside Objects.hash.
        return interfaceIndex == that.interfaceIndex &&
                Float.compare(that.inputBandwidthBitRate, inputBandwidthBitRate) == 0 &&
                Float.compare(that.outputBandwidthBitRate, outputBandwidthBitRate) == 0 &&
                that.timestampMillis == timestampMillis &&
                Objects.equals(deviceSerial, that.deviceSerial);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each field in equals' field set, so records that are equal always get
        // the same hash.
        return Objects.hash(timestampMillis, deviceSerial, interfaceIndex, inputBandwidthBitRate, outputBandwidthBitRate);
    }

    @Override
    public String toString() {
        // For example, timestamp 1000, serial X, interface 3 and rates 1.5 and 2.0 give
        // BandwidthRecord[timestampMillis=1000,deviceSerial=X,interfaceIndex=3,inputBandwidthBitRate=1.5,outputBandwidthBitRate=2.0].
        return "BandwidthRecord[" +
                "timestampMillis=" + timestampMillis + "," +
                "deviceSerial=" + deviceSerial + "," +
                "interfaceIndex=" + interfaceIndex + "," +
                "inputBandwidthBitRate=" + inputBandwidthBitRate + "," +
                "outputBandwidthBitRate=" + outputBandwidthBitRate + "]";
    }

}
