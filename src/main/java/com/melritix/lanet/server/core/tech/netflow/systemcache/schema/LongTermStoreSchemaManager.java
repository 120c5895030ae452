/*
 * Defines how long-term report data is located. It covers the current and historical storage
 * locations per report type, and the insertion path for a report type and flow technology,
 * optionally per device. It also covers query locations over a time window, either for all devices
 * or for a listed set.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.List;

public interface LongTermStoreSchemaManager
{
    ReportSourceDataLocation getCurrentDataLocation(ReportTypeDto reportTypeDto);

    ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportTypeDto);

    ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportType, long startMillis, long endMillis);

    BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, DeviceSerial deviceSerial);

    /**
     * Unlike the device-specific overload, this one declares UnresolvablePathException for callers
     * to handle.
     */
    BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) throws UnresolvablePathException;

    /**
     * Both query resolvers take the window as start and end milliseconds and return a plain List
     * rather than an ImmutableList.
     */
    List<QueryLocation> resolveQueryLocationsForAllDevices(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, long startMillis, long endMillis);

    List<QueryLocation> resolveQueryLocationsForDevices(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, List<DeviceSerial> deviceSerials, long startMillis, long endMillis);
}
