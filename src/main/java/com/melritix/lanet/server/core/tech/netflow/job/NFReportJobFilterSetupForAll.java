/*
 * Bundles the filter arrays, the device serials to query and the fast exporter/interface filter
 * into one holder that a report job passes around; construction and four getters are all it does.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;

import java.util.List;

public class NFReportJobFilterSetupForAll {

    private final List<DeviceSerial> deviceSerialForQuery;
    private final ResolvedNFDisplayFilter[] taskFiltersWithSlowInterfaceFilters; // slow filters
    private final ResolvedNFDisplayFilter[] taskFilters;

    private final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter;

    /**
     * Only the slow-filter array and the device list go through ValidationUtils.checkNull;
     * taskFilters and fastExporterIdInterfaceFilter are stored without that check.
     */
    public NFReportJobFilterSetupForAll(final ResolvedNFDisplayFilter[] taskFiltersWithSlowInterfaceFilters,
                                        final List<DeviceSerial> deviceSerialForQuery,
                                        final ResolvedNFDisplayFilter[] taskFilters,
                                        final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {
        ValidationUtils.checkNull(taskFiltersWithSlowInterfaceFilters);
        ValidationUtils.checkNull(deviceSerialForQuery);

        // The arrays and list are kept by reference, so the getters return the very objects the
        // caller passed in, and later changes to them show through.
        this.taskFiltersWithSlowInterfaceFilters = taskFiltersWithSlowInterfaceFilters;
        this.deviceSerialForQuery = deviceSerialForQuery;
        this.taskFilters = taskFilters;
        this.fastExporterIdInterfaceFilter  = fastExporterIdInterfaceFilter;
    }

    public ResolvedNFDisplayFilter[] getTaskFiltersWithSlowInterfaceFilters() {
        return taskFiltersWithSlowInterfaceFilters;
    }

    public List<DeviceSerial> getDeviceSerialForQuery() {
        return deviceSerialForQuery;
    }

    public ResolvedNFDisplayFilter[] getTaskFilters() {
        return taskFilters;
    }

    public FastExporterIdInterfaceFilter getFastExporterIdInterfaceFilter() {
        return fastExporterIdInterfaceFilter;
    }
}
