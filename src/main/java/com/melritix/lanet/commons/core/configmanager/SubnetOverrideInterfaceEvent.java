/*
 * Serializable value describing a subnet override change: whether the global flag changed, which
 * devices were updated, and the settings that resulted. Both constructors turn null inputs into
 * empty values, so no getter returns null. Equality and hashing cover all three fields.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class SubnetOverrideInterfaceEvent implements Serializable {

    private final boolean globalSettingChanged;
    private final Set<DeviceSerial> updatedDevices;
    private final ImmutableSubnetOverrideSettings subnetOverrideSettings;

    /**
     * Single-device form. A device d gives {d}, and a null device gives an empty set.
     */
    public SubnetOverrideInterfaceEvent(boolean globalSettingChanged, DeviceSerial device,
            ImmutableSubnetOverrideSettings subnetOverrideSettings) {
        this.globalSettingChanged = globalSettingChanged;
        if (device != null) {
            this.updatedDevices = Collections.singleton(device);
        } else {
            this.updatedDevices = Collections.emptySet();
        }
        if (subnetOverrideSettings != null) {
            this.subnetOverrideSettings = subnetOverrideSettings;
        } else {
            // A null settings argument is replaced by the empty instance, so equals and hashCode
            // never dereference null.
            this.subnetOverrideSettings = ImmutableSubnetOverrideSettings.emptyInstance();
        }
    }

    /**
     * Collection form. The input is copied into a LinkedHashSet, which keeps first-seen order and
     * drops duplicates, so [a, b, a] becomes {a, b}. The copy is wrapped unmodifiable; null or
     * empty input gives an empty set.
     */
    public SubnetOverrideInterfaceEvent(boolean globalSettingChanged, Collection<DeviceSerial> updatedDevices,
            ImmutableSubnetOverrideSettings subnetOverrideSettings) {
        this.globalSettingChanged = globalSettingChanged;
        if (updatedDevices != null && !updatedDevices.isEmpty()) {
            this.updatedDevices = Collections.unmodifiableSet(new LinkedHashSet<>(updatedDevices));
        } else {
            this.updatedDevices = Collections.emptySet();
        }
        if (subnetOverrideSettings != null) {
            this.subnetOverrideSettings = subnetOverrideSettings;
        } else {
            this.subnetOverrideSettings = ImmutableSubnetOverrideSettings.emptyInstance();
        }
    }

    public boolean isGlobalSettingChanged() {
        return globalSettingChanged;
    }

    public Set<DeviceSerial> getUpdatedDevices() {
        return updatedDevices;
    }

    public ImmutableSubnetOverrideSettings getSubnetOverrideSettings() {
        return subnetOverrideSettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match, not instanceof, keeps equality symmetric when subclasses are
        // compared.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        final SubnetOverrideInterfaceEvent other = (SubnetOverrideInterfaceEvent) obj;
        // Set equality ignores order and set type, so an event built from [a, b] equals one built
        // from [b, a], and a singleton {a} equals a one-element LinkedHashSet {a}.
        return this.isGlobalSettingChanged() == other.isGlobalSettingChanged()
                && this.getUpdatedDevices().equals(other.getUpdatedDevices())
                && this.getSubnetOverrideSettings().equals(other.getSubnetOverrideSettings());
    }

    @Override
    public int hashCode() {
        // Hashes start at 7 and multiply by 97 per field. The set hash is the sum of its element
        // hashes, so it is order-independent and stays consistent with equals.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.globalSettingChanged);
        hash = 97 * hash + Objects.hashCode(this.updatedDevices);
        hash = 97 * hash + Objects.hashCode(this.subnetOverrideSettings);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[globalSettingChanged=" + isGlobalSettingChanged() + ", updatedDevices="
                + getUpdatedDevices() + ", subnetOverrideSettings=" + getSubnetOverrideSettings() + "]";
    }

}
