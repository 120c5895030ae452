/*
 * Forwards every LongTermStoreSchemaManager call to a current delegate that can be replaced at
 * runtime through setDelegate. Holders of this object keep a single reference while the underlying
 * schema manager changes. The field is volatile, so a delegate set in one thread is seen by later
 * calls in other threads. Each forwarded call reads the field once, so a call in progress finishes
 * on the delegate it read. Two consecutive calls by one caller may reach different delegates if a
 * swap happens between them.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.List;

public final class DelegatingLongTermStoreSchemaManager implements LongTermStoreSchemaManager
{
    /**
     * Read without locking on each call. Writes happen only in the constructor and in setDelegate.
     */
    private volatile LongTermStoreSchemaManager delegate;

    public DelegatingLongTermStoreSchemaManager(LongTermStoreSchemaManager delegate)
    {
        ValidationUtils.checkNull(delegate);
        this.delegate = delegate;
    }

    /**
     * Checked with ValidationUtils.checkNull before it is stored, as in the constructor. Calls
     * already running keep using the old delegate.
     */
    public void setDelegate(LongTermStoreSchemaManager delegate)
    {
        ValidationUtils.checkNull(delegate);
        this.delegate = delegate;
    }

    @Override
    public ReportSourceDataLocation getCurrentDataLocation(ReportTypeDto reportTypeDto)
    {
        return delegate.getCurrentDataLocation(reportTypeDto);
    }

    @Override
    public ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportTypeDto)
    {
        return delegate.getHistoricalDataLocations(reportTypeDto);
    }

    @Override
    public ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportTypeDto, long startTimeMillis, long endTimeMillis)
    {
        return delegate.getHistoricalDataLocations(reportTypeDto, startTimeMillis, endTimeMillis);
    }

    @Override
    public BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, DeviceSerial deviceSerial)
    {
        return delegate.resolveInsertionPath(reportType, flowTechnologyType, deviceSerial);
    }

    /**
     * Only this overload declares UnresolvablePathException, which passes through from the
     * delegate unchanged.
     */
    @Override
    public BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) throws UnresolvablePathException
    {
        return delegate.resolveInsertionPath(reportType, flowTechnologyType);
    }

    @Override
    public List<QueryLocation> resolveQueryLocationsForAllDevices(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, long startMillis,
                                                                  long endMillis)
    {
        return delegate.resolveQueryLocationsForAllDevices(reportType, flowTechnologyType, startMillis, endMillis);
    }

    @Override
    public List<QueryLocation> resolveQueryLocationsForDevices(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, List<DeviceSerial> deviceSerials, long startMillis,
                                                               long endMillis)
    {
        return delegate.resolveQueryLocationsForDevices(reportType, flowTechnologyType, deviceSerials, startMillis, endMillis);
    }
}
