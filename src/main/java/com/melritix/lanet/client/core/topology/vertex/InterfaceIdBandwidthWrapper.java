package com.melritix.lanet.client.core.topology.vertex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;

import net.jcip.annotations.Immutable;

/**
 * This class is a wrapper for InterfaceId and Bandwidth.
 *
 */
@Immutable
public class InterfaceIdBandwidthWrapper implements Comparable<InterfaceIdBandwidthWrapper> {

    private final InterfaceId interfaceId;
    private final long bandwidth;
    /**
     * Zero means not yet cached. A hash that really is zero is recomputed on every call, with the
     * same result.
     */
    private volatile int hashCode = 0;

    /**
     * This method creates an instance of a InterfaceIdBandwidthWrapper with an InterfaceId and a bandwidth.
     *
     * @param interfaceId The InterfaceId object to represent
     * @param bandwidth The bandwidth value to represent
     */
    public InterfaceIdBandwidthWrapper(InterfaceId interfaceId, long bandwidth) {
        ValidationUtils.checkNull(interfaceId);

        this.interfaceId = interfaceId;
        this.bandwidth = bandwidth;
    }

    /**
     * This method returns the InterfaceId object wrapped by this object
     *
     * @return this object's InterfaceId
     */
    public InterfaceId getInterfaceId() {
        return interfaceId;
    }

    /**
     * This method returns the bandwidth value wrapped by this object
     *
     * @return this object's bandwidth value
     */
    public long getBandwidth() {
        return bandwidth;
    }

    /**
     * This method returns true if the given Object is equal to this object.
     *
     * @param obj The Object to verify is equal to this object.
     * @return
     * true if this object is considered the same as the given Object.
     * false if they are not equal or the given Object is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        }

        InterfaceIdBandwidthWrapper other = (InterfaceIdBandwidthWrapper) obj;
        return getInterfaceId().equals(other.getInterfaceId())
                && getBandwidth() == other.getBandwidth();
    }

    private int generateHashCode() {
        int hash = 3;
        hash = 53 * hash + (interfaceId != null ? interfaceId.hashCode() : 0);
        // Folds the 64-bit bandwidth into 32 bits. For 1,000,000,000 bps the upper half is zero,
        // so this term is 1000000000.
        hash = 53 * hash + (int) (this.bandwidth ^ (this.bandwidth >>> 32));

        return hash;
    }

    /**
     * Get the hashCode of this object.
     *
     * @return the object hashCode
     */
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = generateHashCode();
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return "Device Serial: " + interfaceId.getDeviceSerial().getSerialString()
            + " Interface Name: " + interfaceId.getInterfaceName()
            + " Bandwidth (bps): " + String.valueOf(bandwidth);
    }

    /**
     * Ordering uses the interface id only. Two wrappers for one interface with different
     * bandwidths compare as 0 while equals tells them apart, so a sorted set keeps just one of
     * them.
     */
    @Override
    public int compareTo(InterfaceIdBandwidthWrapper o) {
        if (o != null) {
            return getInterfaceId().compareTo(o.getInterfaceId());
        } else {
            // A null argument sorts after this instance instead of throwing.
            return -1;
        }
    }

}
