/*
 * Selects one device by its serial, either with all of its interfaces or with a given set of
 * interface indexes. The private constructor can only be reached through the two static factories.
 * It enforces that the all-interfaces flag and an empty index set always go together. Instances
 * are immutable and compare by serial, flag and index set.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceAndInterfacesFilter {

    private final DeviceSerial serial;
    private final boolean isAllInterfaces;
    private final ImmutableSet<Integer> interfaceIndexes;

    private DeviceAndInterfacesFilter(DeviceSerial serial, boolean isAllInterfaces, ImmutableSet<Integer> interfaceIndexes) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceIndexes);

        // The flag and the index set must agree. Asking for all interfaces while giving indexes is
        // rejected, and so is asking for specific interfaces while giving none. Both cases throw
        // IllegalArgumentException.
        if (isAllInterfaces && !interfaceIndexes.isEmpty()) {
            throw new IllegalArgumentException("Interfaces provided when this is meant to be all interfaces");
        }

        if (!isAllInterfaces && interfaceIndexes.isEmpty()) {
            throw new IllegalArgumentException("No interfaces provided for specific interfaces filter");
        }

        this.serial = serial;
        this.isAllInterfaces = isAllInterfaces;
        this.interfaceIndexes = interfaceIndexes;
    }

    /**
     * Passes an empty set, which satisfies the constructor's rule for all interfaces.
     */
    public static DeviceAndInterfacesFilter newAllInterfacesFilter(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        return new DeviceAndInterfacesFilter(serial, true, CollectionUtils.emptyImmutableSet());
    }

    /**
     * An empty collection passes the null check here, but the constructor then rejects it with
     * IllegalArgumentException.
     */
    public static DeviceAndInterfacesFilter newFilter(DeviceSerial serial, Collection<Integer> interfaceIndexes) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceIndexes);
        return new DeviceAndInterfacesFilter(serial, false, CollectionUtils.toImmutableSet(interfaceIndexes));
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public boolean isAllInterfaces() {
        return isAllInterfaces;
    }

    /**
     * Because of the constructor's rule, this is true exactly when isAllInterfaces is false. The
     * emptiness check only repeats that rule.
     */
    public boolean hasSpecifiedInterfaces() {
        return !isAllInterfaces && !interfaceIndexes.isEmpty();
    }

    public ImmutableSet<Integer> getInterfaceIndexes() {
        return interfaceIndexes;
    }

    @Override
    public String toString() {
        return "DeviceAndInterfacesFilter{" +
                "serial=" + serial +
                ", isAllInterfaces=" + isAllInterfaces +
                ", interfaceIndexes=" + interfaceIndexes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceAndInterfacesFilter that = (DeviceAndInterfacesFilter) o;
        return isAllInterfaces == that.isAllInterfaces &&
                Objects.equals(serial, that.serial) &&
                Objects.equals(interfaceIndexes, that.interfaceIndexes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial, isAllInterfaces, interfaceIndexes);
    }
}
