/*
 * Bundles what a NetFlow dashboard task needs about long-term reports: report definitions keyed by
 * report type, the ordered list of those definitions, a filter per definition, the
 * device-to-interface map, and a container of resolved long-term configs. All state is fixed at
 * construction and read through getters. The two resolved-config getters delegate to the shared
 * container instead of holding their own fields, and the whole object is Serializable.
 */
package com.melritix.lanet.server.core.tech.netflow.task.dashboard;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterForProcessingResolved;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class NodeFlowLongTermReportConfigOperationalInfo implements Serializable {

    /**
     * Filter to apply for each dashboard report definition; the getter returns exactly what
     * CollectionUtils.toImmutableMap produced in the constructor.
     */
    private final Map<NFSystemDashboardReportDefinition, ResolvedLongTermReportConfigFilter> systemDashReprotResolvedConfigFilterDirectionMap;

    /**
     * Lookup from report type to dashboard definition, kept apart from the list below; the
     * constructor does not cross-check the two, so a definition may appear in one and not the
     * other.
     */
    private final Map<ReportTypeDto, NFSystemDashboardReportDefinition> systemDashReportDefinitionMap;

    /**
     * Definitions in the order the caller supplied them, as converted by
     * CollectionUtils.toImmutableList.
     */
    private final List<NFSystemDashboardReportDefinition> systemDashReportDefinitions;

    /**
     * Held by reference, not converted, so both delegating getters read whatever this container
     * holds.
     */
    private final ResolvedConfigOperationalInfoContainer configs;
    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

    public NodeFlowLongTermReportConfigOperationalInfo(Map<ReportTypeDto, NFSystemDashboardReportDefinition> systemReportDefinitionMap,
                                                       List<NFSystemDashboardReportDefinition> systemReportDefinitions,
                                                       ResolvedConfigOperationalInfoContainer configs,
                                                       Map<NFSystemDashboardReportDefinition, ResolvedLongTermReportConfigFilter> systemDashReprotResolvedConfigFilterDirectionMap,
                                                       DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        // Each of the five arguments goes through ValidationUtils.checkNull before any field is
        // set or any collection is converted.
        ValidationUtils.checkNull(systemReportDefinitionMap);
        ValidationUtils.checkNull(systemReportDefinitions);
        ValidationUtils.checkNull(configs);
        ValidationUtils.checkNull(systemDashReprotResolvedConfigFilterDirectionMap);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);

        this.systemDashReportDefinitionMap = CollectionUtils.toImmutableMap(systemReportDefinitionMap);
        this.systemDashReportDefinitions = CollectionUtils.toImmutableList(systemReportDefinitions);
        this.configs = configs;
        this.systemDashReprotResolvedConfigFilterDirectionMap = CollectionUtils.toImmutableMap(systemDashReprotResolvedConfigFilterDirectionMap);
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
    }

    public Map<NFSystemDashboardReportDefinition, ResolvedLongTermReportConfigFilter> getSystemDashReprotResolvedConfigFilterDirectionMap() {
        return this.systemDashReprotResolvedConfigFilterDirectionMap;
    }

    public Map<ReportTypeDto, NFSystemDashboardReportDefinition> getSystemReportDefinitionMap() {
        return this.systemDashReportDefinitionMap;
    }

    public List<NFSystemDashboardReportDefinition> getSystemReportDefinitions() {
        return this.systemDashReportDefinitions;
    }

    /**
     * Delegates to the container, so this is the same list object that
     * configs.getResolvedLongTermReportConfigs() returns.
     */
    public List<ResolvedLongTermReportConfig> getResolvedLongTermReportConfigs() {
        return this.configs.getResolvedLongTermReportConfigs();
    }

    public ResolvedLongTermReportConfigFilterForProcessingResolved getResolvedLongTermReportConfigFilterForProcessingResolved() {
        return this.configs.getResolvedLongTermReportConfigFilterForProcessingResolved();
    }

    public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
        return this.deviceToInterfaceInfoMap;
    }
}
