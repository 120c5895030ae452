package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread-safe site availability tracker with updateable site mappings.
 */
@ThreadSafe
public class UpdatingSiteAvailabilityTracker implements SiteAvailabilityTracker {
    //Private lock object guarding all access to the wrapped tracker.
    private final Object updateLock = new Object();
    /**
     * Not thread-safe on its own. Touch it only while holding updateLock, and never hand it out.
     */
    private final SiteAvailabilityTrackerImpl siteAvailabilityTracker;

    /**
     * All mapping information is input at construction time. This class does
     * not access any externally stored mappings, and all access to this class
     * is synchronized, so updates are atomic with the state of the previously
     * updated mappings.
     * @param siteToMemberDeviceSetMap map from site name to a set containing
     *          the serial number of each member device in that site.
     */
    public UpdatingSiteAvailabilityTracker(Map<String, Set<DeviceSerial>> siteToMemberDeviceSetMap) {
        // Checked here so a null map fails before the wrapped tracker is built.
        ValidationUtils.checkNull(siteToMemberDeviceSetMap);
        siteAvailabilityTracker = new SiteAvailabilityTrackerImpl(siteToMemberDeviceSetMap);
    }

    /**
     * Accepts a device's availability within a site, and returns a new SiteAvailabilityState
     * if this call caused the current, overall state signalled by the tracker to change.
     * @param serial Serial number of the device.
     * @param wasUp true if the device is available, false if otherwise.
     * @return null or a SiteAvailabilityState if this updates the site's state
     */
    @Override
    public Pair<String, SiteAvailabilityState> acceptDeviceMeasurement(DeviceSerial serial, boolean wasUp) {
        // Taking the lock means a measurement sees the mappings either fully before or fully after
        // an update, never a half-applied one.
        synchronized (updateLock) {
            return siteAvailabilityTracker.acceptDeviceMeasurement(serial, wasUp);
        }
    }

    /**
     * Updates the knowledge of which site names are valid, which devices belong to those sites,
     * and returns which known sites have had their state possibly change because of this call.
     * For any new devices (i.e. device is part of a site it wasn't a part of before), this state
     * reflects a state as if a message was received from the device saying it was not available.
     * For a device that is no longer part of a site, no action is taken, but if it later does send
     * a message, and that device is unknown, no action will likewise be taken.  Additionally, for
     * any site name in the mapping that is the Unspecified Site placeholder, it is ignored entirely.
     * @param newMappings new mappings from site name to the set of device serials that are
     *          members of each site.
     * @return a map from site name to the new state of that site if that site's state possibly changed.
     */
    public Map<String, SiteAvailabilityState> updateSiteMappings(Map<String, Set<DeviceSerial>> newMappings) {
        // The null check runs outside the lock, so bad input fails without waiting on other
        // callers.
        ValidationUtils.checkNull(newMappings);
        synchronized (updateLock) {
            return siteAvailabilityTracker.updateSiteMappings(newMappings);
        }
    }
}
