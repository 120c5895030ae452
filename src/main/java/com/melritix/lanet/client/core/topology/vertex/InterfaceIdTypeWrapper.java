package com.melritix.lanet.client.core.topology.vertex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

/**
 * This class is a wrapper for InterfaceId and type.
 *
 */
public class InterfaceIdTypeWrapper implements Comparable<InterfaceIdTypeWrapper> {

    private final InterfaceId interfaceId;
    /**
     * May be null; compareTo orders null types first.
     */
    private final String interfaceType;

    /**
     * This method creates an instance of a InterfaceIdTypeWrapper with an InterfaceId and a string representation of interface's type.
     *
     * @param interfaceId the InterfaceId object to represent
     * @param interfaceType the string representation of the interface's type
     */
    public InterfaceIdTypeWrapper(InterfaceId interfaceId, String interfaceType) {
        ValidationUtils.checkNull(interfaceId);
        this.interfaceId = interfaceId;
        this.interfaceType = interfaceType;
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
     * This method returns the type of the interface wrapped by this object
     *
     * @return this object's type
     */
    public String getInterfaceType() {
        return interfaceType;
    }

    @Override
    public int compareTo(InterfaceIdTypeWrapper o) {
        // A null argument, or an instance of another class, sorts after this instance.
        if (o != null && getClass().equals(o.getClass())) {
            InterfaceIdTypeWrapper other = o;
            // Order: a null type comes before any type, then types follow String order, and the
            // interface id only breaks ties within one type.
            if (getInterfaceType() == null && other.getInterfaceType() != null) {
                return -1;
            }
            else if (getInterfaceType() != null && other.getInterfaceType() == null) {
                return 1;
            }
            else if (getInterfaceType() == other.getInterfaceType() || getInterfaceType().equals(other.getInterfaceType())) {
                return getInterfaceId().compareTo(other.getInterfaceId());
            }
            else {
                return getInterfaceType().compareTo(other.getInterfaceType());
            }
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return getInterfaceId() + " Type: " + getInterfaceType();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        InterfaceIdTypeWrapper other = (InterfaceIdTypeWrapper) obj;
        return getInterfaceId().equals(other.getInterfaceId())
                && Objects.equals(getInterfaceType(), other.getInterfaceType());
    }

    /**
     * Not cached, unlike the bandwidth wrapper. It is built from the same two fields equals
     * compares, so equal wrappers hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.interfaceId != null ? this.interfaceId.hashCode() : 0);
        hash = 53 * hash + (this.interfaceType != null ? this.interfaceType.hashCode() : 0);
        return hash;
    }

}
