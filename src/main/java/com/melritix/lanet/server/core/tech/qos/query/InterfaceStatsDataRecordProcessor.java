/*
 * Turns SNMP interface records for one interface index into binned input and output bit-rate
 * datasets, plus optional per-dataset statistics. Each record passes through processDataRecord,
 * which tries the 64-bit counter, 32-bit counter, device-error and interface-error handlers in
 * that order and, if none claims the record, optionally the poll start/stop handler. Counter
 * readings go to one rate calculator per direction, and the resulting rates are staged in the
 * shared SnmpStoreDataBinner, which hands binned values back through writeData. getResults flushes
 * the binner, derives average, peak and percentile values, and closes the processor to further
 * records.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetAggregateDto;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdDatasetDto;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.server.core.qos.QosJobUtil;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.qos.reporting.QosHistoricalChartQueryTask;
import com.melritix.lanet.server.core.tech.qos.util.PollStartStopStatsManager;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinnerRequester;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes SNMP interface {@link DataRecord}s for a single interface index and bins the input and output bit rates
 * into datasets.
 */
@NotThreadSafe
public class InterfaceStatsDataRecordProcessor implements SnmpStoreDataBinnerRequester {

    /**
     * General logger; getResults passes it to the percentile helpers.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Bandwidth logger; the constructor wraps it in a per-direction LoggerConfig for each rate
     * calculator.
     */
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

    /**
     * Any {@link InterfaceStatDatasetType} value in this {@link Set} will always require its peak dataset, even if the
     * peak dataset is not selected.
     */
    private static final Set<InterfaceStatDatasetType> DATASET_TYPES_REQUIRING_PEAK_DATASETS_FOR_MAX = CollectionUtils
            .toImmutableSet(EnumSet.of(InterfaceStatDatasetType.IN_BIT_RATE, InterfaceStatDatasetType.OUT_BIT_RATE,
                    InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD,
                    InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD,
                    InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD,
                    InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD));

    /**
     * Only records whose INTERFACE_INDEX field equals this value add points; records for other
     * indexes are claimed and then dropped.
     */
    private final int interfaceIndex;
    /**
     * Binner created with this processor as its requester, so binned values return through
     * writeData; getResults flushes and disposes it.
     */
    private final SnmpStoreDataBinner dataBinner;
    /**
     * Tracks poll start/stop records and the last staged time of each dataset, and writes its
     * points back through addPointToDataset.
     */
    private final PollStartStopStatsManager startStatsManager;
    /**
     * When false, records that none of the four record handlers claim are dropped without
     * inspection.
     */
    private final boolean handleStartStopRecords;
    /**
     * May be null, which means every time is accepted, both for dataset points and for the running
     * averages in writeData.
     */
    private final TimeFilter timeFilter;
    /**
     * Per-dataset sets of longs, shared by every call to
     * QosHistoricalChartQueryTask.addPointToDataset from this processor.
     */
    private final Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered = new HashMap<>();
    /**
     * Datasets that take input-direction rates; each input rate is staged to all of them together.
     */
    private final ImmutableList<QosDataBinnable> inDatasetDtos;
    /**
     * Datasets that take rates for every non-input direction.
     */
    private final ImmutableList<QosDataBinnable> outDatasetDtos;
    /**
     * Every dataset actually created, including peak datasets that were added only to supply the
     * maximum; threshold types with unknown capacity are missing.
     */
    private final ImmutableMap<InterfaceStatDatasetType, QosAggregatorDatasetDto> allDatasetDtosMap;
    /**
     * The requested {@link InterfaceStatDatasetType} values; only these are included in the results.
     */
    private final Set<InterfaceStatDatasetType> interfaceDatasetTypes;
    /**
     * Statistics applied to every non-empty dataset in getResults; an empty set also makes
     * createDataset build non-threshold datasets without an average aggregate.
     */
    private final Set<AggregatedStatType> aggregatedStatisticTypes;
    /**
     * Converts successive input octet counters into a bit rate, and is cleared whenever a poll
     * start is seen.
     */
    private final LastValidKilobitsPerSecondCalculator inputBwCalculator;
    private final LastValidKilobitsPerSecondCalculator outputBwCalculator;

    /**
     * Set once by the first getResults call; after that processDataRecord throws
     * IllegalStateException.
     */
    private boolean finished = false;
    /**
     * Stays null until the first getResults call, and later calls return this same map.
     */
    private ImmutableMap<InterfaceStatDatasetType, QosDatasetDto> results;

    /**
     * @param deviceSerial                      Device serial.
     * @param interfaceIndex                    {@link DataRecord} interface index to process data records in this
     *                                          {@link InterfaceStatsDataRecordProcessor}; all others are ignored.
     * @param interfaceName                     Interface name.
     * @param interfaceDatasetTypes             The interface datasets to create.
     * @param aggregatedStatisticTypes          The interface aggregated statistics results to create.
     * @param startMillis                       The start time in millis.
     * @param endMillis                         The end time in millis.
     * @param handleStartStopRecords            If true, this processor will process start/stop records by clearing
     *                                          cached stats.
     * @param binDuration                       Bin duration.
     * @param truncateField                     Truncation field.
     * @param timeFilter                        Optional, may be null if not using. Filter applied to the times of
     *                                          the data points.
     * @param utilizationThresholdSettings      The interface utilization threshold settings for input and output
     *                                          direction. This is only used to create interface datasets related
     *                                          thresholds.
     * @param invalidIfSpeedThresholdSettings   Invalid interface speed threshold settings.
     */
    public InterfaceStatsDataRecordProcessor(final DeviceSerial deviceSerial, final int interfaceIndex, final String interfaceName,
                                             final Set<InterfaceStatDatasetType> interfaceDatasetTypes, final Set<AggregatedStatType> aggregatedStatisticTypes,
                                             final long startMillis, final long endMillis,
                                             final boolean handleStartStopRecords, final ManualBinDuration binDuration,
                                             final Integer truncateField, final TimeFilter timeFilter,
                                             final IfUtilizationThresholdSettings utilizationThresholdSettings,
                                             final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        // Beyond the null check, this also guarantees a non-empty set, which EnumSet.copyOf below
        // needs, since it cannot copy an empty collection that is not itself an EnumSet.
        ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
        ValidationUtils.checkNull(aggregatedStatisticTypes);
        ValidationUtils.checkNull(invalidIfSpeedThresholdSettings);

        this.interfaceIndex = interfaceIndex;
        this.dataBinner = new SnmpStoreDataBinner(this, startMillis, endMillis, binDuration, truncateField);
        this.handleStartStopRecords = handleStartStopRecords;
        this.timeFilter = timeFilter;
        // Passes addPointToDataset as the write callback, so points produced by the manager also
        // turn non-DATA types into the -1 marker and clear the calculators on POLL_START.
        this.startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, dataBinner,
                this::addPointToDataset);
        // Copied into immutable sets so later changes to the caller's collections cannot alter
        // processing.
        this.interfaceDatasetTypes = CollectionUtils.toImmutableSet(interfaceDatasetTypes);
        this.aggregatedStatisticTypes = CollectionUtils.toImmutableSet(aggregatedStatisticTypes);

        // Each direction gets its own id string and calculator, so input and output rates keep
        // separate cached counters and separate log identities.
        String inputIdString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, InterfaceDirection.INPUT);
        LoggerConfig inLoggerConfig = new LoggerConfig(inputIdString, BANDWIDTH_LOGGER);
        this.inputBwCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings,
                inLoggerConfig);
        String outputIdString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
        LoggerConfig outLoggerConfig = new LoggerConfig(outputIdString, BANDWIDTH_LOGGER);
        this.outputBwCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings,
                outLoggerConfig);

        // Working copy of the requested types; peak types added here are built but are left out of
        // the results map by the check in getResults.
        Set<InterfaceStatDatasetType> interfaceDatasetTypesToCreate = EnumSet.copyOf(interfaceDatasetTypes);
        if (aggregatedStatisticTypes.contains(AggregatedStatType.PEAK)) {
            // the max is taken from the peak dataset, so create it for each direction in use even if not requested
            if (interfaceDatasetTypes.stream().anyMatch(ifDataType -> ifDataType.getIfDirection() == InterfaceDirection.INPUT)) {
                if (!interfaceDatasetTypes.contains(InterfaceStatDatasetType.IN_BIT_RATE_PEAK)) {
                    interfaceDatasetTypesToCreate.add(InterfaceStatDatasetType.IN_BIT_RATE_PEAK);
                }
            }
            if (interfaceDatasetTypes.stream().anyMatch(ifDataType -> ifDataType.getIfDirection() == InterfaceDirection.OUTPUT)) {
                if (!interfaceDatasetTypes.contains(InterfaceStatDatasetType.OUT_BIT_RATE_PEAK)) {
                    interfaceDatasetTypesToCreate.add(InterfaceStatDatasetType.OUT_BIT_RATE_PEAK);
                }
            }
        }

        final ImmutableListBuilder<QosDataBinnable> inDatasetDtosBuilder = new ImmutableListBuilder<>();
        final ImmutableListBuilder<QosDataBinnable> outDatasetDtosBuilder = new ImmutableListBuilder<>();
        final ImmutableMapBuilder<InterfaceStatDatasetType, QosAggregatorDatasetDto> allDatasetDtosMapBuilder = new ImmutableMapBuilder<>();
        // One aggregator shared by every dataset; createDataset calls createAggregate for each
        // dataset, so every average accumulates on its own.
        final AverageAggregator<Float> avgAggregator = new AverageAggregator<>(Float.class);

        QosAggregatorDatasetDto dataset;
        for (final InterfaceStatDatasetType interfaceStatDatasetType : interfaceDatasetTypesToCreate) {
            dataset = createDataset(interfaceStatDatasetType, avgAggregator, utilizationThresholdSettings);
            // A null dataset means a threshold type whose capacity is unknown; that type is
            // dropped entirely, with no points and no result entry.
            if (dataset != null) {
                allDatasetDtosMapBuilder.put(interfaceStatDatasetType, dataset);
                // Any direction other than INPUT, including an unset one, lands in the output
                // list.
                if (interfaceStatDatasetType.getIfDirection() == InterfaceDirection.INPUT) {
                    inDatasetDtosBuilder.add(dataset);
                } else {
                    outDatasetDtosBuilder.add(dataset);
                }
            }
        }

        this.inDatasetDtos = inDatasetDtosBuilder.freeze();
        this.outDatasetDtos = outDatasetDtosBuilder.freeze();
        this.allDatasetDtosMap = allDatasetDtosMapBuilder.freeze();
    }

    /**
     * @param dataRecord The {@link DataRecord} to process; not null.
     * @throws InvalidDataException             If there was a problem reading the data.
     * @throws NoSuchFieldException             If there was an info element that was needed to be read but was not
     *                                          present in the {@link DataRecord}.
     * @throws IllegalStateException            If {@link #getResults()} has already been called.
     */
    public void processDataRecord(final DataRecord dataRecord)
            throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);

        // The binner has already been flushed and disposed by getResults, so late records are
        // refused instead of silently lost.
        if (this.finished) {
            throw new IllegalStateException(
                    "New data records cannot be processed once the results have been generated.");
        }

        // Short-circuit evaluation stops at the first handler that claims the record, so a record
        // carrying both 64-bit and 32-bit in-octet fields is read only through the 64-bit
        // counters.
        final boolean processed = (processInterfaceDataRecord64(dataRecord)
                || processInterfaceDataRecord32(dataRecord) || processDevicePollError(dataRecord)
                || processInterfacePollError(dataRecord));

        // Only records that no handler claimed reach the start/stop manager; records for other
        // interface indexes were already claimed and never get here.
        if (!processed && this.handleStartStopRecords) {
            final DataType stType = processStartStopRecord(dataRecord);
            // Clearing the cached counters makes the next rate start fresh, so it is not computed
            // across the gap between polls.
            if (stType == DataType.POLL_START) {
                // poll start - clear last data point:
                inputBwCalculator.clearCachedStats();
                outputBwCalculator.clearCachedStats();
            }
        }
    }

    /**
     * @return An immutable {@link ImmutableMap} containing the {@link InterfaceStatDatasetType} values to
     *         {@link QosDatasetDto} instances from the {@link DataRecord} data processed in this
     *         {@link InterfaceStatsDataRecordProcessor} up until the data records processed for this method call on the
     *         first call. Once the results have been generated, the {@link DataRecord}s cannot be processed anymore.
     */
    public ImmutableMap<InterfaceStatDatasetType, QosDatasetDto> getResults() {
        // Only the first call does any work; flushing first makes the binner emit its pending bins
        // through writeData before any statistic is read.
        if (!this.finished) {
            this.finished = true;
            this.dataBinner.flushAndDispose();

            final ImmutableMapBuilder<InterfaceStatDatasetType, QosDatasetDto> resultsMapBuilder = new ImmutableMapBuilder<>();
            for (final Map.Entry<InterfaceStatDatasetType, QosAggregatorDatasetDto> entry : this.allDatasetDtosMap
                    .entrySet()) {
                final InterfaceStatDatasetType interfaceStatDatasetType = entry.getKey();
                final QosDataBinnable qosAggregatorDatasetDto = entry.getValue();
                final QosDatasetDto qosDatasetDto = qosAggregatorDatasetDto.getDataset();

                // An empty dataset gets no statistics and no result entry, even when its type was
                // requested.
                if (qosDatasetDto.getDataPoints().isEmpty()) {
                    continue;
                }

                /*
                 * replace "No Data" points with "Zero" points only for a dataset if required to compute the percentiles:
                 */
                final Collection<DataPointDto> filteredDataPoints;
                // Percentile input is prepared only when at least one percentile statistic is
                // requested; otherwise it stays null and no percentile case uses it.
                if (CollectionUtils.setIntersects(this.aggregatedStatisticTypes,
                        AggregatedStatType.PERCENTILE_TYPES)) {
                    // The -1.0f is the marker that addPointToDataset writes for non-DATA points,
                    // so poll errors count as zero traffic in the percentile ranking instead of
                    // being left out.
                    filteredDataPoints = QosJobUtil.replaceNoDataValuesWithZeros(qosDatasetDto.getDataPoints(), -1.0f);
                } else {
                    filteredDataPoints = null;
                }

                for (final AggregatedStatType aggregatedStatisticType : this.aggregatedStatisticTypes) {
                    switch (aggregatedStatisticType) {
                        case AVERAGE:
                            // Plain QosAggregatorDatasetDto instances have no average aggregate,
                            // so their current value is left as it is.
                            if (qosAggregatorDatasetDto instanceof QosAggregatorDatasetAggregateDto) {
                                final QosAggregatorDatasetAggregateDto qosAggregatorDatasetAggregateDto = (QosAggregatorDatasetAggregateDto) qosAggregatorDatasetDto;
                                final Float average = qosAggregatorDatasetAggregateDto.getAvgAggregate().getAggregate();
                                // An aggregate that received no values (for example, every point
                                // rejected by the time filter) gives null, which becomes 0.0 here.
                                qosDatasetDto.setCurrent(ensureValue(average));
                            }
                            break;
                        case PEAK:
                            // The maximum comes from the peak dataset of the same direction, so a
                            // bit-rate or threshold dataset reports the binned peak, not the
                            // highest of its own binned values.
                            if (DATASET_TYPES_REQUIRING_PEAK_DATASETS_FOR_MAX.contains(interfaceStatDatasetType)) {
                                InterfaceStatDatasetType peakDatasetType = interfaceStatDatasetType.getIfDirection() == InterfaceDirection.INPUT
                                        ? InterfaceStatDatasetType.IN_BIT_RATE_PEAK : InterfaceStatDatasetType.OUT_BIT_RATE_PEAK;
                                // The constructor adds this peak dataset for each direction that
                                // has a requested type whenever PEAK is requested, so the lookup
                                // has a dataset to read.
                                final QosAggregatorDatasetDto peakDto = this.allDatasetDtosMap.get(peakDatasetType);
                                qosDatasetDto.setMax(peakDto.getDataset().getMax());
                            }
                            break;
                        case PERCENTILE_95:
                            final Float percentile95 = QosJobUtil.get95thPercentile(filteredDataPoints, null, LOGGER);
                            qosDatasetDto.setPercentile95(percentile95);
                            break;
                        case PERCENTILE_99:
                            final Float percentile99 = QosJobUtil.get99thPercentile(filteredDataPoints, null, LOGGER);
                            qosDatasetDto.setPercentile99(percentile99);
                            break;
                        default:
                            // Any statistic type not handled above stops the results build with an
                            // exception.
                            throw new IllegalArgumentException(aggregatedStatisticType + " is not yet supported");
                    }
                }
                // Peak datasets created only to supply the maximum are left out here, so the map
                // holds only requested types.
                if (interfaceDatasetTypes.contains(interfaceStatDatasetType)) {
                    resultsMapBuilder.put(interfaceStatDatasetType, qosDatasetDto);
                }

            }
            // Frozen once and returned as the same instance on every later call.
            this.results = resultsMapBuilder.freeze();
        }

        return this.results;
    }

    /**
     * Converts a missing average to zero, so the current value is never null.
     */
    private static float ensureValue(final Float value) {
        return value != null ? value : 0.0f;
    }

    /**
     * Builds one dataset together with its bin aggregator and, where needed, an average aggregate.
     * Threshold types depend on the interface capacity for their direction, and the method returns
     * null when that capacity is unknown.
     */
    private QosAggregatorDatasetDto createDataset(final InterfaceStatDatasetType interfaceDatasetType,
                                                  final AverageAggregator<Float> averageAggregator,
                                                  final IfUtilizationThresholdSettings utilizationThresholdSettings) {
        ValidationUtils.checkNull(interfaceDatasetType);
        ValidationUtils.checkNull(averageAggregator);

        final QosAggregatorDatasetDto result;
        // Threshold datasets always carry an average aggregate, whatever statistics were
        // requested.
        if (InterfaceStatDatasetType.UTILIZATION_ABOVE_THRESHOLD_TYPES.contains(interfaceDatasetType)
                || InterfaceStatDatasetType.UTILIZATION_UNDER_THRESHOLD_TYPES.contains(interfaceDatasetType)) {
            final InterfaceDirection direction = interfaceDatasetType.getIfDirection();

            // check for unknown interface capacity.
            Long capacity = direction == InterfaceDirection.INPUT ? utilizationThresholdSettings.getInCapacity()
                    : utilizationThresholdSettings.getOutCapacity();
            // A null, zero or negative capacity cannot turn rates into utilization, so the caller
            // drops this dataset type.
            if (capacity == null || capacity <= 0) {
                return null;
            }

            final QosDatasetDto dataset = new UtilizationThresholdDatasetDto(interfaceDatasetType.getName(), direction,
                    utilizationThresholdSettings);
            result = new QosAggregatorDatasetAggregateDto(dataset, interfaceDatasetType.getBinAggregator(),
                    averageAggregator.createAggregate());
        } else {
            // With no statistics requested no average is ever read, so a dataset without an
            // aggregate is enough.
            if (aggregatedStatisticTypes.isEmpty()) {
                result = new QosAggregatorDatasetDto(interfaceDatasetType.getName(), interfaceDatasetType.getBinAggregator());
            } else {
                result = new QosAggregatorDatasetAggregateDto(interfaceDatasetType.getName(), interfaceDatasetType.getBinAggregator(),
                        averageAggregator.createAggregate());
            }
        }
        // Every dataset, of any kind, starts with chart defaults: a color by type, a one-element
        // path holding its name, zero five-minute and one-hour averages, and no raw points.
        result.getDataset().setColor(getDatasetColor(interfaceDatasetType));
        result.getDataset().setPath(Collections.singletonList(interfaceDatasetType.getName()));
        result.getDataset().setFiveMinuteAverage(0.0f);
        result.getDataset().setOneHourAverage(0.0f);
        result.getDataset().setRawPoints(Collections.emptyList());
        return result;
    }

    /**
     * Only the four bit-rate and peak types get their own colors; every other type, threshold
     * types included, uses the default dataset color.
     */
    private static Color getDatasetColor(final InterfaceStatDatasetType interfaceDatasetType) {
        ValidationUtils.checkNull(interfaceDatasetType);

        final Color datasetColor;
        switch (interfaceDatasetType) {
            case IN_BIT_RATE:
                datasetColor = QosHistoricalChartQueryTask.IN_DS_COLOR;
                break;
            case IN_BIT_RATE_PEAK:
                datasetColor = QosHistoricalChartQueryTask.IN_PEAK_DS_COLOR;
                break;
            case OUT_BIT_RATE:
                datasetColor = QosHistoricalChartQueryTask.OUT_DS_COLOR;
                break;
            case OUT_BIT_RATE_PEAK:
                datasetColor = QosHistoricalChartQueryTask.OUT_PEAK_DS_COLOR;
                break;
            default:
                datasetColor = QosHistoricalChartQueryTask.DEFAULT_DATASET_COLOR;
        }

        return datasetColor;
    }

    /**
     * Claims any record that carries the 64-bit in-octet counter, and adds both directions' rates
     * when the record belongs to this interface. A claimed record that is missing one of the other
     * fields makes readFieldValue throw NoSuchFieldException.
     */
    private boolean processInterfaceDataRecord64(final DataRecord dataRecord) throws InvalidDataException,
            NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);

        final boolean shouldProcess = dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId());
        if (shouldProcess) {
            // interface data record.
            int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
            // Returning true marks the record as handled, so later handlers and start/stop
            // processing skip another interface's counters.
            if (this.interfaceIndex != ifIndex) {
                return true;
            }
            // The record time becomes the point's time, while each counter's own poll time goes to
            // the calculator along with it.
            final long recordTime = dataRecord.getTimeMillis();

            // process input stat:
            final long inBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS)
                    .longValue();
            final long inBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME)
                    .getTime();

            // process output stat:
            final long outBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS)
                    .longValue();
            final long outBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME)
                    .getTime();

            processInAndOutBandwidths(recordTime, inBytesRxd, inBytesPollTime, outBytesRxd, outBytesPollTime);
        }

        return shouldProcess;
    }

    /**
     * The 32-bit counter variant. It is only reached when the 64-bit in-octet field is absent, and
     * it reads the same poll-time fields as the 64-bit path.
     */
    private boolean processInterfaceDataRecord32(final DataRecord dataRecord) throws InvalidDataException,
            NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);

        final boolean shouldProcess = dataRecord.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId());
        if (shouldProcess) {
            // interface data record.
            int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
            // Same rule as the 64-bit path: another interface's record is claimed and then
            // ignored.
            if (this.interfaceIndex != ifIndex) {
                return true;
            }
            final long recordTime = dataRecord.getTimeMillis();

            // process input stat:
            final long inBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS)
                    .longValue();
            final long inBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME)
                    .getTime();

            // process output stat:
            final long outBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS)
                    .longValue();
            final long outBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME)
                    .getTime();

            processInAndOutBandwidths(recordTime, inBytesRxd, inBytesPollTime, outBytesRxd, outBytesPollTime);
        }

        return shouldProcess;
    }

    /**
     * Feeds both calculators first, then stages each direction's rate on its own, so one direction
     * can produce a point while the other produces none for the same record.
     */
    private void processInAndOutBandwidths(final long recordTime, final long inBytesRxd, final long inBytesPollTime,
                                           final long outBytesRxd, final long outBytesPollTime) {
        this.inputBwCalculator.addTimeStat(new BytesMillisecondsStat(inBytesRxd, inBytesPollTime, recordTime));
        this.outputBwCalculator.addTimeStat(new BytesMillisecondsStat(outBytesRxd, outBytesPollTime, recordTime));

        // When the calculator does not report a usable rate, no point is staged for input from
        // this record.
        if (this.inputBwCalculator.useLastValidRate()) {
            final float inBitRate = this.inputBwCalculator.getLastValidRateOrZero();
            // stageData returns a time that is recorded for each input dataset in the start/stop
            // manager, which then builds its poll start/stop points from that time.
            final long lastStatsTime = this.dataBinner.stageData(this.inDatasetDtos, DataValue.make(recordTime, inBitRate));

            for (final QosDataBinnable inDatasetDto : this.inDatasetDtos) {
                this.startStatsManager.addDatasetAndLastStat(inDatasetDto.getDataset(), lastStatsTime);
            }
        }
        // Handled in the same way as input, using the output calculator and dataset list.
        if (this.outputBwCalculator.useLastValidRate()) {
            final float outBitRate = this.outputBwCalculator.getLastValidRateOrZero();
            final long lastStatsTime = this.dataBinner.stageData(this.outDatasetDtos, DataValue.make(recordTime, outBitRate));

            for (final QosDataBinnable outDatasetDto : this.outDatasetDtos) {
                this.startStatsManager.addDatasetAndLastStat(outDatasetDto.getDataset(), lastStatsTime);
            }
        }
    }

    /**
     * Device poll errors are not tied to an interface index, so every such record produces a zero
     * point in this processor.
     */
    private boolean processDevicePollError(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        final boolean shouldProcess = dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId());
        if (shouldProcess) {
            // device poll error record.
            final long recordTime = dataRecord.getTimeMillis();

            // Tagged with DEVICE_POLL_ERROR rather than DATA, so a point written back through
            // writeData is stored as the -1 marker and kept out of averages.
            this.dataBinner.insertZeroPoint(recordTime, DataType.DEVICE_POLL_ERROR);
        }

        return shouldProcess;
    }

    /**
     * Checked after the device error handler, so a record carrying both error fields is treated as
     * a device error.
     */
    private boolean processInterfacePollError(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        final boolean shouldProcess = dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR.getId());
        if (shouldProcess) {
            // interface poll error record.
            final long recordTime = dataRecord.getTimeMillis();
            // Like device errors, this is not filtered by interface index, and the point uses the
            // INTERFACE_POLL_ERROR type.
            this.dataBinner.insertZeroPoint(recordTime, DataType.INTERFACE_POLL_ERROR);
        }

        return shouldProcess;
    }

    /**
     * Returns the type the manager recognized; processDataRecord acts only on POLL_START.
     */
    private DataType processStartStopRecord(final DataRecord dataRecord) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);

        return this.startStatsManager.processDataRecord(dataRecord);
    }

    /**
     * Binner callback for each binned value. Every value becomes a chart point, and only DATA
     * values on datasets that hold an average aggregate also feed that average.
     */
    @Override
    public void writeData(final QosDataBinnable dataset, final long time, final Float value, final DataType dataType) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(dataType);

        addPointToDataset(dataset.getDataset(), time, value, true, dataType);

        if (dataType == DataType.DATA && dataset instanceof QosAggregatorDatasetAggregateDto) {
            // The filter is asked about a one-millisecond span starting at the point's time; with
            // no filter, every DATA value counts toward the average.
            if (this.timeFilter == null || this.timeFilter.accept(time, time + 1)) {
                final Aggregate<Float, Float> aggregate = ((QosAggregatorDatasetAggregateDto) dataset).getAvgAggregate();
                aggregate.addElement(value);
            }
        }
    }

    /**
     * Shared point writer for the binner callback and the start/stop manager. It stores every
     * non-DATA value as the -1.0 marker, so the value argument is ignored for those types.
     */
    private void addPointToDataset(final QosDatasetDto dataset, final long time, final Float value,
                                   final boolean setCurrent, final DataType dataType) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(dataType);

        final Float modifiedValue = dataType == DataType.DATA ? value : -1.0f;
        // Gets the processor's registration map and time filter, so points from every source
        // follow the same filter and bookkeeping.
        QosHistoricalChartQueryTask.addPointToDataset(dataset, this.mapToDatapointsRegistered, time, modifiedValue,
                setCurrent, this.timeFilter);
        // A poll start arriving through this path clears both calculators, just as
        // processDataRecord does, so rates never span a restarted poll.
        if (dataType == DataType.POLL_START) {
            // poll start - clear last data point:
            this.inputBwCalculator.clearCachedStats();
            this.outputBwCalculator.clearCachedStats();
        }
    }
}
