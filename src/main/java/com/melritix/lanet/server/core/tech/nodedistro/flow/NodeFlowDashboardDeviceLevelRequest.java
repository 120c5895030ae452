/*
 * Carries the inputs for a device-level dashboard query: the dashboard duration, the report
 * definition, a query end time, a set of flex data keys, a resolved long-term filter and the
 * device-to-interface map. A caller builds it once through the constructor and reads each value
 * back through its getter, and nothing is reassigned after construction. As a NodeFlowRequest it
 * names no devices itself, so any narrowing comes from the other values it carries.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NodeFlowDashboardDeviceLevelRequest implements NodeFlowRequest {
    private final NFSystemDashboardDuration duration;
    private final NFSystemDashboardReportDefinition systemReportDefinition;
    private final long queryEndTime;
    /**
     * Stored as the reference passed in, not copied, so later changes to the caller's set show
     * through getLimitedKeySet; it may also be null, since the constructor does not check it.
     */
    private final Set<FlexDataEntry> limitedKeySet;
    private final ResolvedLongTermReportConfigFilter resolvedFilter;
    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

    public NodeFlowDashboardDeviceLevelRequest(NFSystemDashboardDuration duration,
                                               NFSystemDashboardReportDefinition systemReportDefinition,
                                               long queryEndTime,
                                               Set<FlexDataEntry> limitedKeySet,
                                               ResolvedLongTermReportConfigFilter resolvedFilter,
                                               DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        // Only duration and systemReportDefinition go through ValidationUtils.checkNull; the end
        // time, key set, filter and interface map are stored without any check.
        ValidationUtils.checkNull(duration);
        ValidationUtils.checkNull(systemReportDefinition);
        this.duration = duration;
        this.systemReportDefinition = systemReportDefinition;
        this.queryEndTime = queryEndTime;
        this.limitedKeySet = limitedKeySet;
        this.resolvedFilter = resolvedFilter;
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Builds a new empty list on each call, so a caller that adds to it changes nothing in
        // this request.
        return new ArrayList<>();
    }

    public NFSystemDashboardDuration getDuration() {
        return duration;
    }

    public NFSystemDashboardReportDefinition getSystemReportDefinition() {
        return systemReportDefinition;
    }

    public long getQueryEndTime() {
        return queryEndTime;
    }

    public Set<FlexDataEntry> getLimitedKeySet() {
        return limitedKeySet;
    }

    public ResolvedLongTermReportConfigFilter getResolvedFilter() {
        return resolvedFilter;
    }

    public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
        return deviceToInterfaceInfoMap;
    }
}
