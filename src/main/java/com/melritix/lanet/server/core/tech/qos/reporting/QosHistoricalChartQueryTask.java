/*
 * Builds historical QoS chart data for one interface and direction of one device over a time
 * window by scanning SNMP records held in a FlowStore. Each constructor turns a request into a set
 * of query flags: the chart request uses its chart type, and the policy request enables only the
 * policy query. getData then runs each enabled query in a fixed order. Each query streams records
 * through inner managers that turn counter samples into rates, stage them in an
 * SnmpStoreDataBinner and write binned points through the shared addPointToDataset. The first
 * query that builds interface bandwidth datasets caches them for later charts, and a shared
 * AtomicBoolean can end any scan early.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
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
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.server.core.qos.QosJobUtil;
import com.melritix.lanet.server.core.qos.QosObjectsType;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.basic.LastValidPacketRateCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.util.PollStartStopStatsManager;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinnerRequester;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance serves one request and holds per-request state that getData changes: deviceName,
 * the cached bandwidth pair, dataRecordCount and the map of registered points. Nothing in the
 * class synchronizes that state. The inner manager classes are non-static so they can read the
 * outer deviceSerial, interfaceName, start, end, timeFilter and stores directly.
 */
public class QosHistoricalChartQueryTask {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled WARN logger used by InterfaceErrorsManager when an interface record has no
     * INTERFACE_INDEX field, so a stream of such records does not log one warning per record.
     */
    private final static MsgLogger NO_INTERFACE_FOUND = Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "No interface field was found for interface errors", 1000);

    final static String INBOUND_BANDWIDTH_DATASET_NAME = "Inbound Bandwidth";
    final static String OUTBOUND_BANDWIDTH_DATASET_NAME = "Outbound Bandwidth";
    final static String INBOUND_PEAK_BANDWIDTH_DATASET_NAME = "Inbound Peak Bandwidth";
    final static String OUTBOUND_PEAK_BANDWIDTH_DATASET_NAME = "Outbound Peak Bandwidth";

    final static String INBOUND_BANDWIDTH_95TH_PERCENTILE_DATASET_NAME = "Inbound Bandwidth 95";
    final static String OUTBOUND_BANDWIDTH_95TH_PERCENTILE_DATASET_NAME = "Outbound Bandwidth 95";

    final static String INBOUND_BANDWIDTH_99TH_PERCENTILE_DATASET_NAME = "Inbound Bandwidth 99";
    final static String OUTBOUND_BANDWIDTH_99TH_PERCENTILE_DATASET_NAME = "Outbound Bandwidth 99";

    final static String INBOUND_UTILIZATION_DATASET_NAME = "Inbound Utilization";
    final static String OUTBOUND_UTILIZATION_DATASET_NAME = "Outbound Utilization";
    final static String INBOUND_PEAK_UTILIZATION_DATASET_NAME = "Inbound Peak Utilization";
    final static String OUTBOUND_PEAK_UTILIZATION_DATASET_NAME = "Outbound Peak Utilization";

    public final static Color IN_DS_COLOR = new Color(0xff, 0x63, 0x00);
    public final static Color IN_PEAK_DS_COLOR = new Color(0xfa, 0x95, 0x0a);
    public final static Color OUT_DS_COLOR = new Color(0x2F, 0x55, 0x97);
    public final static Color OUT_PEAK_DS_COLOR = new Color(0x8f, 0xaa, 0xdc);
    public final static Color DEFAULT_DATASET_COLOR = Color.BLACK;

    /**
     * Every query in this class reads from this store, through SnmpStoreQueryUtil,
     * QosOptionsManager or SnmpStoreCalcUtils, whatever the field's name suggests about its type.
     */
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final CapacityService capacityService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    private final DeviceSerial deviceSerial;
    /**
     * Both constructors set start and end in epoch milliseconds. The same pair is passed to every
     * store query and to every binner, so all charts from one getData call cover the same window.
     */
    private final long start;
    private final long end;
    private final ManualBinDuration manualBinDuration;

    /**
     * For each dataset, the set of times already written to it. Every manager writes through the
     * outer addPointToDataset, so this one map keeps a dataset to one point per timestamp across
     * binned writes, poll-start points and policy-removed zero points. It is never cleared, and
     * entries pile up for the life of the instance.
     */
    private final Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered = new HashMap<>();

    private final QosObjectPair objectPair;
    /**
     * Shared with the caller, which may set it at any time. Each scan loop checks it once per
     * record and stops reading, but the query still flushes its binners and builds charts from
     * whatever was read before the stop.
     */
    private final AtomicBoolean isCancelled;
    /**
     * Set only by the policy-request constructor. When non-null, getRootPolicyId looks for the
     * named target policy instead of the default choice, and isHistoricalPolicyJobQuery reports
     * true.
     */
    private final QosHistoricalPolicyJobData historicalPolicyJobQueryData;
    /**
     * Query switches set by the constructors and read once each by getData. queryMatchStats is
     * also read by QosPolicyStatsManager.getSortedDatasets, which narrows the class datasets to
     * the selected object when it is true.
     */
    private boolean queryInterfaceBandwidth;
    private boolean queryInterfaceStats;
    private boolean queryInterfaceErrors;
    private boolean queryNbarStats;
    private boolean queryPolicyStats;
    private boolean queryMatchStats;
    /**
     * Cached interface bandwidth datasets for the two directions. The first query that yields a
     * pair fills them through setBandwidthDatasets, and later queries attach them to their charts
     * as the interface bandwidth line.
     */
    private QosDatasetDto inboundBwDataset;
    private QosDatasetDto outboundBwDataset;
    private final QoSHistoricalChartType qosHistoricalChartType;
    private final InterfaceDirection direction;
    private String deviceName = "Not Set";
    private final String interfaceName;
    private QosReportType reportType;
    /**
     * Incremented once for each record pulled from a store iterator in the interface, NBAR and
     * policy scans. The record at which cancellation is noticed is also counted.
     */
    private long dataRecordCount = 0;
    /**
     * May be null; the policy-request constructor always leaves it null. Every check in this class
     * treats null as accepting every time, so with no filter all rates feed the averages, the
     * current value and the max.
     */
    private final TimeFilter timeFilter;

    public QosHistoricalChartQueryTask(
        QosHistoricalChartRequest dataRequest,
        AtomicBoolean isCancelled,
        FlowStore snmpStore,
        HistoricalDeviceInfoService historicalDeviceInfoService,
        SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
        CapacityService capacityService,
        ServerToNodeSettingsService serverToNodeSettingsService
    ) {
        // Only the request object and the services are checked here. A null chart type in the
        // request fails later at the switch with a NullPointerException, and a null start or end
        // date fails at getTime.
        ValidationUtils.checkNull(dataRequest);
        ValidationUtils.checkNull(isCancelled);
        ValidationUtils.checkNull(snmpStore, "snmp store is null");
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.snmpStore = snmpStore;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.deviceSerial = dataRequest.getSerial();
        this.direction = dataRequest.getDirection();
        this.interfaceName = dataRequest.getInterfaceName();
        this.qosHistoricalChartType = dataRequest.getChartType();
        this.objectPair = dataRequest.getObjectPair();
        this.historicalPolicyJobQueryData = null;
        // The request carries Dates, so start and end become their millisecond values. The
        // policy-request constructor receives longs instead.
        this.start = dataRequest.getStart().getTime();
        this.end = dataRequest.getEnd().getTime();
        this.manualBinDuration = dataRequest.getManualBinDuration();
        this.reportType = dataRequest.getReportType();
        this.timeFilter = dataRequest.getTimeFilter();
        this.isCancelled = isCancelled;
        queryInterfaceBandwidth = false;
        queryInterfaceStats = false;
        queryInterfaceErrors = false;
        queryNbarStats = false;
        queryPolicyStats = false;
        queryMatchStats = false;

        // Every flag was cleared above, so each case switches on only the queries its chart needs.
        // For example, ALL enables the interface drops, NBAR and policy queries, so getData builds
        // the drops and unicast/multicast charts, the NBAR chart and both policy DTOs. Any value
        // not listed throws a RuntimeException naming the type.
        switch (qosHistoricalChartType) {
            case ALL:
                queryInterfaceBandwidth = false;
                queryInterfaceStats = true;
                queryInterfaceErrors = false;
                queryNbarStats = true;
                queryPolicyStats = true;
                break;

            case APPLICATION_CLASS:
                queryNbarStats = true;
                queryPolicyStats = true;
                break;

            case CLASS_CLASS:
                queryNbarStats = true;
                queryPolicyStats = true;
                break;

            case CLASS_CLASS_DROPS:
                queryPolicyStats = true;
                break;

            case INTERFACE_DROPS_INTERFACE:
                queryInterfaceStats = true;
                break;

            case INTERFACE_ERROR:
                queryInterfaceErrors = true;
                break;

            case INTERFACE_BANDWIDTH_AND_DROPS:
                queryPolicyStats = true;
                break;

            // Falls through, so a device bandwidth comparison runs the same single bandwidth query
            // as INTERFACE_BANDWIDTH.
            case DEVICE_BW_COMPARISON:
            case INTERFACE_BANDWIDTH:
                queryInterfaceBandwidth = true;
                break;

            case CLASS_COMPARISON:
                queryPolicyStats = true;
                break;

            case NBAR_COMPARISON:
                queryNbarStats = true;
                queryPolicyStats = true;
                break;

            // Match statistics need the policy pass as well. While queryMatchStats is true, the
            // policy datasets are narrowed in getSortedDatasets to the class named by objectPair.
            case CLASS_MATCH:
                queryPolicyStats = true;
                queryMatchStats = true;
                break;

            default:
                throw new RuntimeException("unhandled chart type: " + dataRequest.getChartType());
        }
    }

    /**
     * Builds a task for a policy request. It has no chart type, object pair, bin duration or time
     * filter, and only queryPolicyStats is enabled. queryInterfaceErrors is not assigned here, so
     * it keeps Java's default of false.
     */
    public QosHistoricalChartQueryTask(
        QosHistoricalPolicyRequest dataRequest,
        AtomicBoolean isCancelled,
        FlowStore snmpStore,
        HistoricalDeviceInfoService historicalDeviceInfoService,
        SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
        CapacityService capacityService,
        ServerToNodeSettingsService serverToNodeSettingsService
    ) {
        ValidationUtils.checkNull(dataRequest);
        ValidationUtils.checkNull(isCancelled);
        ValidationUtils.checkNull(snmpStore, "snmp store is null");
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.snmpStore = snmpStore;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.deviceSerial = dataRequest.getSerial();
        this.direction = dataRequest.getDirection();
        this.interfaceName = dataRequest.getInterfaceName();
        this.start = dataRequest.getStart();
        // One is added to the request's end, while the chart-request constructor uses its end time
        // unchanged. This end is also the end of the date range placed on the returned chart DTO.
        this.end = dataRequest.getEnd() + 1;
        this.manualBinDuration = null;
        this.objectPair = null;
        this.qosHistoricalChartType = null;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        // Holds the policy name to look for. It may carry a numeric id in parentheses, which
        // getRootPolicyId splits off.
        this.historicalPolicyJobQueryData = new QosHistoricalPolicyJobData(dataRequest.getPolicyName());

        this.queryInterfaceBandwidth = false;
        this.queryInterfaceStats = false;
        this.queryNbarStats = false;
        this.queryPolicyStats = false;
        this.queryMatchStats = false;
        this.queryPolicyStats = true;
        this.isCancelled = isCancelled;
        this.timeFilter = null;
    }

    /**
     * True only for instances built from a QosHistoricalPolicyRequest, because only that
     * constructor sets the job data.
     */
    public boolean isHistoricalPolicyJobQuery() {
        return (historicalPolicyJobQueryData != null);
    }

    /**
     * Runs the whole getData pipeline and then returns a single direction's policy DTO. A
     * direction of INPUT gives the inbound DTO; any other value, including null, gives the
     * outbound one. For a policy-request instance only queryPolicyStats runs, so both DTOs come
     * from that query.
     */
    public QosHistoricalPolicyDto getHistoricalPolicyData() {
        final QosHistoricalChartDto chartDto = getData();

        if (InterfaceDirection.INPUT.equals(direction)) {
            return chartDto.getInPolicyDto();
        }
        return chartDto.getOutPolicyDto();
    }

    /**
     * Valid after getData has run. The value sums records across every scan, so a query that scans
     * two record streams counts both, and the class-match scan adds nothing.
     */
    public long getDataRecordCount() { return dataRecordCount; }

    /**
     * The order of the query calls matters because of the cached bandwidth pair. Under ALL, the
     * drops query scans interface stats first and caches bandwidth. The NBAR query then sees the
     * cache and skips its own interface scan. The policy query still scans interface stats, but
     * setBandwidthDatasets keeps the cached pair. If the interface name does not resolve, ifIndex
     * is null and each query adds empty charts or DTOs, except the match query, which adds
     * nothing.
     */
    public QosHistoricalChartDto getData() {
        queryDeviceInfo();

        // The chart DTO is created after queryDeviceInfo so it carries the resolved device name
        // rather than the initial "Not Set".
        final QosHistoricalChartDto historicalChartDto = new QosHistoricalChartDto(deviceSerial, deviceName, interfaceName, new Date(start), new Date(end), qosHistoricalChartType);
        final Integer ifIndex = getIfIndex(interfaceName);

        if (queryInterfaceBandwidth) {
            queryInterfaceBandwidth(ifIndex, historicalChartDto);
        }

        if (queryInterfaceStats) {
            queryInterfaceDropsStats(ifIndex, historicalChartDto);
        }

        if (queryInterfaceErrors) {
            queryInterfaceErrors(ifIndex, historicalChartDto);
        }

        if (queryNbarStats) {
            queryNbarStats(ifIndex, historicalChartDto);
        }

        if (queryPolicyStats) {
            queryPolicyStats(ifIndex, historicalChartDto);
        }

        if (queryMatchStats) {
            queryMatchStats(ifIndex, historicalChartDto);
        }

        return historicalChartDto;
    }

    /**
     * Replaces the "Not Set" placeholder with the name reported by the historical device service.
     * A null result becomes "Device name unknown", so later charts never carry a null device name.
     */
    private void queryDeviceInfo() {
        final String name = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
        deviceName = (name != null ? name : "Device name unknown");
    }

    /**
     * True while either direction is still missing. Both fields are therefore replaced together
     * until a non-null pair has been stored.
     */
    private boolean shouldCreateBandwidthDatasets() {
        return (inboundBwDataset == null || outboundBwDataset == null);
    }

    /**
     * Queries call this before scanning, to decide whether feeding an InterfaceBandwidthManager
     * would produce anything new. Today the answer is the same as for creating the datasets.
     */
    private boolean shouldProcessBandwidthData() {
        return shouldCreateBandwidthDatasets();
    }

    /**
     * The first call made while the cache is incomplete wins, and later calls do nothing. If a
     * manager returned null for one direction, the next query's call replaces both fields again.
     */
    private void setBandwidthDatasets(final QosDatasetDto inboundBwDataset, final QosDatasetDto outboundBwDataset) {
        if (shouldCreateBandwidthDatasets()) {
            this.inboundBwDataset = inboundBwDataset;
            this.outboundBwDataset = outboundBwDataset;
        }
    }

    /**
     * Builds the error-rate chart for the requested direction. It may also seed the cached
     * bandwidth pair from the same record stream.
     */
    private void queryInterfaceErrors(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
        final QosChartType errorsRateChartType = (isIngressData ? QosChartType.IN_INTERFACE_ERROR : QosChartType.OUT_INTERFACE_ERROR);

        // The chart is still added with no datasets, so a caller that looks up this chart type
        // finds an empty chart instead of none.
        if (ifIndex == null) {
            LOGGER.warn("could not find interface!");
            final QosChartDto errorsRateChart = new QosChartDto(deviceSerial, deviceName, interfaceName, errorsRateChartType);
            historicalChartDto.addChartDto(errorsRateChartType, errorsRateChart);
            return;
        }

        // Read once before the scan, so the decision to feed bwManager holds for the whole stream.
        final boolean processBandwidth = shouldProcessBandwidthData();

        final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
        // bwManager is built and later flushed even when processBandwidth is false. In that case
        // it receives no records, and its datasets are not used because setBandwidthDatasets is
        // skipped.
        final InterfaceBandwidthManager bwManager = new InterfaceBandwidthManager(deviceSerial, ifIndex, interfaceName, start, end, null, invalidIfSpeedThresholdSettings);
        final InterfaceErrorsManager interfaceErrorsManager = new InterfaceErrorsManager(ifIndex, direction, start, end);
        // The query covers every interface of the device for the whole window. Each manager drops
        // records for other interfaces by comparing INTERFACE_INDEX with its own ifIndex.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(deviceSerial), start, end)) {

            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                // Counted before the cancellation check, so the record that triggers the break is
                // included in dataRecordCount.
                dataRecordCount++;

                if (isCancelled.get()) {
                    break;
                }

                // Both managers share one try. If bwManager throws for a record,
                // interfaceErrorsManager does not see that record. InvalidDataException is skipped
                // without logging, any other exception is logged, and in both cases the loop
                // continues with the next record.
                try {
                    if (processBandwidth) {
                        bwManager.processDataRecord(dr);
                    }
                    interfaceErrorsManager.processDataRecord(dr);
                } catch (InvalidDataException ide) {
                }catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }

        // Flushing writes the points still staged in each binner's last bin, so it must happen
        // before any dataset is read below.
        bwManager.flushAndDisposeBinner();
        interfaceErrorsManager.flushAndDisposeBinner();

        if (processBandwidth) {
            setBandwidthDatasets(bwManager.getInboundBwDataset(), bwManager.getOutboundBwDataset());
        }

        final QosChartDto errorsRateChart = new QosChartDto(deviceSerial, deviceName, interfaceName, errorsRateChartType);

        // Uses the cached pair, which may have come from this scan or from an earlier query in the
        // same getData call. It is null if no query has filled it.
        errorsRateChart.setInterfaceBw(isIngressData ? this.inboundBwDataset : this.outboundBwDataset);

        errorsRateChart.addDataSet(interfaceErrorsManager.getErrorsDataset());

        // getErrorsDataset recomputes and returns the same dataset object on each call. The call
        // in addDataSet above has already replaced a null max with 0, so getMax here is not null.
        errorsRateChart.setPeak(interfaceErrorsManager.getErrorsDataset().getMax());
        errorsRateChart.setCurrentTotal(interfaceErrorsManager.getErrorsDataset().getCurrent().floatValue());

        historicalChartDto.addChartDto(errorsRateChartType, errorsRateChart);
    }

    /**
     * Builds two charts for the requested direction: a packet-rate chart holding the unicast and
     * multicast datasets, and a drops chart. Both are added even when the interface is unknown, in
     * which case they stay empty.
     */
    private void queryInterfaceDropsStats(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
        final QosChartType bytesRateChartType = (isIngressData ? QosChartType.IN_INTERFACE : QosChartType.OUT_INTERFACE);
        final QosChartType dropsRateChartType = (isIngressData ? QosChartType.IN_INTERFACE_DROP : QosChartType.OUT_INTERFACE_DROP);

        QosChartDto bytesRateChart = new QosChartDto(deviceSerial, deviceName, interfaceName, bytesRateChartType);
        QosChartDto dropsRateChart = new QosChartDto(deviceSerial, deviceName, interfaceName, dropsRateChartType);

        // The whole scan is skipped when the interface name did not resolve. The two empty charts
        // built above are still added at the end of the method.
        if (ifIndex != null) {
            final boolean processBandwidth = shouldProcessBandwidthData();

            final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
            final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
            final InterfaceBandwidthManager bwManager = new InterfaceBandwidthManager(deviceSerial, ifIndex, interfaceName, start, end, null, invalidIfSpeedThresholdSettings);
            final InterfaceUniMulticastManager uniMulticastManager = new InterfaceUniMulticastManager(ifIndex, direction, start, end);
            try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(deviceSerial), start, end)) {

                while (iter.hasNext()) {
                    DataRecord dr = iter.next();
                    dataRecordCount++;

                    if (isCancelled.get()) {
                        break;
                    }

                    try {
                        if (processBandwidth) {
                            bwManager.processDataRecord(dr);
                        }
                        uniMulticastManager.processDataRecord(dr);
                    } catch (InvalidDataException ide) {
                    }catch (Exception e) {
                        LOGGER.error("", e);
                    }
                }
            }

            bwManager.flushAndDisposeBinner();
            uniMulticastManager.flushAndDisposeBinner();

            if (processBandwidth) {
                setBandwidthDatasets(bwManager.getInboundBwDataset(), bwManager.getOutboundBwDataset());
            }

            bytesRateChart.setInterfaceBw(isIngressData ? this.inboundBwDataset : this.outboundBwDataset);
            bytesRateChart.addDataSet(uniMulticastManager.getUnicastDataset());
            bytesRateChart.addDataSet(uniMulticastManager.getMulticastDataset());

            // The chart's peak is the sum of the unicast and multicast maxima, which need not come
            // from the same bin. For example, maxima of 120 and 30 give a peak of 150. The
            // current, five-minute and one-hour totals on the following lines are sums of the same
            // pairs.
            bytesRateChart.setPeak(uniMulticastManager.getUnicastDataset().getMax().floatValue() + uniMulticastManager.getMulticastDataset().getMax().floatValue());
            bytesRateChart.setCurrentTotal(uniMulticastManager.getUnicastDataset().getCurrent().floatValue() + uniMulticastManager.getMulticastDataset().getCurrent().floatValue());
            bytesRateChart.setFiveMinuteTotal(uniMulticastManager.getUnicastDataset().getFiveMinuteAverage().floatValue() + uniMulticastManager.getMulticastDataset().getFiveMinuteAverage().floatValue());
            bytesRateChart.setOneHourTotal(uniMulticastManager.getUnicastDataset().getOneHourAverage().floatValue() + uniMulticastManager.getMulticastDataset().getOneHourAverage().floatValue());

            historicalChartDto.addChartDto(bytesRateChartType, bytesRateChart);

            // The drops chart shares the interface bandwidth line with the packet-rate chart and
            // carries only the drops dataset.
            dropsRateChart.setInterfaceBw(isIngressData ? this.inboundBwDataset : this.outboundBwDataset);
            dropsRateChart.addDataSet(uniMulticastManager.getDropsDataset());

            dropsRateChart.setPeak(uniMulticastManager.getDropsDataset().getMax());
            dropsRateChart.setCurrentTotal(uniMulticastManager.getDropsDataset().getCurrent().floatValue());
        }

        historicalChartDto.addChartDto(bytesRateChartType, bytesRateChart);
        historicalChartDto.addChartDto(dropsRateChartType, dropsRateChart);
    }

    /**
     * Builds eight charts: average, peak, utilization and peak utilization, each for inbound and
     * outbound. This query uses its own InterfaceBandwidthManager configured with the manual bin
     * duration and time filter, and never reads or fills the cached bandwidth pair. All eight
     * charts are added at the end, empty when the interface is unknown.
     */
    private void queryInterfaceBandwidth(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        QosChartDto inboundBandwidthChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.IN_INTERFACE_BANDWIDTH);
        QosChartDto outboundBandwidthChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.OUT_INTERFACE_BANDWIDTH);
        QosChartDto inboundPeakBandwidthChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.IN_INTERFACE_PEAK_BANDWIDTH);
        QosChartDto outboundPeakBandwidthChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH);
        QosChartDto inboundUtilizationChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.IN_INTERFACE_UTILIZATION);
        QosChartDto outboundUtilizationChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.OUT_INTERFACE_UTILIZATION);
        QosChartDto inboundPeakUtilizationChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.IN_INTERFACE_PEAK_UTILIZATION);
        QosChartDto outboundPeakUtilizationChart = new QosChartDto(deviceSerial, deviceName, interfaceName, QosChartType.OUT_INTERFACE_PEAK_UTILIZATION);

        if (ifIndex != null) {
            final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
            final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
            // This is the only manager here given the device name, the chart type and
            // manualBinDuration, so its binning can differ from the other queries, which pass none
            // of these.
            final InterfaceBandwidthManager interfaceBandwidthManager = new InterfaceBandwidthManager(
                deviceSerial,
                deviceName,
                interfaceName,
                ifIndex,
                historicalChartDto.getChartType(),
                start,
                end,
                manualBinDuration,
                null,
                timeFilter,
                invalidIfSpeedThresholdSettings
            );

            // Unlike the other scans, every exception from a record is logged here,
            // InvalidDataException included, and the scan goes on.
            try (final ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(deviceSerial), start, end)) {
                while (iterator.hasNext()) {
                    DataRecord dataRecord = iterator.next();
                    dataRecordCount++;

                    if (isCancelled.get()) {
                        break;
                    }

                    try {
                        interfaceBandwidthManager.processDataRecord(dataRecord);
                    } catch (Exception e) {
                            LOGGER.error("", e);
                    }
                }
                // Flushed before the peak and average datasets are read. The flush still runs when
                // the loop stopped early on cancellation.
                interfaceBandwidthManager.flushAndDisposeBinner();
                QosDatasetDto inboundBandwidthDataset = interfaceBandwidthManager.getInboundBwDataset();
                inboundBandwidthChart.setInterfaceBw(inboundBandwidthDataset);

                QosDatasetDto outboundBandwidthDataset = interfaceBandwidthManager.getOutboundBwDataset();
                outboundBandwidthChart.setInterfaceBw(outboundBandwidthDataset);

                QosDatasetDto inboundPeakBandwidthDataset = interfaceBandwidthManager.getInboundPeakBandwidthDataset();
                inboundPeakBandwidthChart.setInterfaceBw(inboundPeakBandwidthDataset);

                QosDatasetDto outboundPeakBandwidthDataset = interfaceBandwidthManager.getOutboundPeakBandwidthDataset();
                outboundPeakBandwidthChart.setInterfaceBw(outboundPeakBandwidthDataset);

                // The first element of the returned pair is stored as the 95th percentile and the
                // second as the 99th. Both are computed from the points that flush wrote, using
                // the request's time filter.
                Pair<Float, Float> inboundPercentile = QosJobUtil.get95And99Percentile(inboundBandwidthDataset.getDataPoints(), timeFilter, LOGGER);
                inboundBandwidthDataset.setPercentile95(inboundPercentile.getFirst());
                inboundBandwidthDataset.setPercentile99(inboundPercentile.getSecond());

                Pair<Float, Float> outboundPercentile = QosJobUtil.get95And99Percentile(outboundBandwidthDataset.getDataPoints(), timeFilter, LOGGER);
                outboundBandwidthDataset.setPercentile95(outboundPercentile.getFirst());
                outboundBandwidthDataset.setPercentile99(outboundPercentile.getSecond());

                Pair<Float, Float> inboundPeakPercentile = QosJobUtil.get95And99Percentile(inboundPeakBandwidthDataset.getDataPoints(), timeFilter, LOGGER);
                inboundPeakBandwidthDataset.setPercentile95(inboundPeakPercentile.getFirst());
                inboundPeakBandwidthDataset.setPercentile99(inboundPeakPercentile.getSecond());

                Pair<Float, Float> outboundPeakPercentile = QosJobUtil.get95And99Percentile(outboundPeakBandwidthDataset.getDataPoints(), timeFilter, LOGGER);
                outboundPeakBandwidthDataset.setPercentile95(outboundPeakPercentile.getFirst());
                outboundPeakBandwidthDataset.setPercentile99(outboundPeakPercentile.getSecond());

                // Utilization datasets are built only for this report type; otherwise the four
                // utilization charts are added without data. Inbound datasets use the input
                // capacity in kbps and outbound ones the output capacity, and either capacity is
                // passed on as returned, even if null.
                if (reportType != null && reportType == QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION) {

                    InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
                    Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
                    Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);


                    // Each utilization dataset's path is just its own name, so it appears as a
                    // single top-level entry rather than under a device or interface path.
                    QosDatasetDto inboundUtilizationDataSet = new QosDatasetDto(INBOUND_UTILIZATION_DATASET_NAME);
                    inboundUtilizationDataSet.setPath(Collections.singletonList(inboundUtilizationDataSet.getName()));
                    QosJobUtil.processUtilizationDataSet(inboundBandwidthDataset, inboundUtilizationDataSet, inputCapacity);

                    QosDatasetDto outboundUtilizationDataSet = new QosDatasetDto(OUTBOUND_UTILIZATION_DATASET_NAME);
                    outboundUtilizationDataSet.setPath(Collections.singletonList(outboundUtilizationDataSet.getName()));
                    QosJobUtil.processUtilizationDataSet(outboundBandwidthDataset, outboundUtilizationDataSet, outputCapacity);

                    inboundUtilizationChart.setInterfaceBw(inboundUtilizationDataSet);
                    outboundUtilizationChart.setInterfaceBw(outboundUtilizationDataSet);


                    // Peak utilization is derived from the peak bandwidth datasets, using the same
                    // two capacities as the average utilization above.
                    QosDatasetDto inboundPeakUtilizationDataSet = new QosDatasetDto(INBOUND_PEAK_UTILIZATION_DATASET_NAME);
                    inboundPeakUtilizationDataSet.setPath(Collections.singletonList(inboundPeakUtilizationDataSet.getName()));
                    QosJobUtil.processUtilizationDataSet(inboundPeakBandwidthDataset, inboundPeakUtilizationDataSet, inputCapacity);

                    QosDatasetDto outboundPeakUtilizationDataSet = new QosDatasetDto(OUTBOUND_PEAK_UTILIZATION_DATASET_NAME);
                    outboundPeakUtilizationDataSet.setPath(Collections.singletonList(outboundPeakUtilizationDataSet.getName()));
                    QosJobUtil.processUtilizationDataSet(outboundPeakBandwidthDataset, outboundPeakUtilizationDataSet, outputCapacity);

                    inboundPeakUtilizationChart.setInterfaceBw(inboundPeakUtilizationDataSet);
                    outboundPeakUtilizationChart.setInterfaceBw(outboundPeakUtilizationDataSet);
                }
            }
        }

        // The chart type is read back from each chart, so every chart is filed under the type it
        // was built with.
        historicalChartDto.addChartDto(inboundBandwidthChart.getChartType(), inboundBandwidthChart);
        historicalChartDto.addChartDto(outboundBandwidthChart.getChartType(), outboundBandwidthChart);
        historicalChartDto.addChartDto(inboundPeakBandwidthChart.getChartType(), inboundPeakBandwidthChart);
        historicalChartDto.addChartDto(outboundPeakBandwidthChart.getChartType(), outboundPeakBandwidthChart);
        historicalChartDto.addChartDto(inboundUtilizationChart.getChartType(), inboundUtilizationChart);
        historicalChartDto.addChartDto(outboundUtilizationChart.getChartType(), outboundUtilizationChart);
        historicalChartDto.addChartDto(inboundPeakUtilizationChart.getChartType(), inboundPeakUtilizationChart);
        historicalChartDto.addChartDto(outboundPeakUtilizationChart.getChartType(), outboundPeakUtilizationChart);
    }

    /**
     * Builds the per-application NBAR chart for the requested direction. If no bandwidth pair is
     * cached yet, it first scans interface stats to create one.
     */
    private void queryNbarStats(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        // With no interface index, an empty NBAR chart of the right direction is added and no
        // store is read.
        if (ifIndex == null) {
            final QosChartType chartType = (InterfaceDirection.INPUT.equals(direction)) ? QosChartType.IN_NBAR : QosChartType.OUT_NBAR;
            final QosChartDto nbarChart = new QosChartDto(deviceSerial, deviceName, interfaceName, chartType);
            historicalChartDto.addChartDto(nbarChart.getChartType(), nbarChart);
            return;
        }

        final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
        // False when an earlier query already cached bandwidth datasets. The interface scan below
        // is then skipped entirely and the cached pair is used for the chart.
        final boolean processBandwidth = shouldProcessBandwidthData();

        final NbarStatsManager nbarStatsManager = new NbarStatsManager(ifIndex, direction);

        final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
        final InterfaceBandwidthManager interfaceBwManager = new InterfaceBandwidthManager(deviceSerial, ifIndex, interfaceName, start, end, null, invalidIfSpeedThresholdSettings);

        // InvalidDataException and IllegalArgumentException are logged only at debug level. Other
        // exceptions are logged as errors, and the loop continues in every case.
        if (processBandwidth) {
            try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(deviceSerial), start, end)) {
                while (iter.hasNext()) {
                    DataRecord dr = iter.next();
                    dataRecordCount++;

                    if (isCancelled.get()) {
                        break;
                    }

                    try {
                        interfaceBwManager.processDataRecord(dr);
                    } catch (InvalidDataException | IllegalArgumentException ide) {
                        //ignore invalid data
                        LOGGER.debug("", ide);
                    } catch (Exception e) {
                            LOGGER.error("", e);
                    }
                }
            }
        }

        // A separate stream of NBAR records for the device. NbarStatsManager keeps only those for
        // this interface and direction.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryNbarHistoricalChartData(snmpStore, Collections.singletonList(deviceSerial), start, end)) {

            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                dataRecordCount++;

                if (isCancelled.get()) {
                    break;
                }
                try {
                    nbarStatsManager.processDataRecord(dr);
                } catch (Exception ide) {
                    LOGGER.error("", ide);
                }
            }
        }

        // Both binners are flushed before their datasets are read. interfaceBwManager is flushed
        // even when it received no records.
        nbarStatsManager.flushAndDisposeBinner();
        interfaceBwManager.flushAndDisposeBinner();

        final QosChartDto nbarChart = nbarStatsManager.getChartDto();

        // Called unconditionally. It does nothing when a pair is cached, and otherwise stores the
        // pair this query's interface scan produced.
        setBandwidthDatasets(interfaceBwManager.getInboundBwDataset(), interfaceBwManager.getOutboundBwDataset());

        nbarChart.setInterfaceBw((isIngressData ? this.inboundBwDataset : this.outboundBwDataset));

        historicalChartDto.addChartDto(nbarChart.getChartType(), nbarChart);
    }

    /**
     * Builds the inbound and outbound policy DTOs, the policy name lists, and a policy DTO per
     * root policy. It scans interface stats for bandwidth and a separate stream of policy class
     * records.
     */
    private void queryPolicyStats(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        // An unknown interface yields empty DTOs for both directions, and no policy names or
        // per-policy DTOs are set.
        if (ifIndex == null) {
            final QosHistoricalPolicyDto inPolicyDto = new QosHistoricalPolicyDto(deviceSerial, deviceName, interfaceName);
            historicalChartDto.setInPolicyDto(inPolicyDto);
            final QosHistoricalPolicyDto outPolicyDto = new QosHistoricalPolicyDto(deviceSerial, deviceName, interfaceName);
            historicalChartDto.setOutPolicyDto(outPolicyDto);
            return;
        }

        // Built for the device and window. QosPolicyStatsManager asks it for object types and for
        // names keyed by config index.
        final QosOptionsManager qosOptionsManager = QosOptionsManager.createQosOptionsManager(snmpStore, deviceSerial, start, end);

        final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService);
        // The only interface bandwidth manager given timeFilter in the query path that feeds the
        // cached pair. The pair it yields is stored only if no earlier query cached one.
        final InterfaceBandwidthManager interfaceBwManager = new InterfaceBandwidthManager(deviceSerial, ifIndex, interfaceName, start, end, timeFilter, invalidIfSpeedThresholdSettings);
        final QosPolicyStatsManager qosPolicyStatsManager = new QosPolicyStatsManager(ifIndex, direction, qosOptionsManager);

        // This scan runs whether or not a bandwidth pair is already cached, unlike in the NBAR and
        // error queries.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(deviceSerial), start, end)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                dataRecordCount++;

                if (isCancelled.get()) {
                    break;
                }

                // InvalidDataException and IllegalArgumentException are ignored without logging.
                // Other exceptions are logged, and the loop continues after each.
                try {
                    interfaceBwManager.processDataRecord(dr);
                } catch (InvalidDataException ide) {
                } catch (IllegalArgumentException iae) {
                } catch (Exception e) {
                        LOGGER.error("", e);
                }
            }
        }

        // Policy class records carry the pre-policy, post-policy and drop byte counters, along
        // with poll errors, poll start/stop and policy-removed markers, all of which
        // QosPolicyStatsManager consumes.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryPolicyClassHistoricalChartData(snmpStore, Collections.singletonList(deviceSerial), start, end)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                dataRecordCount++;

                if (isCancelled.get()) {
                    break;
                }

                try {
                    qosPolicyStatsManager.processDataRecord(dr);
                } catch (InvalidDataException | IllegalArgumentException ide) {
                } catch (Exception e) {
                        LOGGER.error("", e);
                }
            }
        }

        // The policy binner is flushed before its datasets are read by createPolicyDto and
        // getPolicyNames.
        qosPolicyStatsManager.flushAndDisposeBinner();
        interfaceBwManager.flushAndDisposeBinner();

        setBandwidthDatasets(interfaceBwManager.getInboundBwDataset(), interfaceBwManager.getOutboundBwDataset());
        // The same name list is set for both directions; it comes from the single stats manager,
        // which holds only this task's direction.
        final List<String> policyNames = qosPolicyStatsManager.getPolicyNames();

        // The primary DTO for each direction is built from the root policy that getRootPolicyId
        // picks: the named target in policy-job mode, otherwise the root first seen most recently.
        // It is also stored under its policy name, which may be null when no root was seen.
        final QosHistoricalPolicyDto inPolicyDto = createPolicyDto(InterfaceDirection.INPUT, deviceSerial, deviceName, interfaceName, inboundBwDataset, qosPolicyStatsManager, historicalPolicyJobQueryData);
        historicalChartDto.setInPolicyDto(inPolicyDto);
        historicalChartDto.setInPolicyNames(policyNames);
        historicalChartDto.putInPolicyDto(inPolicyDto.getPolicyName(), inPolicyDto);

        final QosHistoricalPolicyDto outPolicyDto = createPolicyDto(InterfaceDirection.OUTPUT, deviceSerial, deviceName, interfaceName, outboundBwDataset, qosPolicyStatsManager, historicalPolicyJobQueryData);
        historicalChartDto.setOutPolicyDto(outPolicyDto);
        historicalChartDto.setOutPolicyNames(policyNames);
        historicalChartDto.putOutPolicyDto(outPolicyDto.getPolicyName(), outPolicyDto);

        // Adds one DTO per root policy in first-seen order, keyed by name. A key that is already
        // present is not replaced, so a root sharing a name with an earlier one, or with the
        // primary DTO, is left out.
        final List<RootPolicyId> rootPolicyIds = qosPolicyStatsManager.rootPolicyIds;
        for (final RootPolicyId rpid: rootPolicyIds) {
            final QosHistoricalPolicyDto inPolicyDto2 = createPolicyDto2(rpid, InterfaceDirection.INPUT, deviceSerial, deviceName, interfaceName, inboundBwDataset, qosPolicyStatsManager);
            if (!historicalChartDto.getAllInPolicyDtos().containsKey(inPolicyDto2.getPolicyName())) {
                historicalChartDto.putInPolicyDto(inPolicyDto2.getPolicyName(), inPolicyDto2);
            }

            final QosHistoricalPolicyDto outPolicyDto2 = createPolicyDto2(rpid, InterfaceDirection.OUTPUT, deviceSerial, deviceName, interfaceName, outboundBwDataset, qosPolicyStatsManager);
            if (!historicalChartDto.getAllOutPolicyDtos().containsKey(outPolicyDto2.getPolicyName())) {
                historicalChartDto.putOutPolicyDto(outPolicyDto2.getPolicyName(), outPolicyDto2);
            }
        }
    }

    /**
     * Picks the root policy for this task, then builds the DTO through createPolicyDto2.
     */
    private QosHistoricalPolicyDto createPolicyDto(
            final InterfaceDirection direction,
            final DeviceSerial serial,
            final String deviceName,
            final String interfaceName,
            final QosDatasetDto interfaceBwDataset,
            final QosPolicyStatsManager qosPolicyStatsManager,
            final QosHistoricalPolicyJobData historicalPolicyJobData
    ) {
        final RootPolicyId pi = getRootPolicyId(historicalPolicyJobData, qosPolicyStatsManager);
        return createPolicyDto2(pi, direction, serial, deviceName, interfaceName, interfaceBwDataset, qosPolicyStatsManager);
    }

    /**
     * Builds a DTO with pre-policy, post-policy and drop charts for one root policy. All three
     * charts share the given interface bandwidth dataset and error set. When pi is null or was
     * never seen as a root, the dataset lists come back empty and the policy name is null or the
     * root's config index.
     */
    private QosHistoricalPolicyDto createPolicyDto2(
            final RootPolicyId pi,
            final InterfaceDirection direction,
            final DeviceSerial serial,
            final String deviceName,
            final String interfaceName,
            final QosDatasetDto interfaceBwDataset,
            final QosPolicyStatsManager qosPolicyStatsManager
    ) {

        final QosHistoricalPolicyDto policyDto = new QosHistoricalPolicyDto(serial, deviceName, interfaceName);

        final String policyName = qosPolicyStatsManager.getRootPolicyName(pi);
        final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);

        final QosChartType prePolicyChartType = isIngressData ? QosChartType.IN_PRE_POLICY : QosChartType.OUT_PRE_POLICY;
        final QosChartType postPolicyChartType = isIngressData ? QosChartType.IN_POST_POLICY : QosChartType.OUT_POST_POLICY;
        final QosChartType dropsPolicyChartType = isIngressData ? QosChartType.IN_DROP_POLICY : QosChartType.OUT_DROP_POLICY;

        final QosChartDto prePolicyChart = new QosChartDto(serial, deviceName, interfaceName, prePolicyChartType);
        final QosChartDto postPolicyChart = new QosChartDto(serial, deviceName, interfaceName, postPolicyChartType);
        final QosChartDto dropsPolicyChart = new QosChartDto(serial, deviceName, interfaceName, dropsPolicyChartType);

        prePolicyChart.setInterfaceBw(interfaceBwDataset);
        postPolicyChart.setInterfaceBw(interfaceBwDataset);
        dropsPolicyChart.setInterfaceBw(interfaceBwDataset);

        final List<QosDatasetDto> prePolicyDatasets = qosPolicyStatsManager.getPrePolicyDatasets(pi);
        final List<QosDatasetDto> postPolicyDatasets = qosPolicyStatsManager.getPostPolicyDatasets(pi);
        final List<QosDatasetDto> dropsPolicyDatasets = qosPolicyStatsManager.getDropsPolicyDatasets(pi);

        prePolicyChart.addDataSets(prePolicyDatasets);
        postPolicyChart.addDataSets(postPolicyDatasets);
        dropsPolicyChart.addDataSets(dropsPolicyDatasets);

        // getErrorSet builds a new dataset on each call, so this DTO's three charts share one
        // object while every DTO gets its own copy.
        final QosDatasetDto errorSet = qosPolicyStatsManager.getErrorSet();
        prePolicyChart.setError(errorSet);
        postPolicyChart.setError(errorSet);
        dropsPolicyChart.setError(errorSet);

        policyDto.setDirection(direction);
        policyDto.addChartDto(prePolicyChartType, prePolicyChart);
        policyDto.addChartDto(postPolicyChartType, postPolicyChart);
        policyDto.addChartDto(dropsPolicyChartType, dropsPolicyChart);
        policyDto.setPolicyName(policyName);

        return policyDto;
    }

    /**
     * Chooses the root policy that a DTO should show. The loop reads the manager's rootPolicyIds
     * list directly, so the candidates are tried in the order they were first seen.
     */
    public static RootPolicyId getRootPolicyId(final QosHistoricalPolicyJobData historicalPolicyJobData, final QosPolicyStatsManager qosPolicyStatsManager) {

        RootPolicyId pi = null;

        // Without job data, the choice is the root policy with the latest first-seen time.
        if (historicalPolicyJobData == null) {
            return qosPolicyStatsManager.getLargestAveragePolicyId();
        }

        final List<RootPolicyId> rootPolicyIds = qosPolicyStatsManager.rootPolicyIds;
        for (final RootPolicyId rootId: rootPolicyIds) {
            final String policyName = qosPolicyStatsManager.getRootPolicyName(rootId);
            if (policyName == null) {
                continue;
            }

            // A target written as "name (id)" is split into a name and a numeric policy id. For
            // example, "Shape (3)" gives the name "Shape", taken up to the first space, and the id
            // string "3)", which becomes 3 once ")" is removed. Integer.valueOf throws
            // NumberFormatException when the id is not a plain integer. Roots whose name is null
            // are skipped above.
            if (historicalPolicyJobData.getTargetPolicyName().contains("(")) {
                // Policy names may have an id appended to them in parentheses.
                final String sanitizedPolicyName = historicalPolicyJobData.getTargetPolicyName().substring(0, historicalPolicyJobData.getTargetPolicyName().indexOf(" ")).trim();
                String sanitizedPolicyId = historicalPolicyJobData.getTargetPolicyName().substring(historicalPolicyJobData.getTargetPolicyName().indexOf("(") + 1);
                sanitizedPolicyId = sanitizedPolicyId.replace(")", "");
                final Integer policyId = Integer.valueOf(sanitizedPolicyId);

                // Both the root's name and its policy id must match; this tells apart roots that
                // getPolicyNames reported with the same name plus an id suffix.
                if ((policyName.equals(sanitizedPolicyName)) && ((rootId.getPolicyId()).equals(policyId))) {
                    pi = rootId;
                    break;
                }
            } else {
                // A target without parentheses must equal the root's name exactly, and the first
                // root in first-seen order that matches wins.
                if (policyName.equals(historicalPolicyJobData.getTargetPolicyName())) {
                    pi  = rootId;
                    break;
                }
            }
        }

        // If no root matched the target, the default choice is used, as in the no-job-data case.
        return (pi != null) ? pi : qosPolicyStatsManager.getLargestAveragePolicyId();
    }

    /**
     * Unlike the other queries, this one adds no chart at all when there is no object pair or no
     * interface index. objectPair is null for every policy-request instance.
     */
    private void queryMatchStats(final Integer ifIndex, final QosHistoricalChartDto historicalChartDto) {
        if (objectPair == null || ifIndex == null) {
            return;
        }

        final QosOptionsManager qosOptionsManager = QosOptionsManager.createQosOptionsManager(snmpStore, deviceSerial, start, end);
        final QosMatchStatsManager qosMatchStatsManager = new QosMatchStatsManager(ifIndex, direction, qosOptionsManager, start, end);

        // Records that throw InvalidDataException, NoSuchFieldException or
        // IllegalArgumentException are skipped without logging. Any other exception ends the scan,
        // closes the iterator and propagates out of getData.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryClassMatchHistoricalChartData(snmpStore, Collections.singletonList(deviceSerial), start, end)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();

                if (isCancelled.get()) {
                    break;
                }

                try {
                    qosMatchStatsManager.processDataRecord(dr);
                } catch (InvalidDataException | NoSuchFieldException| IllegalArgumentException e) { }
            }
        }

        // Flushes the binner through the field; the match manager has no flushAndDisposeBinner
        // method of its own.
        qosMatchStatsManager.binner.flushAndDispose();

        final QosChartType type = (direction == InterfaceDirection.INPUT) ? QosChartType.IN_PREPOLICY_MATCH : QosChartType.OUT_PREPOLICY_MATCH;
        final QosChartDto matchPolicyChart = new QosChartDto(deviceSerial, deviceName, interfaceName, type);
        // Only datasets whose running average is above zero are returned, ordered from largest to
        // smallest.
        final List<QosDatasetDto> prePolicyDatasets = qosMatchStatsManager.getPrePolicyDatasets();

        matchPolicyChart.addDataSets(prePolicyDatasets);
        historicalChartDto.addChartDto(type, matchPolicyChart);
    }

    /**
     * Turns match-statement pre-policy byte counters, for matches under the class selected by
     * objectPair, into binned kbps datasets. It also keeps the object-id mappings needed to build
     * hierarchical dataset paths.
     */
    private class QosMatchStatsManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        private final InterfaceDirectionId interfaceDirectionId;
        private final QosOptionsManager qosOptionsManager;
        private final QosObjectIdToConfigIndexMapper objectIdMapper = new QosObjectIdToConfigIndexMapper();
        private final SnmpStoreDataBinner binner;
        private final PollStartStopStatsManager qosPollStartStatsManager;
        private final PolicyRemovedManager qosPolicyRemovedManager;
        /**
         * Root bookkeeping here is keyed by RootPolicyId(parentId, parentConfigIndex), the match's
         * parent class, rather than by the record's root policy fields as in
         * QosPolicyStatsManager.
         */
        private final List<RootPolicyId> rootPolicyIds = new ArrayList<>();
        private final Map<RootPolicyId, Long> rootPolicyIdsToFirstSeenMap = new HashMap<>();
        private final Map<RootPolicyId, QosObjectId> rootPolicyIdsToQosObjectsIdMap = new HashMap<>();
        /**
         * Running sum of staged rates per RootPolicyId, created on the first rate, through
         * trackRate.
         */
        private final Map<RootPolicyId, Aggregate<Float, Float>> rootPolicyIdTracker = new HashMap<>();
        /**
         * One rate calculator per match key, created together with that key's dataset on the key's
         * first sample.
         */
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator> prePolicyMatchCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> preMatchDatasetsMap = new HashMap<>();

        /**
         * The PolicyRemovedManager here gets a new map. Its null-key removal times are therefore
         * not shared with any other structure.
         */
        public QosMatchStatsManager(int interfaceIfindex, InterfaceDirection direction, QosOptionsManager qosOptionsManager, long start, long end) {
            this.qosOptionsManager = qosOptionsManager;
            this.binner = new SnmpStoreDataBinner(this, start, end);
            this.qosPollStartStatsManager = new PollStartStopStatsManager(SnmpInfoElements.QOS_POLL_STAT_START, binner, this::addPointToDataset);
            this.qosPolicyRemovedManager = new PolicyRemovedManager(binner, new HashMap<>());
            this.interfaceIfIndex = interfaceIfindex;
            this.direction = direction;
            this.interfaceDirectionId = new InterfaceDirectionId(deviceSerial, interfaceName, direction);
        }

        @Override
        public void processDataRecord(final DataRecord dataRecord) throws InvalidDataException, NoSuchFieldException {
            // Only records carrying both the 64-bit match pre-policy counter and a config index
            // are turned into rates. Every record, matched or not, still reaches the two helper
            // managers at the end of the method.
            if (dataRecord.hasInfoElementIds(Arrays.asList(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64.getId(), SnmpInfoElements.QOS_CONFIG_INDEX.getId()))) {

                final long time = dataRecord.getTimeMillis();
                final int ifIndex = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
                if (interfaceIfIndex != ifIndex) {
                    return;
                }

                // The policy direction byte is decoded by SnmpStoreCalcUtils. Records for the
                // other direction are dropped here.
                final InterfaceDirection direction = SnmpStoreCalcUtils.getDirection(dataRecord.<Byte> readFieldValue(SnmpInfoElements.POLICY_DIRECTION));
                if (!direction.equals(this.direction)) {
                    return;
                }

                final Integer objectIndex = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX).getUnsignedValue();

                // Records whose config index is not a match statement for this device and window
                // are dropped.
                if (!qosOptionsManager.isObjectType(objectIndex, QosObjectsType.MATCH_STATEMENT)) {
                    return;
                }

                final Integer rootPolicyIndex = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX).getUnsignedValue();
                final Integer rootPolicyId = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX).getUnsignedValue();
                final Integer objectId = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX).getUnsignedValue();
                final Integer parentId = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX).getUnsignedValue();
                final Integer parentIndex = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX).getUnsignedValue();
                final Integer parentsParentId = dataRecord.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX).getUnsignedValue();

                // Keeps only matches whose parent class object and config index are those of the
                // selected objectPair.
                if (parentId !=  objectPair.getObjectIndex() || parentIndex  != objectPair.getConfigIndex()) {
                    return;
                }

                // Both the match and its parent class are mapped to their config indices so
                // QosPolicyPathsMapper can later name each level of the path.
                final QosObjectId matchObjectId = QosObjectId.make(deviceSerial, ifIndex, direction, objectId, objectIndex, parentId, rootPolicyId);
                final QosObjectId classObjectId = QosObjectId.make(deviceSerial, ifIndex, direction, parentId, parentIndex, parentsParentId, rootPolicyId);
                objectIdMapper.addConfigIndexMapping(classObjectId, parentIndex);
                objectIdMapper.addConfigIndexMapping(matchObjectId, objectIndex);

                final long prePolicyPollTime = dataRecord.<DateTime> readFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME).getTime();
                final Long prePolicyBytes = dataRecord.<UnsignedLong> readFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64).longValue();

                handleData(objectId, objectIndex, parentId, parentIndex, parentsParentId, rootPolicyId, rootPolicyIndex, time, DataValue.make(prePolicyPollTime, prePolicyBytes));
            }
            // These calls run for every record, including filtered ones and ones without match
            // counters. Poll start/stop and policy-removed markers arrive as separate records, so
            // they must not be filtered.
            qosPollStartStatsManager.processDataRecord(dataRecord);
            qosPolicyRemovedManager.processDataRecord(dataRecord);
        }

        private void handleData(final Integer objId, final Integer configIndex, final Integer parentId, final Integer parentConfigIndex, final Integer parentsParentId, final Integer rootPolicyId,final Integer rootPolicyIndex,
                                final long time, final DataValue<Long> prePolicyDataValue) {

            // The key identifies one match object by interface, direction, object and parent ids,
            // and root policy. All per-match state is stored under it.
            final QosClassDataKey key = new QosClassDataKey(deviceSerial, interfaceIfIndex, direction, objId, configIndex, parentId, parentConfigIndex, parentsParentId, rootPolicyId, rootPolicyIndex);
            final QosObjectId policyObjectId = QosObjectId.make(deviceSerial, key.getIfindex(), key.getDirection(), key.getParentId(), key.getParentConfigIndex(), key.getParentsParentId(), key.getRootPolicyId());
            final RootPolicyId policyId = new RootPolicyId(parentId, parentConfigIndex);
            final BytesMillisecondsStat bytesMillisecondsStat = new BytesMillisecondsStat(prePolicyDataValue.getValue(), prePolicyDataValue.getTime(), time);

            // On a key's first sample, the dataset and calculator are created and the calculator
            // is seeded with that sample. No point is staged, so the first staged point for a key
            // comes from its second sample at the earliest.
            if (!preMatchDatasetsMap.containsKey(key)) {
                // The dataset name is the config index's name from QosOptionsManager, with the
                // index itself as a string as fallback.
                final String className = qosOptionsManager.getName(key.getQosConfigIndex(), "" + key.getQosConfigIndex());

                final QosAverageAndDataset prePolicyDataset = new QosAverageAndDataset(createDatasetDto(className, new AverageAggregator(Float.class)), 0.0f);
                preMatchDatasetsMap.put(key, prePolicyDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(prePolicyDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, prePolicyDataset.getDatasetDto().getDataset(), time);

                String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, className + " Match");
                LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
                LastValidKilobitsPerSecondCalculator prePolicyMatchCalculator = new LastValidKilobitsPerSecondCalculator(loggerConfig);
                prePolicyMatchCalculatorsMap.put(key, prePolicyMatchCalculator);
                prePolicyMatchCalculator.addTimeStat(bytesMillisecondsStat);
            } else {
                final LastValidKilobitsPerSecondCalculator prePolicyMatchCalculator = prePolicyMatchCalculatorsMap.get(key);
                prePolicyMatchCalculator.addTimeStat(bytesMillisecondsStat);

                // A point is staged only when the calculator reports a usable rate, and it carries
                // the last valid rate or zero. Here the rate feeds the running average without any
                // timeFilter check, unlike in QosPolicyStatsManager.
                if (prePolicyMatchCalculator.useLastValidRate()) {
                    final float prePolicyRate = prePolicyMatchCalculator.getLastValidRateOrZero();
                    final DataValue<Float> point = DataValue.make(time, prePolicyRate);
                    // stageData returns a time that is handed to the poll-start manager as the
                    // dataset's last stat time.
                    final long lastStatTime = binner.stageData(Arrays.asList(preMatchDatasetsMap.get(key).getDatasetDto()), point);
                    final QosAverageAndDataset qosAverageAndDataset = preMatchDatasetsMap.get(key);
                    qosAverageAndDataset.addFloatToAve(prePolicyRate);

                    qosPollStartStatsManager.addDatasetAndLastStat(preMatchDatasetsMap.get(key).getDatasetDto().getDataset(), lastStatTime);
                    qosPolicyRemovedManager.policySeesData(policyId, preMatchDatasetsMap.get(key).getDatasetDto().getDataset(), time);
                    trackRate(policyId, prePolicyRate);
                }
            }

            // A key whose parent's parent id is 0 is recorded as a root. Its first-seen time and
            // policy object id are stored once, on the first such sample.
            if (key.getParentsParentId() == 0) {
                 if (!rootPolicyIds.contains(policyId)) {
                     rootPolicyIds.add(policyId);
                     rootPolicyIdsToFirstSeenMap.put(policyId, time);
                 }
                 if (!rootPolicyIdsToQosObjectsIdMap.containsKey(policyId)) {
                     rootPolicyIdsToQosObjectsIdMap.put(policyId, policyObjectId);
                 }
             }
        }

        /**
         * Creates a sum aggregate for a root on its first rate and adds each later rate to it. For
         * example, rates 10 and 15 give a sum of 25.
         */
        private void trackRate(final RootPolicyId rootPolicyId, final Float policyRate) {
            Aggregate<Float, Float> rootPolicyTracker = rootPolicyIdTracker.get(rootPolicyId);
            if (rootPolicyTracker == null) {
                rootPolicyIdTracker.put(rootPolicyId, Aggregators.getSumAggregator(Float.class).createAggregate());
            }
            rootPolicyIdTracker.get(rootPolicyId).addElement(policyRate);
        }

        public List<QosDatasetDto> getPrePolicyDatasets() {
            return getSortedDatasets(preMatchDatasetsMap);
        }

        /**
         * Paths are set on every dataset before filtering, so hidden datasets also carry paths.
         * Only datasets with an average above zero are kept, sorted in reverse natural order of
         * QosAverageAndDataset, and reduced to plain datasets.
         */
        private List<QosDatasetDto> getSortedDatasets(final Map<QosClassDataKey, QosAverageAndDataset> map) {
            final List<QosAverageAndDataset> sorted = new ArrayList<>();

            final QosPolicyPathsMapper mapper = new QosPolicyPathsMapper(map, objectIdMapper, qosOptionsManager);
            mapper.handleAddPaths(deviceSerial, interfaceName, direction);

            for (final Entry<QosClassDataKey, QosAverageAndDataset> e : map.entrySet()) {
                final QosAverageAndDataset value = e.getValue();
                if (value.getAverage() > 0) {
                    sorted.add(value);
                }
            }

            Collections.sort(sorted, Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>()));

            return stripAverage(sorted);
        }

        /**
         * Copies the average, five-minute, one-hour and raw-point values from each wrapper onto
         * its dataset, then returns the datasets in the same order as the input.
         */
        public List<QosDatasetDto> stripAverage(List<QosAverageAndDataset> aveAndData) {
            List<QosDatasetDto> datasets = new ArrayList<QosDatasetDto>();
            for (QosAverageAndDataset ad : aveAndData) {
                setCurrent(ad);
                ad.getDatasetDto().getDataset().setFiveMinuteAverage(ad.getFiveMinAvg());
                ad.getDatasetDto().getDataset().setOneHourAverage(ad.getOneHrAvg());
                ad.getDatasetDto().getDataset().setRawPoints(ad.getPoints());
                datasets.add(ad.getDatasetDto().getDataset());

            }
            return datasets;
        }

        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        /**
         * Forwards to the outer writer and then, for a POLL_START point, clears every match
         * calculator's cached stats, so the next rate for each match uses samples taken after that
         * poll start.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);

            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);
            if (dataType == DataType.POLL_START) {
                for (LastValidKilobitsPerSecondCalculator prePolicyMatchCalculator : prePolicyMatchCalculatorsMap.values()) {
                    prePolicyMatchCalculator.clearCachedStats();
                }
            }
        }
    }

    /**
     * Turns per-class pre-policy, post-policy and drop byte counters for one interface and
     * direction into binned kbps datasets, average and peak. It also tracks root policies, their
     * first-seen and last-seen times, and polling errors, for the DTO builders and the name list.
     */
    private class QosPolicyStatsManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        private final InterfaceIndexId interfaceIndexId;
        private final InterfaceDirectionId interfaceDirectionId;
        private final QosOptionsManager qosOptionsManager;
        private final QosObjectIdToConfigIndexMapper objectIdMapper = new QosObjectIdToConfigIndexMapper();
        private final SnmpStoreDataBinner binner;
        private final PollStartStopStatsManager qosPollStartStatsManager;
        private final PolicyRemovedManager qosPolicyRemovedManager;
        /**
         * The same map object is passed to PolicyRemovedManager, which writes removal times to it
         * under a null key. getLastPolicyName reads both kinds of entry.
         */
        private final Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap = new HashMap<>();
        /**
         * Roots in the order first seen. getPre/Post/DropsPolicyDatasets return empty lists for
         * any root not in this list, and getRootPolicyId searches it in this order.
         */
        private final List<RootPolicyId> rootPolicyIds = new ArrayList<>();
        private final Map<RootPolicyId, Long> rootPolicyIdsToFirstSeenMap = new HashMap<>();
        private final Map<RootPolicyId, QosObjectId> rootPolicyIdsToQosObjectsIdMap = new HashMap<>();
        private final Map<RootPolicyId, Aggregate<Float, Float>> rootPolicyIdTracker = new HashMap<>();
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator> prePolicyCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator> postPolicyCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator> classDropsCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> prePolicyAverageDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAggregatorDatasetDto> prePolicyPeakDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> postPolicyAverageDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAggregatorDatasetDto> postPolicyPeakDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> dropsPolicyAverageDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAggregatorDatasetDto> dropsPolicyPeakDatasetsMap = new HashMap<>();
        private final Set<QosClassDataKey> keyMap = new HashSet<>();
        /**
         * (time, message) pairs, one for each QoS or device poll-error record, returned by
         * getErrorSet as the "Error" dataset.
         */
        private final List<Pair<Long, String>> errorTimes = new ArrayList<>();
        /**
         * Time of the latest class record. When it changes, keyMap is emptied, so keyMap only
         * holds keys seen at that record time.
         */
        private long lastTime = 0;

        /**
         * The binner uses the outer task's start and end, so every class dataset is binned over
         * the request window.
         */
        public QosPolicyStatsManager(int interfaceIfIndex, InterfaceDirection direction, QosOptionsManager qosOptionsManager) {
            this.qosOptionsManager = qosOptionsManager;
            this.binner = new SnmpStoreDataBinner(this, start, end);
            this.qosPollStartStatsManager = new PollStartStopStatsManager(SnmpInfoElements.QOS_POLL_STAT_START, binner, this::addPointToDataset);
            this.qosPolicyRemovedManager = new PolicyRemovedManager(binner, rootPolicyIdsLastSeenMap);
            this.interfaceIfIndex = interfaceIfIndex;
            this.direction = direction;
            this.interfaceIndexId = new InterfaceIndexId(deviceSerial, interfaceIfIndex);
            this.interfaceDirectionId = new InterfaceDirectionId(deviceSerial, interfaceName, direction);
        }

        @Override
        public void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            long recordTime = dr.getTimeMillis();

            // Records are classified in order: QoS poll error, device poll error, 32-bit class
            // counters, then 64-bit ones. A record carrying both counter widths is read as 32-bit.
            if (dr.hasInfoElementId(SnmpInfoElements.QOS_POLL_ERROR.getId())) {
                String readField = "QoS Polling Error";
                if (dr.hasInfoElementId(SnmpInfoElements.QOS_POLL_ERROR_MSG.getId())) {
                    readField += ": QoS: " + dr.<String> readFieldValue(SnmpInfoElements.QOS_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String readField = "Device Polling Error";
                if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.<String> readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementIds(Arrays.asList(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId(), SnmpInfoElements.QOS_CONFIG_INDEX.getId()))) {
                processClassDataRecord(recordTime, dr, false);
            } else if (dr.hasInfoElementIds(Arrays.asList(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(), SnmpInfoElements.QOS_CONFIG_INDEX.getId()))) {
                processClassDataRecord(recordTime, dr, true);
            }
            qosPollStartStatsManager.processDataRecord(dr);
            qosPolicyRemovedManager.processDataRecord(dr);
        }

        private void processClassDataRecord(final long recordTime, final DataRecord dr, final boolean is64bit) throws InvalidDataException, NoSuchFieldException {
            // The time check runs before the interface and direction filters, so records for other
            // interfaces also reset keyMap.
            if (recordTime != lastTime) {
                lastTime = recordTime;
                keyMap.clear();
            }
            final int ifIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
            if (interfaceIfIndex != ifIndex) {
                return;
            }

            final InterfaceDirection direction = SnmpStoreCalcUtils.getDirection(dr.<Byte> readFieldValue(SnmpInfoElements.POLICY_DIRECTION));
            if (!direction.equals(this.direction)) {
                return;
            }

            final Integer objectIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX).getUnsignedValue();

            // Only CLASS objects are charted here; match statements and other object types in the
            // same stream are dropped.
            if (!qosOptionsManager.isObjectType(objectIndex, QosObjectsType.CLASS)) {
                return;
            }

            final Integer rootPolicyIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX).getUnsignedValue();
            final Integer rootPolicyId = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX).getUnsignedValue();
            final Integer objectId = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX).getUnsignedValue();
            final Integer parentId = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX).getUnsignedValue();
            final Integer parentIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX).getUnsignedValue();
            final Integer parentsParentId = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX).getUnsignedValue();

            // The class is mapped to its own config index and its parent policy to the parent
            // config index, for path building.
            final QosObjectId classObjectId = QosObjectId.make(deviceSerial, ifIndex, direction, objectId, objectIndex, parentId, rootPolicyId);
            final QosObjectId policyObjectId = QosObjectId.make(deviceSerial, ifIndex, direction, parentId, parentIndex, parentsParentId, rootPolicyId);
            objectIdMapper.addConfigIndexMapping(policyObjectId, parentIndex);
            objectIdMapper.addConfigIndexMapping(classObjectId, objectIndex);

            // Each counter has its own poll time. The rate calculators receive these together with
            // the record time.
            final long prePolicyPollTime = dr.<DateTime> readFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME).getTime();
            final long postPolicyPollTime = dr.<DateTime> readFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME).getTime();
            final long classDropsPollTime = dr.<DateTime> readFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME).getTime();

            // The counter element depends on the width chosen by the caller. Both widths are read
            // as Number and widened to long, so later code treats them alike.
            final InfoElement<? extends Number> prePolicyElement = is64bit ? SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64 : SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE;
            final Long prePolicyBytes = dr.readFieldValue(prePolicyElement).longValue();

            final InfoElement<? extends Number> postPolicyElement = is64bit ? SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64 : SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE;
            final Long postPolicyBytes = dr.readFieldValue(postPolicyElement).longValue();

            final InfoElement<? extends Number> dropElement = is64bit ? SnmpInfoElements.CB_QOS_CM_DROP_BYTE64 : SnmpInfoElements.CB_QOS_CM_DROP_BYTE;
            final Long classDropsBytes = dr.readFieldValue(dropElement).longValue();

            handleData(objectId, objectIndex, parentId, parentIndex, parentsParentId, rootPolicyId, rootPolicyIndex, recordTime,
                    DataValue.make(prePolicyPollTime, prePolicyBytes),
                    DataValue.make(postPolicyPollTime, postPolicyBytes),
                    DataValue.make(classDropsPollTime, classDropsBytes));
        }

        /**
         * Handles one class sample: it creates the class's datasets and calculators on the first
         * sample, and on later samples stages a rate for each counter whose calculator reports a
         * usable value.
         */
        private void handleData(final Integer objId, final Integer configIndex, final Integer parentId, final Integer parentConfigIndex, final Integer parentsParentId, final Integer rootPolicyId, final Integer rootPolicyIndex,
                    final long time, final DataValue<Long> prePolicyDataValue, final DataValue<Long> postPolicyDataValue, final DataValue<Long> dropsPolicyDataValue) {

            final QosClassDataKey key = new QosClassDataKey(deviceSerial, interfaceIfIndex, direction, objId, configIndex, parentId, parentConfigIndex, parentsParentId, rootPolicyId, rootPolicyIndex);
            final QosObjectId policyObjectId = QosObjectId.make(deviceSerial, key.getIfindex(), key.getDirection(), key.getParentId(), key.getParentConfigIndex(), key.getParentsParentId(), key.getRootPolicyId());
            // Unlike QosMatchStatsManager, the root id here comes from the record's root policy id
            // and root config index.
            final RootPolicyId policyId = new RootPolicyId(rootPolicyId, rootPolicyIndex);

            keyMap.add(key);

            // First sample for a class: six datasets are created (average and peak, each for
            // pre-policy, post-policy and drops) and registered with both helper managers. Three
            // calculators are seeded with the first sample. No point is staged until a later
            // sample yields a usable rate.
            if (!prePolicyAverageDatasetsMap.containsKey(key)) {
                final String className = qosOptionsManager.getName(key.getQosConfigIndex(), "" + key.getQosConfigIndex());

                final QosAverageAndDataset prePolicyAverageDataset = new QosAverageAndDataset(createDatasetDto(className, new AverageAggregator(Float.class)), 0.0f);
                prePolicyAverageDatasetsMap.put(key, prePolicyAverageDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(prePolicyAverageDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, prePolicyAverageDataset.getDatasetDto().getDataset(), time);

                // Peak datasets use a max aggregator, so each bin keeps its largest rate.
                // getSortedDatasets copies the peak dataset's max onto the matching average
                // dataset.
                final QosAggregatorDatasetDto prePolicyPeakDataset = createDatasetDto(className, Aggregators.getMaxAggregator());
                prePolicyPeakDatasetsMap.put(key, prePolicyPeakDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(prePolicyPeakDataset.getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, prePolicyPeakDataset.getDataset(), time);

                final QosAverageAndDataset postPolicyAverageDataset = new QosAverageAndDataset(createDatasetDto(className, new AverageAggregator(Float.class)), 0.0f);
                postPolicyAverageDatasetsMap.put(key, postPolicyAverageDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(postPolicyAverageDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, postPolicyAverageDataset.getDatasetDto().getDataset(), time);

                final QosAggregatorDatasetDto postPolicyPeakDataset = createDatasetDto(className, Aggregators.getMaxAggregator());
                postPolicyPeakDatasetsMap.put(key, postPolicyPeakDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(postPolicyPeakDataset.getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, postPolicyPeakDataset.getDataset(), time);

                final QosAverageAndDataset dropsPolicyAverageDataset = new QosAverageAndDataset(createDatasetDto(className, new AverageAggregator(Float.class)), 0.0f);
                dropsPolicyAverageDatasetsMap.put(key, dropsPolicyAverageDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(dropsPolicyAverageDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, dropsPolicyAverageDataset.getDatasetDto().getDataset(), time);

                final QosAggregatorDatasetDto dropsPolicyPeakDataset = createDatasetDto(className, Aggregators.getMaxAggregator());
                dropsPolicyPeakDatasetsMap.put(key, dropsPolicyPeakDataset);
                qosPollStartStatsManager.addDatasetAndLastStat(dropsPolicyPeakDataset.getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId, dropsPolicyPeakDataset.getDataset(), time);

                String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Pre-Policy");
                LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
                LastValidKilobitsPerSecondCalculator prePolicyRateCalculator = new LastValidKilobitsPerSecondCalculator(loggerConfig);
                prePolicyRateCalculator.addTimeStat(new BytesMillisecondsStat(prePolicyDataValue.getValue(), prePolicyDataValue.getTime(), time));
                prePolicyCalculatorsMap.put(key, prePolicyRateCalculator);

                idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Post-Policy");
                // Unlike the pre-policy and drop calculators, the post-policy calculator comes
                // from InvalidIfSpeedThresholdUtils, which looks it up through the interface id
                // and the device and settings services.
                LastValidKilobitsPerSecondCalculator postPolicyRateCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(
                    interfaceIndexId,
                    idString,
                    BANDWIDTH_LOGGER,
                    historicalDeviceInfoService,
                    serverToNodeSettingsService);
                postPolicyRateCalculator.addTimeStat(new BytesMillisecondsStat(postPolicyDataValue.getValue(), postPolicyDataValue.getTime(), time));
                postPolicyCalculatorsMap.put(key, postPolicyRateCalculator);

                idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Class Drops");
                loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
                LastValidKilobitsPerSecondCalculator classDropsRateCalculator = new LastValidKilobitsPerSecondCalculator(loggerConfig);
                classDropsRateCalculator.addTimeStat(new BytesMillisecondsStat(dropsPolicyDataValue.getValue(), dropsPolicyDataValue.getTime(), time));
                classDropsCalculatorsMap.put(key, classDropsRateCalculator);
            } else {
                final LastValidKilobitsPerSecondCalculator prePolicyRateCalculator = prePolicyCalculatorsMap.get(key);
                prePolicyRateCalculator.addTimeStat(new BytesMillisecondsStat(prePolicyDataValue.getValue(), prePolicyDataValue.getTime(), time));

                // The point is staged into both the average and peak datasets at the record time.
                // The running average takes the rate only if timeFilter accepts the
                // one-millisecond interval starting at that time. For example, a record at 60000
                // is tested as [60000, 60001).
                if (prePolicyRateCalculator.useLastValidRate()) {
                    final float prePolicyRate = prePolicyRateCalculator.getLastValidRateOrZero();
                    final DataValue<Float> point = DataValue.make(time, prePolicyRate);
                    final long lastStatTime = binner.stageData(Arrays.asList(prePolicyAverageDatasetsMap.get(key).getDatasetDto(), prePolicyPeakDatasetsMap.get(key)), point);
                    final QosAverageAndDataset qosAverageAndDataset = prePolicyAverageDatasetsMap.get(key);
                    if (timeFilter == null || timeFilter.accept(time, time + 1)) {
                        qosAverageAndDataset.addFloatToAve(prePolicyRate);
                    }

                    qosPollStartStatsManager.addDatasetAndLastStat(prePolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), lastStatTime);
                    qosPollStartStatsManager.addDatasetAndLastStat(prePolicyPeakDatasetsMap.get(key).getDataset(), lastStatTime);
                    qosPolicyRemovedManager.policySeesData(policyId, prePolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), time);
                    qosPolicyRemovedManager.policySeesData(policyId, prePolicyPeakDatasetsMap.get(key).getDataset(), time);
                    // Only pre-policy rates feed the per-root sum; post-policy and drop rates do
                    // not.
                    trackRate(policyId, prePolicyRate);
                }

                // Same handling as the pre-policy counter, with the post-policy datasets.
                final LastValidKilobitsPerSecondCalculator postPolicyRateCalculator = postPolicyCalculatorsMap.get(key);
                postPolicyRateCalculator.addTimeStat(new BytesMillisecondsStat(postPolicyDataValue.getValue(), postPolicyDataValue.getTime(), time));

                if (postPolicyRateCalculator.useLastValidRate()) {
                    final float postPolicyRate = postPolicyRateCalculator.getLastValidRateOrZero();
                    final DataValue<Float> point = DataValue.make(time, postPolicyRate);
                    final long lastStatTime = binner.stageData(Arrays.asList(postPolicyAverageDatasetsMap.get(key).getDatasetDto(), postPolicyPeakDatasetsMap.get(key)), point);
                    final QosAverageAndDataset qosAverageAndDataset = postPolicyAverageDatasetsMap.get(key);
                    if (timeFilter == null || timeFilter.accept(time, time + 1)) {
                        qosAverageAndDataset.addFloatToAve(postPolicyRate);
                    }

                    qosPollStartStatsManager.addDatasetAndLastStat(postPolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), lastStatTime);
                    qosPollStartStatsManager.addDatasetAndLastStat(postPolicyPeakDatasetsMap.get(key).getDataset(), lastStatTime);
                    qosPolicyRemovedManager.policySeesData(policyId, postPolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), time);
                    qosPolicyRemovedManager.policySeesData(policyId, postPolicyPeakDatasetsMap.get(key).getDataset(), time);
                }

                // Same handling again, with the class-drop datasets.
                final LastValidKilobitsPerSecondCalculator classDropsRateCalculator = classDropsCalculatorsMap.get(key);
                classDropsRateCalculator.addTimeStat(new BytesMillisecondsStat(dropsPolicyDataValue.getValue(), dropsPolicyDataValue.getTime(), time));

                if (classDropsRateCalculator.useLastValidRate()) {
                    final float dropsPolicyRate = classDropsRateCalculator.getLastValidRateOrZero();
                    final DataValue<Float> point = DataValue.make(time, dropsPolicyRate);
                    final long lastStatTime = binner.stageData(Arrays.asList(dropsPolicyAverageDatasetsMap.get(key).getDatasetDto(), dropsPolicyPeakDatasetsMap.get(key)), point);
                    final QosAverageAndDataset qosAverageAndDataset = dropsPolicyAverageDatasetsMap.get(key);
                    if (timeFilter == null || timeFilter.accept(time, time + 1)) {
                        qosAverageAndDataset.addFloatToAve(dropsPolicyRate);
                    }

                    qosPollStartStatsManager.addDatasetAndLastStat(dropsPolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), lastStatTime);
                    qosPollStartStatsManager.addDatasetAndLastStat(dropsPolicyPeakDatasetsMap.get(key).getDataset(), lastStatTime);
                    qosPolicyRemovedManager.policySeesData(policyId, dropsPolicyAverageDatasetsMap.get(key).getDatasetDto().getDataset(), time);
                    qosPolicyRemovedManager.policySeesData(policyId, dropsPolicyPeakDatasetsMap.get(key).getDataset(), time);
                }
            }

             // A key whose parent's parent id is 0 is a root. Its first-seen time is fixed on the
             // first sample, its last-seen time is updated on every sample, and its policy object
             // id is stored once for naming.
             if (key.getParentsParentId() == 0) {
                 if (!rootPolicyIds.contains(policyId)) {
                     rootPolicyIds.add(policyId);
                     rootPolicyIdsToFirstSeenMap.put(policyId, time);
                 }
                 rootPolicyIdsLastSeenMap.put(policyId, time);
                 if (!rootPolicyIdsToQosObjectsIdMap.containsKey(policyId)) {
                     rootPolicyIdsToQosObjectsIdMap.put(policyId, policyObjectId);
                 }
             }
        }

        /**
         * Same per-root sum as in QosMatchStatsManager, fed only with pre-policy rates.
         */
        private void trackRate(final RootPolicyId rootPolicyId, final Float policyRate) {
            Aggregate<Float, Float> rootPolicyTracker = rootPolicyIdTracker.get(rootPolicyId);
            if (rootPolicyTracker == null) {
                rootPolicyIdTracker.put(rootPolicyId, Aggregators.getSumAggregator(Float.class).createAggregate());
            }
            rootPolicyIdTracker.get(rootPolicyId).addElement(policyRate);
        }

        /**
         * Returns the QosOptionsManager name of the root's policy object, falling back to its
         * config index as a string. A root never recorded gets its config index as a string, and a
         * null root gets null.
         */
        public String getRootPolicyName(RootPolicyId rootPolicyId) {
            QosObjectId policyObjectId = rootPolicyIdsToQosObjectsIdMap.get(rootPolicyId);
            if (policyObjectId != null) {
                return qosOptionsManager.getName(policyObjectId.getQosConfigIndex(), "" + policyObjectId.getQosConfigIndex());
            } else if (rootPolicyId != null) {
                return "" + rootPolicyId.getConfigIndex();
            } else {
                return null;
            }
        }

        /**
         * Despite its name, this picks the root with the greatest first-seen time. For example,
         * roots first seen at 1000 and 2000 give the one at 2000. Ties keep the entry met first in
         * HashMap order, a time of 0 or less is never picked, and an empty map gives null.
         */
        public RootPolicyId getLargestAveragePolicyId() {
            RootPolicyId lastPolicy = null;
            Long lastSeen = 0L;
            for (final Entry<RootPolicyId, Long> e : rootPolicyIdsToFirstSeenMap.entrySet()) {
                Long lastSeenTemp = e.getValue();
                if (lastSeenTemp > lastSeen) {
                    lastSeen = lastSeenTemp;
                    lastPolicy = e.getKey();
                }
            }
            return lastPolicy;
        }

        /**
         * Returns one display name per root, newest first-seen first. Names shared by several
         * roots get their policy id appended. For example, two roots named "P" with ids 5 and 7
         * become "P (5)" and "P (7)" in either visiting order, because the root met first is
         * collected into duplicatedNameIds and renamed after the loop.
         */
        public List<String> getPolicyNames() {
            List<String> names = new ArrayList<>();
            Map<RootPolicyId, String> map = new HashMap<>();
            List<PolicyFirstSeen> policyFirstSeenList = new ArrayList<>();
            List<RootPolicyId> duplicatedNameIds = new ArrayList();
            for (RootPolicyId i : rootPolicyIdsToFirstSeenMap.keySet()) {
                Long firstSeen = rootPolicyIdsToFirstSeenMap.get(i);
                policyFirstSeenList.add(new PolicyFirstSeen(i, firstSeen));
                String s = getRootPolicyName(i);
                if (!map.containsValue(s)) {
                    map.put(i, s);
                }
                else {
                    map.put(i, s + " (" + i.getPolicyId() + ")");
                    for (Map.Entry<RootPolicyId, String> e : map.entrySet()) {
                        if (e.getValue().equals(s) && !(duplicatedNameIds.contains(e.getKey()))) {
                            duplicatedNameIds.add(e.getKey());
                        }
                    }
                }
            }
            for (RootPolicyId id : duplicatedNameIds) {
                String s = getRootPolicyName(id);
                map.put(id, s + " (" + id.getPolicyId() + ")");
            }
            // PolicyFirstSeen orders by first-seen time, and reverseOrder puts the latest first.
            // This is the same ordering getLargestAveragePolicyId uses to choose a root.
            Collections.sort(policyFirstSeenList, Collections.reverseOrder());
            for (PolicyFirstSeen entry : policyFirstSeenList) {
                names.add(map.get(entry.rootPolicyId));
            }

            return names;
        }

        /**
         * Pairs a root with its first-seen time so the roots can be sorted by that time.
         */
        private class PolicyFirstSeen implements Comparable<PolicyFirstSeen> {
            private final RootPolicyId rootPolicyId;
            private final Long firstSeen;

            public PolicyFirstSeen (RootPolicyId rootPolicyId, Long firstSeen) {
                this.rootPolicyId = rootPolicyId;
                this.firstSeen = firstSeen;
            }

            @Override
            public int compareTo(PolicyFirstSeen o) {
                return Long.compare(this.firstSeen, o.firstSeen);
            }
        }

        /**
         * Returns the name of the root with the greatest last-seen time, or "" when the map is
         * empty. A null-key entry written by PolicyRemovedManager has a null name, so it can raise
         * lastTime without changing lastPolicy.
         */
        public String getLastPolicyName() {
            long lastTime = 0;
            String lastPolicy = "";
            for (Entry<RootPolicyId, Long> i : rootPolicyIdsLastSeenMap.entrySet()) {
                if (i.getValue() > lastTime) {
                    String temp = getRootPolicyName(i.getKey());
                    if (temp != null) {
                        lastPolicy = temp;
                    }
                    lastTime = i.getValue();
                }
            }
            return lastPolicy;
        }

        /**
         * Same finishing step as in QosMatchStatsManager: it sets each dataset's current value,
         * averages and raw points from its wrapper.
         */
        public List<QosDatasetDto> stripAverage(final List<QosAverageAndDataset> aveAndData) {
            final List<QosDatasetDto> datasets = new ArrayList<>();
            for (final QosAverageAndDataset ad: aveAndData) {
                setCurrent(ad);
                ad.getDatasetDto().getDataset().setFiveMinuteAverage(ad.getFiveMinAvg());
                ad.getDatasetDto().getDataset().setOneHourAverage(ad.getOneHrAvg());
                ad.getDatasetDto().getDataset().setRawPoints(ad.getPoints());
                datasets.add(ad.getDatasetDto().getDataset());

            }
            return datasets;
        }

        /**
         * Any root not in rootPolicyIds, including null, gets a new empty list. The same holds for
         * the post-policy and drop getters below.
         */
        public List<QosDatasetDto> getPrePolicyDatasets(final RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(prePolicyAverageDatasetsMap, prePolicyPeakDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        public List<QosDatasetDto> getPostPolicyDatasets(final RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(postPolicyAverageDatasetsMap, postPolicyPeakDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        public List<QosDatasetDto> getDropsPolicyDatasets(final RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(dropsPolicyAverageDatasetsMap, dropsPolicyPeakDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        /**
         * Keeps only classes of the given root. While queryMatchStats is true, it also keeps only
         * the class matching objectPair's config and object index. Each kept average dataset
         * receives its peak dataset's max; peakMap always has the key because both maps are filled
         * together. The result is sorted in reverse natural order.
         */
        private List<QosDatasetDto> getSortedDatasets(final Map<QosClassDataKey, QosAverageAndDataset> averageMap, final Map<QosClassDataKey, QosAggregatorDatasetDto> peakMap, final RootPolicyId policyId) {
            final List<QosAverageAndDataset> sorted = new ArrayList<>();

            final QosPolicyPathsMapper mapper = new QosPolicyPathsMapper(averageMap, objectIdMapper, qosOptionsManager);
            mapper.handleAddPaths(deviceSerial, interfaceName, direction);

            for (final Entry<QosClassDataKey, QosAverageAndDataset> e : averageMap.entrySet()) {
                final QosClassDataKey key = e.getKey();
                final QosAverageAndDataset value = e.getValue();

                if (key.getRootPolicyId().equals(policyId.getPolicyId()) && key.getRootConfigIndex().equals(policyId.getConfigIndex())) {

                    if (!queryMatchStats || (objectPair != null && key.getQosConfigIndex() == objectPair.getConfigIndex() && key.getQosObjectId() == objectPair.getObjectIndex())) {
                        value.getDatasetDto().getDataset().setMax(peakMap.get(key).getDataset().getMax());
                        sorted.add(value);
                    }
                }
            }

            sorted.sort(Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>()));

            return stripAverage(sorted);
        }

        /**
         * Builds a new "Error" dataset on each call, with one point per recorded poll error whose
         * value is the error message.
         */
        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time: errorTimes) {
                qosDatasetDto.addDataPoint(new DataPointDto(time.getFirst(), time.getSecond()));
            }
            return qosDatasetDto;
        }

        @Override
        public void writeData(QosDataBinnable dataset, long time, Float value, DataType dataType) {
            addPointToDataset(dataset.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * Forwards to the outer writer. For a POLL_START point it clears the cached stats of every
         * pre-policy, post-policy and drop calculator, so each later rate starts from samples
         * after that poll start.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);

            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                for (LastValidKilobitsPerSecondCalculator prePolicyCalculator : prePolicyCalculatorsMap.values()) {
                    prePolicyCalculator.clearCachedStats();
                }
                for (LastValidKilobitsPerSecondCalculator postPolicyCalculator : postPolicyCalculatorsMap.values()) {
                    postPolicyCalculator.clearCachedStats();
                }
                for (LastValidKilobitsPerSecondCalculator classDropsCalculator : classDropsCalculatorsMap.values()) {
                    classDropsCalculator.clearCachedStats();
                }
            }
        }
    }

    /**
     * Gives each dataset in a map a hierarchical path: "Basic Polling", serial, interface,
     * direction, "Policy", then the policy and class names for each level of nesting. It also
     * marks datasets of classes that have child policies as non-leaf.
     */
    private class QosPolicyPathsMapper {
        private final QosOptionsManager qosOptionsManager;
        private final QosObjectIdToConfigIndexMapper objectIdMapper;
        private final Map<QosClassDataKey, QosAverageAndDataset> sourceMap;
        /**
         * Built once in the constructor from the map's keys, so keys added to the source map later
         * are not found when paths are built.
         */
        private Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap;
        private final List<ImmutablePair<Integer, RootPolicyId>> objectIdsWithChildren = new ArrayList<>();

        private final String basicPolling = "Basic Polling";
        private final String inbound = "Inbound";
        private final String outbound = "Outbound";
        private final String policyMarker = "Policy";
        private final String hierPolicyMarker = "Hier Policy";

        public QosPolicyPathsMapper(
                final Map<QosClassDataKey, QosAverageAndDataset> sourceMap,
                final QosObjectIdToConfigIndexMapper objectIdMapper,
                final QosOptionsManager qosOptionsManager
        ) {
            this.sourceMap = sourceMap;
            this.objectIdMapper = objectIdMapper;
            this.qosOptionsManager = qosOptionsManager;
            this.objectIdToKeyMap = QosClassDataKey.createObjectIdToKeyMapWithRoot(sourceMap.keySet());
        }

        private String getDirection(final InterfaceDirection direction) {
            return InterfaceDirection.INPUT.equals(direction) ? inbound : outbound;
        }

        /**
         * Sets the path and object pair of every dataset in the source map. For example, a
         * top-level class "Voice" in policy "Edge" on inbound gives "Basic Polling", serial,
         * interface, "Inbound", "Policy", "Edge", "Voice".
         */
        public void handleAddPaths(
                final DeviceSerial serial,
                final String interfaceName,
                final InterfaceDirection direction
        ) {
            for (final Entry<QosClassDataKey, QosAverageAndDataset> entry : sourceMap.entrySet()) {
                final QosClassDataKey key = entry.getKey();
                final QosAverageAndDataset dataset = entry.getValue();

                final List<String> pathsBuilder = new ArrayList<>();
                pathsBuilder.add(basicPolling);
                pathsBuilder.add(serial.getSerialString());
                pathsBuilder.add(interfaceName);
                pathsBuilder.add(getDirection(direction));
                pathsBuilder.add(policyMarker);
                final List<String> classPath = buildClassPathForKey(key);
                pathsBuilder.addAll(classPath);
                dataset.getDatasetDto().getDataset().setPath(pathsBuilder);
                dataset.getDatasetDto().getDataset().setObjectPair(new QosObjectPair(key.getQosObjectId(), key.getQosConfigIndex()));
            }

            // objectIdsWithChildren is filled during path building above, so this step must run
            // after the loop; each listed parent class's dataset is set to non-leaf.
            for (final ImmutablePair<Integer, RootPolicyId> objectIdWithChildren : objectIdsWithChildren) {
                final QosClassDataKey key = objectIdToKeyMap.get(objectIdWithChildren);
                sourceMap.get(key).getDatasetDto().getDataset().setLeaf(false);
            }
        }

        /**
         * Builds the names from the root policy down to this key's class. For a class C in policy
         * P2 attached under class B of root policy P1, it yields P1, B, "Hier Policy", P2, C. The
         * recursion goes one level up for each nesting level found in objectIdToKeyMap.
         */
        private List<String> buildClassPathForKey(final QosClassDataKey key) {
            final List<String> classPath = new ArrayList<>();
            final Integer objectId = key.getQosObjectId();
            final Integer parentId = key.getParentId();
            final Integer parentsParentId = key.getParentsParentId();
            final Integer rootPolicyId = key.getRootPolicyId();
            final Integer rootPolicyIndex = key.getRootConfigIndex();

            final QosClassDataKey parentsParentKey = objectIdToKeyMap.get( ImmutablePair.makePair(parentsParentId, RootPolicyId.make(rootPolicyId, rootPolicyIndex)) );
            final QosObjectId classObjectId = QosObjectId.make(deviceSerial, key.getIfindex(), key.getDirection(), objectId, key.getQosConfigIndex(), parentId, rootPolicyId);
            final QosObjectId policyObjectId = QosObjectId.make(deviceSerial, key.getIfindex(), key.getDirection(), parentId, key.getParentConfigIndex(), parentsParentId, rootPolicyId);

            // A class whose parent is the root policy itself, or whose grandparent has no key in
            // the map, is treated as top level and gets just its policy name and class name.
            if (rootPolicyId.equals(parentId) || parentsParentKey == null) {
                classPath.addAll(createSingleClassPath(policyObjectId, classObjectId));
                return classPath;
            }
            // The grandparent class has a child policy, so it is recorded here for handleAddPaths
            // to mark as non-leaf.
            objectIdsWithChildren.add(ImmutablePair.makePair(parentsParentId, RootPolicyId.make(rootPolicyId, rootPolicyIndex)));
            classPath.addAll(buildClassPathForKey(parentsParentKey));
            classPath.add(hierPolicyMarker);
            classPath.addAll(createSingleClassPath(policyObjectId, classObjectId));
            return classPath;
        }

        /**
         * Returns two names, the policy's and the class's, each falling back to its config index
         * as a string when QosOptionsManager has no name.
         */
        private List<String> createSingleClassPath(
                final QosObjectId parentId,
                final QosObjectId classId
        ) {
            final List<String> classPath = new ArrayList<>();
            final Integer policyConfigIndex = parentId.getQosConfigIndex();
            final String policyName = qosOptionsManager.getName(policyConfigIndex, "" + policyConfigIndex);

            final Integer objectConfigIndex = classId.getQosConfigIndex();
            final String objectName = qosOptionsManager.getName(objectConfigIndex, "" + objectConfigIndex);
            classPath.add(policyName);
            classPath.add(objectName);
            return classPath;
        }
    }

    /**
     * Writes zero points when a root policy is removed and when data for it resumes, so charts
     * show the gap. It tracks which datasets belong to each root and which roots are currently
     * marked as removed.
     */
    private class PolicyRemovedManager implements SnmpStoreDataRecordProcessor {
        private final InfoElement<Integer> policyRemovedInfoElement = SnmpInfoElements.POLICY_REMOVED;
        private final InfoElement<UnsignedInteger> rootConfigIndexInfoElement = SnmpInfoElements.QOS_CONFIG_INDEX;
        private final InfoElement<UnsignedInteger> rootPolicyInfoElement = SnmpInfoElements.QOS_ROOT_POLICY_INDEX;
        private final SnmpStoreDataBinner binner;
        private final Map<RootPolicyId, Boolean> policyWasRemovedMap = new HashMap<>();
        private final Map<QosDatasetDto, RootPolicyId> datasetsToRootPolicyMap = new HashMap<>();
        private boolean prevPollingStarted = false;
        private final Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap;

        public PolicyRemovedManager(final SnmpStoreDataBinner binner, final Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap) {
            ValidationUtils.checkNull(binner);
            this.binner = binner;
            this.rootPolicyIdsLastSeenMap = rootPolicyIdsLastSeenMap;
        }

        /**
         * Called whenever a dataset of a root gets data. If the root is marked removed, every
         * dataset of that root gets a zero point just before the given time, and then the mark is
         * cleared. The first call for a dataset also records which root it belongs to.
         */
        public void policySeesData(final RootPolicyId rootPolicyId, final QosDatasetDto dataset, final long time) {
            final Boolean wasRemoved = policyWasRemovedMap.get(rootPolicyId);
            if (wasRemoved != null && wasRemoved) {
                for (final Entry<QosDatasetDto, RootPolicyId> e : datasetsToRootPolicyMap.entrySet()) {
                    if (e.getValue().equals(rootPolicyId)) {
                        QosHistoricalChartQueryTask.this.addPointToDataset(e.getKey(), time - 1, 0f, false, DataType.POLICY_REMOVED);
                    }
                }
            }
            policyWasRemovedMap.put(rootPolicyId, false);
            if (!datasetsToRootPolicyMap.containsKey(dataset)) {
                datasetsToRootPolicyMap.put(dataset, rootPolicyId);
            }
        }

        @Override
        public void processDataRecord(final DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            if (dr.hasInfoElementId(policyRemovedInfoElement.getId())) {
                final long time = dr.getTimeMillis();
                final Integer policyRemovedField = dr.<Integer> readFieldValue(policyRemovedInfoElement);
                final Integer policyId = dr.<UnsignedInteger> readFieldValue(rootPolicyInfoElement).getUnsignedValue();
                final Integer policyIndex = dr.<UnsignedInteger> readFieldValue(rootConfigIndexInfoElement).getUnsignedValue();
                final RootPolicyId rootId = RootPolicyId.make(policyId,policyIndex);
                final boolean policyRemoved = SnmpStoreCalcUtils.policyRemoved(policyRemovedField);
                // A removal is drawn one millisecond after the record time and a re-add one
                // millisecond before it. For example, a record at 60000 gives 60001 or 59999.
                final long policyRemovedTimeValue = policyRemoved ? time + 1 : time - 1;

                if (policyRemoved) {
                    // The removal time is stored under a null key in the shared last-seen map,
                    // where QosPolicyStatsManager.getLastPolicyName reads it.
                    rootPolicyIdsLastSeenMap.put(null, time);
                }

                // When the binner bins values, the zero goes through the binner for every dataset
                // at once. Otherwise the root's datasets get the zero directly and are marked
                // removed. Only this second path sets the mark that policySeesData acts on.
                if (binner.shouldBinValues()) {
                    binner.insertZeroPoint(policyRemovedTimeValue, DataType.POLICY_REMOVED);
                } else {
                    for (final Entry<QosDatasetDto, RootPolicyId> entry : datasetsToRootPolicyMap.entrySet()) {
                        final QosDatasetDto dataset = entry.getKey();
                        final RootPolicyId rootPolicyId = entry.getValue();
                        if (rootId.equals(rootPolicyId)) {
                            policyWasRemovedMap.put(rootPolicyId, true);
                            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, policyRemovedTimeValue, 0f, false, DataType.POLICY_REMOVED);
                        }
                    }
                }

                prevPollingStarted = !policyRemoved;
            }
        }
    }

    /**
     * Turns interface error counters for one interface and direction into a binned
     * errors-per-second dataset. Average and peak copies are staged together, and the peak's max
     * becomes the average dataset's max when the dataset is read.
     */
    private class InterfaceErrorsManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final PollStartStopStatsManager startStatsManager;
        private final SnmpStoreDataBinner binner;
        private final LastValidPacketRateCalculator errorPacketRateCalculator;
        private final int interfaceIfIndex;
        private final boolean isIngressData;
        private final QosAggregatorDatasetDto errorsAverageDataset;
        private final QosAggregatorDatasetDto errorsPeakDataset;
        private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);
        private final Aggregate<Float, Float> errorsAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> fiveMinErrorAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> oneHrErrorAggregate = aggregator.createAggregate();
        private final List<DataValue<?>> errorPoints = new ArrayList<>();
        private final String errorsDatasetName;
        private final ArrayList<Pair<Long, String>> errorTimes = new ArrayList<>();
        private boolean first64 = true;

        public InterfaceErrorsManager(
                int interfaceIfIndex,
                InterfaceDirection direction,
                long startTime,
                long endTime
        ) {
            // The poll-start manager watches INTERFACE_POLL_START_STOP records. Both datasets are
            // registered with a null last stat time because no rate has been staged yet.
            this.binner = new SnmpStoreDataBinner(this, startTime, endTime);
            this.startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, binner, this::addPointToDataset);

            this.interfaceIfIndex = interfaceIfIndex;
            String idString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, direction, "Errors");
            LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
            this.errorPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            this.isIngressData = InterfaceDirection.INPUT.equals(direction);
            this.errorsDatasetName = (isIngressData ? "Interface Errors Inbound" : "Interface Errors Outbound");
            this.errorsAverageDataset = createDatasetDto(errorsDatasetName, new AverageAggregator<Float>(Float.class));
            this.errorsPeakDataset = createDatasetDto(errorsDatasetName, Aggregators.getMaxAggregator());
            this.startStatsManager.addDatasetAndLastStat(this.errorsAverageDataset.getDataset(), null);
            this.startStatsManager.addDatasetAndLastStat(this.errorsPeakDataset.getDataset(), null);
        }

        @Override
        public void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            long recordTime = dr.getTimeMillis();
            if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR.getId())) {
                String readField = "Interface Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG.getId())) {
                    readField += ": Interface: " + dr.<String> readFieldValue(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.<String> readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else {
                processInterfaceDataRecord(recordTime, dr);
            }
            this.startStatsManager.processDataRecord(dr);
        }

        private void processInterfaceDataRecord(long recordTime, DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            // Records without an interface index are skipped with a throttled warning, because the
            // ifIndex filter below needs that field.
            if (!dr.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {
                NO_INTERFACE_FOUND.log();
                return;
            }

            if (interfaceIfIndex != dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue()) {
                return;
            }

            // Errors come from IF_IN_ERRORS or IF_OUT_ERRORS depending on direction, converted
            // with toSigned, paired with that counter's own poll time.
            final Long errors = (isIngressData ?
                dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.IF_IN_ERRORS).toSigned() :
                dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.IF_OUT_ERRORS).toSigned());
            final long errorsTime = (isIngressData ?
                dr.<DateTime>readFieldValue(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME).getTime() :
                dr.<DateTime>readFieldValue(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME).getTime());
            final DataValue<Long> errorsDataValue = DataValue.make(errorsTime, errors);

            // The stat holds the counter, its poll time and the record time. The calculator
            // reports a usable rate only once it has enough valid samples.
            errorPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(errorsDataValue.getValue(), errorsDataValue.getTime(), recordTime));

            // The rate is staged into both datasets at the record time. Only rates at times
            // accepted by timeFilter feed errorsAggregate, which later becomes the dataset's
            // current value.
            if (errorPacketRateCalculator.useLastValidRate()) {
                float errorsRate = errorPacketRateCalculator.getLastValidRateOrZero();
                final long lastStatsTime = binner.stageData(Arrays.asList(errorsAverageDataset, errorsPeakDataset), DataValue.make(recordTime, errorsRate));
                this.startStatsManager.addDatasetAndLastStat(errorsAverageDataset.getDataset(), lastStatsTime);
                this.startStatsManager.addDatasetAndLastStat(errorsPeakDataset.getDataset(), lastStatsTime);
                if (timeFilter == null || timeFilter.accept(recordTime, recordTime + 1)) {
                    errorsAggregate.addElement(errorsRate);
                }
            }
        }

        /**
         * Recomputes the summary fields on each call and returns the same dataset object. A null
         * max, meaning no point reached the peak dataset, becomes 0 so callers can read it as a
         * number.
         */
        public QosDatasetDto getErrorsDataset() {
            setCurrent(errorsAverageDataset.getDataset(), errorsAggregate);
            errorsAverageDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinErrorAggregate.getAggregate()));
            errorsAverageDataset.getDataset().setOneHourAverage(ensureValue(oneHrErrorAggregate.getAggregate()));
            errorsAverageDataset.getDataset().setRawPoints(errorPoints);
            errorsAverageDataset.getDataset().setMax(errorsPeakDataset.getDataset().getMax());
            Number peak = errorsAverageDataset.getDataset().getMax();
            if (peak == null) {
                errorsAverageDataset.getDataset().setMax(0);
            }

            return errorsAverageDataset.getDataset();
        }

        @Override
        public void writeData(QosDataBinnable dataset, long time, Float value, DataType dataType) {
            addPointToDataset(dataset.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() { binner.flushAndDispose();
        }

        /**
         * Forwards to the outer writer and, on a POLL_START point, clears the error calculator's
         * cached stats, so the next rate is computed from samples after that poll start.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);

            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                errorPacketRateCalculator.clearCachedStats();
            }
        }
    }

    /**
     * Turns unicast, multicast and discard counters for one interface and direction into binned
     * packets-per-second datasets, average and peak, used by the interface drops query.
     */
    private class InterfaceUniMulticastManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final PollStartStopStatsManager startStatsManager;
        private final SnmpStoreDataBinner binner;
        private final LastValidPacketRateCalculator dropsPacketRateCalculator;
        private final LastValidPacketRateCalculator unicastPacketRateCalculator;
        private final LastValidPacketRateCalculator multicastPacketRateCalculator;
        private final int interfaceIfIndex;
        private final boolean isIngressData;
        private final QosAggregatorDatasetDto dropsAverageDataset;
        private final QosAggregatorDatasetDto unicastAverageDataset;
        private final QosAggregatorDatasetDto multicastAverageDataset;
        private final QosAggregatorDatasetDto dropsPeakDataset;
        private final QosAggregatorDatasetDto unicastPeakDataset;
        private final QosAggregatorDatasetDto multicastPeakDataset;
        private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);
        private final Aggregate<Float, Float> unicastAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> multicastAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> dropsAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> fiveMinUniAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> oneHrUniAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> fiveMinMultiAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> oneHrMultiAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> fiveMinDropAggregate = aggregator.createAggregate();
        private final Aggregate<Float, Float> oneHrDropAggregate = aggregator.createAggregate();
        private final List<DataValue<?>> uniPoints = new ArrayList<>();
        private final List<DataValue<?>> multiPoints = new ArrayList<>();
        private final List<DataValue<?>> dropPoints = new ArrayList<>();
        private final ArrayList<Pair<Long, String>> errorTimes = new ArrayList<>();

        public InterfaceUniMulticastManager(
                int interfaceIfIndex,
                InterfaceDirection direction,
                long startTime,
                long endTime
        ) {
            this.binner = new SnmpStoreDataBinner(this, startTime, endTime);
            this.startStatsManager = new PollStartStopStatsManager(SnmpInfoElements.INTERFACE_POLL_START_STOP, binner, this::addPointToDataset);

            this.interfaceIfIndex = interfaceIfIndex;
            this.isIngressData = InterfaceDirection.INPUT.equals(direction);
            String idString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, direction, "Drops");
            LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
            this.dropsPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            idString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, direction, "Unicast");
            loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
            this.unicastPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            idString = InvalidIfSpeedThresholdUtils.getIdString(deviceSerial, interfaceName, direction, "Multicast");
            loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
            this.multicastPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            this.dropsAverageDataset = createDatasetDto((isIngressData ? "Interface Drops Inbound" : "Interface Drops Outbound"), new AverageAggregator<Float>(Float.class));
            this.dropsPeakDataset = createDatasetDto((isIngressData ? "Interface Drops Inbound" : "Interface Drops Outbound"), Aggregators.getMaxAggregator());
            this.startStatsManager.addDatasetAndLastStat(this.dropsAverageDataset.getDataset(), null);
            this.startStatsManager.addDatasetAndLastStat(this.dropsPeakDataset.getDataset(), null);

            String unicastDatasetName = "Unicast";
            this.unicastAverageDataset = createDatasetDto(unicastDatasetName, new AverageAggregator<Float>(Float.class));
            this.unicastPeakDataset = createDatasetDto(unicastDatasetName, Aggregators.getMaxAggregator());
            this.startStatsManager.addDatasetAndLastStat(this.unicastAverageDataset.getDataset(), null);
            this.startStatsManager.addDatasetAndLastStat(this.unicastPeakDataset.getDataset(), null);

            String multicastDatasetName = "Multicast";
            this.multicastAverageDataset = createDatasetDto(multicastDatasetName, new AverageAggregator<Float>(Float.class));
            this.multicastPeakDataset = createDatasetDto(multicastDatasetName, Aggregators.getMaxAggregator());
            this.startStatsManager.addDatasetAndLastStat(this.multicastAverageDataset.getDataset(), null);
            this.startStatsManager.addDatasetAndLastStat(this.multicastPeakDataset.getDataset(), null);
        }

        @Override
        public void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            long recordTime = dr.getTimeMillis();
            if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR.getId())) {
                String readField = "Interface Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG.getId())) {
                    readField += ": Interface: " + dr.<String> readFieldValue(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.<String> readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_IN_UCAST_PKTS.getId())) {
                processInterfaceDataRecord(recordTime, dr, false);
            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_UCAST_PKTS.getId())) {
                processInterfaceDataRecord(recordTime, dr, true);
            }
            this.startStatsManager.processDataRecord(dr);
        }

        private void processInterfaceDataRecord(long recordTime, DataRecord dr, boolean is64bit) throws InvalidDataException, NoSuchFieldException {

            if (interfaceIfIndex != dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue()) {
                return;
            }

            // The unicast counter is chosen by direction and then by width. The unicast poll time
            // depends only on direction, while the multicast counter and poll time on the next
            // lines depend on both; 32-bit multicast uses the non-unicast (NUCAST) counters.
            final InfoElement<? extends Number> unicastElement = isIngressData ? is64bit ? SnmpInfoElements.IF_HC_IN_UCAST_PKTS : SnmpInfoElements.IF_IN_UCAST_PKTS : is64bit ? SnmpInfoElements.IF_HC_OUT_UCAST_PKTS : SnmpInfoElements.IF_OUT_UCAST_PKTS;
            final InfoElement<DateTime> unicastPollTimeElement =  isIngressData ? SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME : SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME;
            final Long unicastRxd = dr.readFieldValue(unicastElement).longValue();
            final long unicastTime = dr.<DateTime>readFieldValue(unicastPollTimeElement).getTime();
            final DataValue<Long> unicastDataValue = DataValue.make(unicastTime, unicastRxd);

            final InfoElement<? extends Number> multicastElement = isIngressData ? is64bit ? SnmpInfoElements.IF_HC_IN_MULTICAST_PKTS : SnmpInfoElements.IF_IN_NUCAST_PKTS : is64bit ? SnmpInfoElements.IF_HC_OUT_MULTICAST_PKTS : SnmpInfoElements.IF_OUT_NUCAST_PKTS;
            final InfoElement<DateTime> multicastPollTimeElement =  isIngressData ? is64bit ? SnmpInfoElements.IF_IN_MULTICAST_PKTS_POLL_TIME : SnmpInfoElements.IF_IN_NUCAST_PKTS_POLL_TIME : is64bit ? SnmpInfoElements.IF_OUT_MULTICAST_PKTS_POLL_TIME : SnmpInfoElements.IF_OUT_NUCAST_PKTS_POLL_TIME;

            // Discards are read from the 32-bit IF_IN_DISCARDS or IF_OUT_DISCARDS counters,
            // whatever the counter width of the record.
            final Long drops = isIngressData ? dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.IF_IN_DISCARDS).toSigned() : dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.IF_OUT_DISCARDS).toSigned();
            final long dropsTime = isIngressData ? dr.<DateTime>readFieldValue(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME).getTime() : dr.<DateTime>readFieldValue(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME).getTime();
            final DataValue<Long> dropsDataValue = DataValue.make(dropsTime, drops);

            final Long multicastRxd = dr.readFieldValue(multicastElement).longValue();
            final long multicastTime = dr.<DateTime>readFieldValue(multicastPollTimeElement).getTime();
            final DataValue<Long> multicastDataValue = DataValue.make(multicastTime, multicastRxd);

            // Each counter has its own calculator, so one can yield a rate while another does not.
            // Here all three aggregates take every staged rate without consulting timeFilter.
            dropsPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(dropsDataValue.getValue(), dropsDataValue.getTime(), recordTime));

            if (dropsPacketRateCalculator.useLastValidRate()) {
                final float dropsRate = dropsPacketRateCalculator.getLastValidRateOrZero();
                final long lastStatsTime = binner.stageData(Arrays.asList(dropsAverageDataset, dropsPeakDataset), DataValue.make(recordTime, dropsRate));
                this.startStatsManager.addDatasetAndLastStat(dropsAverageDataset.getDataset(), lastStatsTime);
                this.startStatsManager.addDatasetAndLastStat(dropsPeakDataset.getDataset(), lastStatsTime);
                dropsAggregate.addElement(dropsRate);
            }

            unicastPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(unicastDataValue.getValue(), unicastDataValue.getTime(), recordTime));

            if (unicastPacketRateCalculator.useLastValidRate()) {
                final float unicastRate = unicastPacketRateCalculator.getLastValidRateOrZero();
                final long lastStatsTime = binner.stageData(Arrays.asList(unicastAverageDataset, unicastPeakDataset), DataValue.make(recordTime, unicastRate));
                this.startStatsManager.addDatasetAndLastStat(unicastAverageDataset.getDataset(), lastStatsTime);
                this.startStatsManager.addDatasetAndLastStat(unicastPeakDataset.getDataset(), lastStatsTime);
                unicastAggregate.addElement(unicastRate);
            }

            multicastPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(multicastDataValue.getValue(), multicastDataValue.getTime(), recordTime));

            if (multicastPacketRateCalculator.useLastValidRate()) {
                final float multicastRate = multicastPacketRateCalculator.getLastValidRateOrZero();
                final long lastStatsTime = binner.stageData(Arrays.asList(multicastAverageDataset, multicastPeakDataset), DataValue.make(recordTime, multicastRate));
                this.startStatsManager.addDatasetAndLastStat(multicastAverageDataset.getDataset(), lastStatsTime);
                this.startStatsManager.addDatasetAndLastStat(multicastPeakDataset.getDataset(), lastStatsTime);
                multicastAggregate.addElement(multicastRate);
            }
        }

        /**
         * Same finishing step as getErrorsDataset: it sets the current value, averages and raw
         * points, copies the peak max, and turns a null max into 0.
         */
        public QosDatasetDto getDropsDataset() {
            setCurrent(dropsAverageDataset.getDataset(), dropsAggregate);
            dropsAverageDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinDropAggregate.getAggregate()));
            dropsAverageDataset.getDataset().setOneHourAverage(ensureValue(oneHrDropAggregate.getAggregate()));
            dropsAverageDataset.getDataset().setRawPoints(dropPoints);
            dropsAverageDataset.getDataset().setMax(dropsPeakDataset.getDataset().getMax());
            Number peak = dropsAverageDataset.getDataset().getMax();
            if (peak == null) {
                dropsAverageDataset.getDataset().setMax(0);
            }
            return dropsAverageDataset.getDataset();
        }

        public QosDatasetDto getUnicastDataset() {
            setCurrent(unicastAverageDataset.getDataset(), unicastAggregate);

            unicastAverageDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinUniAggregate.getAggregate()));
            unicastAverageDataset.getDataset().setOneHourAverage(ensureValue(oneHrUniAggregate.getAggregate()));
            unicastAverageDataset.getDataset().setRawPoints(uniPoints);
            unicastAverageDataset.getDataset().setMax(unicastPeakDataset.getDataset().getMax());
            Number peak = unicastAverageDataset.getDataset().getMax();
            if (peak == null) {
                unicastAverageDataset.getDataset().setMax(0);
            }
            return unicastAverageDataset.getDataset();
        }

        public QosDatasetDto getMulticastDataset() {
            setCurrent(multicastAverageDataset.getDataset(), multicastAggregate);

            multicastAverageDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinMultiAggregate.getAggregate()));
            multicastAverageDataset.getDataset().setOneHourAverage(ensureValue(oneHrMultiAggregate.getAggregate()));
            multicastAverageDataset.getDataset().setRawPoints(multiPoints);
            multicastAverageDataset.getDataset().setMax(multicastPeakDataset.getDataset().getMax());
            Number peak = multicastAverageDataset.getDataset().getMax();
            if (peak == null) {
                multicastAverageDataset.getDataset().setMax(0);
            }

            return multicastAverageDataset.getDataset();
        }

        /**
         * Builds an "Error" dataset from the poll-error messages collected by this manager.
         */
        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time: errorTimes) {
                qosDatasetDto.addDataPoint(new DataPointDto(time.getFirst(), time.getSecond()));
            }
            return qosDatasetDto;
        }

        @Override
        public void writeData(QosDataBinnable dataset, long time, Float value, DataType dataType) {
            addPointToDataset(dataset.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * On a POLL_START point all three packet-rate calculators drop their cached stats.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);

            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                dropsPacketRateCalculator.clearCachedStats();
                unicastPacketRateCalculator.clearCachedStats();
                multicastPacketRateCalculator.clearCachedStats();
            }
        }
    }

    /**
     * Turns a missing aggregate result into 0, so an empty aggregate reads as zero rather than
     * null.
     */
    private static float ensureValue(final Float value) {
        return value != null ? value.floatValue() : 0;
    }

    /**
     * Turns NBAR per-application byte counters for one interface and direction into binned kbps
     * datasets per application id. An application's datasets are created only when its first
     * usable rate appears.
     */
    private class NbarStatsManager implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {
        private final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

        private final PollStartStopStatsManager qosPollStartStatsManager;
        private final SnmpStoreDataBinner binner;
        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        private final InterfaceDirectionId interfaceDirectionId;
        private final Map<Integer, QosAverageAndDataset> nbarDatasetAverageMap = new HashMap<>();
        private final Map<Integer, QosAggregatorDatasetDto> nbarDatasetPeakMap = new HashMap<>();
        private final Map<Integer, LastValidKilobitsPerSecondCalculator> nbarBandwidthCalculatorsMap = new HashMap<>();
        /**
         * The application id to name table is loaded from the store once, when the manager is
         * built, for the task's device and window.
         */
        private final Map<Integer, String> appIdToNameMap = SnmpStoreCalcUtils.getApplicationIdToNameMap(snmpStore, deviceSerial, start, end);
        private final List<Pair<Long, String>> errorTimes = new ArrayList<>();

        public NbarStatsManager(int interfaceIfIndex, InterfaceDirection direction) {
            this.binner = new SnmpStoreDataBinner(this, start, end);
            this.interfaceIfIndex = interfaceIfIndex;
            this.direction = direction;
            this.interfaceDirectionId = new InterfaceDirectionId(deviceSerial, interfaceName, direction);
            this.qosPollStartStatsManager = new PollStartStopStatsManager(SnmpInfoElements.QOS_POLL_STAT_START, binner, this::addPointToDataset);
        }

        @Override
        public void processDataRecord(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            long recordTime = dr.getTimeMillis();
            if (dr.hasInfoElementId(SnmpInfoElements.NBAR_POLL_ERROR.getId())) {
                String readField = "NBAR Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.NBAR_POLL_ERROR_MSG.getId())) {
                    readField += ": NBAR: " + dr.<String> readFieldValue(SnmpInfoElements.NBAR_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.<String> readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(recordTime, readField));
            } else if (dr.hasInfoElementId(SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES.getId())) {
                processNbarDataRecord32(recordTime, dr);
            } else if (dr.hasInfoElementId(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId())) {
                processNbarDataRecord64(recordTime, dr);
            }
            qosPollStartStatsManager.processDataRecord(dr);
        }

        private void processNbarDataRecord32(long recordTime, DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            final int ifIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

            if (ifIndex != interfaceIfIndex) {
                return;
            }

            // The application id is read from the record's byte field. A name from the loaded
            // table is preferred, and the general NBAR extractor provides one otherwise.
            final ByteBuffer appIdBytes = dr.<ByteBuffer> readFieldValue(SnmpInfoElements.APPLICATION_ID);
            final int appId = FFDataHelper.byteBufferToInt(appIdBytes);
            final String appName = appIdToNameMap.containsKey(appId) ? appIdToNameMap.get(appId) : GeneralExtractors.NBAR_ID_TO_STRING.extract(appIdBytes.toByteArray());
            // The byte counter and its poll time are chosen by direction, and the stat pairs them
            // with the record time, as in the 64-bit variant below.
            final long cnpdAllStatsBytes = dr.<UnsignedInteger> readFieldValue(InterfaceDirection.INPUT.equals(direction) ? SnmpInfoElements.CNPD_IN_ALL_STATS_BYTES : SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES).longValue();
            final long cnpdAllStatsBytesPollTime = dr.<DateTime> readFieldValue(InterfaceDirection.INPUT.equals(direction) ? SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME : SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME).getTime();
            final BytesMillisecondsStat nbarBytesMillisecondsStat = new BytesMillisecondsStat(cnpdAllStatsBytes, cnpdAllStatsBytesPollTime, recordTime);
            processNbarStat(recordTime, appId, appName, nbarBytesMillisecondsStat);
        }

        private void processNbarDataRecord64(long recordTime, DataRecord dr) throws InvalidDataException, NoSuchFieldException {
            final int ifIndex = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

            if (ifIndex != interfaceIfIndex) {
                return;
            }

            final ByteBuffer appIdBytes = dr.<ByteBuffer> readFieldValue(SnmpInfoElements.APPLICATION_ID);
            final int appId = FFDataHelper.byteBufferToInt(appIdBytes);
            final String appName = appIdToNameMap.containsKey(appId) ? appIdToNameMap.get(appId) : GeneralExtractors.NBAR_ID_TO_STRING.extract(appIdBytes.toByteArray());

            final Long cnpdAllStatsBytes = dr.<UnsignedLong> readFieldValue(InterfaceDirection.INPUT.equals(direction) ? SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES : SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES).longValue();
            final Long cnpdAllStatsBytesPollTime = dr.<DateTime> readFieldValue(InterfaceDirection.INPUT.equals(direction) ? SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME : SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME).getTime();
            final BytesMillisecondsStat nbarBytesMillisecondsStat = new BytesMillisecondsStat(cnpdAllStatsBytes, cnpdAllStatsBytesPollTime, recordTime);
            processNbarStat(recordTime, appId, appName, nbarBytesMillisecondsStat);
        }

        /**
         * The first sample for an application only creates and seeds its calculator. Later samples
         * stage the last valid rate whenever the calculator reports one.
         */
        private void processNbarStat(final long recordTime, final int appId, final String appName, final BytesMillisecondsStat nbarBytesMillisecondsStat) {
            ValidationUtils.checkNull(appName);
            ValidationUtils.checkNull(nbarBytesMillisecondsStat);

            LastValidKilobitsPerSecondCalculator nbarBandwidthCalculator = nbarBandwidthCalculatorsMap.get(appId);

            if (nbarBandwidthCalculator == null) {
                String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, ("NBAR App " + appName));
                LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
                nbarBandwidthCalculator = new LastValidKilobitsPerSecondCalculator(loggerConfig);
                nbarBandwidthCalculator.addTimeStat(nbarBytesMillisecondsStat);
                nbarBandwidthCalculatorsMap.put(appId, nbarBandwidthCalculator);
            } else {
                nbarBandwidthCalculator.addTimeStat(nbarBytesMillisecondsStat);

                if (nbarBandwidthCalculator.useLastValidRate()) {
                    final float rate = nbarBandwidthCalculator.getLastValidRateOrZero();

                    // For an application that already has datasets, the rate is staged into
                    // average and peak. The running average takes it only at times accepted by
                    // timeFilter.
                    if (nbarDatasetAverageMap.containsKey(appId)) {
                        final DataValue<Float> point = DataValue.make(recordTime, rate);
                        final long lastStatTime = binner.stageData(Arrays.asList(nbarDatasetAverageMap.get(appId).getDatasetDto(), nbarDatasetPeakMap.get(appId)), point);
                        final QosAverageAndDataset qosAverageAndDataset = nbarDatasetAverageMap.get(appId);
                        if (timeFilter == null || timeFilter.accept(recordTime, recordTime + 1)) {
                            qosAverageAndDataset.addFloatToAve(rate);
                        }

                        this.qosPollStartStatsManager.addDatasetAndLastStat(nbarDatasetAverageMap.get(appId).getDatasetDto().getDataset(), lastStatTime);
                        this.qosPollStartStatsManager.addDatasetAndLastStat(nbarDatasetPeakMap.get(appId).getDataset(), lastStatTime);
                    } else {
                        // On an application's first usable rate, its average and peak datasets are
                        // created and the point is staged at once. The wrapper receives this rate
                        // as its second constructor argument, where the policy managers pass 0.
                        final QosAggregatorDatasetDto appAverageDatasetDto = createDatasetDto(appName, new AverageAggregator<Float>(Float.class));
                        final QosAggregatorDatasetDto appPeakDatasetDto = createDatasetDto(appName, Aggregators.getMaxAggregator());

                        final long lastStatTime = binner.stageData(Arrays.asList(appAverageDatasetDto, appPeakDatasetDto), DataValue.make(recordTime, rate));

                        final QosAverageAndDataset qosAverageAndDataset = new QosAverageAndDataset(appAverageDatasetDto, rate);
                        nbarDatasetAverageMap.put(appId, qosAverageAndDataset);
                        nbarDatasetPeakMap.put(appId, appPeakDatasetDto);

                        this.qosPollStartStatsManager.addDatasetAndLastStat(appAverageDatasetDto.getDataset(), lastStatTime);
                        this.qosPollStartStatsManager.addDatasetAndLastStat(appPeakDatasetDto.getDataset(), lastStatTime);
                    }
                }
            }
        }

        /**
         * Sets each application's current value, averages, raw points and max. Applications are
         * then ordered by reverse natural order, and only those with a max above zero are added.
         * The chart totals sum the included datasets' current, five-minute and one-hour values,
         * and the chart peak is the largest single max.
         */
        public QosChartDto getChartDto() {
            final QosChartType chartType = (InterfaceDirection.INPUT.equals(direction)) ? QosChartType.IN_NBAR : QosChartType.OUT_NBAR;
            final QosChartDto nbarChart = new QosChartDto(deviceSerial, deviceName, interfaceName, chartType);
            float currTotal = 0f;
            float fiveMinTotal = 0f;
            float oneHrTotal = 0f;
            float peak = 0f;

            for (Integer key : nbarDatasetAverageMap.keySet()) {
                QosAverageAndDataset d = nbarDatasetAverageMap.get(key);
                setCurrent(d);
                d.getDatasetDto().getDataset().setFiveMinuteAverage(d.getFiveMinAvg());
                d.getDatasetDto().getDataset().setOneHourAverage(d.getOneHrAvg());
                d.getDatasetDto().getDataset().setRawPoints(d.getPoints());
                d.getDatasetDto().getDataset().setMax(nbarDatasetPeakMap.get(key).getDataset().getMax());
                // No point may have reached the peak dataset, so a null max is set to 0 here,
                // before the getMax check below reads it as a number.
                if (d.getDatasetDto().getDataset().getMax() == null) {
                    d.getDatasetDto().getDataset().setMax(0);
                }
            }

            final List<QosAverageAndDataset> sortedDatasets = new ArrayList<>(nbarDatasetAverageMap.values());

            sortedDatasets.sort(Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>()));

            for (final QosAverageAndDataset qaad : sortedDatasets) {
                final QosDatasetDto dataset = qaad.getDatasetDto().getDataset();

                if (dataset.getMax().floatValue() > 0) {
                    nbarChart.addDataSet(dataset);
                    currTotal += dataset.getCurrent().floatValue();
                    fiveMinTotal += dataset.getFiveMinuteAverage().floatValue();
                    oneHrTotal += dataset.getOneHourAverage().floatValue();
                    if (peak < dataset.getMax().floatValue()) {
                        peak = dataset.getMax().floatValue();
                    }
                }
            }

            nbarChart.setCurrentTotal(currTotal);
            nbarChart.setFiveMinuteTotal(fiveMinTotal);
            nbarChart.setOneHourTotal(oneHrTotal);
            nbarChart.setPeak(peak);
            nbarChart.setError(getErrorSet());

            return nbarChart;
        }

        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time: errorTimes) {
                qosDatasetDto.addDataPoint(new DataPointDto(time.getFirst(), time.getSecond()));
            }
            return qosDatasetDto;
        }

        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * On a POLL_START point the whole calculator map is cleared, so each application's next
         * sample seeds a new calculator and stages no point.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);

            QosHistoricalChartQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                nbarBandwidthCalculatorsMap.clear();
            }
        }
    }

    /**
     * Each new dataset starts black, with a one-element path holding its name.
     * QosPolicyPathsMapper may later replace that path.
     */
    static QosAggregatorDatasetDto createDatasetDto(final String name, final Aggregator<Float, Float> aggregator) {
        final QosAggregatorDatasetDto dto = new QosAggregatorDatasetDto(name, aggregator);
        dto.getDataset().setColor(DEFAULT_DATASET_COLOR);
        dto.getDataset().setPath(Arrays.asList(name));
        return dto;
    }

    /**
     * Inner managers pass dataType here, but this writer uses only the task's registered-points
     * map and timeFilter.
     */
    private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent, DataType dataType) {
        addPointToDataset(dataset, mapToDatapointsRegistered, time, value, setCurrent, timeFilter);
    }

    /**
     * Adds one point to a dataset, keeping at most one point per timestamp per dataset in the map.
     * A repeat time is dropped. For example, writing 5000 twice keeps only the first value.
     */
    public static void addPointToDataset(QosDatasetDto dataset, Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered, long time, Float value, boolean setCurrent, TimeFilter timeFilter) {
        ValidationUtils.checkAllNull(dataset, mapToDatapointsRegistered);

        // Times at or below 1000 ms throw IllegalArgumentException. Scans that catch
        // IllegalArgumentException skip the record; other callers get the exception.
        if (time <= 1000) {
            throw new IllegalArgumentException(time + ", too close to zero! " + new Date(time));
        }

        Set<Long> registeredTimeEntries = mapToDatapointsRegistered.get(dataset);
        if (registeredTimeEntries != null) {
            if (registeredTimeEntries.contains(time)) {
                return;
            }
        } else {
            registeredTimeEntries = new HashSet<>();
            mapToDatapointsRegistered.put(dataset, registeredTimeEntries);
        }

        // The time is registered before the null check below, so a null value still occupies its
        // timestamp.
        registeredTimeEntries.add(time);

        if (value == null) {
            value = 0f;
        }

        final DataPointDto<Double, Float> dataPoint = new DataPointDto<>(new Double(time), value);
        dataset.addDataPoint(dataPoint);
        // When setCurrent is true and the filter accepts the time, the dataset's current value
        // becomes this value and its max is raised if this value is larger. Points outside the
        // filter are still added but leave current and max alone.
        if (setCurrent && (timeFilter == null || timeFilter.accept(time, time + 1))) {
            dataset.setCurrent(value);
            if (dataset.getMax() == null || (Float) dataset.getMax() < value) {
                dataset.setMax(value);
            }
        }
    }

    /**
     * Looks up the interface index by name through the historical device service. Each query
     * treats a null result as an unknown interface.
     */
    private Integer getIfIndex(String interfaceName) {
        return SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, interfaceName);
    }

    /**
     * Carries the target policy name of a policy request to getRootPolicyId.
     */
    private class QosHistoricalPolicyJobData {
        private final String targetPolicyName;

        public QosHistoricalPolicyJobData(final String targetPolicyName) {
            this.targetPolicyName = targetPolicyName;
        }

        public String getTargetPolicyName() {
            return targetPolicyName;
        }
    }

    /**
     * The current value of a class or application dataset is its wrapper's running average.
     */
    private void setCurrent(QosAverageAndDataset qosAverageAndDataset) {
        qosAverageAndDataset.getDatasetDto().getDataset().setCurrent(qosAverageAndDataset.getAverage());
    }

    /**
     * The current value of an interface dataset is its aggregate's result, or 0 when the aggregate
     * has no result.
     */
    private static void setCurrent(QosDatasetDto bitRateDataset, Aggregate<Float, Float> aggregate) {
        bitRateDataset.setCurrent(ensureValue(aggregate.getAggregate()));
    }
}
