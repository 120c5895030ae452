/*
 * Turns one interface's SNMP counter records into bandwidth chart datasets, four per direction:
 * average, peak, 95th and 99th percentile. Each record goes in through processDataRecord. Records
 * for the matching interface index feed octet counts and poll times to a per-direction calculator.
 * When a calculator reports a usable rate, the rate is staged in the binner, which later calls
 * back writeData for each dataset. writeData and the poll start/stop manager both add points
 * through addPointToDataset, and the dataset getters finish and return the datasets from what has
 * reached them.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.aggregate.PercentileAggregator;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetAggregateDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.InvalidRateDroppingKbpsCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.qos.util.PollStartStopStatsManager;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinnerRequester;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves as both the record processor fed by the caller and the requester the binner writes back
 * into, so one instance owns the binner, both rate calculators and all eight datasets for a single
 * interface.
 */
public class InterfaceBandwidthManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

    /**
     * Built with the binner and addPointToDataset, and told about every dataset, so poll
     * start/stop records in the stream can add their own points to the same datasets.
     */
    private final PollStartStopStatsManager startStatsManager;

    /**
     * Created with this object as its requester, so staged values come back through writeData.
     */
    private final SnmpStoreDataBinner dataBinner;
    /**
     * Only counter records whose interface index equals this value are turned into rates; the
     * others are ignored.
     */
    private final int interfaceIfIndex;
    private final QosAggregatorDatasetAggregateDto inBitRateDataset;
    private final QosAggregatorDatasetAggregateDto outBitRateDataset;
    private final QosAggregatorDatasetAggregateDto inPeakBitRateDataset;
    private final QosAggregatorDatasetAggregateDto outPeakBitRateDataset;
    private final QosAggregatorDatasetAggregateDto inBitRatePercentileDataset95;
    private final QosAggregatorDatasetAggregateDto inBitRatePercentileDataset99;
    private final QosAggregatorDatasetAggregateDto outBitRatePercentileDataset95;
    private final QosAggregatorDatasetAggregateDto outBitRatePercentileDataset99;
    /**
     * One calculator per direction, since inbound and outbound counters are read and reset
     * separately.
     */
    private final LastValidKilobitsPerSecondCalculator inBandwidthCalculator;
    private final LastValidKilobitsPerSecondCalculator outBandwidthCalculator;
    /**
     * Keyed by dataset with a set of times, kept across all calls and passed to
     * QosHistoricalChartQueryTask.addPointToDataset for every point written.
     */
    private final Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered = new HashMap<>();
    /**
     * May be null; writeData then adds every DATA value to the average aggregates.
     */
    private final TimeFilter timeFilter;

    /**
     * The four inbound datasets staged together, so one inbound rate reaches the average, peak and
     * both percentile datasets at the same time.
     */
    private final ImmutableList<QosDataBinnable> inDatasetDtos;
    private final ImmutableList<QosDataBinnable> outDatasetDtos;
    /**
     * All eight datasets, used only to register each of them with the start/stop manager.
     */
    private final ImmutableList<QosDataBinnable> allDatasetDtos;

    /**
     * Builds a manager whose dataset names are fixed labels; the log id is the device serial,
     * interface name and direction display name joined by " | ".
     */
    public InterfaceBandwidthManager(DeviceSerial deviceSerial, int interfaceIfIndex, String interfaceName,
                                     long startTime, long endTime, TimeFilter timeFilter,
                                     InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(invalidIfSpeedThresholdSettings);

        dataBinner = new SnmpStoreDataBinner(this, startTime, endTime);
        this.timeFilter = timeFilter;
        startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, dataBinner, this::addPointToDataset);
        this.interfaceIfIndex = interfaceIfIndex;

        String inputIdString = deviceSerial.getSerialString() + " | " + interfaceName + " | " + InterfaceDirection.INPUT.getDisplayName();
        LoggerConfig inLoggerConfig = new LoggerConfig(inputIdString, BANDWIDTH_LOGGER);
        String outputIdString = deviceSerial.getSerialString() + " | " + interfaceName + " | " + InterfaceDirection.OUTPUT.getDisplayName();
        LoggerConfig outLoggerConfig = new LoggerConfig(outputIdString, BANDWIDTH_LOGGER);
        // With a valid threshold each direction gets its own InvalidRateDroppingKbpsCalculator,
        // created twice rather than shared, so inbound and outbound never hold the same instance.
        if (invalidIfSpeedThresholdSettings.isValidThreshold()) {
            InvalidRateDroppingKbpsCalculator invalidRateDroppingKbpsCalculator = new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
            this.inBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(invalidRateDroppingKbpsCalculator, inLoggerConfig);
            invalidRateDroppingKbpsCalculator = new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
            this.outBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(invalidRateDroppingKbpsCalculator, outLoggerConfig);
        } else {
            this.inBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(inLoggerConfig);
            this.outBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(outLoggerConfig);
        }

        // The shared AverageAggregator only acts as a factory: createDatasetDto calls
        // createAggregate on it, so each dataset gets its own running average.
        AverageAggregator<Float> avgAggregator = new AverageAggregator<>(Float.class);
        this.inBitRateDataset = createDatasetDto("Inbound Bandwidth", avgAggregator, avgAggregator);
        this.outBitRateDataset = createDatasetDto("Outbound Bandwidth", avgAggregator, avgAggregator);
        // The first aggregator decides how a dataset combines values, max for peak and percentile
        // for the percentile datasets; the second always averages and backs the dataset's current
        // value.
        this.inPeakBitRateDataset = createDatasetDto("Inbound Peak Bandwidth", Aggregators.getMaxAggregator(), avgAggregator);
        this.outPeakBitRateDataset = createDatasetDto("Outbound Peak Bandwidth", Aggregators.getMaxAggregator(), avgAggregator);
        this.inBitRatePercentileDataset95 = createDatasetDto("Inbound Bandwidth 95", (Aggregator) new PercentileAggregator(95.0), avgAggregator);
        this.inBitRatePercentileDataset99 = createDatasetDto("Inbound Bandwidth 99", (Aggregator) new PercentileAggregator(99.0), avgAggregator);
        this.outBitRatePercentileDataset95 = createDatasetDto("Outbound Bandwidth 95", (Aggregator) new PercentileAggregator(95.0), avgAggregator);
        this.outBitRatePercentileDataset99 = createDatasetDto("Outbound Bandwidth 99", (Aggregator) new PercentileAggregator(99.0), avgAggregator);
        inDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{inBitRateDataset, inPeakBitRateDataset, inBitRatePercentileDataset95, inBitRatePercentileDataset99});
        outDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{outBitRateDataset, outPeakBitRateDataset, outBitRatePercentileDataset95, outBitRatePercentileDataset99});
        allDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{inBitRateDataset, inPeakBitRateDataset, inBitRatePercentileDataset95, inBitRatePercentileDataset99,
                outBitRateDataset, outPeakBitRateDataset, outBitRatePercentileDataset95, outBitRatePercentileDataset99});

        // Registers every dataset with a null last-stat time; calculateRates later replaces it for
        // the average and peak datasets once a rate is staged.
        for (QosDataBinnable datasetDto : allDatasetDtos) {
            startStatsManager.addDatasetAndLastStat(datasetDto.getDataset(), null);
        }
    }

    /**
     * Builds a manager for the historical chart path, with manual bin duration and truncation
     * passed to the binner and log ids built by InvalidIfSpeedThresholdUtils. The chart type can
     * rename the average and peak datasets.
     */
    public InterfaceBandwidthManager(DeviceSerial deviceSerial, String deviceName, String interfaceName, int interfaceIfIndex, QoSHistoricalChartType chartType,
                                     long startTime, long endTime, ManualBinDuration manualBinDuration, Integer truncateField,
                                     TimeFilter timeFilter, InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(invalidIfSpeedThresholdSettings);

        this.timeFilter = timeFilter;
        dataBinner = new SnmpStoreDataBinner(this, startTime, endTime, manualBinDuration, truncateField);
        startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, dataBinner, this::addPointToDataset);
        this.interfaceIfIndex = interfaceIfIndex;

        String inputIdString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, InterfaceDirection.INPUT);
        LoggerConfig inLoggerConfig = new LoggerConfig(inputIdString, BANDWIDTH_LOGGER);
        String outputIdString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
        LoggerConfig outLoggerConfig = new LoggerConfig(outputIdString, BANDWIDTH_LOGGER);
        if (invalidIfSpeedThresholdSettings.isValidThreshold()) {
            InvalidRateDroppingKbpsCalculator invalidRateDroppingKbpsCalculator = new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
            this.inBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(invalidRateDroppingKbpsCalculator, inLoggerConfig);
            invalidRateDroppingKbpsCalculator = new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
            this.outBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(invalidRateDroppingKbpsCalculator, outLoggerConfig);
        } else {
            this.inBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(inLoggerConfig);
            this.outBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(outLoggerConfig);
        }

        // For DEVICE_BW_COMPARISON these four names become interface, device and direction; for
        // any other chart type they keep the given label.
        String inBoundDatasetName = createDatasetName(chartType, "Inbound Bandwidth", deviceName, interfaceName,
                InterfaceDirection.INPUT);

        String outBoundDatasetName = createDatasetName(chartType, "Outbound Bandwidth", deviceName, interfaceName,
                InterfaceDirection.OUTPUT);

        String inBoundPeakDatasetName = createDatasetName(chartType, "Inbound Peak Bandwidth", deviceName, interfaceName,
                InterfaceDirection.INPUT);

        String outBoundPeakDatasetName = createDatasetName(chartType, "Outbound Peak Bandwidth", deviceName, interfaceName,
                InterfaceDirection.OUTPUT);

        AverageAggregator<Float> avgAggregator = new AverageAggregator<>(Float.class);
        this.inBitRateDataset = createDatasetDto(inBoundDatasetName, avgAggregator, avgAggregator);
        this.outBitRateDataset = createDatasetDto(outBoundDatasetName, avgAggregator, avgAggregator);
        this.inPeakBitRateDataset = createDatasetDto(inBoundPeakDatasetName, Aggregators.getMaxAggregator(), avgAggregator);
        this.outPeakBitRateDataset = createDatasetDto(outBoundPeakDatasetName, Aggregators.getMaxAggregator(), avgAggregator);
        // The percentile datasets always keep fixed labels, whatever the chart type.
        this.inBitRatePercentileDataset95 = createDatasetDto("Inbound Bandwidth 95", (Aggregator) new PercentileAggregator(95.0), avgAggregator);
        this.inBitRatePercentileDataset99 = createDatasetDto("Inbound Bandwidth 99", (Aggregator) new PercentileAggregator(99.0), avgAggregator);
        this.outBitRatePercentileDataset95 = createDatasetDto("Outbound Bandwidth 95", (Aggregator) new PercentileAggregator(95.0), avgAggregator);
        this.outBitRatePercentileDataset99 = createDatasetDto("Outbound Bandwidth 99", (Aggregator) new PercentileAggregator(99.0), avgAggregator);
        inDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{inBitRateDataset, inPeakBitRateDataset, inBitRatePercentileDataset95, inBitRatePercentileDataset99});
        outDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{outBitRateDataset, outPeakBitRateDataset, outBitRatePercentileDataset95, outBitRatePercentileDataset99});
        allDatasetDtos = CollectionUtils.toImmutableList(new QosDataBinnable[]{inBitRateDataset, inPeakBitRateDataset, inBitRatePercentileDataset95,
                inBitRatePercentileDataset99, outBitRateDataset, outPeakBitRateDataset, outBitRatePercentileDataset95, outBitRatePercentileDataset99});
        for (QosDataBinnable datasetDto : allDatasetDtos) {
            startStatsManager.addDatasetAndLastStat(datasetDto.getDataset(), null);
        }
    }

    /**
     * Target of both the start/stop manager callback and writeData. It passes the point, the
     * shared time map and the time filter to QosHistoricalChartQueryTask.addPointToDataset.
     */
    private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(dataType);
        QosHistoricalChartQueryTask.addPointToDataset(dataset, mapToDatapointsRegistered, time, value, setCurrent, timeFilter);
        // A POLL_START point clears the cached stats of both calculators, whichever dataset the
        // point was written to.
        if (dataType == DataType.POLL_START) {
            inBandwidthCalculator.clearCachedStats();
            outBandwidthCalculator.clearCachedStats();
        }
    }

    /**
     * Example: for DEVICE_BW_COMPARISON with interface "eth0", device "core1" and a direction
     * whose display name is D, the format gives "eth0 ( core1/D)". Any other chart type returns
     * the name unchanged.
     */
    private String createDatasetName(QoSHistoricalChartType chartType, String name, String deviceName, String interfaceName,
                                     InterfaceDirection direction) {
        ValidationUtils.checkAllNull(chartType, name, deviceName, interfaceName, direction);
        if (QoSHistoricalChartType.DEVICE_BW_COMPARISON.equals(chartType)) {
            name = String.format("%s ( %s/%s)", interfaceName, deviceName, direction.getDisplayName());
        }
        return name;
    }

    /**
     * Checks the branches in a fixed order, so a record is handled by only the first matching
     * kind. An interface poll error wins over a device poll error, and a record with 32-bit
     * IF_IN_OCTETS takes the 32-bit path even if it also has 64-bit counters.
     */
    @Override
    public void processDataRecord(DataRecord dataRecord) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);
        long recordTime = dataRecord.getTimeMillis();

        // Error records put a zero point into the binner at the record time and compute no rate.
        // This branch reads no interface index.
        if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR.getId())) {
            dataBinner.insertZeroPoint(recordTime, DataType.INTERFACE_POLL_ERROR);
        } else if (dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
            dataBinner.insertZeroPoint(recordTime, DataType.DEVICE_POLL_ERROR);
        } else if (dataRecord.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())) {
            processInterfaceDataRecord32(recordTime, dataRecord);
        } else if (dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
            processInterfaceDataRecord64(recordTime, dataRecord);
        }

        // Runs for every record, after and whatever the branch above, so the start/stop manager
        // sees the same stream.
        startStatsManager.processDataRecord(dataRecord);
    }

    /**
     * Reads the 32-bit octet counters and their poll times for this interface and hands them to
     * calculateRates with the record time.
     */
    private void processInterfaceDataRecord32(long recordTime, DataRecord dataRecord) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);
        int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

        if (interfaceIfIndex != ifIndex) {
            return; // record for another interface
        }

        long inBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS).longValue();
        long inBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
        long outBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS).longValue();
        long outBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
        calculateRates(inBytesRxd, inBytesPollTime, outBytesRxd, outBytesPollTime, recordTime);
    }

    /**
     * Same as the 32-bit path except that it reads the high-capacity octet counters. The poll-time
     * elements are the same ones used by the 32-bit path.
     */
    private void processInterfaceDataRecord64(long recordTime, DataRecord dataRecord) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dataRecord);
        int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

        if (interfaceIfIndex != ifIndex) {
            return; // record for another interface
        }

        long inBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS).longValue();
        long inBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
        long outBytesRxd = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS).longValue();
        long outBytesPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
        calculateRates(inBytesRxd, inBytesPollTime, outBytesRxd, outBytesPollTime, recordTime);
    }

    /**
     * Inbound and outbound are handled one after the other and independently. A direction's rate
     * is staged only when its calculator's useLastValidRate() returns true after the new stat is
     * added. Otherwise nothing is staged for that direction and its last-stat times stay as they
     * were.
     */
    private void calculateRates(long inBytesRxd, long inBytesPollTime, long outBytesRxd, long outBytesPollTime, long recordTime) {
        inBandwidthCalculator.addTimeStat(new BytesMillisecondsStat(inBytesRxd, inBytesPollTime, recordTime));
        if (inBandwidthCalculator.useLastValidRate()) {
            float inBitRate = inBandwidthCalculator.getLastValidRateOrZero();
            // Stages one value for all four inbound datasets at the record time. The returned time
            // is passed on as the last-stat time, but only for the average and peak datasets.
            long lastStatsTime = dataBinner.stageData(inDatasetDtos, DataValue.make(recordTime, inBitRate));
            startStatsManager.addDatasetAndLastStat(inBitRateDataset.getDataset(), lastStatsTime);
            startStatsManager.addDatasetAndLastStat(inPeakBitRateDataset.getDataset(), lastStatsTime);
        }
        outBandwidthCalculator.addTimeStat(new BytesMillisecondsStat(outBytesRxd, outBytesPollTime, recordTime));
        if (outBandwidthCalculator.useLastValidRate()) {
            float outBitRate = outBandwidthCalculator.getLastValidRateOrZero();
            long lastStatsTime = dataBinner.stageData(outDatasetDtos, DataValue.make(recordTime, outBitRate));
            startStatsManager.addDatasetAndLastStat(outBitRateDataset.getDataset(), lastStatsTime);
            startStatsManager.addDatasetAndLastStat(outPeakBitRateDataset.getDataset(), lastStatsTime);
        }
    }

    /**
     * Finishes the inbound average dataset in place and returns that same object, so repeated
     * calls return one instance. The current value is the running average, or 0 when the aggregate
     * yields null. The max is copied from the peak dataset as it stands at the time of the call.
     */
    public QosDatasetDto getInboundBwDataset() {
        setCurrent(inBitRateDataset.getDataset(), inBitRateDataset.getAvgAggregate());
        inBitRateDataset.getDataset().setMax(inPeakBitRateDataset.getDataset().getMax());
        // The five-minute and one-hour averages are set to zero and the raw points to an empty
        // list on every call.
        inBitRateDataset.getDataset().setFiveMinuteAverage(0f);
        inBitRateDataset.getDataset().setOneHourAverage(0f);
        inBitRateDataset.getDataset().setRawPoints(Collections.emptyList());
        inBitRateDataset.getDataset().setColor(QosHistoricalChartQueryTask.IN_DS_COLOR);
        return inBitRateDataset.getDataset();
    }

    /**
     * Mirror of getInboundBwDataset for the outbound direction, taking its max from the outbound
     * peak dataset and using the outbound color.
     */
    public QosDatasetDto getOutboundBwDataset() {
        setCurrent(outBitRateDataset.getDataset(), outBitRateDataset.getAvgAggregate());
        outBitRateDataset.getDataset().setMax(outPeakBitRateDataset.getDataset().getMax());
        outBitRateDataset.getDataset().setFiveMinuteAverage(0f);
        outBitRateDataset.getDataset().setOneHourAverage(0f);
        outBitRateDataset.getDataset().setRawPoints(Collections.emptyList());
        outBitRateDataset.getDataset().setColor(QosHistoricalChartQueryTask.OUT_DS_COLOR);
        return outBitRateDataset.getDataset();
    }

    /**
     * Unlike the average getters, passes the aggregate value straight to setCurrent without the
     * null-to-zero step.
     */
    public QosDatasetDto getInboundPeakBandwidthDataset() {
        inPeakBitRateDataset.getDataset().setCurrent(inPeakBitRateDataset.getAvgAggregate().getAggregate());
        inPeakBitRateDataset.getDataset().setColor(QosHistoricalChartQueryTask.IN_PEAK_DS_COLOR);
        return inPeakBitRateDataset.getDataset();
    }

    public QosDatasetDto getOutboundPeakBandwidthDataset() {
        outPeakBitRateDataset.getDataset().setCurrent(outPeakBitRateDataset.getAvgAggregate().getAggregate());
        outPeakBitRateDataset.getDataset().setColor(QosHistoricalChartQueryTask.OUT_PEAK_DS_COLOR);
        return outPeakBitRateDataset.getDataset();
    }

    /**
     * Percentile getters set only the current value. They keep the default color set in
     * createDatasetDto.
     */
    public QosDatasetDto getInBitRatePercentileDataset95() {
        inBitRatePercentileDataset95.getDataset().setCurrent(inBitRatePercentileDataset95.getAvgAggregate().getAggregate());
        return inBitRatePercentileDataset95.getDataset();
    }

    public QosDatasetDto getInBitRatePercentileDataset99() {
        inBitRatePercentileDataset99.getDataset().setCurrent(inBitRatePercentileDataset99.getAvgAggregate().getAggregate());
        return inBitRatePercentileDataset99.getDataset();
    }

    public QosDatasetDto getOutBitRatePercentileDataset95() {
        outBitRatePercentileDataset95.getDataset().setCurrent(outBitRatePercentileDataset95.getAvgAggregate().getAggregate());
        return outBitRatePercentileDataset95.getDataset();
    }

    public QosDatasetDto getOutBitRatePercentileDataset99() {
        outBitRatePercentileDataset99.getDataset().setCurrent(outBitRatePercentileDataset99.getAvgAggregate().getAggregate());
        return outBitRatePercentileDataset99.getDataset();
    }

    @Override
    public void writeData(QosDataBinnable dataset, long time, Float value, DataType dataType) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(dataType);
        addPointToDataset(dataset.getDataset(), time, value, true, dataType);
        // Only DATA values on aggregate-backed datasets go into the running average that later
        // becomes the dataset's current value. Error and poll-start points are plotted but never
        // averaged.
        if (dataType == DataType.DATA) {
            if (dataset instanceof QosAggregatorDatasetAggregateDto) {
                // The filter is checked on the one-millisecond span from time to time + 1. A
                // rejected value is still written as a point above but is left out of the average.
                if (timeFilter != null && !timeFilter.accept(time, time + 1)) { // only apply on 1 ms pass through
                    return;
                }
                Aggregate<Float, Float> aggregate = ((QosAggregatorDatasetAggregateDto) dataset).getAvgAggregate();
                aggregate.addElement(value);
            }
        }
    }

    /**
     * Writes out whatever the binner still holds through writeData and then disposes of it. The
     * getters see those points only after this call.
     */
    public void flushAndDisposeBinner() {
        dataBinner.flushAndDispose();
    }

    /**
     * Rejects an empty name. The name becomes both the label and the single entry of the dataset's
     * path, and the default color stays unless a getter overrides it.
     */
    private static QosAggregatorDatasetAggregateDto createDatasetDto(String name, Aggregator<Float, Float> aggregator,
                                                                     AverageAggregator<Float> averageAggregator) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(aggregator);
        ValidationUtils.checkNull(averageAggregator);
        QosAggregatorDatasetAggregateDto dto = new QosAggregatorDatasetAggregateDto(name, aggregator, averageAggregator.createAggregate());
        dto.getDataset().setColor(QosHistoricalChartQueryTask.DEFAULT_DATASET_COLOR);
        dto.getDataset().setPath(Arrays.asList(name));
        return dto;
    }

    /**
     * Sets the dataset's current value from the aggregate, with null read as zero.
     */
    private static void setCurrent(QosDatasetDto bitRateDataset, Aggregate<Float, Float> aggregate) {
        bitRateDataset.setCurrent(ensureValue(aggregate.getAggregate()));
    }

    /**
     * A null value becomes 0.0f, so a dataset that never received a value reports zero.
     */
    private static float ensureValue(Float value) {
        return value != null ? value : 0.0f;
    }
}
