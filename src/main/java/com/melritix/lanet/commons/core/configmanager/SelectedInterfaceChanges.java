package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A collection of interfaces that have had their monitoring state changed (selected or unselected).
 * <p>
 * Immutable.
 * </p>
 */
@Immutable
public class SelectedInterfaceChanges {

    /**
     * Identifies the device on which interfaces have had their monitoring state changed.
     */
    private final DeviceSerial deviceSerial;

    /**
     * Sorted list of names of added interfaces which are currently monitored by this device.
     */
    private final ImmutableList<String> addedInterfaceNames;

    /**
     * Sorted list of names of removed interfaces which were monitored by this device before it was removed.
     */
    private final ImmutableList<String> removedInterfaceNames;

    /**
     * Creates a collection of interfaces that have had their monitoring state changed (selected or unselected).
     *
     * @param deviceSerial the identifier of the device with which these selection changes are associated, which must
     *                     not be <code>null</code>
     * @param addedInterfaceNames the names of the interfaces which have been added to the selected interfaces configured
     *                            for the specified device, which must not be <code>null</code> but may be empty
     * @param removedInterfaceNames the names of the interfaces which have been removed from the selected interfaces
     *                              configured for the specified device, which must not be <code>null</code> but may be
     *                              empty
     */
    public SelectedInterfaceChanges(DeviceSerial deviceSerial, Collection<String> addedInterfaceNames,
            Collection<String> removedInterfaceNames) {
        // All three arguments are checked before any field is assigned, so no object is built with
        // a null part.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(addedInterfaceNames);
        ValidationUtils.checkNull(removedInterfaceNames);

        this.deviceSerial = deviceSerial;

        // Empty input reuses the shared empty immutable list instead of building and sorting one.
        if (addedInterfaceNames.isEmpty()) {
            this.addedInterfaceNames = CollectionUtils.emptyImmutableList();
        } else {
            ImmutableListBuilder<String> addedInterfaceNamesBuilder = new ImmutableListBuilder<>(addedInterfaceNames);
            // Sorted with the primary collator so the order never depends on the input's iteration
            // order, such as a set from getSelectedInterfaceChanges. Duplicates in the input
            // collection are kept.
            Collections.sort(addedInterfaceNamesBuilder, Utils.getPrimaryCollator());
            this.addedInterfaceNames = addedInterfaceNamesBuilder.freeze();
        }

        if (removedInterfaceNames.isEmpty()) {
            this.removedInterfaceNames = CollectionUtils.emptyImmutableList();
        } else {
            ImmutableListBuilder<String> removedInterfaceNamesBuilder = new ImmutableListBuilder<>(removedInterfaceNames);
            Collections.sort(removedInterfaceNamesBuilder, Utils.getPrimaryCollator());
            this.removedInterfaceNames = removedInterfaceNamesBuilder.freeze();
        }
    }

    /**
     * Returns a collection of interfaces that have had their monitoring state changed, based on the difference between
     * the old and new settings for the specified device.
     *
     * @param deviceSerial the identifier of the device with which these selection changes are associated, which must
     *                     not be <code>null</code>
     * @param oldDeviceSettings the old settings for the specified device, which must not be <code>null</code>
     * @param newDeviceSettings the new settings for the specified device, which must not be <code>null</code>
     * @return a collection of interfaces that have had their monitoring state changed, or an empty collection if no
     *         interfaces have had their monitoring state changed
     */
    public static SelectedInterfaceChanges getSelectedInterfaceChanges(DeviceSerial deviceSerial,
            DeviceSettings oldDeviceSettings, DeviceSettings newDeviceSettings) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(oldDeviceSettings);
        ValidationUtils.checkNull(newDeviceSettings);

        // Added means selected now but not before; removed means selected before but not now.
        // Example: old {Gi0/1, Gi0/2}, new {Gi0/2, Gi0/3} gives added [Gi0/3] and removed [Gi0/1];
        // Gi0/2 is unchanged and appears in neither.
        Set<String> addedInterfaceNames = CollectionUtils.setDifference(
                newDeviceSettings.getSelectedInterfaceNames(), oldDeviceSettings.getSelectedInterfaceNames());
        Set<String> removedInterfaceNames = CollectionUtils.setDifference(
                oldDeviceSettings.getSelectedInterfaceNames(), newDeviceSettings.getSelectedInterfaceNames());

        // When old and new selections are equal, both lists are empty and isEmpty() returns true.
        return new SelectedInterfaceChanges(deviceSerial, addedInterfaceNames, removedInterfaceNames);
    }

    /**
     * Gets the identifier of the device on which interfaces have had their monitoring state changed.
     *
     * @return the identifier of the device on which interfaces have had their monitoring state changed.
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Gets the names of the added interfaces which are currently monitored by this device.
     *
     * @return the names of the added interfaces which are currently monitored by this device.
     */
    public ImmutableList<String> getAddedInterfaceNames() {
        return addedInterfaceNames;
    }

    /**
     * Gets the names of the removed interfaces which were monitored by this device before it was removed.
     *
     * @return the names of the removed interfaces which were monitored by this device before it was removed.
     */
    public ImmutableList<String> getRemovedInterfaceNames() {
        return removedInterfaceNames;
    }

    /**
     * True only when nothing was selected or unselected.
     */
    public boolean isEmpty() {
        return addedInterfaceNames.isEmpty() && removedInterfaceNames.isEmpty();
    }

    /**
     * Empty lists are left out. Example: "deviceSerial=S1, addedInterfaceNames=[a, b]" when
     * nothing was removed.
     */
    public String getSelectedInterfaceChangesString() {
        StringBuilder sb = new StringBuilder();
        sb.append("deviceSerial=").append(getDeviceSerial().getSerialString());
        if (!getAddedInterfaceNames().isEmpty()) {
            sb.append(", addedInterfaceNames=");
            sb.append(getAddedInterfaceNames().stream().collect(Collectors.joining(", ", "[", "]")));
        }
        if (!getRemovedInterfaceNames().isEmpty()) {
            sb.append(", removedInterfaceNames=");
            sb.append(getRemovedInterfaceNames().stream().collect(Collectors.joining(", ", "[", "]")));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getSelectedInterfaceChangesString();
    }
}
