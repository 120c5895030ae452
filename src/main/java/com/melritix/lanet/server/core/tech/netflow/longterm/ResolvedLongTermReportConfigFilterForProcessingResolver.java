/*
 * Turns merged long-term report configs into filters ready for processing. For each config it
 * creates a ResolvedLongTermReportConfigFilterResolver with the shared config manager, entity
 * properties, hierarchy model, historical device info, group service and flex filter evaluator. It
 * takes that resolver's filter and stores it under the report type and technology definition. The
 * frozen map is then wrapped in a ResolvedLongTermReportConfigFilterForProcessingResolved.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;

import java.util.List;

public final class ResolvedLongTermReportConfigFilterForProcessingResolver {

    public static ResolvedLongTermReportConfigFilterForProcessingResolved resolve(List<ResolvedLongTermReportConfig> resolvedLongTermReportConfigs, SdfConfigManager configManager,
                                                                                  UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyModel,
                                                                                  HistoricalDeviceInfoService historicalDeviceInfoService, GroupService groupService,
                                                                                  FlexFilterEvaluator flexFilterEvaluator) {
        ImmutableMapBuilder<Pair<ReportTypeDto, FlowTechnologyTypeDefinition>, ResolvedLongTermReportConfigFilter> longTermReportConfigFilterMap = new ImmutableMapBuilder<>();
        // One filter resolver is built per config, and the same services are passed unchanged to
        // each; an empty list puts nothing in the map.
        for (ResolvedLongTermReportConfig resolvedLongTermReportConfig : resolvedLongTermReportConfigs) {
            FlowTechnologyTypeDefinition flowTechType = resolvedLongTermReportConfig.getFlowTechnologyTypeDefinition();
            ReportDefinition reportDefinition = resolvedLongTermReportConfig.getReportDefinition();

            ResolvedLongTermReportConfigFilterResolver resolvedLongTermReportConfigFilterResolver =
                    new ResolvedLongTermReportConfigFilterResolver(resolvedLongTermReportConfig, configManager, userDefinedEntityProperties, hierarchyModel,
                            historicalDeviceInfoService, groupService, flexFilterEvaluator);


            ResolvedLongTermReportConfigFilter resolvedLongTermReportConfigFilter = resolvedLongTermReportConfigFilterResolver.getResolvedLongTermReportConfigFilter();

            // The key's report type comes from the report definition, not from getReportTypeDto.
            // Its technology part is the full definition, not the technology type that
            // LongTermReportConfigResolver groups by.
            longTermReportConfigFilterMap.put(new ImmutablePair<>(reportDefinition.getReportType(), flowTechType), resolvedLongTermReportConfigFilter);
        }

        return new ResolvedLongTermReportConfigFilterForProcessingResolved(longTermReportConfigFilterMap.freeze());
    }
}
