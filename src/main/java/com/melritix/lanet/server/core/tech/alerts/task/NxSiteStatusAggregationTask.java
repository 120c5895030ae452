/*
 * Builds per-site status summaries from the router models of the devices the caller may view, and
 * merges summaries that share a site name. call takes site names from the sites manager and
 * resolves each site's viewable devices. For each device it counts down, CPU, memory, interface or
 * VLAN drop and class drop problems, then reduces the distinct device statuses to one site status
 * with the set-based maxSiteStatus. combineNodeResults groups a list of summaries by site name,
 * adding indicator counts and device totals and choosing the status with the two-summary
 * maxSiteStatus. cancel sets a shared flag that makes call abort with CancellationException
 * instead of returning partial results.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxStatusIndicator;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.SiteStatus;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class NxSiteStatusAggregationTask implements Cancellable<List<NxSiteStatusAggregation>> {


    /**
     * Keys of the indicator map; combineNodeResults matches indicators of two summaries by these
     * keys.
     */
    public static final String DOWN_DEVICES_INDICATOR_KEY = "downDevices";
    public static final String CPU_EXCEEDENCE_KEY = "cpuExceedance";
    public static final String MEMORY_EXCEEDENCE_KEY = "memoryExceedance";
    public static final String IF_DROPS_KEY = "ifDrops";
    public static final String CLASS_DROPS_KEY = "classDrops";

    private final HierarchyMonitorModel hierarchyModel;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SitesManager sitesManager;

    /**
     * Copied in the constructor, so changes to the caller's set after construction are not seen.
     */
    private final Set<DeviceSerial> viewableDeviceSerials;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public NxSiteStatusAggregationTask(HierarchyMonitorModel hierarchyModel, SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties, SitesManager sitesManager, Set<DeviceSerial> viewableDeviceSerials) {
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(viewableDeviceSerials);
        this.hierarchyModel = hierarchyModel;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sitesManager = sitesManager;
        // The viewable serials are copied into a new set.
        this.viewableDeviceSerials = new HashSet<>();
        this.viewableDeviceSerials.addAll(viewableDeviceSerials);
    }

    @Override
    public List<NxSiteStatusAggregation> call() throws Exception {
        // Names are collected into a set, so a name shared by several sites is processed once; the
        // set's order makes the output order unspecified.
        final List<Site> sites = sitesManager.getSites();
        final Set<String> siteNames = sites.stream().map(Site::getSiteName).collect(Collectors.toSet());

        final List<NxSiteStatusAggregation> nxSiteStatusAggregations = new ArrayList<>();
        // calculate all the information we need
        for (String siteName : siteNames) {
            // Cancellation is checked per site and per device, and throws, so a cancelled call
            // returns no partial list.
            if (isCancelled.get()) {
                throw new CancellationException();
            }
            int downDevices = 0;
            int badCpuOnDevices = 0;
            int badMemoryOnDevices = 0;
            int ifDropsOnDevices = 0;
            int classDropsOnDevices = 0;

            Set<QosNodeStatus> deviceStatusSet = new HashSet<>();
            // Only devices of this site that also appear in viewableDeviceSerials are returned
            // here.
            Set<DeviceSerial> deviceSerials = SiteHelperUtils.getViewableDevicesForSite(siteName, userDefinedEntityProperties, configManager, viewableDeviceSerials);
            // Counts only devices that have a router model, so it can be smaller than
            // deviceSerials.size().
            int devicesOnNode = 0;
            for (DeviceSerial deviceSerial : deviceSerials) {
                if (isCancelled.get()) {
                    throw new CancellationException();
                }
                RouterMonitorModel routerMonitorModel = hierarchyModel.getRouter(deviceSerial);
                // A device with no router model adds nothing: no count and no status in the set.
                if (routerMonitorModel == null) {continue;}
                devicesOnNode++;
                QosNodeStatus trueStatus = routerMonitorModel.getTrueStatus();
                if (QosNodeStatus.DOWN.equals(trueStatus)) {
                    downDevices += 1;
                }
                // pile our set
                deviceStatusSet.add(trueStatus);
                boolean isCpuHealthy = routerMonitorModel.isCPUHealthy();
                if (!isCpuHealthy) { badCpuOnDevices++; }
                boolean isMemoryHealthy = routerMonitorModel.isMemoryHealthy();
                if (!isMemoryHealthy) { badMemoryOnDevices++; }
                // Site-level drop counts are numbers of devices, not interfaces. For example,
                // three devices of which two have any interface or VLAN drops give ifDrops 2.
                boolean hasIfDrops = routerMonitorModel.hasIfDrops() || routerMonitorModel.hasVlanDrops();
                if (hasIfDrops) { ifDropsOnDevices++; }
                boolean hasClassDrops = routerMonitorModel.hasClassDrops();
                if (hasClassDrops) { classDropsOnDevices++; }
            }
            // A site with no viewable devices gives NO_DATA. A site whose devices all lack router
            // models leaves the set empty and also gives NO_DATA.
            SiteStatus siteStatus = maxSiteStatus(deviceStatusSet, deviceSerials.isEmpty());
            final String state = getWebState(siteStatus);
            // create the indicators
            final Map<String, NxStatusIndicator> statusIndicators = new LinkedHashMap<>();
            statusIndicators.put(DOWN_DEVICES_INDICATOR_KEY, new NxStatusIndicator(DOWN_DEVICES_INDICATOR_KEY, "Down Devices", downDevices));
            statusIndicators.put(CPU_EXCEEDENCE_KEY, new NxStatusIndicator(CPU_EXCEEDENCE_KEY, "High CPU", badCpuOnDevices));
            statusIndicators.put(MEMORY_EXCEEDENCE_KEY, new NxStatusIndicator(MEMORY_EXCEEDENCE_KEY, "High Memory", badMemoryOnDevices));
            statusIndicators.put(IF_DROPS_KEY, new NxStatusIndicator(IF_DROPS_KEY, "Interface Drops", ifDropsOnDevices));
            statusIndicators.put(CLASS_DROPS_KEY, new NxStatusIndicator(CLASS_DROPS_KEY, "QoS Class Drops", classDropsOnDevices));
            NxSiteStatusAggregation nxSiteStatusAggregation = new NxSiteStatusAggregation(siteName, siteStatus, state, devicesOnNode, statusIndicators);
            nxSiteStatusAggregations.add(nxSiteStatusAggregation);
        }
        return nxSiteStatusAggregations;
    }

    /**
     * Same labels as the device task's mapping, plus "N/A" for NO_DATA; null or any other value
     * gives an empty string.
     */
    public static String getWebState(SiteStatus siteStatus) {
        if (SiteStatus.CRITICAL.equals(siteStatus)) {
            return "Critical";
        } else if (SiteStatus.DOWN.equals(siteStatus)) {
            return "Critical";
        } else if (SiteStatus.CONGESTED.equals(siteStatus)) {
            return "Warning";
        } else if (SiteStatus.LOADING.equals(siteStatus)) {
            return "Unconfigured";
        } else if (SiteStatus.NORMAL.equals(siteStatus)) {
            return "Good";
        } else if (SiteStatus.INACTIVE.equals(siteStatus)) {
            return "Inactive";
        } else if (SiteStatus.NO_DATA.equals(siteStatus)) {
            return "N/A";
        }
        return "";
    }

    /**
     * Precedence here is CRITICAL, DOWN, CONGESTED, NORMAL, LOADING, so {NORMAL, LOADING} gives
     * NORMAL, the reverse of the two-summary version. An empty set gives NO_DATA whatever the
     * flag. A set holding only INACTIVE gives INACTIVE through the final return.
     */
    public static SiteStatus maxSiteStatus(Set<QosNodeStatus> deviceStatusSet, boolean noDevicesInSite) {
        if (noDevicesInSite) {
            return SiteStatus.NO_DATA;
        }
        if (deviceStatusSet.isEmpty() && !noDevicesInSite) {
            return SiteStatus.NO_DATA;
        } else if (deviceStatusSet.isEmpty()) {
            return SiteStatus.INACTIVE;
        } else if (deviceStatusSet.contains(QosNodeStatus.CRITICAL)) {
            return SiteStatus.CRITICAL;
        } else if (deviceStatusSet.contains(QosNodeStatus.DOWN)) {
            return SiteStatus.DOWN;
        } else if (deviceStatusSet.contains(QosNodeStatus.CONGESTED)) {
            return SiteStatus.CONGESTED;
        } else if (deviceStatusSet.contains(QosNodeStatus.NORMAL)) {
            return SiteStatus.NORMAL;
        } else if (deviceStatusSet.contains(QosNodeStatus.LOADING)) {
            return SiteStatus.LOADING;
        }
        return SiteStatus.INACTIVE;
    }

    /**
     * One-to-one mapping of device status to site status; null or an unlisted value gives NO_DATA.
     */
    public static SiteStatus getSiteStatus(QosNodeStatus deviceStatus) {
        if (QosNodeStatus.CRITICAL.equals(deviceStatus)) {
            return SiteStatus.CRITICAL;
        } else if (QosNodeStatus.DOWN.equals(deviceStatus)) {
            return SiteStatus.DOWN;
        } else if (QosNodeStatus.CONGESTED.equals(deviceStatus)) {
            return SiteStatus.CONGESTED;
        } else if (QosNodeStatus.NORMAL.equals(deviceStatus)) {
            return SiteStatus.NORMAL;
        } else if (QosNodeStatus.LOADING.equals(deviceStatus)) {
            return SiteStatus.LOADING;
        } else if (QosNodeStatus.INACTIVE.equals(deviceStatus)) {
            return SiteStatus.INACTIVE;
        }
        return SiteStatus.NO_DATA;
    }

    /**
     * A summary with NO_DATA and zero devices counts as empty and takes the other side's status
     * unchanged. For example, empty NO_DATA plus INACTIVE gives INACTIVE. Otherwise precedence is
     * CRITICAL, DOWN, CONGESTED, LOADING, NO_DATA, NORMAL, INACTIVE, so NO_DATA with two devices
     * plus NORMAL gives NO_DATA.
     */
    public static SiteStatus maxSiteStatus(NxSiteStatusAggregation existingNxSiteStatusAggregation, NxSiteStatusAggregation newNxSiteStatusAggregation) {
        ValidationUtils.checkNull(existingNxSiteStatusAggregation);
        ValidationUtils.checkNull(newNxSiteStatusAggregation);
        if (SiteStatus.NO_DATA.equals(existingNxSiteStatusAggregation.getStatus()) && existingNxSiteStatusAggregation.getNumberOfDevices() == 0) {
            return newNxSiteStatusAggregation.getStatus();
        } else if (SiteStatus.NO_DATA.equals(newNxSiteStatusAggregation.getStatus()) && newNxSiteStatusAggregation.getNumberOfDevices() == 0) {
            return existingNxSiteStatusAggregation.getStatus();
        } else {
            final Set<SiteStatus> siteStatusSet = new HashSet<>(Arrays.asList(existingNxSiteStatusAggregation.getStatus(), newNxSiteStatusAggregation.getStatus()));
            if (siteStatusSet.contains(SiteStatus.CRITICAL)) {
                return SiteStatus.CRITICAL;
            } else if (siteStatusSet.contains(SiteStatus.DOWN)) {
                return SiteStatus.DOWN;
            } else if (siteStatusSet.contains(SiteStatus.CONGESTED)) {
                return SiteStatus.CONGESTED;
            } else if (siteStatusSet.contains(SiteStatus.LOADING)) {
                return SiteStatus.LOADING;
            } else if (siteStatusSet.contains(SiteStatus.NO_DATA)) {
                return SiteStatus.NO_DATA;
            } else if (siteStatusSet.contains(SiteStatus.NORMAL)) {
                return SiteStatus.NORMAL;
            }
            return SiteStatus.INACTIVE;
        }
    }


    // aggregate our results
    public static List<NxSiteStatusAggregation> combineNodeResults(List<NxSiteStatusAggregation> allAggregationsFromNodes) {
        // Merges summaries with the same site name into one each.
        ValidationUtils.checkNull(allAggregationsFromNodes);
        // Keyed by site name, so the output order is unspecified. The first summary for a site is
        // stored as given and later ones are folded into it.
        final Map<String, NxSiteStatusAggregation> nxSiteStatusAggregationsMap = new HashMap<>();
        for (NxSiteStatusAggregation nxSiteStatusAggregation :  allAggregationsFromNodes) {
            final String siteName = nxSiteStatusAggregation.getSiteName();
            NxSiteStatusAggregation existingNxSiteStatusAggregation = nxSiteStatusAggregationsMap.get(siteName);
            if (existingNxSiteStatusAggregation == null) {
                nxSiteStatusAggregationsMap.put(siteName, nxSiteStatusAggregation);
            } else {
                final Map<String, NxStatusIndicator> existingStatusIndicators = existingNxSiteStatusAggregation.getStatusIndicators();
                final Map<String, NxStatusIndicator> statusIndicators = nxSiteStatusAggregation.getStatusIndicators();
                final Map<String, NxStatusIndicator> newStatusIndicators = new LinkedHashMap<>();
                // Keys and display names come from the existing summary and counts are summed by
                // key. For example, downDevices 1 plus 2 gives 3.
                for (Map.Entry<String, NxStatusIndicator> existingStatusIndicatorEntry : existingStatusIndicators.entrySet()) {
                    final String existingKey = existingStatusIndicatorEntry.getKey();
                    final NxStatusIndicator existingIndicator = existingStatusIndicatorEntry.getValue();
                    // sum the counts of the existing and the new status indicator
                    final NxStatusIndicator nxStatusIndicator = statusIndicators.get(existingKey);
                    newStatusIndicators.put(existingKey, new NxStatusIndicator(existingKey, existingIndicator.getDisplayName(), existingIndicator.getCount() + nxStatusIndicator.getCount()));
                }
                // now we need to find the max of the new statuses
                SiteStatus maxSiteStatus = maxSiteStatus(existingNxSiteStatusAggregation, nxSiteStatusAggregation);
                // total the number of devices
                int numberOfDevices = nxSiteStatusAggregation.getNumberOfDevices() + existingNxSiteStatusAggregation.getNumberOfDevices();
                // The merged summary replaces the entry, so summaries a, b and c for one site fold
                // left to right as merge(merge(a, b), c). The state text is recomputed from the
                // merged status.
                nxSiteStatusAggregationsMap.put(siteName, new NxSiteStatusAggregation(siteName, maxSiteStatus, getWebState(maxSiteStatus), numberOfDevices, newStatusIndicators));
            }
        }
        // The map's values are copied into a new list.
        return new ArrayList<>(nxSiteStatusAggregationsMap.values());
    }

    @Override
    public void cancel() {
        // Seen by call at its next per-site or per-device check, which then throws
        // CancellationException.
        isCancelled.set(true);
    }
}
