/*
 * Drops report for post-policy data that reuses PrePolicyPostPolicyDropsReport in full except for
 * which parsing groups it returns. The constructor passes every dependency straight to the parent.
 * resourcesToParse takes the parent's list and removes its first group.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;

import java.util.List;

public class PostPolicyDropsReport extends PrePolicyPostPolicyDropsReport {

    /**
     * Dependencies go to the parent unchanged; no chart type is chosen here.
     */
    public PostPolicyDropsReport(final RemoteServerServices remoteServerServices,
                                 final SdfConfigManager configManager,
                                 final UserDefinedEntityProperties userDefinedEntityProperties,
                                 final ServerBusinessHoursManager serverBusinessHoursManager,
                                 final HierarchyMonitorModel hierarchyModel,
                                 final CapacityService capacityService) {
        super(remoteServerServices,
                configManager,
                userDefinedEntityProperties,
                serverBusinessHoursManager,
                hierarchyModel,
                capacityService);
    }

    @Override
    protected List<ParsingParameters> resourcesToParse(final QosHistoricalChartDto results) {
        final List<ParsingParameters> resultsToParse = super.resourcesToParse(results);

        // only keep the entries after the first one of the parent report
        resultsToParse.remove(0);

        return resultsToParse;
    }
}
