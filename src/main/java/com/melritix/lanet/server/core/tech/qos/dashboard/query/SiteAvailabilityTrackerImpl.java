package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.SiteConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * This implementation is not thread-safe, and is mainly a helper class for
 * UpdatingSiteAvailabilityTracker.
 */
@NotThreadSafe
public class SiteAvailabilityTrackerImpl implements SiteAvailabilityTracker {

    /**
     * Each serial maps to at most one site; if a serial is listed under two sites, the site
     * processed last in the loop wins.
     */
    private Map<DeviceSerial, String> serialToSite;
    private Map<String, SingleSiteAvailabilityTracker> siteNameToAvailabilityTracker;

    /**
     * All mapping information is input at construction time. This class does
     * not access any externally stored mappings.
     * @param siteToMemberDeviceSetMap map from site name to a set containing
     *          the serial number of each member device in that site.
     */
    public SiteAvailabilityTrackerImpl(Map<String, Set<DeviceSerial>> siteToMemberDeviceSetMap) {
        serialToSite = new HashMap<>();
        siteNameToAvailabilityTracker = new HashMap<>();

        ValidationUtils.checkNull(siteToMemberDeviceSetMap);
        updateSiteMappings(siteToMemberDeviceSetMap);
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
        ValidationUtils.checkNull(serial);
        // A serial that was never mapped, or was unmapped by a later update, gets null here and is
        // ignored without error.
        String siteName = serialToSite.get(serial);
        if (siteName != null) {
            SingleSiteAvailabilityTracker tracker = siteNameToAvailabilityTracker.get(siteName);
            // A serial whose site has no tracker is handled the same way as an unknown serial.
            if (tracker != null) {
                SiteAvailabilityState siteState = tracker.acceptDeviceMeasurement(serial, wasUp);
                if (siteState != null) {
                    return new ImmutablePair<>(tracker.getSiteName(), siteState);
                }
            }
        }
        return null;
    }

    /**
     * Determines whether a site has received any messages from its child device.
     * @param siteName name of the site to check.
     * @return a Boolean value - true if the site has received a message, false if
     *          the tracker knows the site but has not received a message, and null
     *          if the site is unknown to the tracker.
     */
    public Boolean hasSiteReceivedData(String siteName) {
        ValidationUtils.checkNull(siteName);
        SingleSiteAvailabilityTracker tracker = siteNameToAvailabilityTracker.get(siteName);
        if (tracker != null) {
            return tracker.hasReceivedData();
        }
        return null;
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
    Map<String, SiteAvailabilityState> updateSiteMappings(Map<String, Set<DeviceSerial>> newMappings) {
        ValidationUtils.checkNull(newMappings);
        Map<String, SiteAvailabilityState> updatedSiteStates = new HashMap<>();
        for (Map.Entry<String, Set<DeviceSerial>> entry : newMappings.entrySet()) {
            Set<DeviceSerial> newSerials = entry.getValue();
            String siteName = entry.getKey();
            // Empty sets never get a tracker. Because the removal step below compares keys only,
            // an existing site given an empty set keeps its tracker and old members.
            if (!SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName) && !newSerials.isEmpty()) {
                SingleSiteAvailabilityTracker tracker = siteNameToAvailabilityTracker.get(siteName);
                if (tracker == null) {
                    // A brand-new site is not added to the returned map. Only existing sites whose
                    // membership changed can be reported, and the constructor discards the result
                    // anyway.
                    SingleSiteAvailabilityTracker newTracker = new SingleSiteAvailabilityTracker(siteName, newSerials);
                    siteNameToAvailabilityTracker.put(siteName, newTracker);
                    for (DeviceSerial serial : newSerials) {
                        serialToSite.put(serial, siteName);
                    }
                } else {
                    // Identical membership is a no-op, and the site is left out of the result.
                    if (!tracker.getMemberSerials().equals(newSerials)) {
                        // Example: old {A, B} and new {B, C} give added {C} and removed {A}.
                        Set<DeviceSerial> addedSerials = CollectionUtils.setDifference(newSerials, tracker.getMemberSerials());
                        Set<DeviceSerial> removedSerials = CollectionUtils.setDifference(tracker.getMemberSerials(), newSerials);

                        if (!addedSerials.isEmpty()) {
                            for (DeviceSerial serial : addedSerials) {
                                // This overwrites any mapping to a previous site, so a moved
                                // serial now reports to this site.
                                serialToSite.put(serial, siteName);
                            }
                        }
                        if (!removedSerials.isEmpty()) {
                            // only drop serials still mapped to this site; they may have moved to another one
                            for (DeviceSerial serial : removedSerials) {
                                serialToSite.remove(serial, siteName);
                            }
                        }
                        // A null state means the site's signalled state did not change, so the
                        // site is not reported.
                        SiteAvailabilityState updatedState = tracker.addAndRemoveDevices(addedSerials, removedSerials);
                        if (updatedState != null) {
                            updatedSiteStates.put(siteName, updatedState);
                        }
                    }
                }
            }
        }
        // Sites missing from the new mapping are dropped. Their serials are unmapped only where
        // they still point at that site, and these removals are never reported in the result.
        Set<String> removedSites = CollectionUtils.setDifference(siteNameToAvailabilityTracker.keySet(), newMappings.keySet());
        for (String site : removedSites) {
            for (DeviceSerial serial : siteNameToAvailabilityTracker.get(site).getMemberSerials()) {
                serialToSite.remove(serial, site);
            }
            siteNameToAvailabilityTracker.remove(site);
        }
        return updatedSiteStates;
    }
}
