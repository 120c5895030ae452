package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class keeps track of the number of devices in a site that have been "up" or "down" during their
 * most recent poll.
 *
 * If at least one device was up during its most recent poll, then the site is defined as "up".
 *
 * If all devices were down during their most recent poll, then the site is defined as "down".
 *
 */
@NotThreadSafe
public class SingleSiteAvailabilityTracker {

    private final String siteName;
    private ImmutableSet<DeviceSerial> memberSerials;
    /**
     * Each member's result from its last poll. Entries start as true, so a site with no data yet
     * counts as up.
     */
    private final Map<DeviceSerial, MutableBoolean> serialToLastDeviceState = new HashMap<>();
    private SiteAvailabilityState siteState;
    /**
     * This must always equal the number of true values in serialToLastDeviceState.
     */
    private int upDevices;
    private boolean hasReceivedData = false;

    public SingleSiteAvailabilityTracker(String siteName,
                                  Set<DeviceSerial> memberSerials) {
        ValidationUtils.checkNull(siteName);
        ValidationUtils.checkNull(memberSerials);

        this.siteName = siteName;
        this.memberSerials = CollectionUtils.toImmutableSet(memberSerials);
        for (DeviceSerial serial : memberSerials) {
            serialToLastDeviceState.put(serial, new MutableBoolean(true));
        }

        this.siteState = SiteAvailabilityState.UP;
        // A site with no members starts UP with zero up devices. No measurement can change that;
        // only removeDevices recomputes it.
        upDevices = this.memberSerials.size();

    }

    public String getSiteName() {
        return siteName;
    }

    public Set<DeviceSerial> getMemberSerials() {
        return memberSerials;
    }

    /**
     * Accept a measurement made for a specific device.
     *
     * @return The new site state if the given measurement resulted in a site state change,
     * or null if no site state change occurred.
     */
    public SiteAvailabilityState acceptDeviceMeasurement(DeviceSerial serial,
                                                  boolean wasUp) {
        // A serial that is not a member is ignored. It returns null and does not set
        // hasReceivedData.
        final MutableBoolean lastDeviceState = serialToLastDeviceState.get(serial);

        if (lastDeviceState != null) {
            if (!hasReceivedData) {
                this.hasReceivedData = true;
            }

            boolean lastDeviceStateValue = lastDeviceState.get();

            lastDeviceState.set(wasUp);
            // Only a change in a device's state moves the count; a repeated reading leaves it
            // alone.
            if (lastDeviceStateValue != wasUp) {
                if (wasUp) {
                    this.upDevices++;
                } else {
                    this.upDevices--;
                }
                SiteAvailabilityState updatedState = stateFromDeviceCount(upDevices);
                // Returns non-null only when the site itself flips. For example, with 2 devices
                // up, one going down gives a count of 1, the site stays UP, and null is returned.
                if (!updatedState.equals(siteState)) {
                    this.siteState = updatedState;
                    return siteState;
                }
            }
        }

        return null;
    }

    /**
     * Added members are counted as up, and the site is forced UP.
     */
    private void addDevices(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        memberSerials = CollectionUtils.immutableAddAll(memberSerials, serials);

        for (DeviceSerial serial : serials) {
            serialToLastDeviceState.put(serial, new MutableBoolean(true));
            upDevices++;
        }

        this.siteState = SiteAvailabilityState.UP;
    }

    private void removeDevices(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        memberSerials = CollectionUtils.immutableRemoveAll(memberSerials, serials);

        for (DeviceSerial serial : serials) {
            serialToLastDeviceState.remove(serial);
        }

        // This recounts from the map instead of decrementing, because removed devices could have
        // been either up or down.
        int upDevices = 0;
        for (MutableBoolean isUp : serialToLastDeviceState.values()) {
            if(isUp.get()) {
                upDevices++;
            }
        }
        this.upDevices = upDevices;
        this.siteState = stateFromDeviceCount(upDevices);
    }

    /**
     * Adds run before removes, so a serial in both sets ends up removed. The new state is returned
     * only if it differs from the state before both steps.
     */
    public SiteAvailabilityState addAndRemoveDevices (Set<DeviceSerial> addedSerials,
                                               Set<DeviceSerial> removedSerials) {
        ValidationUtils.checkAllNull(addedSerials, removedSerials);

        SiteAvailabilityState previousState = this.siteState;
        addDevices(addedSerials);
        removeDevices(removedSerials);
        return (this.siteState != previousState) ? this.siteState : null;
    }

    public boolean hasReceivedData() {
        return hasReceivedData;
    }

    private static SiteAvailabilityState stateFromDeviceCount(int upDevices) {
        return upDevices > 0 ? SiteAvailabilityState.UP : SiteAvailabilityState.DOWN;
    }
}
