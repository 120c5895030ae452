/*
 * Works out where long-term report data lives and turns that into storage paths, both for writing
 * new data and for reading over a time range. A report type listed as stored by device is written
 * under a node named after its report key, with one band per device serial; any other report type
 * is written to a band at the root path named by the report key. Reads go through the historical
 * locations of each long-term source report, each clipped to the requested range. The resulting
 * paths are grouped by data source and time range into QueryLocation objects. Both maps given to
 * the constructor are held as passed and only read afterwards.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.time.TimeRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Resolves where long-term report data is stored, currently and historically, and builds the insertion paths
 * and query locations for that data.
 *
 * Data of a report is stored either by report, or by report and device. Historical locations may be
 * configured per report type; report types without configured locations use a default location.
 */
@Immutable
public final class LongTermStoreSchemaManagerImpl implements LongTermStoreSchemaManager {

    /**
     * Returned for any report type with no entry in historicalLocationsMap. It is built from the
     * default historical location over DataSource.ALL.
     */
    private static final ImmutableList<HistoricalReportSourceDataLocation> DEFAULT_HISTORICAL_LOCATIONS =
            CollectionUtils.toImmutableList(ReportSourceDataLocationPersistence.makeDefaultHistoricalDataLocation(DataSource.ALL));

    /**
     * The report configuration manager, used to map requested report types to the long-term report types that hold their data.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();

    /**
     * Report types whose current data is split by device; every other report type is treated as
     * stored by report only.
     */
    private final ImmutableSet<ReportTypeDto> reportTypesStoredByDevice;

    /**
     * Configured history per report type; its lists are returned as they are, so their order is
     * the order in which query locations are built from them.
     */
    private final ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> historicalLocationsMap;

    public LongTermStoreSchemaManagerImpl() {
        // With both collections empty, every report type is currently stored by report and uses
        // the default historical locations.
        this(CollectionUtils.emptyImmutableSet(), CollectionUtils.emptyImmutableMap());
    }

    public LongTermStoreSchemaManagerImpl(ImmutableSet<ReportTypeDto> reportTypesStoredByDevice,
                                          ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> historicalLocationsMap) {
        ValidationUtils.checkNull(reportTypesStoredByDevice);
        ValidationUtils.checkNull(historicalLocationsMap);

        this.reportTypesStoredByDevice = reportTypesStoredByDevice;
        this.historicalLocationsMap = historicalLocationsMap;
    }

    @Override
    public ReportSourceDataLocation getCurrentDataLocation(ReportTypeDto reportTypeDto) {
        ValidationUtils.checkNull(reportTypeDto);

        // Membership in reportTypesStoredByDevice is the only thing that decides the answer, so it
        // always matches the path shape that resolveInsertionPath chooses for the same type.
        return reportTypesStoredByDevice.contains(reportTypeDto) ? ReportSourceDataLocation.BY_REPORT_AND_DEVICE : ReportSourceDataLocation.BY_REPORT;
    }

    @Override
    public ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportTypeDto) {
        ValidationUtils.checkNull(reportTypeDto);

        ImmutableList<HistoricalReportSourceDataLocation> locations = historicalLocationsMap.get(reportTypeDto);
        // A missing entry falls back to the shared default list, so the result is never null.
        return locations != null ? locations : DEFAULT_HISTORICAL_LOCATIONS;
    }

    @Override
    public ImmutableList<HistoricalReportSourceDataLocation> getHistoricalDataLocations(ReportTypeDto reportTypeDto, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(reportTypeDto);

        // Equal bounds are accepted; only a reversed range such as start 100 and end 50 is
        // rejected.
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException(String.format("startTimeMillis > endTimeMillis (%s > %s)", startTimeMillis, endTimeMillis));
        }

        // Keeps the locations for which overlapsTimeRange is true for the range and replaces each
        // one with the result of withIntersectedTimeRange. With no overlap the list is empty.
        return getHistoricalDataLocations(reportTypeDto).stream()
                                                        .filter(historicalLocation -> historicalLocation.overlapsTimeRange(startTimeMillis, endTimeMillis))
                                                        .map(historicalLocation -> historicalLocation.withIntersectedTimeRange(startTimeMillis, endTimeMillis))
                                                        .collect(ImmutableCollectors.toImmutableList());
    }

    @Override
    public BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType,
                                                             FlowTechnologyType flowTechnologyType,
                                                             DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(deviceSerial);

        // The device serial is used only for by-device report types; for the rest it is checked
        // for null and then ignored.
        if (reportTypesStoredByDevice.contains(reportType)) {
            return getByReportAndDeviceBandPath(reportType, flowTechnologyType, deviceSerial);
        } else {
            return getByReportBandPath(reportType, flowTechnologyType);
        }
    }

    @Override
    public BandPath<String, ExporterId> resolveInsertionPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType)
            throws UnresolvablePathException {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        // Without a serial there is no band for a by-device type, so this path fails instead of
        // guessing one.
        if (reportTypesStoredByDevice.contains(reportType)) {
            throw new UnresolvablePathException("insertion path for report type requires device serial: " + reportType);
        }

        return getByReportBandPath(reportType, flowTechnologyType);
    }

    @Override
    public List<QueryLocation> resolveQueryLocationsForAllDevices(ReportTypeDto reportType,
                                                                  FlowTechnologyType flowTechnologyType,
                                                                  long startMillis, long endMillis) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        if (startMillis > endMillis) {
            throw new IllegalArgumentException(String.format("startMillis > endMillis (%s > %s)", startMillis, endMillis));
        }

        QueryLocationsBuilder queryLocationsBuilder = new QueryLocationsBuilder();

        // One requested report may map to several long-term source reports, and each is resolved
        // through its own history rather than the requested type's history.
        for (ReportLongTermSourceData sourceData : resolveSourceDatas(reportType, flowTechnologyType)) {
            for (HistoricalReportSourceDataLocation location : getHistoricalDataLocations(sourceData.getReportTypeDto(), startMillis, endMillis)) {
                DataSource dataSource = location.getDataSource();
                TimeRange timeRange = location.getTimeRange();

                // The shape of the path follows the historical location in effect for each time
                // range, not the current storage setting, so ranges stored in different ways give
                // different paths for the same report.
                switch (location.getDataLocation()) {
                    case BY_REPORT:
                        queryLocationsBuilder.add(dataSource, timeRange, getByReportBandPath(sourceData.getReportTypeDto(), sourceData.getFlowTechnologyType()));
                        break;
                    case BY_REPORT_AND_DEVICE:
                        // Since no device is named, the whole node for the report key is queried,
                        // covering every device band under it.
                        queryLocationsBuilder.add(dataSource, timeRange, getByReportAndDeviceNodePath(sourceData.getReportTypeDto(), sourceData.getFlowTechnologyType()));
                        break;
                    // Both enum constants are handled above, so this is reached only if a constant
                    // is added to ReportSourceDataLocation without being handled here.
                    default:
                        throw new RuntimeException("unhandled data location: " + location.getDataLocation());
                }
            }
        }

        return queryLocationsBuilder.getQueryLocations();
    }

    @Override
    public List<QueryLocation> resolveQueryLocationsForDevices(ReportTypeDto reportType,
                                                               FlowTechnologyType flowTechnologyType,
                                                               List<DeviceSerial> deviceSerials,
                                                               long startMillis, long endMillis) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(deviceSerials);

        if (startMillis > endMillis) {
            throw new IllegalArgumentException(String.format("startMillis > endMillis (%s > %s)", startMillis, endMillis));
        }

        QueryLocationsBuilder queryLocationsBuilder = new QueryLocationsBuilder();

        for (ReportLongTermSourceData sourceData : resolveSourceDatas(reportType, flowTechnologyType)) {
            for (HistoricalReportSourceDataLocation location : getHistoricalDataLocations(sourceData.getReportTypeDto(), startMillis, endMillis)) {
                DataSource dataSource = location.getDataSource();
                TimeRange timeRange = location.getTimeRange();

                switch (location.getDataLocation()) {
                    case BY_REPORT:
                        queryLocationsBuilder.add(dataSource, timeRange, getByReportBandPath(sourceData.getReportTypeDto(), sourceData.getFlowTechnologyType()));
                        break;
                    case BY_REPORT_AND_DEVICE:
                        // One band per requested serial. If deviceSerials is empty, by-device
                        // ranges add nothing, and such a range yields no QueryLocation unless a
                        // by-report path shares its data source and time range.
                        for (DeviceSerial deviceSerial : deviceSerials) {
                            queryLocationsBuilder.add(dataSource, timeRange, getByReportAndDeviceBandPath(sourceData.getReportTypeDto(), sourceData.getFlowTechnologyType(), deviceSerial));
                        }
                        break;
                    default:
                        throw new RuntimeException("unhandled data location: " + location.getDataLocation());
                }
            }
        }

        return queryLocationsBuilder.getQueryLocations();
    }

    /**
     * Gets the list of long-term source reports for the requested report from
     * LongTermReportConfigurationManager, using this instance's report configuration manager.
     */
    private List<ReportLongTermSourceData> resolveSourceDatas(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        List<ReportLongTermSourceData> sourceDatas = LongTermReportConfigurationManager.switchReportTypeDtoForLongTermProcessing(reportConfigurationManager, reportType);

        // source data without a technology type takes the requested one
        return sourceDatas.stream()
                          .map(sourceData -> sourceData.getFlowTechnologyType() != null ? sourceData : sourceData.withFlowTechnologyType(flowTechnologyType))
                          .collect(Collectors.toList());
    }

    /**
     * The key joins the report type's string form and the technology's display name with a plus
     * sign. For example, type R and display name D give "R+D". Writers and readers both build
     * paths through this method, so changing the format would make existing stored data
     * unreachable.
     */
    private static String getReportKey(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        return reportType + "+" + flowTechnologyType.getDisplayName();
    }

    private static BandPath<String, ExporterId> getByReportBandPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        final String reportKey = getReportKey(reportType, flowTechnologyType);
        // By-report data is a band directly under the root path, with its exporter id taken from
        // the report key.
        return new BandPath<>(Path.root(), ExporterId.fromString(reportKey));
    }

    private static Path<String> getByReportAndDeviceNodePath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);

        final String reportKey = getReportKey(reportType, flowTechnologyType);
        // By-device data puts the report key into the node path instead, leaving the exporter id
        // free for the device.
        return Path.of(reportKey);
    }

    private static BandPath<String, ExporterId> getByReportAndDeviceBandPath(ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(deviceSerial);

        final Path<String> nodePath = getByReportAndDeviceNodePath(reportType, flowTechnologyType);
        // The exporter id comes from the device serial, so each device gets its own band under the
        // same report node.
        return new BandPath<>(nodePath, ExporterId.fromDeviceSerial(deviceSerial));
    }

    @NotThreadSafe
    private static class QueryLocationsBuilder {

        /**
         * Paths from every source report that share a data source and a time range are merged, so
         * each such pair becomes exactly one QueryLocation.
         */
        private final Map<ImmutablePair<DataSource, TimeRange>, QueryPathBuilder> timeRangeToQueryPathBuilder = new HashMap<>();

        public void add(DataSource dataSource, TimeRange timeRange, Path<String> nodePath) {
            ValidationUtils.checkNull(dataSource);
            ValidationUtils.checkNull(timeRange);
            ValidationUtils.checkNull(nodePath);

            // The first path for a given data source and time range creates its builder; later
            // paths for the same pair are added to that builder.
            timeRangeToQueryPathBuilder.computeIfAbsent(new ImmutablePair<>(dataSource, timeRange), tr -> new QueryPathBuilder())
                                       .add(nodePath);
        }

        public void add(DataSource dataSource, TimeRange timeRange, BandPath<String, ExporterId> bandPath) {
            ValidationUtils.checkNull(dataSource);
            ValidationUtils.checkNull(timeRange);
            ValidationUtils.checkNull(bandPath);

            timeRangeToQueryPathBuilder.computeIfAbsent(new ImmutablePair<>(dataSource, timeRange), tr -> new QueryPathBuilder())
                                       .add(bandPath);
        }

        /**
         * Results come from HashMap iteration, so their order is unspecified and callers must not
         * rely on it.
         */
        public List<QueryLocation> getQueryLocations() {
            return timeRangeToQueryPathBuilder.entrySet().stream()
                                              .map(entry -> new QueryLocation(entry.getKey().getFirst(), entry.getValue().build(), entry.getKey().getSecond()))
                                              .collect(ImmutableCollectors.toImmutableList());
        }
    }

    @NotThreadSafe
    private static class QueryPathBuilder {

        /**
         * Sets drop duplicate paths, for example when two source reports resolve to the same
         * report key and technology.
         */
        private final Set<Path<String>> nodePaths = new HashSet<>();
        private final Set<BandPath<String, ExporterId>> bandPaths = new HashSet<>();

        public void add(Path<String> nodePath) {
            ValidationUtils.checkNull(nodePath);
            nodePaths.add(nodePath);
        }

        public void add(BandPath<String, ExporterId> bandPath) {
            ValidationUtils.checkNull(bandPath);
            bandPaths.add(bandPath);
        }

        public QueryPath build() {
            // Each node path is paired with false before being handed to QueryPath.
            final ImmutableList<ImmutablePair<Path<String>, Boolean>> nodePaths = this.nodePaths.stream()
                                                                                                .map(nodePath -> new ImmutablePair<>(nodePath, false))
                                                                                                .collect(ImmutableCollectors.toImmutableList());
            final ImmutableList<BandPath<String, ExporterId>> bandPaths = CollectionUtils.toImmutableList(this.bandPaths);

            // The result is whatever QueryPath.simplify returns for the collected node and band
            // paths.
            return new QueryPath(nodePaths, bandPaths).simplify();
        }
    }
}
