package com.melritix.lanet.common.core.status.tasks;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Describes the set of devices that are down or disabled according to a {@link HierarchyMonitorModel} (more or less
 * a snapshot in time).
 */
@Immutable
public final class DeviceDownOrDisabledResolverCache {
    /**
     * Snapshot taken at construction. These sets only ever hold serials that were passed in and
     * also found among the model's routers. Later changes to the model are not seen.
     */
    private final Set<DeviceSerial> currentlyDownDevices;
    private final Set<DeviceSerial> currentlyDisabledDevices;

    /**
     * @param hierarchyMonitorModel
     *         (required, non-<code>null</code>) the hierarchy model containing metadata about the devices in question
     * @param serials
     *         (required, non-<code>null</code>) the serials that this container holds the down/disabled states for
     */
    public DeviceDownOrDisabledResolverCache(HierarchyMonitorModel hierarchyMonitorModel, Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(serials);

        // The requested serial count is an upper bound for either set, so it is used as the
        // initial capacity.
        final ImmutableSetBuilder<DeviceSerial> downSerialsBuilder = new ImmutableSetBuilder<>(serials.size());
        final ImmutableSetBuilder<DeviceSerial> disabledDevicesBuilder = new ImmutableSetBuilder<>(serials.size());
        final List<RouterMonitorModel> routers = hierarchyMonitorModel.getRouters();
        for (RouterMonitorModel router : routers) {
            // Routers outside the requested serials are ignored. A requested serial missing from
            // the model lands in neither set and reads as neither down nor disabled.
            if (serials.contains(router.getSerial())) {
                final QosNodeStatus trueStatus = router.getTrueStatus();
                // The constant is on the left, so a null true status compares false instead of
                // throwing. A router goes into at most one set: DOWN wins, INACTIVE goes to
                // disabled, and any other status goes nowhere.
                if (QosNodeStatus.DOWN.equals(trueStatus)) {
                    downSerialsBuilder.add(router.getSerial());
                } else if (QosNodeStatus.INACTIVE.equals(trueStatus)) {
                    disabledDevicesBuilder.add(router.getSerial());
                }
            }
        }
        this.currentlyDownDevices = downSerialsBuilder.freeze();
        this.currentlyDisabledDevices = disabledDevicesBuilder.freeze();
    }

    /**
     * Determines if a serial is down.
     *
     * @param deviceSerial
     *         (required, non-<code>null</code>) the device of question
     * @return <code>true</code> iff this device's status in the {@link HierarchyMonitorModel} is down
     */
    public boolean containsDownDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return currentlyDownDevices.contains(deviceSerial);
    }

    /**
     * Determines if a serial is polling disabled.
     *
     * @param deviceSerial
     *         (required, non-<code>null</code>) the device of question
     * @return <code>true</code> iff this device's status in the {@link HierarchyMonitorModel} is inactive
     */
    public boolean containsPollingDisabledDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return currentlyDisabledDevices.contains(deviceSerial);
    }

    /**
     * Determine if the cache believes one or more of the devices are down or disabled.
     *
     * @return <code>true</code> if down or disabled devices are thought to exist, <code>false</code> otherwise
     */
    public boolean containsDownOrDisabledDevices() {
        // This is false when no requested serial was matched, including when the serial set is
        // empty.
        return !currentlyDownDevices.isEmpty() || !currentlyDisabledDevices.isEmpty();
    }
}
