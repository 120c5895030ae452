/*
 * Builds per-interface bandwidth or utilization summaries for one QoS query. The constructor
 * creates an InterfaceBandwidthManager for every requested device and interface-index pair.
 * processInterfaceBandwidthSummaryDataRecord then routes each incoming record to the matching
 * managers, after an optional per-device time filter. handleInterfacePostProcessing flushes every
 * manager and turns its datasets into summary DTOs of the kind the query type selects, keeping the
 * 50 highest by sort value. The key maps are filled only by the constructor and only read
 * afterwards, so calls must run in this order: constructor, all records, post-processing, then
 * getInterfacesSummaryData.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.state.InterfaceBandwidthDailySummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceBandwidthSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceUtilizationSummaryDataDto;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.server.core.qos.QosJobUtil;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.AbstractQosDataProcessor;
import com.melritix.lanet.server.core.tech.qos.reporting.InterfaceBandwidthManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.comparator.Comparators.getReverseComparator;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class InterfaceSummaryQueryProcessor extends AbstractQosDataProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Picks both the one-day binning set up in the constructor and the DTO branch in
     * post-processing; any other type yields no results.
     */
    private final QosQueryType qosQueryType;
    private final CapacityService capacityService;

    /**
     * One manager per requested interface, keyed by device serial plus ifIndex; this is the only
     * place record data accumulates.
     */
    private final Map<DeviceInterfaceIndexDto, InterfaceBandwidthManager> deviceInterfaceToInterfaceBandwidthManagerMap
            = new HashMap<>();
    /**
     * Lists every interface key of a device, so that a record without an interface index can be
     * fanned out to all of them; devices whose ifIndex map was null have no entry.
     */
    private final Map<DeviceSerial, Set<DeviceInterfaceIndexDto>> deviceSerialToDeviceIfIndexDtoMap = new HashMap<>();
    /**
     * Holds the same keys as the manager map; a null name taken from the input makes that
     * interface drop indexed records and be skipped in post-processing.
     */
    private final Map<DeviceInterfaceIndexDto, String> deviceInterfaceToInterfaceNameMap = new HashMap<>();
    /**
     * Filled only by handleInterfacePostProcessing and handed out as is by the getter.
     */
    private final List<InterfaceSummaryDataDto> interfacesSummaryData = new ArrayList<>();

    /**
     * Null means no time filtering at all; a device with no entry in the map is also unfiltered.
     */
    private final Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap;

    /**
     * Validates the arguments, then builds every manager and lookup map up front, so later record
     * processing only reads these maps.
     */
    public InterfaceSummaryQueryProcessor(
            @Nonnull final Map<DeviceSerial, String> deviceSerialToNameMap,
            @Nonnull final Map<DeviceSerial, Map<Integer, String>> deviceSerialToIfIndexNameMap,
            @Nonnull final QosQueryType qosQueryType,
            final long startTime,
            final long endTime,
            @Nonnull final UserDefinedEntityProperties userDefinedEntityProperties,
            @Nullable final Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
            @Nonnull final CapacityService capacityService,
            @Nonnull final HistoricalDeviceInfoService historicalDeviceInfoService,
            @Nonnull final ServerToNodeSettingsService serverToNodeSettingsService) {
        checkNull(deviceSerialToNameMap);
        checkNull(deviceSerialToIfIndexNameMap);
        checkNull(qosQueryType);
        checkNull(userDefinedEntityProperties);
        checkNull(capacityService);
        checkNull(historicalDeviceInfoService);
        checkNull(serverToNodeSettingsService);
        // Equal start and end is rejected too, so the window always spans at least one
        // millisecond.
        if (startTime >= endTime) {
            throw new IllegalArgumentException("start must be less than end!");
        }

        this.qosQueryType = qosQueryType;
        this.deviceSerialTimeFilterMap = deviceSerialTimeFilterMap;
        this.capacityService = capacityService;

        // Only the daily summary bins by day: one day is 86,400,000 ms and truncation is at
        // Calendar.DATE; every other query type passes null for both.
        ManualBinDuration binDuration = null;
        Integer truncateField = null;
        if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY) {
            binDuration = new ManualBinDuration(
                    "One Day", MILLISECONDS.convert(1, DAYS));
            truncateField = Calendar.DATE;
        }

        for (Entry<DeviceSerial, Map<Integer, String>> serialToIfIndexNameEntry : deviceSerialToIfIndexNameMap.entrySet()) {
            final DeviceSerial deviceSerial = serialToIfIndexNameEntry.getKey();
            final Map<Integer, String> ifIndexNameMap = serialToIfIndexNameEntry.getValue();
            // A device whose ifIndex map is null gets no managers and no serial entry, so all its
            // records are later ignored.
            if (ifIndexNameMap != null) {
                final Set<DeviceInterfaceIndexDto> deviceInterfaceIndexDtoSet = new HashSet<>();
                // May be null when the serial is missing from the name map; it is passed to the
                // manager unchanged.
                final String deviceName = deviceSerialToNameMap.get(deviceSerial);
                for (Entry<Integer, String> ifIndexNameEntry : ifIndexNameMap.entrySet()) {
                    final int ifIndex = ifIndexNameEntry.getKey();
                    final String interfaceName = ifIndexNameEntry.getValue();
                    // The DTO serves as the lookup key in this class's maps, while the
                    // InterfaceIndexId below is needed only for the threshold settings lookup.
                    final DeviceInterfaceIndexDto deviceInterfaceIndexDto = new DeviceInterfaceIndexDto(deviceSerial, ifIndex);

                    final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);

                    // Threshold settings are resolved once per interface at construction, not per
                    // record.
                    final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(
                            interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);

                    // Every query type uses the INTERFACE_BANDWIDTH chart type, because
                    // utilization is derived later from the bandwidth datasets and capacity.
                    deviceInterfaceToInterfaceBandwidthManagerMap.put(
                            deviceInterfaceIndexDto,
                            new InterfaceBandwidthManager(
                                    deviceSerial,
                                    deviceName,
                                    interfaceName,
                                    ifIndex,
                                    QoSHistoricalChartType.INTERFACE_BANDWIDTH,
                                    startTime,
                                    endTime,
                                    binDuration,
                                    truncateField,
                                    null,
                                    invalidIfSpeedThresholdSettings));
                    deviceInterfaceToInterfaceNameMap.put(deviceInterfaceIndexDto, ifIndexNameEntry.getValue());
                    deviceInterfaceIndexDtoSet.add(deviceInterfaceIndexDto);
                }
                // The input is keyed by serial, so each device's set is stored once.
                deviceSerialToDeviceIfIndexDtoMap.put(deviceSerial, deviceInterfaceIndexDtoSet);
            }
        }
    }

    /**
     * Routes one record to the managers it concerns; records for unknown devices or interfaces, or
     * outside the device's time filter, are dropped without a trace.
     */
    public void processInterfaceBandwidthSummaryDataRecord(DataRecord dr) {
        try {
            DeviceSerial deviceSerial = dr.getExporterId().toDeviceSerial();
            if (deviceSerialTimeFilterMap != null) {
                TimeFilter timeFilter = deviceSerialTimeFilterMap.get(deviceSerial);
                if (timeFilter != null) {
                    // The record's timestamp is passed as the range t to t+1, so the filter judges
                    // a single millisecond; for example, a record at 1000 is tested as 1000 to
                    // 1001.
                    if (!timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) {
                        // Discard data record
                        return;
                    }
                }
            }

            // A record carrying an interface index reaches at most one manager.
            if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {
                final int interfaceIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
                DeviceInterfaceIndexDto deviceInterfaceIndexDto = new DeviceInterfaceIndexDto(deviceSerial, interfaceIndex);
                // Interfaces that were not requested, or were requested with a null name, are
                // dropped here.
                if (deviceInterfaceToInterfaceNameMap.get(deviceInterfaceIndexDto) == null) {
                    return;
                }

                InterfaceBandwidthManager interfaceBandwidthManager = deviceInterfaceToInterfaceBandwidthManagerMap.get(deviceInterfaceIndexDto);
                if (interfaceBandwidthManager != null) {
                    interfaceBandwidthManager.processDataRecord(dr);
                }
            } else if (qosQueryType != QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY) {
                // A record without an interface index applies to every interface of its device,
                // except for daily summaries

                Set<DeviceInterfaceIndexDto> deviceInterfaceIndexDtoSet = deviceSerialToDeviceIfIndexDtoMap.get(deviceSerial);
                // A serial with no entry, for a device that was never requested, is ignored.
                if (deviceInterfaceIndexDtoSet != null) {
                    // The same record is handed to every manager of the device; a device with
                    // three interfaces processes it three times.
                    for (DeviceInterfaceIndexDto deviceInterfaceIndexDto: deviceInterfaceIndexDtoSet) {
                        InterfaceBandwidthManager interfaceBandwidthManager = deviceInterfaceToInterfaceBandwidthManagerMap.get(
                                deviceInterfaceIndexDto);
                        if (interfaceBandwidthManager != null) {
                            interfaceBandwidthManager.processDataRecord(dr);
                        }
                    }
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            // Only these two read failures are caught: the record is logged and dropped, and any
            // other exception propagates to the caller.
            LOGGER.error("Unable to get int value from interface bandwidth summary data record", e);
        }
    }

    /**
     * Must run after the last record; each call appends a fresh ranked batch to
     * interfacesSummaryData.
     */
    public void handleInterfacePostProcessing() {
        final List<InterfaceSummaryDataDto> resultsDto = new ArrayList<>();
        for (Entry<DeviceInterfaceIndexDto, InterfaceBandwidthManager> interfaceToBandwidthManagerEntry: deviceInterfaceToInterfaceBandwidthManagerMap.entrySet()) {
            final DeviceSerial deviceSerial = interfaceToBandwidthManagerEntry.getKey().getDeviceSerial();
            final InterfaceBandwidthManager interfaceBandwidthManager = interfaceToBandwidthManagerEntry.getValue();

            // Every manager is flushed before its datasets are read, even one skipped below for a
            // null name or missing capacity.
            interfaceBandwidthManager.flushAndDisposeBinner();

            final String interfaceName = deviceInterfaceToInterfaceNameMap.get(interfaceToBandwidthManagerEntry.getKey());
            if (interfaceName != null) {

                final QosDatasetDto inboundBandwidthDataset = interfaceBandwidthManager.getInboundBwDataset();
                final QosDatasetDto outboundBandwidthDataset = interfaceBandwidthManager.getOutboundBwDataset();

                // Here the percentiles are computed from the data points and written onto the
                // datasets before they are read; the daily branch reads the percentile fields
                // without setting them here.
                if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_SUMMARY) {
                    // Calculate 95th and 99th percentiles on the lookback period
                    Pair<Float, Float> inboundPercentile = QosJobUtil.get95And99Percentile(
                            inboundBandwidthDataset.getDataPoints(), null, LOGGER);
                    inboundBandwidthDataset.setPercentile95(inboundPercentile.getFirst());
                    inboundBandwidthDataset.setPercentile99(inboundPercentile.getSecond());
                    Pair<Float, Float> outboundPercentile = QosJobUtil.get95And99Percentile(
                            outboundBandwidthDataset.getDataPoints(), null, LOGGER);
                    outboundBandwidthDataset.setPercentile95(outboundPercentile.getFirst());
                    outboundBandwidthDataset.setPercentile99(outboundPercentile.getSecond());

                    // The dataset's current value is reported as the average; each getter result
                    // is cast to Float, so the datasets must hold Float values.
                    final Float inAverage = (Float) inboundBandwidthDataset.getCurrent();
                    final Float inPercentile95 = (Float) inboundBandwidthDataset.getPercentile95();
                    final Float inPercentile99 = (Float) inboundBandwidthDataset.getPercentile99();
                    final Float inPeak = (Float) inboundBandwidthDataset.getMax();
                    final Float outAverage = (Float) outboundBandwidthDataset.getCurrent();
                    final Float outPercentile95 = (Float) outboundBandwidthDataset.getPercentile95();
                    final Float outPercentile99 = (Float) outboundBandwidthDataset.getPercentile99();
                    final Float outPeak = (Float) outboundBandwidthDataset.getMax();

                    resultsDto.add(new InterfaceBandwidthSummaryDataDto(
                            deviceSerial,
                            interfaceName,
                            inAverage,
                            outAverage,
                            inPeak,
                            outPeak,
                            inPercentile95,
                            outPercentile95,
                            inPercentile99,
                            outPercentile99,
                            inboundBandwidthDataset.getDataPoints(),
                            outboundBandwidthDataset.getDataPoints()
                    ));
                } else if (qosQueryType == QosQueryType.INTERFACE_UTILIZATION_SUMMARY) {
                    // Capacity is looked up by device serial and interface name, not by ifIndex.
                    final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);

                    // First we need to fetch the capacities of the interface.
                    final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
                    final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

                    // A skipped interface produces no DTO at all; for example, an output capacity
                    // of 0 kbps would otherwise leave nothing to divide utilization by.
                    if (inputCapacity == null || outputCapacity == null || inputCapacity == 0 || outputCapacity == 0) {
                        // Ignore interfaces for which the capacities are null or zero. Cannot calculate utilization.
                        continue;
                    }

                    // Process utilizations on the 4 different datasets: inbound, outbound and their peaks
                    final QosDatasetDto inboundUtilizationDataSet = new QosDatasetDto("Inbound Utilization");
                    // Each utilization dataset is derived from a bandwidth dataset and the
                    // matching capacity in kbps, then gets its own 95th and 99th percentiles.
                    QosJobUtil.processUtilizationDataSet(inboundBandwidthDataset, inboundUtilizationDataSet, inputCapacity);
                    Pair<Float, Float> percentile = QosJobUtil.get95And99Percentile(
                            inboundUtilizationDataSet.getDataPoints(), null, LOGGER);
                    inboundUtilizationDataSet.setPercentile95(percentile.getFirst());
                    inboundUtilizationDataSet.setPercentile99(percentile.getSecond());

                    final QosDatasetDto outboundUtilizationDataSet = new QosDatasetDto("Outbound Utilization");
                    QosJobUtil.processUtilizationDataSet(outboundBandwidthDataset, outboundUtilizationDataSet, outputCapacity);
                    percentile = QosJobUtil.get95And99Percentile(
                            outboundUtilizationDataSet.getDataPoints(), null, LOGGER);
                    outboundUtilizationDataSet.setPercentile95(percentile.getFirst());
                    outboundUtilizationDataSet.setPercentile99(percentile.getSecond());

                    final QosDatasetDto inboundPeakUtilizationDataSet = new QosDatasetDto("Inbound Peak Utilization");
                    // The peak utilization series scale the manager's peak bandwidth datasets by
                    // the same capacities as the average series.
                    QosJobUtil.processUtilizationDataSet(interfaceBandwidthManager.getInboundPeakBandwidthDataset(), inboundPeakUtilizationDataSet, inputCapacity);
                    percentile = QosJobUtil.get95And99Percentile(
                            inboundPeakUtilizationDataSet.getDataPoints(), null, LOGGER);
                    inboundPeakUtilizationDataSet.setPercentile95(percentile.getFirst());
                    inboundPeakUtilizationDataSet.setPercentile99(percentile.getSecond());

                    final QosDatasetDto outboundPeakUtilizationDataSet = new QosDatasetDto("Outbound Peak Utilization");
                    QosJobUtil.processUtilizationDataSet(interfaceBandwidthManager.getOutboundPeakBandwidthDataset(), outboundPeakUtilizationDataSet, outputCapacity);
                    percentile = QosJobUtil.get95And99Percentile(
                            outboundPeakUtilizationDataSet.getDataPoints(), null, LOGGER);
                    outboundPeakUtilizationDataSet.setPercentile95(percentile.getFirst());
                    outboundPeakUtilizationDataSet.setPercentile99(percentile.getSecond());

                    // For each of the four datasets the DTO takes current, 95th, 99th and max in
                    // order, then the four point lists in the same dataset order.
                    resultsDto.add(new InterfaceUtilizationSummaryDataDto(
                            deviceSerial,
                            interfaceName,
                            (Float) inboundUtilizationDataSet.getCurrent(),
                            (Float) inboundUtilizationDataSet.getPercentile95(),
                            (Float) inboundUtilizationDataSet.getPercentile99(),
                            (Float) inboundUtilizationDataSet.getMax(),
                            (Float) outboundUtilizationDataSet.getCurrent(),
                            (Float) outboundUtilizationDataSet.getPercentile95(),
                            (Float) outboundUtilizationDataSet.getPercentile99(),
                            (Float) outboundUtilizationDataSet.getMax(),
                            (Float) inboundPeakUtilizationDataSet.getCurrent(),
                            (Float) inboundPeakUtilizationDataSet.getPercentile95(),
                            (Float) inboundPeakUtilizationDataSet.getPercentile99(),
                            (Float) inboundPeakUtilizationDataSet.getMax(),
                            (Float) outboundPeakUtilizationDataSet.getCurrent(),
                            (Float) outboundPeakUtilizationDataSet.getPercentile95(),
                            (Float) outboundPeakUtilizationDataSet.getPercentile99(),
                            (Float) outboundPeakUtilizationDataSet.getMax(),
                            inboundUtilizationDataSet.getDataPoints(),
                            outboundUtilizationDataSet.getDataPoints(),
                            inboundPeakUtilizationDataSet.getDataPoints(),
                            outboundPeakUtilizationDataSet.getDataPoints()
                    ));
                } else if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY) {
                    // Unlike the plain bandwidth summary, no percentiles are computed in this
                    // branch; the values are read as the datasets hold them after the flush.
                    final Float inAverage = (Float) inboundBandwidthDataset.getCurrent();
                    final Float inPercentile95 = (Float) inboundBandwidthDataset.getPercentile95();
                    final Float inPercentile99 = (Float) inboundBandwidthDataset.getPercentile99();
                    final Float inPeak = (Float) inboundBandwidthDataset.getMax();
                    final Float outAverage = (Float) outboundBandwidthDataset.getCurrent();
                    final Float outPercentile95 = (Float) outboundBandwidthDataset.getPercentile95();
                    final Float outPercentile99 = (Float) outboundBandwidthDataset.getPercentile99();
                    final Float outPeak = (Float) outboundBandwidthDataset.getMax();

                    // The peak and per-day percentile datasets come straight from the manager, and
                    // only their data points go into the DTO.
                    final QosDatasetDto outboundPeakBandwidthDataset = interfaceBandwidthManager.getOutboundPeakBandwidthDataset();
                    final QosDatasetDto inboundPeakBandwidthDataset = interfaceBandwidthManager.getInboundPeakBandwidthDataset();

                    final QosDatasetDto inBitRatePercentileDataset95 = interfaceBandwidthManager.getInBitRatePercentileDataset95();
                    final QosDatasetDto inBitRatePercentileDataset99 = interfaceBandwidthManager.getInBitRatePercentileDataset99();
                    final QosDatasetDto outBitRatePercentileDataset95 = interfaceBandwidthManager.getOutBitRatePercentileDataset95();
                    final QosDatasetDto outBitRatePercentileDataset99 = interfaceBandwidthManager.getOutBitRatePercentileDataset99();


                    resultsDto.add(new InterfaceBandwidthDailySummaryDataDto(
                            deviceSerial,
                            interfaceName,
                            inAverage,
                            outAverage,
                            inPeak,
                            outPeak,
                            inPercentile95,
                            outPercentile95,
                            inPercentile99,
                            outPercentile99,
                            inboundBandwidthDataset.getDataPoints(),
                            outboundBandwidthDataset.getDataPoints(),
                            inboundPeakBandwidthDataset.getDataPoints(),
                            outboundPeakBandwidthDataset.getDataPoints(),
                            inBitRatePercentileDataset95.getDataPoints(),
                            inBitRatePercentileDataset99.getDataPoints(),
                            outBitRatePercentileDataset95.getDataPoints(),
                            outBitRatePercentileDataset99.getDataPoints()
                    ));
                }
            }
        }

        // NaN sort values are removed, the rest are ranked from highest to lowest with
        // Float.compare, and at most 50 are kept; for example, 60 results with 5 NaN leave 55
        // candidates, of which the top 50 survive.
        if (!resultsDto.isEmpty()) {
            interfacesSummaryData.addAll(resultsDto.stream().filter(
                    summaryDto -> !Float.isNaN(summaryDto.getSortByValue()))
                            .sorted(getReverseComparator(Comparator.comparing(InterfaceSummaryDataDto::getSortByValue, Float::compare)))
                            .limit(50)
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Returns the live internal list, not a copy; it stays empty until
     * handleInterfacePostProcessing has run.
     */
    public List<InterfaceSummaryDataDto> getInterfacesSummaryData() {
        return interfacesSummaryData;
    }

    /**
     * A map key with value equality on device serial and ifIndex; as a non-static inner class,
     * each instance also holds a reference to its enclosing processor.
     */
    @Immutable
    public class DeviceInterfaceIndexDto {
        private final DeviceSerial deviceSerial;
        private final int ifIndex;

        public DeviceInterfaceIndexDto(@Nonnull DeviceSerial deviceSerial, final int ifIndex) {
            checkNull(deviceSerial);
            this.deviceSerial = deviceSerial;
            this.ifIndex = ifIndex;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public int getIfIndex() {
            return ifIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DeviceInterfaceIndexDto)) {
                return false;
            }
            DeviceInterfaceIndexDto that = (DeviceInterfaceIndexDto) o;
            // Both fields must match, and hashCode hashes the same two fields, so equal keys
            // always land in the same HashMap bucket.
            return ifIndex == that.ifIndex &&
                    Objects.equals(deviceSerial, that.deviceSerial);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, ifIndex);
        }
    }
}
