/*
 * Declares what a per-device aggregation report grab job must provide, generic over the
 * CommandResult subtype it returns. The report run takes the request, device, report id, sort
 * order, user and workspace, display and baseline filters, interface filter and maps, aggregator
 * serials, options manager and direction setup. It returns a T.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.List;

public interface NFAgregationReportGrabJob<T extends CommandResult> {
    void runOptionsQuery(ServerNodeDistributionService nodeDistributionService, NFAggregationReportGrabRequest nfRequest, DeviceSerial deviceSerial, FlexFlowOptionsManager flexFlowOptionsManager);

    /**
     * Wraps an exception in a result of type T, so a failure can be returned in the same result
     * type as a successful report run.
     */
    T newErrorInstance(Exception e);

    T runFlowReport(NFAggregationReportGrabRequest nfRequest, DeviceSerial deviceSerial, String reportId, TotalDataSortBy totalDataSortBy, String username, String workspaceGUID, ResolvedNFDisplayFilter netFlowDisplayFilter, ResolvedNFDisplayFilter[] baselineDisplayFilters, FastExporterIdInterfaceFilter exporterIdInterfaceFilter, DeviceToInterfaceInfoMap deviceInterfacesIndexToInfoMap, List<DeviceSerial> flexAggregatorToAggregatorSerialsMap, FlexFlowOptionsManager flexFlowOptionsManager, MultipleDirectionAggregationSetup lanetMultipleDirectionAggregationSetup);

    /**
     * The window is given as start and end times in epoch seconds.
     */
    String setUserIdLookup(UserIdManager userIdManager, PxGridSessionStorageManager pxGridSessionStorageManager, long startTimeInEpochSeconds, long endTimeInEpochSeconds);
}
