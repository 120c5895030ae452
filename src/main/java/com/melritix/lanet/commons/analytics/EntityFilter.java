/*
 * Chooses which devices a query covers: either all devices, or a set of per-device interface
 * filters. A private constructor ties the all-devices flag to an empty filter set, following the
 * same rule as DeviceAndInterfacesFilter. The factories supply only valid combinations. The
 * varargs factory wraps its array as a list and goes through the collection factory.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class EntityFilter {

    private final boolean isAllDevices;
    private final ImmutableSet<DeviceAndInterfacesFilter> filters;

    private EntityFilter(boolean isAllDevices, ImmutableSet<DeviceAndInterfacesFilter> filters) {
        ValidationUtils.checkNull(filters);

        // The flag and the filter set must agree. All devices together with filters is rejected,
        // and so is specific devices with no filters. Both cases throw IllegalArgumentException.
        if (isAllDevices && !filters.isEmpty()) {
            throw new IllegalArgumentException("Filters provided when this is meant to be all devices");
        }

        if (!isAllDevices && filters.isEmpty()) {
            throw new IllegalArgumentException("No device filters provided for specific devices filter");
        }

        this.isAllDevices = isAllDevices;
        this.filters = filters;
    }

    public static EntityFilter newAllDevicesFilter() {
        return new EntityFilter(true, CollectionUtils.emptyImmutableSet());
    }

    public static EntityFilter newFilter(Collection<DeviceAndInterfacesFilter> filters) {
        // An empty collection is refused here, before it reaches the constructor's own check.
        ValidationUtils.checkEmptyCollection(filters);
        return new EntityFilter(false, CollectionUtils.toImmutableSet(filters));
    }

    public static EntityFilter newFilter(DeviceAndInterfacesFilter... filters) {
        // Calling newFilter() with no arguments passes an empty array. The array passes this null
        // check, but the empty-collection check then refuses it.
        ValidationUtils.checkNull(filters);
        return newFilter(Arrays.asList(filters));
    }

    public boolean isAllDevices() {
        return isAllDevices;
    }

    public ImmutableSet<DeviceAndInterfacesFilter> getFilters() {
        return filters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityFilter that = (EntityFilter) o;
        return isAllDevices == that.isAllDevices &&
                Objects.equals(filters, that.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isAllDevices, filters);
    }

    @Override
    public String toString() {
        return "EntityFilter{" +
                "isAllDevices=" + isAllDevices +
                ", filters=" + filters +
                '}';
    }
}
