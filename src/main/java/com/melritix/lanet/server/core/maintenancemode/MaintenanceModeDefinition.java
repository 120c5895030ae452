/*
 * Immutable value holding the sets of muted devices and muted interfaces that make up one
 * maintenance-mode state. Equality and hashing use both sets, and a definition with both sets
 * empty means no maintenance mode.
 */
package com.melritix.lanet.server.core.maintenancemode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class MaintenanceModeDefinition implements Serializable
{ // NOSONAR

    private final Set<DeviceSerial> mutedDevices;
    private final Set<InterfaceEntityId> mutedInterfaces;

    public MaintenanceModeDefinition(Set<DeviceSerial> mutedDevices, Set<InterfaceEntityId> mutedInterfaces)
    {
        // Null sets are rejected, while empty sets are allowed.
        ValidationUtils.checkNull(mutedDevices);
        ValidationUtils.checkNull(mutedInterfaces);
        this.mutedDevices = CollectionUtils.toImmutableSet(mutedDevices);
        this.mutedInterfaces = CollectionUtils.toImmutableSet(mutedInterfaces);
    }

    public Set<DeviceSerial> getMutedDevices()
    {
        return mutedDevices;
    }

    public Set<InterfaceEntityId> getMutedInterfaces()
    {
        return mutedInterfaces;
    }

    /**
     * Both sets must be empty; the manager's cleared state is built exactly this way.
     */
    public boolean isEmpty()
    {
        return mutedDevices.isEmpty() && mutedInterfaces.isEmpty();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // The class is final, so this class comparison accepts the same objects as an instanceof
        // check would.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MaintenanceModeDefinition that = (MaintenanceModeDefinition) o;
        return mutedDevices.equals(that.mutedDevices) &&
               mutedInterfaces.equals(that.mutedInterfaces);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mutedDevices, mutedInterfaces);
    }

}
