/*
 * Identifies one interface as the pair of a DeviceSerial and an interface name, neither of which
 * may be null. It gives that pair equality, a cached hash, and a total order: by serial first,
 * then by name. The abbreviated name is computed on first request through InterfaceAbbreviation
 * and kept for later calls. It plays no part in equality or ordering.
 */
package com.melritix.lanet.common.domain.device;

import com.melritix.lanet.commons.domain.device.InterfaceAbbreviation;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Identifies an interface by its device serial and interface name.
 */
@Immutable
public class InterfaceId implements Comparable<InterfaceId>, Serializable {

    private final String interfaceName;
    private final DeviceSerial deviceSerial;
    /**
     * Stays null until the first getAbbreviatedInterfaceName call. Concurrent first calls may each
     * compute it and overwrite one another's result.
     */
    private volatile String abbreviatedInterfaceName = null;
    /**
     * Zero means "not computed yet". The first hashCode call fills it in.
     */
    private volatile int hashCode = 0;


    /**
     * Constructs a new interface instance.
     *
     * @param deviceSerial
     * @param interfaceName the interface string
     */
    public InterfaceId(DeviceSerial deviceSerial, String interfaceName) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getAbbreviatedInterfaceName() {
        if (abbreviatedInterfaceName == null) {
            abbreviatedInterfaceName = InterfaceAbbreviation.abbreviate(interfaceName);
        }

        return this.abbreviatedInterfaceName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof InterfaceId)) {
            return false;
        }

        InterfaceId id = (InterfaceId) o;
        return this.interfaceName.equals(id.interfaceName) &&
               this.deviceSerial.equals(id.deviceSerial);
    }

    @Override
    public int hashCode() {
        if (this.hashCode == 0) {
            // XOR of the two hashes. Equal ids always get equal values, because both parts come
            // from fields that equals compares.
            this.hashCode = this.deviceSerial.hashCode() ^ this.interfaceName.hashCode();
        }

        return this.hashCode;
    }

    @Override
    public String toString() {
        return "InterfaceId[deviceSerial=" + this.deviceSerial.getSerialString() + ",interfaceName=" + this.interfaceName + "]";
    }

    @Override
    public int compareTo(final InterfaceId o) {
        // A null argument does not throw: the method returns 1, so null sorts before every
        // instance.
        if (o != null) {
            int compareResult = this.getDeviceSerial().getSerialString().compareTo(o.getDeviceSerial().getSerialString());

            if (compareResult == 0) {
                // Names are compared ignoring case first; names that differ only in case are then
                // ordered case-sensitively, so "Gi0/1" and "gi0/1" do not compare as 0.
                compareResult = this.getInterfaceName().compareToIgnoreCase(o.getInterfaceName());
                if (compareResult == 0) {
                    // Example with equal serials: "Gi0/1" against "gi0/1" gives 0 ignoring case.
                    // The case-sensitive step then gives 71 - 103 = -32 ('G' against 'g'). This
                    // keeps the order consistent with equals, which compares names
                    // case-sensitively.
                    compareResult = this.getInterfaceName().compareTo(o.getInterfaceName());
                }
            }

            return compareResult;
        }

        return 1;
    }

}
