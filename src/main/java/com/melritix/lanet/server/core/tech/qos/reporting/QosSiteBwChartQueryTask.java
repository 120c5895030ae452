/*
 * Builds historical site bandwidth charts for the devices and interfaces named in a node request.
 * getData copies each device's interface map into a DeviceContainer. queryInterfaceStats then
 * creates one InterfaceBwManager per interface, runs a single SNMP store query for all serials
 * over the requested window, and routes each record to every manager of that record's exporter.
 * Each manager turns octet counters into rates and stages them in its binner, which hands binned
 * values back through writeData into the shared, de-duplicating addPointToDataset. After the
 * binners are flushed, each manager becomes one chart DTO with an inbound and an outbound policy,
 * each holding pre, post and drop charts.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.server.core.qos.QosQueryDeviceContainer;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosSiteBwChartRequest;
import com.melritix.lanet.server.core.tech.qos.util.PollStartStopStatsManager;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinnerRequester;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_HC_IN_OCTETS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_HC_OUT_OCTETS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_IN_OCTETS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_IN_OCTETS_POLL_TIME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_OUT_OCTETS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils.getIdString;
import static com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator;
import static com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils.getSettings;

/**
 * Holds per-request state: deviceContainers and mapToDatapointsRegistered are filled during
 * getData and are not cleared anywhere in this class.
 */
public class QosSiteBwChartQueryTask {

    private static final Logger LOGGER = LogManager.getLogger();
    
    private final NodeQosSiteBwChartRequest nodeQosSiteBwChartRequest;
    private final QosSiteBwChartRequest qosSiteBwChartRequest;
    /**
     * Passed together with the schema version manager to SnmpStoreQueryUtil for the single
     * interface-stat query in queryInterfaceStats.
     */
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Inclusive start of the query window, in epoch milliseconds, taken from the request's start
     * Date.
     */
    private final long start;
    /**
     * Exclusive end of the query window, in epoch milliseconds: the request end plus one
     * millisecond.
     */
    private final long end;
    /**
     * Keyed by serial. Each value carries the device's ifIndex-to-name map and, once
     * queryInterfaceStats has run, the manager set for its exporter.
     */
    private final Map<DeviceSerial, DeviceContainer> deviceContainers = new HashMap<>();
    private final QoSHistoricalChartType type;
    /**
     * For each dataset, the times already written to it. addPointToDataset uses this map so a
     * dataset gets at most one point per time, and every manager of this task shares it.
     */
    private final Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered = new HashMap<>();
    /**
     * Cancellation flag read between records and before each exporter's flush; it is stored
     * without a null check.
     */
    private final AtomicBoolean isCancelled;

    /**
     * Rejects null collaborators and a null request, then caches the wrapped request, its chart
     * type and the window bounds in milliseconds.
     */
    public QosSiteBwChartQueryTask(FlowStore snmpStore,
                                   SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                   HistoricalDeviceInfoService historicalDeviceInfoService,
                                   ServerToNodeSettingsService serverToNodeSettingsService,
                                   NodeQosSiteBwChartRequest nodeQosSiteBwChartRequest,
                                   AtomicBoolean isCancelled) {
        checkNull(snmpStore, "snmpStore cannot be null");
        checkNull(snmpStoreSchemaVersionManager, "snmpStoreSchemaVersionManager cannot be null");
        checkNull(historicalDeviceInfoService, "historicalDeviceInfoService cannot be null");
        checkNull(serverToNodeSettingsService, "serverToNodeSettingsService cannot be null");
        checkNull(nodeQosSiteBwChartRequest, "dataRequest cannot be null");
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.nodeQosSiteBwChartRequest = nodeQosSiteBwChartRequest;
        this.qosSiteBwChartRequest = nodeQosSiteBwChartRequest.getRequest();
        this.type = qosSiteBwChartRequest.getChartType();
        this.start = qosSiteBwChartRequest.getStart().getTime();
        // end is exclusive, so include the requested end time
        this.end = qosSiteBwChartRequest.getEnd().getTime() + 1;
        this.isCancelled = isCancelled;
    }

    /**
     * Runs the whole query on the calling thread and returns one chart DTO per interface manager.
     * If the task is cancelled mid-query, the DTOs are still built from whatever reached the
     * datasets before cancellation.
     */
    public List<QosHistoricalChartDto> getData() {
        Map<DeviceSerial, QosQueryDeviceContainer> fromServerDeviceContainerMap = nodeQosSiteBwChartRequest.getDeviceContainerMap();
        for (Entry<DeviceSerial, QosQueryDeviceContainer> fromServerDeviceContainerMapEntry : fromServerDeviceContainerMap.entrySet()) {
            // Each request container is copied into a local DeviceContainer whose interface map is
            // filled with putAll, so later reads here use this task's own map.
            deviceContainers.put(fromServerDeviceContainerMapEntry.getKey(), DeviceContainer.newDeviceContainer(fromServerDeviceContainerMapEntry.getValue()));
        }
        // NOTE: the bandwidth managers of each device container are filled inside the queryInterfaceStats() method.
        queryInterfaceStats();
        // Return the "fully populated" QosHistoricalChartDto's...
        List<QosHistoricalChartDto> dtos = new ArrayList<>();
        // DTO order follows HashMap and HashSet iteration, so the returned list has no defined
        // order.
        for (DeviceContainer container : deviceContainers.values()) {
            DeviceSerial serial = container.serial;
            String deviceName = container.deviceName;
            Set<InterfaceBwManager> bwManagers = container.bwManagers;
            for (InterfaceBwManager interfaceBwManager : bwManagers) {
                QosHistoricalChartDto dto = adaptHistoricalChartDto(serial, deviceName, interfaceBwManager);
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Wraps one interface's inbound and outbound policy DTOs in a chart DTO. That DTO reports the
     * request's original start and end Dates, not the adjusted end field.
     */
    private QosHistoricalChartDto adaptHistoricalChartDto(DeviceSerial serial, String deviceName, InterfaceBwManager interfaceBwManager) {
        String interfaceName = interfaceBwManager.interfaceName;
        QosHistoricalChartDto historicalChartDto = new QosHistoricalChartDto(
                serial,
                deviceName,
                interfaceName,
                qosSiteBwChartRequest.getStart(),
                qosSiteBwChartRequest.getEnd(),
                this.type);
        // Each direction's call reads that direction's dataset through a manager getter, which
        // also writes the dataset's summary values.
        QosHistoricalPolicyDto inPolicyDto = adaptHistoricalPolicyDto(serial, deviceName, interfaceName, InterfaceDirection.INPUT, interfaceBwManager);
        historicalChartDto.setInPolicyDto(inPolicyDto);
        QosHistoricalPolicyDto outPolicyDto = adaptHistoricalPolicyDto(serial, deviceName, interfaceName, InterfaceDirection.OUTPUT, interfaceBwManager);
        historicalChartDto.setOutPolicyDto(outPolicyDto);
        return historicalChartDto;
    }

    /**
     * Builds a policy DTO for one direction with pre, post and drop charts. All three share the
     * same interface bandwidth dataset instance, so a later change to that dataset shows in each
     * chart.
     */
    private QosHistoricalPolicyDto adaptHistoricalPolicyDto(DeviceSerial serial, String deviceName, String interfaceName, InterfaceDirection direction, InterfaceBwManager interfaceBwManager) {
        QosHistoricalPolicyDto policyDto = new QosHistoricalPolicyDto(serial, deviceName, interfaceName);
        // The policy name stays empty because this task reads no policy data.
        String policyName = "";

        // INPUT selects the IN_* chart types and the inbound dataset; any other direction,
        // including OUTPUT, selects the OUT_* ones.
        boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
        QosChartType prePolicyChartType = isIngressData ? QosChartType.IN_PRE_POLICY : QosChartType.OUT_PRE_POLICY;
        QosChartType postPolicyChartType = isIngressData ? QosChartType.IN_POST_POLICY : QosChartType.OUT_POST_POLICY;
        QosChartType dropsPolicyChartType = isIngressData ? QosChartType.IN_DROP_POLICY : QosChartType.OUT_DROP_POLICY;
        // The getter runs every time a policy DTO is built, so the dataset's current, averages and
        // max are recomputed on each call.
        QosDatasetDto interfaceBwDataset = isIngressData ? interfaceBwManager.getInboundBwDataset() : interfaceBwManager.getOutboundBwDataset();

        QosChartDto prePolicyChart = new QosChartDto(serial, deviceName, interfaceName, prePolicyChartType);
        QosChartDto postPolicyChart = new QosChartDto(serial, deviceName, interfaceName, postPolicyChartType);
        QosChartDto dropsPolicyChart = new QosChartDto(serial, deviceName, interfaceName, dropsPolicyChartType);

        prePolicyChart.setInterfaceBw(interfaceBwDataset);
        postPolicyChart.setInterfaceBw(interfaceBwDataset);
        dropsPolicyChart.setInterfaceBw(interfaceBwDataset);

        policyDto.setDirection(direction);
        policyDto.addChartDto(prePolicyChartType, prePolicyChart);
        policyDto.addChartDto(postPolicyChartType, postPolicyChart);
        policyDto.addChartDto(dropsPolicyChartType, dropsPolicyChart);

        policyDto.setPolicyName(policyName);

        return policyDto;
    }

    /**
     * Creates the managers, feeds them every record of one store query, then flushes their
     * binners. Managers are grouped by ExporterId because each record is looked up by its exporter
     * id. Each manager then keeps only the counter records for its own ifIndex.
     */
    private void queryInterfaceStats() {
        Map<ExporterId, Set<InterfaceBwManager>> bandwidthManagers = new HashMap<>();
        for (DeviceContainer e : deviceContainers.values()) {

            // Derived from the serial in the same way the manager computes its own exporterId.
            ExporterId exporterId = ExporterId.fromDeviceSerial(e.serial);
            Set<InterfaceBwManager> set = bandwidthManagers.get(exporterId);
            // A set is created and handed to the container only the first time this exporter id is
            // seen. The container and the map then hold the same set object, so managers added
            // later appear in both.
            if (set == null) {
                set = new HashSet<>();
                bandwidthManagers.put(exporterId, set);
                e.setBwManagers(set);
            }
            for (Entry<Integer, String> ife : e.interfaces.entrySet()) {
                // Threshold settings are looked up for each interface, so each interface's two
                // calculators are built from that interface's own settings.
                InterfaceIndexId interfaceIndexId = new InterfaceIndexId(e.serial, ife.getKey());
                InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings
                        = getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
                InterfaceBwManager manager = new InterfaceBwManager(
                        e.serial, 
                        ife.getKey(),
                        ife.getValue(), 
                        start, 
                        end,
                        invalidIfSpeedThresholdSettings);
                set.add(manager);
            }
        }

        // One query covers every requested serial and the whole [start, end) window. The
        // try-with-resources closes the iterator even when the loop breaks on cancellation.
        List<DeviceSerial> serials = new ArrayList<>(deviceContainers.keySet());
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, serials, start, end)) {
            while(iter.hasNext()) {
                DataRecord dr = iter.next();
                // Cancellation is checked only after a record has been fetched, so one more record
                // is read before the loop stops.
                if (isCancelled.get()) {
                    break;
                }
                try {
                    // Every manager of the exporter sees the record. Records whose exporter has no
                    // managers are ignored.
                    Set<InterfaceBwManager> set = bandwidthManagers.get(dr.getExporterId());
                    if (set != null) {
                        for (InterfaceBwManager bwManager : set) {
                            bwManager.processDataRecord(dr);
                        }
                    }
                } catch (Exception e) {
                    // A failure on one record is logged and the loop moves on, so the remaining
                    // records are still processed. Managers earlier in the set may already have
                    // taken the failing record.
                    LOGGER.error("", e);
                }
            }
        }
        // Flushing pushes any remaining staged data out through writeData. Cancellation is checked
        // before each exporter's set, so a cancel leaves the later sets unflushed.
        Iterator<Set<InterfaceBwManager>> managersIter = bandwidthManagers.values().iterator();
        while (managersIter.hasNext() && !isCancelled.get()) {
            Set<InterfaceBwManager> next = managersIter.next();
            for (InterfaceBwManager bwManager : next) {
                bwManager.flushAndDisposeBinner();
            }
        }
    }

    /**
     * Turns one interface's records into four binned datasets: average and peak rate for each
     * direction. The binner returns binned values through writeData. The start/stop stats manager
     * writes its points through the five-argument addPointToDataset, which resets both rate
     * calculators on a POLL_START point.
     */
    private class InterfaceBwManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

        /**
         * Built with the binner and this::addPointToDataset. addDatasetAndLastStat tells it each
         * dataset's last staging time.
         */
        private final PollStartStopStatsManager startStatsManager;

        private final SnmpStoreDataBinner binner;
        private final DeviceSerial serial;
        private final ExporterId exporterId;
        private final Integer interfaceIfIndex;
        private final String interfaceName;
        /**
         * One calculator per direction, built from the interface's threshold settings. Its last
         * valid rate, or zero, is what gets staged for counters and repeated on poll errors.
         */
        private final LastValidKilobitsPerSecondCalculator inBandwidthCalculator;
        private final LastValidKilobitsPerSecondCalculator outBandwidthCalculator;
        private final QosAggregatorDatasetDto inAverageBitRateDataset;
        private final QosAggregatorDatasetDto outAverageBitRateDataset;
        private final QosAggregatorDatasetDto inPeakBitRateDataset;
        private final QosAggregatorDatasetDto outPeakBitRateDataset;

        /**
         * Shared factory for the six aggregates below. The four datasets use their own
         * aggregators, created in the constructor.
         */
        private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);
        /**
         * Collects every inbound rate that processInterfaceData stages. getInboundBwDataset turns
         * its aggregate into the dataset's current value.
         */
        private final Aggregate<Float, Float> inboundAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> outboundAggregate = aggregator.createAggregate();
        /**
         * Aggregates read by the getters for the five-minute and one-hour values. A null aggregate
         * becomes 0 through ensureValue.
         */
        private final Aggregate<Float, Float> lastFiveMinInAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> lastFiveMinOutAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> lastHourInAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> lastHourOutAggregate = aggregator.createAggregate();

        /**
         * Handed to the average datasets as their raw points by the direction getters.
         */
        private final List<DataValue<?>> inPoints = new ArrayList<>();
        private final List<DataValue<?>> outPoints = new ArrayList<>();

        /**
         * Builds one calculator per direction, each logging under an id made from serial,
         * interface name and direction, then a binner over startTime and endTime, then the four
         * datasets. Each dataset is registered with the stats manager with a null last time until
         * a rate is staged for it.
         */
        public InterfaceBwManager(DeviceSerial serial,
                                  Integer interfaceIfIndex,
                                  String interfaceName,
                                  long startTime,
                                  long endTime,
                                  InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
            this.serial = serial;
            this.exporterId = ExporterId.fromDeviceSerial(serial);
            this.interfaceIfIndex = interfaceIfIndex;
            this.interfaceName = interfaceName;
            String inputIdString = getIdString(serial, interfaceName, InterfaceDirection.INPUT);
            LoggerConfig inLoggerConfig = new LoggerConfig(inputIdString, BANDWIDTH_LOGGER);
            this.inBandwidthCalculator = getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, inLoggerConfig);
            String outputIdString = getIdString(serial, interfaceName, InterfaceDirection.OUTPUT);
            LoggerConfig outLoggerConfig = new LoggerConfig(outputIdString, BANDWIDTH_LOGGER);
            this.outBandwidthCalculator = getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, outLoggerConfig);
            // The binner must exist before the stats manager, which takes it as a constructor
            // argument.
            this.binner = new SnmpStoreDataBinner(this, startTime, endTime);

            this.startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, binner, this::addPointToDataset);

            // Average datasets use an AverageAggregator and peak datasets the max aggregator, so
            // binning the same staged rates yields both views.
            this.inAverageBitRateDataset = createDatasetDto("Inbound Bandwidth", new AverageAggregator<>(Float.class));
            this.inPeakBitRateDataset = createDatasetDto("Inbound Peak Bandwidth", Aggregators.getMaxAggregator());
            this.outAverageBitRateDataset = createDatasetDto("Outbound Bandwidth", new AverageAggregator<>(Float.class));
            this.outPeakBitRateDataset = createDatasetDto("Outbound Peak Bandwidth", Aggregators.getMaxAggregator());

            // A null last time means no rate has been staged for this dataset yet.
            startStatsManager.addDatasetAndLastStat(inAverageBitRateDataset.getDataset(), null);
            startStatsManager.addDatasetAndLastStat(inPeakBitRateDataset.getDataset(), null);
            startStatsManager.addDatasetAndLastStat(outAverageBitRateDataset.getDataset(), null);
            startStatsManager.addDatasetAndLastStat(outPeakBitRateDataset.getDataset(), null);
        }

        /**
         * Wraps a named dataset with its bin aggregator. The name also serves as the single path
         * element, and getColor returns black for every name.
         */
        private QosAggregatorDatasetDto createDatasetDto(String name, Aggregator<Float, Float> aggregator) {
            QosAggregatorDatasetDto dto = new QosAggregatorDatasetDto(name, aggregator);
            dto.getDataset().setColor(getColor(name));
            dto.getDataset().setPath(Collections.singletonList(name));
            return dto;
        }

        /**
         * XOR of serial, exporter id, ifIndex and name, each made null-safe by Objects.hashCode.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(serial) ^ Objects.hashCode(exporterId) ^ Objects.hashCode(interfaceIfIndex) ^ Objects.hashCode(interfaceName);
        }

        /**
         * Handles one record from this manager's exporter. Poll errors repeat the last valid rate,
         * and 32-bit or 64-bit counter records produce new rates. Every record is then passed to
         * the stats manager. A manager with a null ifIndex ignores all records, so even the stats
         * manager never sees them.
         */
        @Override
        public void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            if (interfaceIfIndex == null) {
                return;
            }

            long recordTime = dr.getTimeMillis();
            // A device poll error stages the last valid rate, or 0 if there is none, in both
            // directions at the record time. The binned series therefore gets a point at the error
            // time that carries the previous rate.
            if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                }
                binner.stageData(Arrays.asList(inAverageBitRateDataset, inPeakBitRateDataset), DataValue.make(recordTime, inBandwidthCalculator.getLastValidRateOrZero()));
                binner.stageData(Arrays.asList(outAverageBitRateDataset, outPeakBitRateDataset), DataValue.make(recordTime, outBandwidthCalculator.getLastValidRateOrZero()));
            } else if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR.getId())) {
                String readField = "Interface Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG.getId())) {
                    readField += ": Interface: " + dr.readFieldValue(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG);
                }
                binner.stageData(Arrays.asList(inAverageBitRateDataset, inPeakBitRateDataset), DataValue.make(recordTime, inBandwidthCalculator.getLastValidRateOrZero()));
                binner.stageData(Arrays.asList(outAverageBitRateDataset, outPeakBitRateDataset), DataValue.make(recordTime, outBandwidthCalculator.getLastValidRateOrZero()));
            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())) {
                processInterfaceDataRecord32(recordTime, dr);
            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
                processInterfaceDataRecord64(recordTime, dr);
            }

            // Runs for every record that reaches this point, whichever branch ran, including
            // records that match none of the branches.
            startStatsManager.processDataRecord(dr);
        }

        /**
         * Reads the 32-bit octet counters and their poll times, but only for this ifIndex. Each
         * stat stores the counter, the counter's own poll time and the record time.
         */
        private void processInterfaceDataRecord32(long recordTime, DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            Integer ifindex = dr.readFieldValue(INTERFACE_INDEX).getUnsignedValue();
            if (!interfaceIfIndex.equals(ifindex)) {
                return;
            }

            Long inBytesRxd = dr.readFieldValue(IF_IN_OCTETS).longValue();
            long inBytesPollTime = dr.readFieldValue(IF_IN_OCTETS_POLL_TIME).getTime();
            BytesMillisecondsStat inBandwidthStat = new BytesMillisecondsStat(inBytesRxd, inBytesPollTime, recordTime);

            Long outBytesRxd = dr.readFieldValue(IF_OUT_OCTETS).longValue();
            long outBytesPollTime = dr.readFieldValue(IF_OUT_OCTETS_POLL_TIME).getTime();
            BytesMillisecondsStat outBandwidthStat = new BytesMillisecondsStat(outBytesRxd, outBytesPollTime, recordTime);

            processInterfaceData(recordTime, inBandwidthStat, outBandwidthStat);
        }

        /**
         * Same as the 32-bit path but with the high-capacity octet counters. The poll times still
         * come from the IF_IN and IF_OUT octet poll-time fields.
         */
        private void processInterfaceDataRecord64(long recordTime, DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            Integer ifindex = dr.readFieldValue(INTERFACE_INDEX).getUnsignedValue();
            if (!interfaceIfIndex.equals(ifindex)) {
                return;
            }

            long inBytesRxd = dr.readFieldValue(IF_HC_IN_OCTETS).longValue();
            long inBytesPollTime = dr.readFieldValue(IF_IN_OCTETS_POLL_TIME).getTime();
            BytesMillisecondsStat inBandwidthStat = new BytesMillisecondsStat(inBytesRxd, inBytesPollTime, recordTime);

            long outBytesRxd = dr.readFieldValue(IF_HC_OUT_OCTETS).longValue();
            long outBytesPollTime = dr.readFieldValue(IF_OUT_OCTETS_POLL_TIME).getTime();
            BytesMillisecondsStat outBandwidthStat = new BytesMillisecondsStat(outBytesRxd, outBytesPollTime, recordTime);

            processInterfaceData(recordTime, inBandwidthStat, outBandwidthStat);
        }

        /**
         * Feeds each direction's stat to its calculator. Only when the calculator reports a usable
         * rate is that rate staged in both of that direction's datasets, the staging time passed
         * to the stats manager, and the rate added to the direction's aggregate. The two
         * directions are independent, so one may stage while the other does not.
         */
        private void processInterfaceData(long recordTime, BytesMillisecondsStat inBandwidthStat, BytesMillisecondsStat outBandwidthStat) {
            checkNull(inBandwidthStat);
            checkNull(outBandwidthStat);

            inBandwidthCalculator.addTimeStat(inBandwidthStat);
            if (inBandwidthCalculator.useLastValidRate()) {
                float inBitRate = inBandwidthCalculator.getLastValidRateOrZero();
                // The time returned by stageData becomes the last stat time of both datasets in
                // the stats manager.
                long lastStatsTime = binner.stageData(Arrays.asList(inAverageBitRateDataset, inPeakBitRateDataset), DataValue.make(recordTime, inBitRate));
                startStatsManager.addDatasetAndLastStat(inAverageBitRateDataset.getDataset(), lastStatsTime);
                startStatsManager.addDatasetAndLastStat(inPeakBitRateDataset.getDataset(), lastStatsTime);
                inboundAggregate.addElement(inBitRate);
            }
            outBandwidthCalculator.addTimeStat(outBandwidthStat);
            if (outBandwidthCalculator.useLastValidRate()) {
                float outBitRate = outBandwidthCalculator.getLastValidRateOrZero();
                long lastStatsTime = binner.stageData(Arrays.asList(outAverageBitRateDataset, outPeakBitRateDataset), DataValue.make(recordTime, outBitRate));
                startStatsManager.addDatasetAndLastStat(outAverageBitRateDataset.getDataset(), lastStatsTime);
                startStatsManager.addDatasetAndLastStat(outPeakBitRateDataset.getDataset(), lastStatsTime);
                outboundAggregate.addElement(outBitRate);
            }
        }

        /**
         * Writes the summary values into the inbound average dataset and returns it. Current
         * becomes the aggregate over all staged inbound rates rather than the last point, and max
         * is copied from the peak dataset. Example: with a peak max of 950 and an average-bin max
         * of 600, the returned dataset reports 950. getData calls this only after
         * queryInterfaceStats has flushed, unless the task was cancelled.
         */
        public QosDatasetDto getInboundBwDataset() {
            inAverageBitRateDataset.getDataset().setCurrent(ensureValue(inboundAggregate.getAggregate()));
            inAverageBitRateDataset.getDataset().setFiveMinuteAverage(ensureValue(lastFiveMinInAggregate.getAggregate()));
            inAverageBitRateDataset.getDataset().setOneHourAverage(ensureValue(lastHourInAggregate.getAggregate()));
            inAverageBitRateDataset.getDataset().setRawPoints(inPoints);
            inAverageBitRateDataset.getDataset().setMax(inPeakBitRateDataset.getDataset().getMax());

            return inAverageBitRateDataset.getDataset();
        }

        /**
         * Outbound counterpart of getInboundBwDataset with the same steps, reading the outbound
         * aggregates and the outbound peak dataset.
         */
        public QosDatasetDto getOutboundBwDataset() {
            outAverageBitRateDataset.getDataset().setCurrent(ensureValue(outboundAggregate.getAggregate()));
            outAverageBitRateDataset.getDataset().setFiveMinuteAverage(ensureValue(lastFiveMinOutAggregate.getAggregate()));
            outAverageBitRateDataset.getDataset().setOneHourAverage(ensureValue(lastHourOutAggregate.getAggregate()));
            outAverageBitRateDataset.getDataset().setMax(outPeakBitRateDataset.getDataset().getMax());
            outAverageBitRateDataset.getDataset().setRawPoints(outPoints);

            return outAverageBitRateDataset.getDataset();
        }

        /**
         * Binner callback for each binned value. It always updates current and max, so the last
         * written bin sets current until the direction getter overrides it.
         */
        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        /**
         * Flushes and disposes of this interface's binner; queryInterfaceStats calls it after the
         * record loop.
         */
        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * Shared write path for the binner and the stats manager. A POLL_START point clears both
         * calculators' cached stats, so the next rate is derived only from stats added after that
         * point.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            checkNull(dataset);
            checkNull(dataType);

            QosSiteBwChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent);
            if (dataType == DataType.POLL_START) {
                inBandwidthCalculator.clearCachedStats();
                outBandwidthCalculator.clearCachedStats();
            }
        }
    }

    /**
     * Adds one point to a dataset unless the dataset already has a point at this time. The first
     * value written for a given time wins, and later ones are dropped without notice.
     */
    private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent) {
        // Times at or below 1000 ms throw: for example, 0 and 1000 are rejected and 1001 is
        // accepted.
        if (time <= 1000) {
            throw new IllegalArgumentException(time + ", too close to zero! " + new Date(time));
        }
        // only one point per dataset and time is added
        Set<Long> registeredTimeEntries = mapToDatapointsRegistered.get(dataset);
        // No entry means this is the dataset's first point, so a new time set is registered for
        // it.
        if (registeredTimeEntries != null) {
            if (registeredTimeEntries.contains(time))  {
                return;
            }
        } else {
            registeredTimeEntries = new HashSet<>();
            mapToDatapointsRegistered.put(dataset, registeredTimeEntries);
        }
        registeredTimeEntries.add(time);
        // A null value is stored as 0, so the time still gets a point and is marked as used.
        if (value == null) {
            value = 0f;
        }
        // The x value is the epoch-millisecond time as a Double.
        DataPointDto<Double, Float> dataPoint = new DataPointDto<>( new Double(time), value );

        dataset.addDataPoint(dataPoint);

        // With setCurrent, current follows the latest write and max the largest value. Example:
        // with max 50, a value of 80 raises max to 80, and a later 30 leaves it at 80.
        if (setCurrent) {
            dataset.setCurrent(value);
            if (dataset.getMax() == null || dataset.getMax().floatValue() < value) {
                dataset.setMax(value);
            }
        }
    }

    /**
     * Turns a null aggregate into 0 for the dataset's float setters.
     */
    private static float ensureValue(Float value) {
        return value != null ? value : 0;
    }

    /**
     * Returns black for every dataset name; the argument is not read.
     */
    private static Color getColor(String datasetName) {
        return Color.BLACK;
    }

    /**
     * Implemented by InterfaceBwManager; queryInterfaceStats calls it for each record of the
     * manager's exporter.
     */
    private interface SnmpStoreDataRecordProcessor {

        void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException;
    }

    /**
     * Per-device data copied from the request: serial, name and the ifIndex-to-interface-name map,
     * plus the manager set assigned by queryInterfaceStats.
     */
    private static class DeviceContainer {

        private final DeviceSerial serial;
        private final String deviceName;
        private final Map<Integer, String> interfaces = new HashMap<>();
        /**
         * Not final: it stays null until queryInterfaceStats assigns the exporter's set.
         */
        private Set<InterfaceBwManager> bwManagers;

        public DeviceContainer(DeviceSerial serial, String deviceName) {
            this.serial = serial;
            this.deviceName = deviceName;
        }

        /**
         * Copies the request container's serial, name and interface entries into a new container;
         * bwManagers is left unset.
         */
        public static DeviceContainer newDeviceContainer(QosQueryDeviceContainer qosQueryDeviceContainer) {
            DeviceContainer deviceContainer = new DeviceContainer(
                    qosQueryDeviceContainer.getSerial(), qosQueryDeviceContainer.getDeviceName());
            deviceContainer.interfaces.putAll(qosQueryDeviceContainer.getInterfaces());
            return deviceContainer;
        }

        public void setBwManagers(Set<InterfaceBwManager> bwManagers) {
            this.bwManagers = bwManagers;
        }

    }

}
