/*
 * Application troubleshooting over-time report: a FlowTimeSeriesReport that adds no state or
 * behavior of its own beyond the parser it supplies. Every service is handed unchanged to the base
 * class. The only override returns an ApplicationPerfFlexDataEntryToResourceTimeSeriesParser with
 * its boolean option set to true.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.reports.parsers.flex.ApplicationPerfFlexDataEntryToResourceTimeSeriesParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryToResourcesTimeSeriesParser;
import com.melritix.lanet.server.rest.resources.FlowReportResource;

public class ApplicationTroubleshootingReport extends FlowTimeSeriesReport {

    /**
     * Takes the same fifteen services as the base constructor and forwards them in the same order,
     * so both parameter lists must stay aligned when the base signature changes.
     */
    public ApplicationTroubleshootingReport(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, NFService nfService,
                                            NFDisplayFilterServerManager displayFilterManager, WanService wanService,
                                            UserDefinedEntityProperties userDefinedEntityProperties, GroupService groupService, ServerBusinessHoursManager serverBusinessHoursManager,
                                            FlowReportResource reportResource, FlexFilterEvaluator flexFilterEvaluator, ApiDrillDownManager apiDrillDownManager,
                                            PortAssignmentsManager portAssignmentsManager, UserAccountManager userAccountManager, CapacityService capacityService,
                                            TimeRangeRestrictionManager timeRangeRestrictionManager) {
        super(configManager, historicalDeviceInfoService, nfService, displayFilterManager, wanService, userDefinedEntityProperties, groupService, serverBusinessHoursManager,
                reportResource, flexFilterEvaluator, apiDrillDownManager, portAssignmentsManager, userAccountManager, capacityService, timeRangeRestrictionManager);
    }

    /**
     * Builds a new parser on each call. Only portAssignmentsManager is checked before use;
     * apiDrillDownManager is passed through as given. The trailing true is a fixed parser
     * constructor option, the same on every call.
     */
    @Override
    protected FlexDataEntryToResourcesTimeSeriesParser getFlexDataEntryTimeSeriesResourcesParser(PortAssignmentsManager portAssignmentsManager,
                                                                                                 ApiDrillDownManager apiDrillDownManager) {
        ValidationUtils.checkNull(portAssignmentsManager);
        return new ApplicationPerfFlexDataEntryToResourceTimeSeriesParser(portAssignmentsManager, apiDrillDownManager, true);
    }
}
