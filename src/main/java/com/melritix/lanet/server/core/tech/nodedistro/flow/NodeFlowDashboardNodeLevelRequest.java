/*
 * Carries the inputs for a node-level dashboard query: the duration, the report definition, a
 * query end time, a resolved long-term filter, the device-to-interface map and an optional list of
 * info element ids to sort by. The five-argument constructor forwards to the six-argument one, so
 * both paths share the same null checks and assignments. After construction every value is read
 * through a getter and none is reassigned. Like the device-level dashboard request, it reports an
 * empty device list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;

import java.util.ArrayList;
import java.util.List;

public class NodeFlowDashboardNodeLevelRequest implements NodeFlowRequest {
    private final NFSystemDashboardDuration duration;
    private final NFSystemDashboardReportDefinition systemReportDefinition;
    private final long queryEndTime;
    private final ResolvedLongTermReportConfigFilter resolvedFilter;
    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;
    private final List<InfoElementId> sortByInfoElementIds;

    public NodeFlowDashboardNodeLevelRequest(NFSystemDashboardDuration duration,
                                             NFSystemDashboardReportDefinition systemReportDefinition,
                                             long queryEndTime,
                                             ResolvedLongTermReportConfigFilter resolvedFilter,
                                             DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        // Passes null as sortByInfoElementIds, which the main constructor keeps as null rather
        // than turning into an empty list.
        this(duration, systemReportDefinition, queryEndTime, resolvedFilter, deviceToInterfaceInfoMap, null);
    }

    public NodeFlowDashboardNodeLevelRequest(NFSystemDashboardDuration duration,
                                             NFSystemDashboardReportDefinition systemReportDefinition,
                                             long queryEndTime,
                                             ResolvedLongTermReportConfigFilter resolvedFilter,
                                             DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                             List<InfoElementId> sortByInfoElementIds) {
        // These checks run before any field is set, and only these two arguments are checked.
        ValidationUtils.checkNull(duration);
        ValidationUtils.checkNull(systemReportDefinition);
        this.duration = duration;
        this.systemReportDefinition = systemReportDefinition;
        this.queryEndTime = queryEndTime;
        this.resolvedFilter = resolvedFilter;
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
        // A non-null list is converted with CollectionUtils.toImmutableList before being stored.
        // Null stays null, so getSortByInfoElementIds can return null and callers must handle that
        // case.
        this.sortByInfoElementIds = sortByInfoElementIds != null ? CollectionUtils.toImmutableList(sortByInfoElementIds) : null;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Builds a fresh empty list on each call, because this request names no devices.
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

    public ResolvedLongTermReportConfigFilter getResolvedFilter() {
        return resolvedFilter;
    }

    public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
        return deviceToInterfaceInfoMap;
    }

    public List<InfoElementId> getSortByInfoElementIds() {
        return sortByInfoElementIds;
    }
}
