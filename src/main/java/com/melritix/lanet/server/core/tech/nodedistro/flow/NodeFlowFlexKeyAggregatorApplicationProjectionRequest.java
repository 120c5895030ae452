/*
 * Subclass of NodeFlowFlexKeyAggregatorRequest whose only member is a constructor; it adds no
 * fields or methods. The constructor takes twenty arguments and forwards them in the same order to
 * the superclass constructor, filling two further superclass parameters with null. An instance
 * differs from a parent built with the same values only in its class and in those two fixed nulls.
 * Every value it carries is read through inherited members.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;

import java.util.List;
import java.util.UUID;

public class NodeFlowFlexKeyAggregatorApplicationProjectionRequest extends NodeFlowFlexKeyAggregatorRequest {


    /**
     * No argument is checked or transformed here; any validation or copying is left to the
     * superclass constructor.
     */
    public NodeFlowFlexKeyAggregatorApplicationProjectionRequest(UUID contextId,
                                                                 ReportDefinition reportDefinition,
                                                                 FlexKeyMakerFilterPairs flexKeyMakerPairs,
                                                                 Filter filter,
                                                                 String flexSearchString,
                                                                 String displayFilterName,
                                                                 List<DeviceSerial> deviceSerials,
                                                                 FlowStoreName flowStoreName,
                                                                 FlowTechnologyType flowTechnologyType,
                                                                 List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                                                 long startTime,
                                                                 long endTime,
                                                                 TotalDataSortBy totalDataSortBy,
                                                                 DeviceToInterfaceInfoMap deviceTointerfaceInfoMap,
                                                                 Integer maxTopReturnSize,
                                                                 ResolvedNFDisplayFilter originalDisplayFilter,
                                                                 NFDataDirectionMatchType dataDirectionMatchType,
                                                                 TimeFilter timeFilter,
                                                                 boolean isCancelled,
                                                                 FlowBinDuration flowBinDuration) {

        // Position by position, contextId through timeFilter fill the first eighteen superclass
        // arguments, the nineteenth is null, isCancelled is the twentieth, the twenty-first is
        // null and flowBinDuration is the twenty-second. A change to the superclass parameter list
        // must keep these positions lined up, because neighbours such as startTime and endTime, or
        // flexSearchString and displayFilterName, share a type and would swap without a compile
        // error.
        super(contextId, reportDefinition, flexKeyMakerPairs, filter, flexSearchString, displayFilterName, deviceSerials, flowStoreName,
              flowTechnologyType, flowTechnologyTypeDefinitions, startTime, endTime, totalDataSortBy, deviceTointerfaceInfoMap,
              maxTopReturnSize, originalDisplayFilter, dataDirectionMatchType, timeFilter, null, isCancelled, null, flowBinDuration);
    }


}
