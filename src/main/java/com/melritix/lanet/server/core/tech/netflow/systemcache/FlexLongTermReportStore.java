package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A LongTermReportStore is responsible for long-term storage of report data.
 */
public interface FlexLongTermReportStore {

    /**
     * Gets the influx report store
     */
    InfluxReportStore getInfluxReportStore();

    /**
     * Adds data to the path resolution cache.
     */
    default long addToPathResolutionCache(
            final ReportDefinition reportDefinition,
            final FlowTechnologyType flowTechnologyType,
            final long timeStampInNanos,
            final Template keyTemplate,
            final Map<ImmutableByteBuffer, FlexIntervalData> result,
            final FlexMetadata flexMetadata) {

        // Arrays.asList(result) makes a fixed-size list holding this one map. Implementations then
        // only need to handle the list form.
        return addToPathResolutionCache(
                reportDefinition,
                flowTechnologyType,
                timeStampInNanos,
                keyTemplate,
                Arrays.asList(result),
                flexMetadata
        );
    }

    /**
     * Adds data to the path resolution cache.
     */
    long addToPathResolutionCache(
            final ReportDefinition reportDefinition,
            final FlowTechnologyType flowTechnologyType,
            final long timeStampInNanos,
            final Template keyTemplate,
            final List<Map<ImmutableByteBuffer, FlexIntervalData>> results,
            final FlexMetadata flexMetadata);

    /**
     * Aggregate data from a number of periods.  This performs a retrieval at the device level of requested data.
     */
    NFSystemDashboardDeviceLevelResult aggregatePeriods(
            final NFSystemDashboardReportDefinition nfSystemDashboardReportDefinition,
            final FlexKeyMaker keyMaker,
            final ReportDefinition reportDefinition,
            final FlowTechnologyType techSubType,
            final int periods,
            final long endTimestampInNanos,
            final Filter filter
    );

    /**
     * Aggregate data from a number of periods.  This performs a retrieval at the device level of requested data.
     */
    NFSystemDashboardDeviceLevelResult aggregatePeriodsWithLimit(
            final NFSystemDashboardReportDefinition nfSystemDashboardReportDefinition,
            final FlexKeyMaker keyMaker,
            final ReportDefinition reportDefinition,
            final FlowTechnologyType techSubType,
            final int periods,
            final long endTimestampInNanos,
            final Filter filter,
            final Set<FlexDataEntry> topDeviceEntries
    );

    /**
     * Aggregate data from a number of periods.  This performs a retrieval at the node level of requested data.
     */
    NFSystemDashboardNodeLevelResult aggregatePeriodsNodeLevel(
            final NFSystemDashboardReportDefinition nfSystemDashboardReportDefinition,
            final FlexKeyMaker keyMaker,
            final ReportDefinition reportDefinition,
            final FlowTechnologyType techSubType,
            final int periods,
            final long endTimestampInNanos,
            final Filter filter
    );
}
