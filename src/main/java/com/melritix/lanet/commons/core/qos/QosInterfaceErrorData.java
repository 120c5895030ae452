/*
 * Holds one immutable sample of per-interface packet statistics for a device: average and peak
 * packet values in each direction, keyed by device serial, interface index and interface name. The
 * constructor passes the serial and the name to ValidationUtils checks before any field is set.
 * equals and hashCode cover the same seven fields, so instances behave consistently as keys in
 * hash-based collections.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

public class QosInterfaceErrorData implements QosInterfaceData {


    private final DeviceSerial deviceSerial;
    private final int interfaceIndex;
    private final String interfaceName;
    private final float avgPacketIn;
    private final float peakPacketIn;
    private final float avgPacketOut;
    private final float peakPacketOut;

    /**
     * Only deviceSerial and interfaceName are checked; the index and the four float values are
     * stored as given, so negative or zero figures are accepted unchanged.
     */
    public QosInterfaceErrorData(DeviceSerial deviceSerial, int interfaceIndex, String interfaceName, float avgPacketIn, float peakPacketIn, float avgPacketOut, float peakPacketOut) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);

        this.deviceSerial = deviceSerial;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
        this.avgPacketIn = avgPacketIn;
        this.peakPacketIn = peakPacketIn;
        this.avgPacketOut = avgPacketOut;
        this.peakPacketOut = peakPacketOut;
    }

    public DeviceSerial getDeviceSerial() {
        return this.deviceSerial;
    }

    public int getInterfaceIndex() {
        return this.interfaceIndex;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    /**
     * The generic data-in value required by QosInterfaceData maps to the average inbound packet
     * figure; the inbound peak is reachable only through getPeakPacketIn.
     */
    public float getDataIn() {
        return this.avgPacketIn;
    }

    /**
     * Likewise maps the generic data-out value to the outbound average, leaving the outbound peak
     * to getPeakPacketOut.
     */
    public float getDataOut() {
        return this.avgPacketOut;
    }

    public float getPeakPacketIn() {
        return this.peakPacketIn;
    }

    public float getPeakPacketOut() {
        return this.peakPacketOut;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof QosInterfaceErrorData))
            return false;

        QosInterfaceErrorData that = (QosInterfaceErrorData) o;
        // All seven fields must match for two instances to be equal; the floats are compared with
        // the primitive == operator, so a NaN in any of them makes two distinct instances unequal.
        return Objects.equals(this.deviceSerial, that.deviceSerial) &&
                Objects.equals(this.interfaceName, that.interfaceName) &&
                (this.interfaceIndex == that.interfaceIndex) &&
                (this.avgPacketIn == that.avgPacketIn) &&
                (this.peakPacketIn == that.peakPacketIn) &&
                (this.avgPacketOut == that.avgPacketOut) &&
                (this.peakPacketOut == that.peakPacketOut);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, boxing the floats, so any change to the
        // equality rule above needs the matching change here.
        return Objects.hash(this.deviceSerial, this.interfaceIndex, this.interfaceName, this.avgPacketIn, this.peakPacketIn,
                this.avgPacketOut, this.peakPacketOut);
    }

    @Override
    public String toString() {
        // The text holds the serial string, the interface name and the two averages only; the
        // index and both peak values do not appear.
        return "QosInterfaceErrorData=[deviceSerial=" + this.deviceSerial.getSerialString() +
                ",interfaceName=" + this.interfaceName +
                ",avgPacketIn=" + this.avgPacketIn +
                ",avgPacketOut=" + this.avgPacketOut + "]";
    }
}
