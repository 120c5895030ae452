/*
 * Builds a system-level flow query whose time window comes from each device's polling interval.
 * The constructor validates the filter, search text, set value, query time and technology set. It
 * then fetches each device's settings from SdfConfigManager, asks NFUtils for that device's start
 * and end around queryTime, and records a SystemPollingPeriod for each ExporterId. The window ends
 * at queryTime and starts at the earliest per-device start, moved one more minute back when every
 * device found polls faster than a minute.
 */
package com.melritix.lanet.remote.netflow.request.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.nfstore.query.filter.SystemPollingPeriod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NFSystemGrabRequest extends NFRequest {
    private final NFDisplayFilter displayFilter;
    private final String searchString;
    private final long queryTime;
    private final NFlowSetValue nFlowSetValue;
    /**
     * Filled only by the constructor. If two serials give equal ExporterIds, HashMap.put keeps the
     * later device's period.
     */
    private final Map<ExporterId, SystemPollingPeriod> pollingPeriods = new HashMap<>();
    private final Set<FlowTechnologyTypeDefinition> flowTechTypes;
    private final long startTime;
    private final long endTime;

    /**
     * deviceSerials and sdfConfigManager are not validated. An empty list leaves the map empty and
     * gives a window from queryTime minus 60000 to queryTime.
     */
    public NFSystemGrabRequest(
            Object source,
            NFCommands type,
            NFDisplayFilter displayFilter,
            String searchString,
            NFlowSetValue nFlowSetValue,
            NFPollIntervals pollingIntervalType,
            long queryTime,
            Set<FlowTechnologyTypeDefinition> flowTechTypes,
            List<DeviceSerial> deviceSerials,
            SdfConfigManager sdfConfigManager
    ) {
        super(source, type);

        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(searchString);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNegative(queryTime);
        ValidationUtils.checkNull(flowTechTypes);

        this.displayFilter = displayFilter;
        this.searchString = searchString;
        this.nFlowSetValue = nFlowSetValue;
        this.queryTime = queryTime;
        this.flowTechTypes = flowTechTypes;

        // Because the start begins at queryTime and can only be lowered, startTime never exceeds
        // endTime.
        long tempStartTime = queryTime;
        this.endTime = queryTime;

        // Stays true when no serial has settings, so an empty result still gets the one-minute
        // extension.
        boolean isAllLessThanMinute = true;

        for (DeviceSerial deviceSerial : deviceSerials) {
            DeviceSettings deviceSetting = sdfConfigManager.getDeviceSettings(deviceSerial);

            // Devices without settings are skipped completely: they add no map entry, do not move
            // the start and do not clear the flag.
            if (deviceSetting != null) {
                ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
                long pollingInterval = deviceSetting.getPollInterval();

                // An interval of exactly 60000 counts as a minute or more and cancels the
                // extension.
                if (pollingInterval >= 60000)
                    isAllLessThanMinute = false;

                Pair<Long, Long> deviceStartEnd = NFUtils.getStartAndEndTime2(queryTime, pollingInterval, pollingIntervalType);

                SystemPollingPeriod systemPollingPeriod = new SystemPollingPeriod(deviceStartEnd, pollingInterval);
                pollingPeriods.put(exporterId, systemPollingPeriod);

                // Keeps the smallest per-device start seen so far.
                if (tempStartTime > deviceStartEnd.getFirst())
                    tempStartTime = deviceStartEnd.getFirst();
            }
        }

        // Example: queryTime 1,000,000 and two 30000 devices with starts 970,000 and 940,000 give
        // a minimum of 940,000. Both are under a minute, so startTime is 880,000. If either device
        // polled at 60000, startTime would stay 940,000.
        this.startTime = isAllLessThanMinute ? tempStartTime - 60000 : tempStartTime;
    }

    public NFDisplayFilter getDisplayFilter() {
        return displayFilter;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public NFlowSetValue getNFlowSetValue() {
        return nFlowSetValue;
    }

    public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypes() {
        return flowTechTypes;
    }

    /**
     * Returns the live map, so a caller's changes alter this request's periods.
     */
    public Map<ExporterId, SystemPollingPeriod> getPollingPeriods() {
        return pollingPeriods;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getSearchString() {
        return searchString;
    }

}
