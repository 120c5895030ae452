/*
 * Builds the historical QoS chart result for one device interface over a request's time window by
 * reading SNMP store records and turning counter samples into rate datasets. getData runs a policy
 * pass and then a match pass for the class-match chart type, and a combined interface, NBAR and
 * policy pass for every other type. Each manager feeds rates from last-valid calculators into its
 * own binner and aggregates. A manager's binner must be flushed before its datasets are read,
 * because flushing is what writes points back through writeData. Every written point goes through
 * one outer method whose shared registry drops a repeated time for the same dataset.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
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
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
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
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.server.core.qos.QosObjectsType;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.basic.LastValidPacketRateCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.reporting.QosAverageAndDataset;
import com.melritix.lanet.server.core.tech.qos.util.PollStartStopStatsManager;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinnerRequester;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

/**
 * One instance serves one request. The constructor copies the serial, interface, direction, chart
 * type, object pair and window out of the request. getData then fills deviceName and the bandwidth
 * datasets as it runs, so the object carries state from one step to the next, and none of that
 * state is synchronized.
 */
public class QosInterfaceDataQueryTask {

    /**
     * Windows measured back from end. A point counts toward the five-minute figures when its time
     * is at least end minus 300,000 ms. It counts toward the one-hour figures and raw points when
     * its time is at least end minus 3,600,000 ms.
     */
    private static final long FIVE_MIN_IN_MILLIS = 300_000L;
    private static final long ONE_HOUR_IN_MILLIS = 3_600_000L;
    /**
     * Logger for unexpected exceptions in the record loops and for an interface whose index cannot
     * be found; rate errors go to the bandwidth loggers of the managers instead.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Log level per rate calculation error, handed to every calculator through a LoggerConfig.
     * Counter wraps and rates above the maximum log as warnings, a zero time delta logs as debug,
     * and a missing or first sample logs only as trace.
     */
    private static final ImmutableMap<RateCalculationError, Level> RATE_CALCULATION_ERROR_LOG_LEVEL_MAP =
            CollectionUtils.toImmutableMap(
                    new ImmutablePair<>(RateCalculationError.COUNTER_WRAP, Level.WARN),
                    new ImmutablePair<>(RateCalculationError.MAX_RATE_EXCEEDED, Level.WARN),
                    new ImmutablePair<>(RateCalculationError.TIME_DELTA_ZERO, Level.DEBUG),
                    new ImmutablePair<>(RateCalculationError.NO_STAT, Level.TRACE),
                    new ImmutablePair<>(RateCalculationError.FIRST_STAT, Level.TRACE)
            );

    /**
     * Store that every record query reads from; the options managers and the NBAR application name
     * lookup read the same store.
     */
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

    /**
     * Request identity and window in epoch milliseconds, fixed at construction. start and end
     * bound every query and binner, and end anchors the five-minute and one-hour windows.
     */
    private final DeviceSerial serial;
    private final long start;
    private final long end;
    /**
     * Bandwidth datasets handed to the policy and interface charts. They start null, and
     * setBandwidthDatasets assigns them only while at least one is still null, so the first pair
     * assigned stays for the life of the object.
     */
    private QosDatasetDto inboundBwDataset;
    private QosDatasetDto outboundBwDataset;
    /**
     * Names of the two interface bandwidth datasets that InterfaceBwManager creates; each name
     * also becomes its dataset's one-element path.
     */
    private static final String inboundBwDatasetName = "Inbound Bandwidth";
    private static final String outboundBwDatasetName = "Outbound Bandwidth";

    /**
     * Chart type and direction from the request. The type chooses the branch in getData and
     * filters classes in QosPolicyStatsManager.getSortedDatasets. The direction picks the side
     * that queryPolicyStats and queryMatchStats read.
     */
    private final QoSHistoricalChartType type;
    private final InterfaceDirection direction;
    /**
     * Placeholder until queryDeviceInfo runs at the start of getData; every chart built afterwards
     * copies whatever name is held here at the moment it is built.
     */
    private String deviceName = "Not Set";

    private final String interfaceName;
    /**
     * For each dataset, the times that addPointToDataset has already written. All managers of this
     * object share it, so a later point for the same dataset and time is dropped whichever manager
     * sends it.
     */
    private final Map<QosDatasetDto, Set<Long>> mapToDatapointsRegistered = new HashMap<>();
    private final QosObjectPair objectPair;
    /**
     * Flag owned by the caller and read once per record in every loop. Setting it ends the current
     * loop at the next record, but the flushes and chart assembly after the loop still run on the
     * records read so far.
     */
    private final AtomicBoolean isCancelled;
    private final SiteResolver siteResolver;
    /**
     * Threshold settings looked up once for this interface. They go only to the calculators built
     * by getLastInvalidRateDroppingKbpsCalculator, which are the interface bandwidth calculators
     * and the post-policy calculators.
     */
    private final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings;

    /**
     * Rejects a null store, service, manager, resolver, settings service, request or flag before
     * anything is copied. The settings service is used only here, to load the threshold settings.
     */
    public QosInterfaceDataQueryTask(FlowStore snmpStore, HistoricalDeviceInfoService historicalDeviceInfoService,
                                     SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                     SiteResolver siteResolver,
                                     ServerToNodeSettingsService serverToNodeSettingsService,
                                     QosHistoricalChartRequest dataRequest, AtomicBoolean isCancelled) {
        ValidationUtils.checkNull(snmpStore, "snmp store is null");
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(dataRequest);
        ValidationUtils.checkNull(isCancelled);

        this.snmpStore = snmpStore;
        this.siteResolver = siteResolver;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        // Serial, direction, interface name, chart type and object pair are copied as given; the
        // object pair may be null, and queryMatchStats and getSortedDatasets handle that case.
        this.serial = dataRequest.getSerial();
        this.direction = dataRequest.getDirection();
        this.interfaceName = dataRequest.getInterfaceName();
        this.type = dataRequest.getChartType();
        this.objectPair = dataRequest.getObjectPair();

        // Start and end are kept as epoch milliseconds; a request with a null start or end fails
        // here with a NullPointerException from getTime.
        this.start = dataRequest.getStart().getTime();
        this.end = dataRequest.getEnd().getTime();
        this.isCancelled = isCancelled;
        // The interface id built from serial and interface name is the key for the invalid-speed
        // threshold lookup.
        InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
        this.invalidIfSpeedThresholdSettings =
                InvalidIfSpeedThresholdUtils.getSettings(interfaceId,
                                                         historicalDeviceInfoService,
                                                         serverToNodeSettingsService);
    }

    /**
     * Entry point. It resolves the device name and the SNMP interface index, then fills one
     * QosHistoricalChartDto. The index is null when the interface is unknown; each branch below
     * handles that, either by adding empty charts or by returning early.
     */
    public QosHistoricalChartDto getData() {
        // Must run before the DTO is built, because the DTO and every chart take deviceName in
        // their constructors.
        queryDeviceInfo();
        final QosHistoricalChartDto historicalChartDto =
                new QosHistoricalChartDto(serial, deviceName, interfaceName, new Date(start), new Date(end), type);

        // Get the SNMP interface index
        final Integer ifIndex = this.getIfIndex(interfaceName);

        // The class-match type gets the policy charts and then the chart of match statements under
        // the chosen class; every other type gets the interface, NBAR and policy charts from
        // queryAllStats.
        if (type == QoSHistoricalChartType.CLASS_MATCH) {
            queryPolicyStats(ifIndex, historicalChartDto);
            queryMatchStats(ifIndex, historicalChartDto);
        } else {
            queryAllStats(ifIndex, historicalChartDto);
        }

        return historicalChartDto;
    }

    /**
     * Builds every chart for the non-class-match types in two passes over the store. Interface
     * counter records feed the bandwidth manager and the unicast/multicast/drop managers; QoS live
     * records then feed the NBAR and policy managers for both directions. After every binner is
     * flushed, it assembles the NBAR, policy, byte-rate and drop charts.
     */
    private void queryAllStats(Integer ifIndex, QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        //if we don't find it, just put empty data in charts
        if (ifIndex == null) {
            // With no index there is nothing to match records against, so only the four interface
            // charts are added, all empty, and no NBAR chart or policy DTO is set on the result.
            LOGGER.warn("could not find interface index for " + this.interfaceName + "!");
            QosChartDto bytesRateChartIn = new QosChartDto(serial, deviceName, interfaceName,
                    QosChartType.IN_INTERFACE);
            QosChartDto bytesRateChartOut = new QosChartDto(serial, deviceName, interfaceName,
                    QosChartType.OUT_INTERFACE);

            QosChartDto dropsRateChartIn = new QosChartDto(serial, deviceName, interfaceName,
                    QosChartType.IN_INTERFACE_DROP);
            QosChartDto dropsRateChartOut = new QosChartDto(serial, deviceName, interfaceName,
                    QosChartType.OUT_INTERFACE_DROP);

            historicalChartDto.addChartDto(QosChartType.IN_INTERFACE, bytesRateChartIn);
            historicalChartDto.addChartDto(QosChartType.OUT_INTERFACE, bytesRateChartOut);
            historicalChartDto.addChartDto(QosChartType.IN_INTERFACE_DROP, dropsRateChartIn);
            historicalChartDto.addChartDto(QosChartType.OUT_INTERFACE_DROP, dropsRateChartOut);
            return;
        }

        // Get the chart options/settings
        final QosOptionsManager qosOptionsManager =
                QosOptionsManager.createQosClassOptionsManager(snmpStore, siteResolver, serial, start, end, false);
        // The policy managers for both directions share one options manager, built with the site
        // resolver and the window, which answers object type and name lookups.
        final QosPolicyStatsManager qosPolicyStatsManagerIn =
                new QosPolicyStatsManager(ifIndex, InterfaceDirection.INPUT, qosOptionsManager);
        final QosPolicyStatsManager qosPolicyStatsManagerOut =
                new QosPolicyStatsManager(ifIndex, InterfaceDirection.OUTPUT, qosOptionsManager);

        // Each manager owns its binner and calculators. The in and out instances see the same
        // records and differ only in the counters they read.
        final InterfaceUniMulticastManager uniMulticastManagerIn =
                new InterfaceUniMulticastManager(ifIndex, InterfaceDirection.INPUT, start, end);
        final InterfaceUniMulticastManager uniMulticastManagerOut =
                new InterfaceUniMulticastManager(ifIndex, InterfaceDirection.OUTPUT, start, end);

        // One bandwidth manager covers both directions and keeps an inbound and an outbound
        // dataset.
        final InterfaceBwManager interfaceBwManager = new InterfaceBwManager(ifIndex, start, end);

        // NBAR managers per direction; each loads its own application name map from the store when
        // it is created.
        final NbarStatsManager nbarStatsManagerIn = new NbarStatsManager(ifIndex, InterfaceDirection.INPUT);

        final NbarStatsManager nbarStatsManagerOut = new NbarStatsManager(ifIndex, InterfaceDirection.OUTPUT);

        // A record goes to the NBAR managers when it carries any of these ids. The poll error and
        // poll-start ids are listed so that those markers reach the managers as well.
        final List<InfoElementId> nbarStatInfoElements = Arrays
                .asList(SnmpInfoElements.APPLICATION_ID.getId(), SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId(),
                        SnmpInfoElements.QOS_POLL_STAT_START.getId(), NBAR_POLL_ERROR.getId(),
                        DEVICE_POLL_ERROR.getId());
        // Same test for the policy managers. DEVICE_POLL_ERROR and QOS_POLL_STAT_START appear in
        // both lists, so such a record goes to the NBAR and the policy managers alike.
        final List<InfoElementId> classDataElements = Arrays
                .asList(POLICY_DIRECTION.getId(), QOS_ROOT_POLICY_INDEX.getId(),
                        QOS_PARENT_POLICY_CONFIG_INDEX.getId(), QOS_OBJECTS_INDEX.getId(),
                        QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), QOS_CONFIG_INDEX.getId(),
                        CB_QOS_CM_PRE_POLICY_BYTE64.getId(), CB_QOS_CM_POST_POLICY_BYTE64.getId(),
                        CB_QOS_CM_DROP_BYTE64.getId(), CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME.getId(),
                        CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME.getId(), CB_QOS_CM_DROP_BYTE_POLL_TIME.getId(),
                        QOS_POLL_STAT_START.getId(), QOS_POLL_ERROR.getId(),
                        DEVICE_POLL_ERROR.getId(), POLICY_REMOVED.getId());

        // The upper bound here is end + 1, while queryPolicyStats and queryMatchStats pass end
        // itself. try-with-resources closes the iterator even when the loop breaks on cancel.
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil
                .queryInterfaceStatStartStopError(snmpStore, snmpStoreSchemaVersionManager,
                        Collections.singletonList(serial), start, end + 1)) {
            //go through all the live data that has BW information first
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                // Checked after next(), so a cancelled object still pulls one more record from the
                // iterator before leaving.
                if (isCancelled.get()) {
                    break;
                }
                // The three managers each filter by their own element ids and interface index, so
                // every record is offered to all three. An exception from one manager skips this
                // record for the managers after it in the block.
                try {
                    interfaceBwManager.processDataRecord(dr);
                    uniMulticastManagerIn.processDataRecord(dr);
                    uniMulticastManagerOut.processDataRecord(dr);
                } catch (InvalidDataException | IllegalArgumentException e) {
                    // do nothing
                } catch (Exception ex) {
                    //log anything unexpected and go on with the next record
                    LOGGER.error("", ex);
                }
            }
        }
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil
                .queryQosLiveChartData(snmpStore, Collections.singletonList(serial), start, end + 1)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                if (isCancelled.get()) {
                    break;
                }
                try {
                    // The two checks are independent, so one record may reach both the NBAR and
                    // the policy managers. InvalidDataException and IllegalArgumentException,
                    // including the one addPointToDataset throws for a time at or below 1000, drop
                    // the record silently. Anything else, NoSuchFieldException among it, is logged
                    // and the loop goes on.
                    if (dr.hasAnyInfoElementIds(nbarStatInfoElements)) {
                        nbarStatsManagerIn.processDataRecord(dr);
                        nbarStatsManagerOut.processDataRecord(dr);
                    }
                    if (dr.hasAnyInfoElementIds(classDataElements)) {
                        qosPolicyStatsManagerIn.processDataRecord(dr);
                        qosPolicyStatsManagerOut.processDataRecord(dr);
                    }
                } catch (InvalidDataException | IllegalArgumentException e) {
                    // do nothing
                } catch (Exception ex) {
                    //log anything unexpected and go on with the next record
                    LOGGER.error("", ex);
                }
            }
        }
        // Flush the binners so every dataset receives its pending points.
        nbarStatsManagerIn.flushAndDisposeBinner();
        nbarStatsManagerOut.flushAndDisposeBinner();
        qosPolicyStatsManagerIn.flushAndDisposeBinner();
        qosPolicyStatsManagerOut.flushAndDisposeBinner();
        interfaceBwManager.flushAndDisposeBinner();
        uniMulticastManagerIn.flushAndDisposeBinner();
        uniMulticastManagerOut.flushAndDisposeBinner();

        // Read only after every flush above, because the NBAR chart copies current values,
        // averages and raw points from datasets that the flush has just completed.
        final QosChartDto nbarChartIn = nbarStatsManagerIn.getChartDto();
        final QosChartDto nbarChartOut = nbarStatsManagerOut.getChartDto();

        // The bandwidth datasets come from the interface manager here. On the first getData call
        // they are still null at this point, so this pair becomes the object's bandwidth datasets.
        setBandwidthDatasets(interfaceBwManager.getInboundBwDataset(), interfaceBwManager.getOutboundBwDataset());
        nbarChartIn.setInterfaceBw(this.inboundBwDataset);
        nbarChartOut.setInterfaceBw(this.outboundBwDataset);

        // Each NBAR chart is stored under its own type, IN_NBAR or OUT_NBAR, which the manager
        // chooses from its direction.
        historicalChartDto.addChartDto(nbarChartIn.getChartType(), nbarChartIn);
        historicalChartDto.addChartDto(nbarChartOut.getChartType(), nbarChartOut);

        //policies
        List<String> policyNamesIn = qosPolicyStatsManagerIn.getPolicyNames();
        // Names come from each direction's policy manager, newest first-seen first, with shared
        // names made unique as getPolicyNames does.
        List<String> policyNamesOut = qosPolicyStatsManagerOut.getPolicyNames();

        // The policy DTO for each direction shows the root policies with the latest last-seen
        // time, and its charts use that direction's bandwidth dataset.
        final QosHistoricalPolicyDto inPolicyDto = createPolicyDto(
                InterfaceDirection.INPUT,
                serial,
                deviceName,
                interfaceName,
                inboundBwDataset,
                qosPolicyStatsManagerIn
        );

        historicalChartDto.setInPolicyDto(inPolicyDto);
        historicalChartDto.setInPolicyNames(policyNamesIn);

        final QosHistoricalPolicyDto outPolicyDto = createPolicyDto(
                InterfaceDirection.OUTPUT,
                serial,
                deviceName,
                interfaceName,
                outboundBwDataset,
                qosPolicyStatsManagerOut
        );


        historicalChartDto.setOutPolicyDto(outPolicyDto);
        historicalChartDto.setOutPolicyNames(policyNamesOut);

        // The byte-rate and drop charts are assembled below from the unicast/multicast manager of
        // each direction.
        QosChartDto bytesRateChartIn = new QosChartDto(serial, deviceName, interfaceName, QosChartType.IN_INTERFACE);

        QosChartDto bytesRateChartOut = new QosChartDto(serial, deviceName, interfaceName, QosChartType.OUT_INTERFACE);

        QosChartDto dropsRateChartIn = new QosChartDto(serial, deviceName, interfaceName,
                QosChartType.IN_INTERFACE_DROP);

        QosChartDto dropsRateChartOut = new QosChartDto(serial, deviceName, interfaceName,
                QosChartType.OUT_INTERFACE_DROP);

        // Both byte-rate charts take the bandwidth dataset of the request's direction; the drop
        // charts further down take the dataset of their own side.
        boolean isIngressData = InterfaceDirection.INPUT == direction;

        bytesRateChartIn.setInterfaceBw(isIngressData ? this.inboundBwDataset : this.outboundBwDataset);
        bytesRateChartIn.addDataSet(uniMulticastManagerIn.getUnicastDataset());
        bytesRateChartIn.addDataSet(uniMulticastManagerIn.getMulticastDataset());
        // Peak is the sum of the unicast and multicast maxima, even when they fell at different
        // times; maxima of 40 and 5 give 45. getMax is never null here, because the getter sets it
        // to 0 when no point set it.
        bytesRateChartIn.setPeak(uniMulticastManagerIn.getUnicastDataset().getMax().floatValue()
                                         + uniMulticastManagerIn
                                                   .getMulticastDataset().getMax().floatValue());
        // Current and the two averages are added the same way. Each getter call re-applies
        // current, averages and raw points to its dataset before the value is read.
        bytesRateChartIn.setCurrentTotal(uniMulticastManagerIn.getUnicastDataset().getCurrent().floatValue()
                                                 + uniMulticastManagerIn
                                                           .getMulticastDataset().getCurrent().floatValue());
        bytesRateChartIn.setFiveMinuteTotal(uniMulticastManagerIn.getUnicastDataset().getFiveMinuteAverage()
                .floatValue() + uniMulticastManagerIn
                .getMulticastDataset().getFiveMinuteAverage().floatValue());
        bytesRateChartIn.setOneHourTotal(uniMulticastManagerIn.getUnicastDataset().getOneHourAverage().floatValue()
                                                 + uniMulticastManagerIn
                                                           .getMulticastDataset().getOneHourAverage().floatValue());
        // The error dataset is rebuilt from the manager's list of poll errors; the matching drop
        // chart below copies it.
        bytesRateChartIn.setError(uniMulticastManagerIn.getErrorSet());
        historicalChartDto.addChartDto(QosChartType.IN_INTERFACE, bytesRateChartIn);

        bytesRateChartOut.setInterfaceBw(isIngressData ? this.inboundBwDataset : this.outboundBwDataset);
        bytesRateChartOut.addDataSet(uniMulticastManagerOut.getUnicastDataset());
        bytesRateChartOut.addDataSet(uniMulticastManagerOut.getMulticastDataset());
        bytesRateChartOut.setPeak(uniMulticastManagerOut.getUnicastDataset().getMax().floatValue()
                                          + uniMulticastManagerOut
                                                    .getMulticastDataset().getMax().floatValue());
        bytesRateChartOut.setCurrentTotal(uniMulticastManagerOut.getUnicastDataset().getCurrent().floatValue()
                                                  + uniMulticastManagerOut
                                                            .getMulticastDataset().getCurrent().floatValue());
        bytesRateChartOut.setFiveMinuteTotal(uniMulticastManagerOut.getUnicastDataset().getFiveMinuteAverage()
                .floatValue() + uniMulticastManagerOut
                .getMulticastDataset().getFiveMinuteAverage().floatValue());
        bytesRateChartOut.setOneHourTotal(uniMulticastManagerOut.getUnicastDataset().getOneHourAverage().floatValue()
                                                  + uniMulticastManagerOut
                                                            .getMulticastDataset().getOneHourAverage().floatValue());
        bytesRateChartOut.setError(uniMulticastManagerOut.getErrorSet());
        historicalChartDto.addChartDto(QosChartType.OUT_INTERFACE, bytesRateChartOut);

        // Drop charts get only the peak and current value of the drops dataset; no five-minute or
        // one-hour total is set on them.
        dropsRateChartIn.setError(bytesRateChartIn.getError());
        dropsRateChartIn.setInterfaceBw(inboundBwDataset);
        dropsRateChartIn.addDataSet(uniMulticastManagerIn.getDropsDataset());
        dropsRateChartIn.setPeak(uniMulticastManagerIn.getDropsDataset().getMax());
        dropsRateChartIn.setCurrentTotal(uniMulticastManagerIn.getDropsDataset().getCurrent().floatValue());
        historicalChartDto.addChartDto(QosChartType.IN_INTERFACE_DROP, dropsRateChartIn);

        dropsRateChartOut.setError(bytesRateChartOut.getError());
        dropsRateChartOut.setInterfaceBw(outboundBwDataset);
        dropsRateChartOut.addDataSet(uniMulticastManagerOut.getDropsDataset());
        dropsRateChartOut.setPeak(uniMulticastManagerOut.getDropsDataset().getMax());
        dropsRateChartOut.setCurrentTotal(uniMulticastManagerOut.getDropsDataset().getCurrent().floatValue());
        historicalChartDto.addChartDto(QosChartType.OUT_INTERFACE_DROP, dropsRateChartOut);
    }

    /**
     * Builds the class-match chart from the pre-policy rates of match statements whose parent
     * class equals the requested object pair, for the request's direction. With no pair or no
     * interface index it adds no chart at all.
     */
    private void queryMatchStats(Integer ifIndex, QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        if (objectPair == null) {
            return;
        }

        if (ifIndex == null) {
            return;
        }

        // Built without the site resolver, unlike the options manager in the all-stats pass.
        final QosOptionsManager qosOptionsManager =
                QosOptionsManager.createQosOptionsManager(snmpStore, serial, start, end);

        // The window bounds the binner; the match manager reads no bandwidth data.
        final QosMatchStatsManager qosMatchStatsManager =
                new QosMatchStatsManager(ifIndex, direction, qosOptionsManager, start, end);

        // Only InvalidDataException, NoSuchFieldException and IllegalArgumentException are caught
        // in this loop; any other exception propagates out of getData.
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil
                .queryClassMatchLiveChartDataRecords(snmpStore, Collections.singletonList(serial), start, end)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                if (isCancelled.get()) {
                    break;
                }
                try {
                    qosMatchStatsManager.processDataRecord(dr);
                } catch (InvalidDataException | NoSuchFieldException | IllegalArgumentException e) {
                    //do nothing
                }
            }
        }

        // The match manager has no flush helper, so its binner is flushed through the field. The
        // datasets read next are complete only after this call.
        qosMatchStatsManager.binner.flushAndDispose();
        // Only match datasets with an average above 0 are kept, sorted in reverse of
        // QosAverageAndDataset's natural order.
        final List<QosDatasetDto> prePolicyDatasets = qosMatchStatsManager.getPrePolicyDatasets();

        // The chart type follows the request direction, so one request yields a single match
        // chart.
        final QosChartType type =
                direction == InterfaceDirection.INPUT ? QosChartType.IN_PREPOLICY_MATCH :
                        QosChartType.OUT_PREPOLICY_MATCH;
        QosChartDto matchPolicyChart =
                new QosChartDto(serial, deviceName, interfaceName, type);
        matchPolicyChart.addDataSets(prePolicyDatasets);
        historicalChartDto.addChartDto(type, matchPolicyChart);
    }

    /**
     * Falls back to a fixed label when the historical store has no system name for the serial.
     */
    private void queryDeviceInfo() {
        String name = historicalDeviceInfoService.getHistoricalDeviceSystemName(serial);
        deviceName = name != null ? name : "Device name unknown";
    }

    /**
     * True while either bandwidth dataset is unset. setBandwidthDatasets and queryPolicyStats both
     * ask it, so once both are set the bandwidth pass and any later assignment are skipped.
     */
    private boolean shouldCreateBandwidthDatasets() {
        return this.inboundBwDataset == null || this.outboundBwDataset == null;
    }

    private boolean shouldProcessBandwidthData() {
        return shouldCreateBandwidthDatasets();
    }

    /**
     * Assigns both datasets together, and only while one of them is still null. A second call
     * keeps the first pair, and a call that passes nulls leaves the gate open.
     */
    private void setBandwidthDatasets(QosDatasetDto inboundBwDataset, QosDatasetDto outboundBwDataset) {
        if (shouldCreateBandwidthDatasets()) {
            this.inboundBwDataset = inboundBwDataset;
            this.outboundBwDataset = outboundBwDataset;
        }
    }

    /**
     * Fills the in and out policy DTOs and adds one extra DTO per root policy seen. Bandwidth is
     * read only while the bandwidth datasets are unset; the class records then run through a
     * single policy manager for the request direction.
     */
    private void queryPolicyStats(Integer ifIndex, QosHistoricalChartDto historicalChartDto) {
        ValidationUtils.checkNull(historicalChartDto);

        if (ifIndex == null) {
            return;
        }

        // Get the chart options/settings
        final QosOptionsManager qosOptionsManager = QosOptionsManager.createQosOptionsManager(
                snmpStore, serial, start, end
        );

        // Created even when the bandwidth pass is skipped; in that case setBandwidthDatasets keeps
        // the datasets already held.
        final InterfaceBwManager interfaceBwManager = new InterfaceBwManager(ifIndex, start, end);

        // One manager, for the request direction only; the in and out DTOs below both take their
        // datasets from it.
        final QosPolicyStatsManager qosPolicyStatsManager =
                new QosPolicyStatsManager(ifIndex, direction, qosOptionsManager);
        // On the first getData call the datasets are null, so the bandwidth pass runs.
        boolean processBandwidth = shouldProcessBandwidthData();
        if (processBandwidth) {
            try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
                    snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(serial), start, end)) {

                while (iter.hasNext()) {
                    DataRecord dr = iter.next();
                    if (isCancelled.get()) {
                        break;
                    }
                    try {
                        interfaceBwManager.processDataRecord(dr);
                    } catch (InvalidDataException | IllegalArgumentException e) {
                        //do nothing
                    } catch (Exception ex) {
                        //log anything unexpected and go on with the next record
                        LOGGER.error("", ex);
                    }
                }
            }
        }
        // Class records come from queryPolicyClassLiveChartData, bounded by end; errors are
        // handled as in the all-stats loops.
        try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil
                .queryPolicyClassLiveChartData(snmpStore, Collections.singletonList(serial), start, end)) {

            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                if (isCancelled.get()) {
                    break;
                }
                try {
                    qosPolicyStatsManager.processDataRecord(dr);
                } catch (InvalidDataException | IllegalArgumentException e) {
                    //do nothing
                } catch (Exception ex) {
                    //log anything unexpected and go on with the next record
                    LOGGER.error("", ex);
                }
            }
        }
        // The flushes come before setBandwidthDatasets and before the DTOs are built, because
        // binned points reach the datasets only when the binner is flushed.
        qosPolicyStatsManager.flushAndDisposeBinner();
        interfaceBwManager.flushAndDisposeBinner();
        setBandwidthDatasets(interfaceBwManager.getInboundBwDataset(), interfaceBwManager.getOutboundBwDataset());
        // Both directions get this same list of names, because there is only one manager.
        List<String> policyNames = qosPolicyStatsManager.getPolicyNames();


        final QosHistoricalPolicyDto inPolicyDto = createPolicyDto(
                InterfaceDirection.INPUT,
                serial,
                deviceName,
                interfaceName,
                inboundBwDataset,
                qosPolicyStatsManager
        );

        historicalChartDto.setInPolicyDto(inPolicyDto);
        historicalChartDto.setInPolicyNames(policyNames);
        // The latest-policy DTO is also stored under its own name, which may be
        // QosStrings.MULTIPLE_POLICIES or QosStrings.NO_POLICY. The per-policy loop below never
        // replaces an entry with the same name.
        historicalChartDto.putInPolicyDto(inPolicyDto.getPolicyName(), inPolicyDto);

        final QosHistoricalPolicyDto outPolicyDto = createPolicyDto(
                InterfaceDirection.OUTPUT,
                serial,
                deviceName,
                interfaceName,
                outboundBwDataset,
                qosPolicyStatsManager
        );

        historicalChartDto.setOutPolicyDto(outPolicyDto);
        historicalChartDto.setOutPolicyNames(policyNames);
        historicalChartDto.putOutPolicyDto(outPolicyDto.getPolicyName(), outPolicyDto);


        // Every root policy seen, in first-seen order; each one gets its own DTO in the loop.
        List<RootPolicyId> rootPolicyIds = qosPolicyStatsManager.rootPolicyIds;

        // For a single root policy, createPolicyDto2 names the DTO after that policy, so the
        // containsKey checks skip a policy whose name is already stored. Example: roots A and B
        // with A latest give the entry A from above and the entry B from this loop.
        for (RootPolicyId rpid : rootPolicyIds) {
            List<RootPolicyId> rpids = Collections.singletonList(rpid);
            QosHistoricalPolicyDto inPolicyDto2 = createPolicyDto2(
                    rpids,
                    InterfaceDirection.INPUT,
                    serial,
                    deviceName,
                    interfaceName,
                    inboundBwDataset,
                    qosPolicyStatsManager
            );

            if (!historicalChartDto.getAllInPolicyDtos().containsKey(inPolicyDto2.getPolicyName())) {
                historicalChartDto.putInPolicyDto(inPolicyDto2.getPolicyName(), inPolicyDto2);
            }


            QosHistoricalPolicyDto outPolicyDto2 = createPolicyDto2(
                    rpids,
                    InterfaceDirection.OUTPUT,
                    serial,
                    deviceName,
                    interfaceName,
                    outboundBwDataset,
                    qosPolicyStatsManager
            );
            if (!historicalChartDto.getAllOutPolicyDtos().containsKey(outPolicyDto2.getPolicyName())) {
                historicalChartDto.putOutPolicyDto(outPolicyDto2.getPolicyName(), outPolicyDto2);
            }
        }
    }

    /**
     * Builds the DTO for the latest root policies, meaning all root ids that share the greatest
     * last-seen time. When a removal record is later than every last-seen time, that list is empty
     * and the DTO carries QosStrings.NO_POLICY with empty charts.
     */
    private QosHistoricalPolicyDto createPolicyDto(
            InterfaceDirection direction,
            DeviceSerial serial,
            String deviceName,
            String interfaceName,
            QosDatasetDto interfaceBwDataset,
            QosPolicyStatsManager qosPolicyStatsManager) {

        final List<RootPolicyId> rootPolicyIds = qosPolicyStatsManager.getLatestRootPolicyIds();

        return createPolicyDto2(
                rootPolicyIds,
                direction,
                serial,
                deviceName,
                interfaceName,
                interfaceBwDataset,
                qosPolicyStatsManager
        );
    }

    /**
     * Builds the pre-policy, post-policy and drops charts for the given root policies in one
     * direction. Each chart carries the bandwidth dataset and the manager's error set, and the DTO
     * is named after the policies.
     */
    private QosHistoricalPolicyDto createPolicyDto2(
            List<RootPolicyId> rootPolicyIds,
            InterfaceDirection direction,
            DeviceSerial serial,
            String deviceName,
            String interfaceName,
            QosDatasetDto interfaceBwDataset,
            QosPolicyStatsManager qosPolicyStatsManager) {

        final QosHistoricalPolicyDto policyDto =
                new QosHistoricalPolicyDto(serial, deviceName, interfaceName);
        String policyName;

        // More than one root gives QosStrings.MULTIPLE_POLICIES, exactly one gives that policy's
        // name from getRootPolicyName, and none gives QosStrings.NO_POLICY.
        if (rootPolicyIds.size() > 1) {
            policyName = QosStrings.MULTIPLE_POLICIES;
        } else if (!rootPolicyIds.isEmpty()) {
            policyName = qosPolicyStatsManager.getRootPolicyName(rootPolicyIds.get(0));
        } else {
            policyName = QosStrings.NO_POLICY;
        }

        // The direction selects the IN_ or OUT_ chart types; the manager's data is the same either
        // way.
        boolean isIngressData = InterfaceDirection.INPUT.equals(direction);

        final QosChartType prePolicyChartType =
                isIngressData ? QosChartType.IN_PRE_POLICY : QosChartType.OUT_PRE_POLICY;
        final QosChartType postPolicyChartType =
                isIngressData ? QosChartType.IN_POST_POLICY : QosChartType.OUT_POST_POLICY;
        final QosChartType dropsPolicyChartType =
                isIngressData ? QosChartType.IN_DROP_POLICY : QosChartType.OUT_DROP_POLICY;

        QosChartDto prePolicyChart =
                new QosChartDto(serial, deviceName, interfaceName, prePolicyChartType);
        QosChartDto postPolicyChart =
                new QosChartDto(serial, deviceName, interfaceName, postPolicyChartType);
        QosChartDto dropsPolicyChart =
                new QosChartDto(serial, deviceName, interfaceName, dropsPolicyChartType);

        prePolicyChart.setInterfaceBw(interfaceBwDataset);
        postPolicyChart.setInterfaceBw(interfaceBwDataset);
        dropsPolicyChart.setInterfaceBw(interfaceBwDataset);

        List<QosDatasetDto> prePolicyDatasets = new ArrayList<>();
        List<QosDatasetDto> postPolicyDatasets = new ArrayList<>();
        List<QosDatasetDto> dropsPolicyDatasets = new ArrayList<>();

        // Datasets of several root policies are concatenated in list order, and each policy's
        // block is already sorted by the manager.
        for (RootPolicyId piValue : rootPolicyIds) {
            prePolicyDatasets.addAll(qosPolicyStatsManager.getPrePolicyDatasets(piValue));
            postPolicyDatasets.addAll(qosPolicyStatsManager.getPostPolicyDatasets(piValue));
            dropsPolicyDatasets.addAll(qosPolicyStatsManager.getDropsPolicyDatasets(piValue));
        }

        prePolicyChart.addDataSets(prePolicyDatasets);
        postPolicyChart.addDataSets(postPolicyDatasets);
        dropsPolicyChart.addDataSets(dropsPolicyDatasets);
        // One error dataset is built and shared by all three charts.
        QosDatasetDto errorSet = qosPolicyStatsManager.getErrorSet();
        prePolicyChart.setError(errorSet);
        postPolicyChart.setError(errorSet);
        dropsPolicyChart.setError(errorSet);

        // Runs after the dataset getters. Those getters run the path mapper that marks parent
        // classes as non-leaf, and the totals count leaf datasets only.
        aggregateParentAndTotalAverages(prePolicyChart, prePolicyDatasets);
        aggregateParentAndTotalAverages(postPolicyChart, postPolicyDatasets);
        aggregateParentAndTotalAverages(dropsPolicyChart, dropsPolicyDatasets);
        policyDto.setDirection(direction);
        policyDto.addChartDto(prePolicyChartType, prePolicyChart);
        policyDto.addChartDto(postPolicyChartType, postPolicyChart);
        policyDto.addChartDto(dropsPolicyChartType, dropsPolicyChart);
        policyDto.setPolicyName(policyName);
        return policyDto;
    }

    /**
     * Collects pre-policy match rates for the class-match chart. Every match statement under the
     * chosen class, on this interface and direction, becomes one dataset keyed by QosClassDataKey.
     * Poll-start and policy-removed markers go to helper managers that share this manager's
     * binner.
     */
    private class QosMatchStatsManager
            implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final org.apache.logging.log4j.Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        private final QosOptionsManager qosOptionsManager;
        private final QosObjectIdToConfigIndexMapper objectIdMapper = new QosObjectIdToConfigIndexMapper();
        /**
         * Binner over the query window. It is built with this manager as requester, so binned
         * points come back through writeData.
         */
        private final SnmpStoreDataBinner binner;
        /**
         * Watches QOS_POLL_STAT_START markers and calls back into this class's addPointToDataset,
         * which clears every calculator's cached samples on a POLL_START point.
         */
        private final PollStartStopStatsManager qosPollStartStatsManager;
        /**
         * Gets a fresh empty last-seen map, so the null-key entry written on a removal goes into a
         * map that only the helper holds.
         */
        private final QosInterfaceDataQueryTask.PolicyRemovedManager qosPolicyRemovedManager;
        /**
         * Root entries are policy ids whose key has parentsParentId 0, kept in first-seen order,
         * together with the object id used for naming.
         */
        private final List<RootPolicyId> rootPolicyIds = new ArrayList<>();
        private final Map<RootPolicyId, QosObjectId> rootPolicyIdsToQosObjectsIdMap = new HashMap<>();
        /**
         * Running sum of staged rates per policy, filled by trackRate.
         */
        private final Map<RootPolicyId, Aggregate<Float, Float>> rootPolicyIdTracker = new HashMap<>();
        /**
         * Rate calculator and dataset per match key. The two maps gain a key together, so a key's
         * presence in preMatchDatasetsMap decides whether a sample takes the first-sample branch.
         */
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator>
                prePolicyMatchCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> preMatchDatasetsMap = new HashMap<>();

        /**
         * The object pair to match against is read from the outer class in processDataRecord; it
         * is not passed in here.
         */
        public QosMatchStatsManager(
                int interfaceIfIndex,
                InterfaceDirection direction,
                QosOptionsManager qosOptionsManager,
                long start,
                long end
        ) {
            this.qosOptionsManager = qosOptionsManager;
            binner = new SnmpStoreDataBinner(this, start, end);
            qosPollStartStatsManager = new PollStartStopStatsManager(
                    QOS_POLL_STAT_START,
                    binner, this::addPointToDataset
            );
            qosPolicyRemovedManager =
                    new PolicyRemovedManager(binner, new HashMap<>());
            this.interfaceIfIndex = interfaceIfIndex;
            this.direction = direction;
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {
            // Only records carrying both the pre-policy match byte counter and a config index are
            // parsed; every other record goes straight to the poll-start and removal helpers.
            List<InfoElementId> ids = Arrays.asList(
                    CB_QOS_MATCH_PRE_POLICY_BYTE64.getId(),
                    QOS_CONFIG_INDEX.getId()
            );

            if (dr.hasInfoElementIds(ids)) {
                long time = dr.getTimeMillis();
                // The early returns below leave the method before the helper calls at its end. A
                // match record for another interface, direction, object type or class therefore
                // never reaches the poll-start or removal helpers.
                int ifIndex = dr.readFieldValue(
                        INTERFACE_INDEX
                ).getUnsignedValue();
                if (interfaceIfIndex != ifIndex) {
                    return;
                }
                // The direction is decoded from the record's policy direction field; this local
                // shadows the field, which holds the requested side.
                InterfaceDirection direction = SnmpStoreCalcUtils.getDirection(
                        dr.readFieldValue(POLICY_DIRECTION)
                );
                if (!direction.equals(this.direction)) {
                    return;
                }
                Integer objectIndex = ((UnsignedInteger) dr
                        .readFieldValue(QOS_CONFIG_INDEX)
                ).getUnsignedValue();
                // The config index must name a match statement in the options manager; class and
                // policy rows stop here.
                if (!qosOptionsManager
                        .isObjectType(objectIndex, QosObjectsType.MATCH_STATEMENT)) {
                    return;
                }

                Integer rootPolicyIndex = dr.readFieldValue(
                        QOS_ROOT_POLICY_CONFIG_INDEX
                ).getUnsignedValue();
                Integer rootPolicyId = dr.readFieldValue(
                        QOS_ROOT_POLICY_INDEX
                ).getUnsignedValue();

                // Hierarchy read from the record: the statement's own object id, its parent
                // class's object id and config index, and the object id one level above that
                // class.
                Integer objectId = dr.readFieldValue(QOS_OBJECTS_INDEX)
                        .getUnsignedValue();
                Integer parentId = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_POLICY_OBJECTS_INDEX))
                        .getUnsignedValue();
                Integer parentIndex = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_POLICY_CONFIG_INDEX))
                        .getUnsignedValue();
                Integer parentsParentId = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_PARENT_OBJECTS_INDEX))
                        .getUnsignedValue();

                // Keeps only statements whose parent class equals the requested object pair on
                // both object index and config index.
                if (parentId != objectPair.getObjectIndex() || parentIndex != objectPair
                        .getConfigIndex()) {
                    return;
                }

                // Ids for the statement and for its parent class, both registered in the mapper
                // with their config indexes.
                QosObjectId matchObjectId = QosObjectId
                        .make(serial, ifIndex, direction, objectId, objectIndex, parentId,
                                rootPolicyId
                        );
                QosObjectId classObjectId = QosObjectId
                        .make(serial, ifIndex, direction, parentId, parentIndex, parentsParentId,
                                rootPolicyId
                        );

                objectIdMapper.addConfigIndexMapping(classObjectId, parentIndex);
                objectIdMapper.addConfigIndexMapping(matchObjectId, objectIndex);

                // The counter's own poll time and byte count go into one BytesMillisecondsStat
                // together with the record time, which stamps any resulting point.
                long prePolicyPollTime = ((DateTime) dr
                        .readFieldValue(CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME)).getTime();

                long prePolicyBytes = ((UnsignedLong) dr
                        .readFieldValue(CB_QOS_MATCH_PRE_POLICY_BYTE64)).longValue();
                handleData(
                        objectId, objectIndex, parentId, parentIndex, parentsParentId, rootPolicyId,
                        rootPolicyIndex, time, prePolicyBytes, prePolicyPollTime
                );
            }
            // Reached by every record not filtered out above, including records that carry no
            // match data.
            qosPollStartStatsManager.processDataRecord(dr);
            qosPolicyRemovedManager.processDataRecord(dr);
        }

        /**
         * The first sample for a key creates its dataset and a calculator seeded with that sample,
         * but stages no point. Later samples add a point only when the calculator reports a usable
         * last valid rate.
         */
        private void handleData(
                Integer objId,
                Integer configIndex,
                Integer parentId,
                Integer parentConfigIndex,
                Integer parentsParentId,
                Integer rootPolicyId,
                Integer rootPolicyIndex,
                long time,
                long prePolicyBytes,
                long prePolicyPollTime
        ) {
            QosClassDataKey key = new QosClassDataKey(
                    serial, interfaceIfIndex,
                    direction, objId, configIndex,
                    parentId, parentConfigIndex, parentsParentId, rootPolicyId, rootPolicyIndex
            );
            // Object id of the parent policy, kept for looking up the policy name.
            QosObjectId policyObjectId = QosObjectId.make(
                    serial, key.getIfindex(),
                    key.getDirection(), key.getParentId(),
                    key.getParentConfigIndex(), key.getParentsParentId(), key.getRootPolicyId()
            );
            // The policy id here is built from the parent class's object id and config index, not
            // from the root policy fields that QosPolicyStatsManager uses.
            RootPolicyId policyId = new RootPolicyId(parentId, parentConfigIndex);
            BytesMillisecondsStat bytesMillisecondsStat =
                    new BytesMillisecondsStat(prePolicyBytes, prePolicyPollTime, time);
            if (!preMatchDatasetsMap.containsKey(key)) {
                // The dataset name comes from the options manager, looked up by the statement's
                // config index with that index also passed as text.
                String className = qosOptionsManager
                        .getName(key.getQosConfigIndex(), key.getQosConfigIndex() + "");
                // Starts with an average of 0.0, and addFloatToAve raises it as rates arrive.
                // getSortedDatasets later hides any dataset whose average is not above 0.
                QosAverageAndDataset prePolicyDataset =
                        new QosAverageAndDataset(createDatasetDto(
                                className,
                                new AverageAggregator<>(Float.class)
                        ), 0.0f);

                preMatchDatasetsMap.put(key, prePolicyDataset);
                // Registers the new dataset with the poll-start helper, stamped with the record
                // time, and with the removal helper under the class's policy id.
                qosPollStartStatsManager.addDatasetAndLastStat(
                        prePolicyDataset.getDatasetDto().getDataset(),
                        time
                );
                qosPolicyRemovedManager.policySeesData(
                        policyId,
                        prePolicyDataset.getDatasetDto().getDataset(),
                        time
                );

                // The log id names the interface, direction and class with " Match" appended, so
                // this calculator's rate errors can be told apart in the bandwidth log.
                InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
                String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, className + " Match");
                LoggerConfig loggerConfig =
                        new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
                LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator =
                        new LastValidKilobitsPerSecondCalculator(loggerConfig);
                lastKilobitsPerSecondCalculator.addTimeStat(bytesMillisecondsStat);
                prePolicyMatchCalculatorsMap.put(key, lastKilobitsPerSecondCalculator);
            } else {
                LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator =
                        prePolicyMatchCalculatorsMap.get(key);
                lastKilobitsPerSecondCalculator.addTimeStat(bytesMillisecondsStat);
                // A usable rate is staged at the record time, and the time that stageData returns
                // becomes the dataset's last stat for the poll-start helper.
                if (lastKilobitsPerSecondCalculator.useLastValidRate()) {
                    float prePolicyRate = lastKilobitsPerSecondCalculator.getLastValidRateOrZero();
                    DataValue<Float> point = DataValue.make(time, prePolicyRate);
                    long lastStatTime =
                            binner.stageData(
                                    Collections.singletonList(
                                            preMatchDatasetsMap.get(key).getDatasetDto()), point
                            );
                    // Every staged rate also enters the overall average, and the five-minute and
                    // one-hour figures when inside those windows. With end 10,000,000, a rate at
                    // 9,800,000 counts in both windows.
                    preMatchDatasetsMap.get(key).addFloatToAve(prePolicyRate);

                    aggregateFiveMinAndHourAverages(preMatchDatasetsMap.get(key), time, prePolicyRate);
                    qosPollStartStatsManager.addDatasetAndLastStat(
                            preMatchDatasetsMap.get(key).getDatasetDto().getDataset(),
                            lastStatTime
                    );
                    qosPolicyRemovedManager.policySeesData(
                            policyId,
                            preMatchDatasetsMap.get(key).getDatasetDto().getDataset(),
                            time
                    );
                    // The rate also adds to the per-policy running sum.
                    trackRate(policyId, prePolicyRate);
                }
            }
            // Only keys whose parentsParentId is 0 register their policy id as a root in this
            // class.
            if (key.getParentsParentId() == 0) {
                if (!rootPolicyIds.contains(policyId)) {
                    rootPolicyIds.add(policyId);
                }
                if (!rootPolicyIdsToQosObjectsIdMap.containsKey(policyId)) {
                    rootPolicyIdsToQosObjectsIdMap.put(policyId, policyObjectId);
                }
            }
        }

        /**
         * Creates the sum aggregate on first use and then adds the rate; a rate of 12.5 followed
         * by 7.5 leaves 20.0 for the policy.
         */
        private void trackRate(RootPolicyId rootPolicyId, Float policyRate) {
            Aggregate<Float, Float> rootPolicyTracker = rootPolicyIdTracker.get(rootPolicyId);
            if (rootPolicyTracker == null) {
                rootPolicyIdTracker.put(rootPolicyId, Aggregators
                        .getSumAggregator(Float.class)
                        .createAggregate());
            }
            rootPolicyIdTracker.get(rootPolicyId).addElement(policyRate);
        }

        /**
         * Returns the match datasets that have traffic, ordered as getSortedDatasets describes.
         */
        public List<QosDatasetDto> getPrePolicyDatasets() {
            return getSortedDatasets(preMatchDatasetsMap);
        }

        /**
         * First runs the path mapper over the whole map, which sets the path, object pair, policy
         * name and leaf flag on every dataset. It then keeps the entries whose average is above 0
         * and sorts them descending by QosAverageAndDataset's ordering.
         */
        private List<QosDatasetDto> getSortedDatasets(
                Map<QosClassDataKey, QosAverageAndDataset> map
        ) {
            List<QosAverageAndDataset> sorted = new ArrayList<>();
            QosPolicyPathsMapper
                    mapper = new QosPolicyPathsMapper(map, qosOptionsManager);
            mapper.handleAddPaths(serial, interfaceName, direction);
            for (Map.Entry<QosClassDataKey, QosAverageAndDataset> e : map.entrySet()) {
                QosAverageAndDataset value = e.getValue();
                if (value.getAverage() > 0.0f) {
                    sorted.add(value);
                }
            }
            Collections.sort(sorted, Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>()));
            return stripAverage(sorted);
        }


        /**
         * Copies current, five-minute average, one-hour average and raw points onto each dataset,
         * and returns the datasets in the order given.
         */
        public List<QosDatasetDto> stripAverage(List<QosAverageAndDataset> aveAndData) {
            List<QosDatasetDto> datasets = new ArrayList<>();
            for (QosAverageAndDataset ad : aveAndData) {
                setCurrent(ad);
                ad.getDatasetDto().getDataset().setFiveMinuteAverage(ad.getFiveMinAvg());
                ad.getDatasetDto().getDataset().setOneHourAverage(ad.getOneHrAvg());
                ad.getDatasetDto().getDataset().setRawPoints(ad.getPoints());
                datasets.add(ad.getDatasetDto().getDataset());
            }
            return datasets;
        }

        /**
         * Binner callback. Every binned point is written with setCurrent true, so it updates the
         * dataset's current value and max.
         */
        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        /**
         * Writes through the outer addPointToDataset. On a POLL_START point it then clears the
         * cached samples of every calculator, so no calculator pairs a sample from before the poll
         * start with one after it.
         */
        private void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean setCurrent,
                                       DataType dataType) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);
            QosInterfaceDataQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);
            if (dataType == DataType.POLL_START) {
                for (LastValidKilobitsPerSecondCalculator prePolicyMatchCalculator : prePolicyMatchCalculatorsMap
                        .values()) {
                    prePolicyMatchCalculator.clearCachedStats();
                }
            }
        }
    }

    /**
     * Computes per-class pre-policy, post-policy and drop rates for one interface direction and
     * tracks when each root policy was seen. A change of record time is treated as a new poll: it
     * clears the set of classes seen and compares object-to-config-index mappings between polls,
     * and it resets all data when they differ. The getters filter datasets to one root policy and
     * to the classes of the latest poll.
     */
    private class QosPolicyStatsManager
            implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final org.apache.logging.log4j.Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        private final QosOptionsManager qosOptionsManager;
        /**
         * Mappings collected at the current record time; replaced with a fresh mapper whenever the
         * record time changes.
         */
        private QosObjectIdToConfigIndexMapper objectIdMapper = new QosObjectIdToConfigIndexMapper();
        /**
         * Mappings from the previous record time, compared with the current ones to detect a
         * changed object layout.
         */
        private Map<QosObjectId, Integer> prevObjectIdConfigIndexMap = new HashMap<>();
        private final SnmpStoreDataBinner binner;
        private final PollStartStopStatsManager qosPollStartStatsManager;
        private final QosInterfaceDataQueryTask.PolicyRemovedManager qosPolicyRemovedManager;
        /**
         * Latest time each root policy was seen. It is shared with the removal helper, which may
         * add a null key.
         */
        private final Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap = new HashMap<>();
        /**
         * Root policies in first-seen order; the next maps hold their first-seen times and the
         * object id used to name them.
         */
        private final List<RootPolicyId> rootPolicyIds = new ArrayList<>();
        private final Map<RootPolicyId, Long> rootPolicyIdsToFirstSeenMap = new HashMap<>();
        private final Map<RootPolicyId, QosObjectId> rootPolicyIdsToQosObjectsIdMap = new HashMap<>();
        private final Map<RootPolicyId, Aggregate<Float, Float>> rootPolicyIdTracker = new HashMap<>();

        /**
         * Three calculators and three datasets per class key. All are created together on the
         * first sample and dropped together by resetAllData.
         */
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator>
                prePolicyCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator>
                postPolicyCalculatorsMap = new HashMap<>();
        private final Map<QosClassDataKey, LastValidKilobitsPerSecondCalculator>
                classDropsCalculatorsMap = new HashMap<>();

        private final Map<QosClassDataKey, QosAverageAndDataset> prePolicyDatasetsMap = new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> postPolicyDatasetsMap =
                new HashMap<>();
        private final Map<QosClassDataKey, QosAverageAndDataset> dropsPolicyDatasetsMap =
                new HashMap<>();
        /**
         * Class keys seen at the latest record time; getSortedDatasets returns only these.
         */
        private final Set<QosClassDataKey> keyMap = new HashSet<>();
        /**
         * Poll error times with their messages, returned by getErrorSet.
         */
        private final List<Pair<Long, String>> errorTimes = new ArrayList<>();
        /**
         * Record time of the previous class record; it stays 0 until the first one arrives.
         */
        private long lastTime = 0;

        public QosPolicyStatsManager(int interfaceIfIndex, InterfaceDirection direction,
                                     QosOptionsManager qosOptionsManager) {
            this.qosOptionsManager = qosOptionsManager;
            binner = new SnmpStoreDataBinner(this, start, end);
            qosPollStartStatsManager = new PollStartStopStatsManager(
                    QOS_POLL_STAT_START,
                    binner, this::addPointToDataset
            );
            // The removal helper shares rootPolicyIdsLastSeenMap, so a removal record can change
            // what getLatestRootPolicyIds returns.
            qosPolicyRemovedManager =
                    new PolicyRemovedManager(binner, rootPolicyIdsLastSeenMap);

            this.interfaceIfIndex = interfaceIfIndex;
            this.direction = direction;
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {

            // Error records are checked first and kept whatever their interface. A record with a
            // poll error is not parsed for counters even if it carries them.
            if (dr.hasInfoElementId(QOS_POLL_ERROR.getId())) {
                long time = dr.getTimeMillis();
                String readField = "QoS Polling Error";
                if (dr.hasInfoElementId(QOS_POLL_ERROR_MSG.getId())) {
                    readField += ": QoS: " + dr.readFieldValue(QOS_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));
            } else if (dr.hasInfoElementId(DEVICE_POLL_ERROR.getId())) {
                // Device poll errors take this branch only when no QoS poll error is present in
                // the same record.
                long time = dr.getTimeMillis();
                String readField = "Device Polling Error";
                if (dr.hasInfoElementId(DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.readFieldValue(DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));
            } else if (dr.hasInfoElementIds(
                    Arrays.asList(
                        CB_QOS_CM_PRE_POLICY_BYTE64.getId(),
                        QOS_CONFIG_INDEX.getId()
            ))) {
                // The time check runs before the interface, direction and type filters, so a class
                // record for any interface or direction starts a new poll here.
                long time = dr.getTimeMillis();
                //a new poll time: forget the keys of the previous poll and compare its index mapping
                if (time != lastTime) {
                    lastTime = time;
                    keyMap.clear();
                    // The comparison sets the mappings gathered at the poll that just finished
                    // against those of the poll before it, so a changed layout is acted on when
                    // the next poll's first record arrives.
                    if (!prevObjectIdConfigIndexMap.equals(objectIdMapper.getObjectIdConfigIndexMap())) {
                        // The object id to config index mapping changed, so start over with empty data.
                        resetAllData();
                    }
                    // The finished poll's mapping becomes the reference, and a new mapper starts
                    // collecting for the new time.
                    prevObjectIdConfigIndexMap = objectIdMapper.getObjectIdConfigIndexMap();
                    objectIdMapper = new QosObjectIdToConfigIndexMapper();
                }

                // The returns below also skip the helper calls at the end of the method.
                int ifIndex =
                        dr.readFieldValue(INTERFACE_INDEX).getUnsignedValue();

                if (interfaceIfIndex != ifIndex) {
                    return;
                }
                InterfaceDirection direction =
                        SnmpStoreCalcUtils.getDirection(dr.readFieldValue(POLICY_DIRECTION));
                if (!direction.equals(this.direction)) {
                    return;
                }
                Integer objectIndex = dr.readFieldValue(QOS_CONFIG_INDEX)
                        .getUnsignedValue();
                // Only class objects pass; match statements and policies stop here.
                if (!qosOptionsManager.isObjectType(objectIndex, QosObjectsType.CLASS)) {
                    return;
                }
                Integer rootPolicyIndex = ((UnsignedInteger) dr
                        .readFieldValue(QOS_ROOT_POLICY_CONFIG_INDEX)).getUnsignedValue();
                Integer rootPolicyId = dr.readFieldValue(QOS_ROOT_POLICY_INDEX)
                        .getUnsignedValue();
                Integer objectId = dr.readFieldValue(QOS_OBJECTS_INDEX)
                        .getUnsignedValue();
                Integer parentId = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_POLICY_OBJECTS_INDEX))
                        .getUnsignedValue();
                Integer parentIndex = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_POLICY_CONFIG_INDEX))
                        .getUnsignedValue();
                Integer parentsParentId = ((UnsignedInteger) dr
                        .readFieldValue(QOS_PARENT_PARENT_OBJECTS_INDEX))
                        .getUnsignedValue();
                // Ids for the class and for its parent policy, registered with their config
                // indexes in the current mapper.
                QosObjectId classObjectId = QosObjectId
                        .make(serial, ifIndex, direction, objectId, objectIndex, parentId,
                                rootPolicyId
                        );
                QosObjectId policyObjectId = QosObjectId
                        .make(serial, ifIndex, direction, parentId, parentIndex, parentsParentId,
                                rootPolicyId
                        );

                objectIdMapper.addConfigIndexMapping(policyObjectId, parentIndex);
                objectIdMapper.addConfigIndexMapping(classObjectId, objectIndex);

                long prePolicyPollTime = ((DateTime) dr
                        .readFieldValue(CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME)).getTime();
                long postPolicyPollTime = ((DateTime) dr
                        .readFieldValue(CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME)).getTime();
                long classDropsPollTime =
                        dr.readFieldValue(CB_QOS_CM_DROP_BYTE_POLL_TIME).getTime();

                Long prePolicyBytes = ((UnsignedLong) dr
                        .readFieldValue(CB_QOS_CM_PRE_POLICY_BYTE64)).longValue();
                Long postPolicyBytes = ((UnsignedLong) dr
                        .readFieldValue(CB_QOS_CM_POST_POLICY_BYTE64)).longValue();
                Long classDropsBytes =
                        dr.readFieldValue(CB_QOS_CM_DROP_BYTE64).longValue();

                // Each counter travels with its own poll time as a DataValue, and the record time
                // is passed separately.
                handleData(objectId, objectIndex, parentId, parentIndex, parentsParentId,
                        rootPolicyId, rootPolicyIndex,
                        time,
                        DataValue.make(prePolicyPollTime, prePolicyBytes),
                        DataValue.make(postPolicyPollTime, postPolicyBytes),
                        DataValue.make(classDropsPollTime, classDropsBytes)
                );
            }
            // Error records and records without class counters reach the helpers as well.
            qosPollStartStatsManager.processDataRecord(dr);
            qosPolicyRemovedManager.processDataRecord(dr);
        }

        /**
         * Returns all root ids that share the greatest last-seen time, so a tie gives several ids;
         * {A:100, B:200, C:200} gives B and C. A null key written by the removal helper raises the
         * bar but is never added, so {A:200, null:300} gives an empty list.
         */
        public List<RootPolicyId> getLatestRootPolicyIds() {
            List<RootPolicyId> latestRootPolicyIds = new ArrayList<>();
            long latestMillis = 0L;
            for (Map.Entry<RootPolicyId, Long> entry : rootPolicyIdsLastSeenMap.entrySet()) {
                long millis = entry.getValue();
                if (millis > latestMillis) {
                    latestRootPolicyIds = new ArrayList<>();
                    latestMillis = millis;
                }

                if (millis == latestMillis) {
                    RootPolicyId rootPolicyId = entry.getKey();
                    if (rootPolicyId != null) {
                        latestRootPolicyIds.add(rootPolicyId);
                    }
                }
            }
            return latestRootPolicyIds;
        }

        /**
         * Forgets all calculators and datasets but keeps keyMap, the root policy records and the
         * errors. The next sample of each key then takes the first-sample branch again.
         */
        private void resetAllData() {
            prePolicyCalculatorsMap.clear();
            postPolicyCalculatorsMap.clear();
            classDropsCalculatorsMap.clear();
            prePolicyDatasetsMap.clear();
            postPolicyDatasetsMap.clear();
            dropsPolicyDatasetsMap.clear();
        }

        /**
         * For a new key, the three datasets and calculators are created and seeded with the first
         * counters, and no point is staged. For a known key, each of the three counters goes to
         * its calculator, and a point is staged only when that calculator reports a usable last
         * valid rate, so the pre, post and drop rates are judged independently.
         */
        private void handleData(Integer objId, Integer configIndex, Integer parentId,
                                Integer parentConfigIndex,
                                Integer parentsParentId, Integer rootPolicyId, Integer rootPolicyIndex,
                                long time, DataValue<Long> prePolicyDataValue,
                                DataValue<Long> postPolicyDataValue, DataValue<Long> dropsPolicyDataValue) {
            QosClassDataKey key = new QosClassDataKey(serial,
                    interfaceIfIndex, direction, objId, configIndex,
                    parentId, parentConfigIndex, parentsParentId, rootPolicyId, rootPolicyIndex
            );
            // Object id of the parent policy, kept for looking up the policy name.
            QosObjectId policyObjectId = QosObjectId.make(
                    serial, key.getIfindex(),
                    key.getDirection(), key.getParentId(),
                    key.getParentConfigIndex(), key.getParentsParentId(), key.getRootPolicyId()
            );
            // The policy id is the root policy id and index, so all classes under one root share
            // it.
            RootPolicyId policyId = new RootPolicyId(rootPolicyId, rootPolicyIndex);

            // Recorded before the branch, so a class counts as seen in this poll even on its first
            // sample.
            keyMap.add(key);

            if (!prePolicyDatasetsMap.containsKey(key)) {
                String className = qosOptionsManager
                        .getName(key.getQosConfigIndex(), key.getQosConfigIndex() + "");
                // Each dataset starts with an average of 0.0. It is registered with the poll-start
                // helper at the record time and with the removal helper under the root policy.
                QosAverageAndDataset prePolicyDataset = new QosAverageAndDataset(
                        createDatasetDto(className, new AverageAggregator<>(Float.class)), 0.0f);

                prePolicyDatasetsMap.put(key, prePolicyDataset);
                qosPollStartStatsManager
                        .addDatasetAndLastStat(prePolicyDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId,
                        prePolicyDataset.getDatasetDto().getDataset(), time
                );

                QosAverageAndDataset postPolicyDataset = new QosAverageAndDataset(
                        createDatasetDto(className, new AverageAggregator<>(Float.class)), 0.0f);

                postPolicyDatasetsMap.put(key, postPolicyDataset);
                qosPollStartStatsManager
                        .addDatasetAndLastStat(postPolicyDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId,
                        postPolicyDataset.getDatasetDto().getDataset(), time
                );

                QosAverageAndDataset dropsPolicyDataset = new QosAverageAndDataset(
                        createDatasetDto(className, new AverageAggregator<>(Float.class)), 0.0f);

                dropsPolicyDatasetsMap.put(key, dropsPolicyDataset);
                qosPollStartStatsManager
                        .addDatasetAndLastStat(dropsPolicyDataset.getDatasetDto().getDataset(), time);
                qosPolicyRemovedManager.policySeesData(policyId,
                        dropsPolicyDataset.getDatasetDto().getDataset(), time
                );

                // The log ids name the class and the counter, so the errors of the three
                // calculators can be told apart.
                InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
                String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, className, "Pre-Policy");
                LoggerConfig loggerConfig =
                        new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
                LastValidKilobitsPerSecondCalculator prePolicyBandwidthCalculator =
                        new LastValidKilobitsPerSecondCalculator(loggerConfig);
                prePolicyBandwidthCalculator.addTimeStat(
                        new BytesMillisecondsStat(
                                prePolicyDataValue.getValue(),
                                prePolicyDataValue.getTime(), time
                        )
                );
                prePolicyCalculatorsMap.put(key, prePolicyBandwidthCalculator);

                idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, className, "Post-Policy");
                loggerConfig =
                        new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
                // Post-policy uses the calculator from getLastInvalidRateDroppingKbpsCalculator
                // with the interface threshold settings; pre-policy and drops use plain
                // calculators.
                LastValidKilobitsPerSecondCalculator postPolicyBandwidthCalculator =
                        InvalidIfSpeedThresholdUtils
                                .getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings,
                                                                          loggerConfig);
                postPolicyBandwidthCalculator.addTimeStat(
                        new BytesMillisecondsStat(postPolicyDataValue.getValue(),
                                postPolicyDataValue.getTime(), time
                        )
                );
                postPolicyCalculatorsMap.put(key, postPolicyBandwidthCalculator);

                idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, className, "Class Drops");
                loggerConfig =
                        new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
                LastValidKilobitsPerSecondCalculator dropsKbpsRateCalculator =
                        new LastValidKilobitsPerSecondCalculator(loggerConfig);
                dropsKbpsRateCalculator.addTimeStat(
                        new BytesMillisecondsStat(dropsPolicyDataValue.getValue(),
                                dropsPolicyDataValue.getTime(), time
                        )
                );
                classDropsCalculatorsMap.put(key, dropsKbpsRateCalculator);
            } else {
                // get returns a calculator here: the calculator maps gain keys in the same branch
                // as prePolicyDatasetsMap, and resetAllData clears them all together.
                LastValidKilobitsPerSecondCalculator prePolicyBandwidthCalculator =
                        prePolicyCalculatorsMap.get(key);
                prePolicyBandwidthCalculator.addTimeStat(
                        new BytesMillisecondsStat(prePolicyDataValue.getValue(), prePolicyDataValue.getTime(), time)
                );
                // A usable pre-policy rate is staged at the record time, added to the averages,
                // registered with both helpers and summed per root policy by trackRate.
                // Post-policy and drop rates below follow the same steps without trackRate.
                if (prePolicyBandwidthCalculator.useLastValidRate()) {
                    float prePolicyRate = prePolicyBandwidthCalculator.getLastValidRateOrZero();
                    DataValue<Float> point = DataValue.make(time, prePolicyRate);
                    long lastStatTime =
                            binner.stageData(
                                    Collections.singletonList(
                                            prePolicyDatasetsMap.get(key).getDatasetDto()
                                    ), point
                            );
                    QosAverageAndDataset qosAverageAndDataset = prePolicyDatasetsMap.get(key);
                    qosAverageAndDataset.addFloatToAve(prePolicyRate);
                    aggregateFiveMinAndHourAverages(qosAverageAndDataset, time, prePolicyRate);
                    qosPollStartStatsManager.addDatasetAndLastStat(
                            prePolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            lastStatTime
                    );
                    qosPolicyRemovedManager.policySeesData(
                            policyId,
                            prePolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            time
                    );
                    trackRate(policyId, prePolicyRate);
                }

                LastValidKilobitsPerSecondCalculator postPolicyBandwidthCalculator =
                        postPolicyCalculatorsMap.get(key);
                postPolicyBandwidthCalculator.addTimeStat(
                        new BytesMillisecondsStat(
                                postPolicyDataValue.getValue(),
                                postPolicyDataValue.getTime(), time
                        )
                );
                if (postPolicyBandwidthCalculator.useLastValidRate()) {
                    float postPolicyRate = postPolicyBandwidthCalculator.getLastValidRateOrZero();
                    DataValue<Float> point = DataValue.make(time, postPolicyRate);
                    long lastStatTime =
                            binner
                                    .stageData(
                                            Collections.singletonList(
                                                    postPolicyDatasetsMap.get(key).getDatasetDto()), point
                                    );
                    QosAverageAndDataset qosAverageAndDataset = postPolicyDatasetsMap.get(key);
                    qosAverageAndDataset.addFloatToAve(postPolicyRate);
                    aggregateFiveMinAndHourAverages(qosAverageAndDataset, time, postPolicyRate);

                    qosPollStartStatsManager.addDatasetAndLastStat(
                            postPolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            lastStatTime
                    );
                    qosPolicyRemovedManager.policySeesData(
                            policyId,
                            postPolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            time
                    );
                }

                LastValidKilobitsPerSecondCalculator dropsKbpsRateCalculator =
                        classDropsCalculatorsMap.get(key);
                dropsKbpsRateCalculator.addTimeStat(
                        new BytesMillisecondsStat(dropsPolicyDataValue.getValue(),
                                dropsPolicyDataValue.getTime(), time
                        )
                );
                if (dropsKbpsRateCalculator.useLastValidRate()) {
                    float dropsPolicyRate = dropsKbpsRateCalculator.getLastValidRateOrZero();
                    DataValue<Float> point = DataValue.make(time, dropsPolicyRate);
                    long lastStatTime =
                            binner.stageData(
                                    Collections.singletonList(
                                            dropsPolicyDatasetsMap.get(key).getDatasetDto()), point
                            );
                    QosAverageAndDataset qosAverageAndDataset = dropsPolicyDatasetsMap.get(key);
                    qosAverageAndDataset.addFloatToAve(dropsPolicyRate);
                    aggregateFiveMinAndHourAverages(qosAverageAndDataset, time, dropsPolicyRate);
                    qosPollStartStatsManager.addDatasetAndLastStat(
                            dropsPolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            lastStatTime
                    );
                    qosPolicyRemovedManager.policySeesData(
                            policyId,
                            dropsPolicyDatasetsMap.get(key).getDatasetDto().getDataset(),
                            time
                    );


                }
            }
            // Only classes directly under a root policy, with parentsParentId 0, register the
            // root; nested classes leave first-seen and last-seen untouched.
            if (key.getParentsParentId() == 0) {
                if (!rootPolicyIds.contains(policyId)) {
                    rootPolicyIds.add(policyId);
                    // First-seen is set once per root and drives the ordering in getPolicyNames.
                    rootPolicyIdsToFirstSeenMap.put(policyId, time);
                }
                // Last-seen moves on every sample of a top-level class, so the most recently
                // polled root is the one getLatestRootPolicyIds returns.
                rootPolicyIdsLastSeenMap.put(policyId, time);
                if (!rootPolicyIdsToQosObjectsIdMap.containsKey(policyId)) {
                    rootPolicyIdsToQosObjectsIdMap.put(policyId, policyObjectId);
                }
            }
        }

        /**
         * The same running sum per root policy as in the match manager.
         */
        private void trackRate(RootPolicyId rootPolicyId, Float policyRate) {
            Aggregate<Float, Float> rootPolicyTracker = rootPolicyIdTracker.get(rootPolicyId);
            if (rootPolicyTracker == null) {
                rootPolicyIdTracker.put(rootPolicyId, Aggregators
                        .getSumAggregator(Float.class)
                        .createAggregate());
            }
            rootPolicyIdTracker.get(rootPolicyId).addElement(policyRate);
        }

        /**
         * Looks the name up by the config index of the policy object recorded for this root when
         * one is known. Otherwise it returns the root's config index as text, and it returns null
         * only for a null id.
         */
        public String getRootPolicyName(RootPolicyId rootPolicyId) {
            QosObjectId policyObjectId = rootPolicyIdsToQosObjectsIdMap.get(rootPolicyId);
            if (policyObjectId != null) {
                return qosOptionsManager.getName(
                        policyObjectId.getQosConfigIndex(),
                        policyObjectId.getQosConfigIndex() + ""
                );
            } else if (rootPolicyId != null) {
                return rootPolicyId.getConfigIndex() + "";
            }
            return null;
        }

        /**
         * Returns the root with the greatest first-seen time. On a tie it keeps the first one met
         * in map order, and an empty map gives null.
         */
        public RootPolicyId getLargestAveragePolicyId() {
            RootPolicyId lastPolicy = null;
            Long lastSeen = 0L;
            for (Map.Entry<RootPolicyId, Long> e : rootPolicyIdsToFirstSeenMap.entrySet()) {
                Long lastSeenTemp = e.getValue();
                if (lastSeenTemp > lastSeen) {
                    lastSeen = lastSeenTemp;
                    lastPolicy = e.getKey();
                }
            }
            return lastPolicy;
        }

        /**
         * Returns one name per root, newest first-seen first. A name shared by several roots gets
         * " (policyId)" appended on every root that has it: roots A with id 5 and B with id 7,
         * both named P, give "P (7)" and "P (5)" in first-seen order.
         */
        public List<String> getPolicyNames() {
            List<String> names = new ArrayList<>();
            Map<RootPolicyId, String> map = new HashMap<>();
            List<ABC> abcs = new ArrayList<>();
            List<RootPolicyId> duplicatedNameIds = new ArrayList<>();
            for (RootPolicyId i : rootPolicyIdsToFirstSeenMap.keySet()) {
                Long firstSeen = rootPolicyIdsToFirstSeenMap.get(i);
                abcs.add(new ABC(i, firstSeen));
                String s = getRootPolicyName(i);
                // containsValue checks the names already assigned, so the first root with a name
                // keeps the plain name for now.
                if (!map.containsValue(s)) {
                    map.put(i, s);
                } else {
                    //several policies share this name
                    map.put(i, s + " (" + i.getPolicyId() + ")");
                    // On a duplicate, only the later root was renamed in the map. The earlier
                    // holders of the plain name are collected here so the loop below can rename
                    // them.
                    for (Map.Entry<RootPolicyId, String> e : map.entrySet()) {
                        if (e.getValue().equals(s) && !duplicatedNameIds.contains(e.getKey())) {
                            duplicatedNameIds.add(e.getKey());
                        }
                    }
                }
            }

            //give every duplicated name a unique suffix
            for (RootPolicyId id : duplicatedNameIds) {
                // Recomputes the plain name and adds the suffix, replacing the plain entry of each
                // earlier holder.
                String s = getRootPolicyName(id);
                map.put(id, s + " (" + id.getPolicyId() + ")");
            }

            // ABC orders by first-seen time, so the reverse order puts the newest first.
            Collections.sort(abcs, Collections.reverseOrder());
            for (ABC abc : abcs) {
                names.add(map.get(abc.rpid));
            }
            return names;
        }

        /**
         * Pairs a root policy with its first-seen time so the list can be sorted by time.
         * compareTo compares only the times, so equal times sort as equal.
         */
        private class ABC implements Comparable<ABC> {
            private RootPolicyId rpid;
            private Long time;

            public ABC(RootPolicyId rpid, Long time) {
                this.rpid = rpid;
                this.time = time;
            }

            @Override
            public int compareTo(ABC o) {
                return Long.compare(this.time, o.time);
            }
        }

        /**
         * Name of the root with the greatest last-seen time, or an empty string when there is
         * none. A null entry from a removal raises the time bar without changing the name, because
         * getRootPolicyName returns null for it.
         */
        public String getLastPolicyName() {
            long lastTime = 0L;
            String lastPolicy = "";
            for (Map.Entry<RootPolicyId, Long> i : rootPolicyIdsLastSeenMap.entrySet()) {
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
         * Same copying of current, averages and raw points as the match manager's stripAverage,
         * returning the datasets in the order given.
         */
        public List<QosDatasetDto> stripAverage(List<QosAverageAndDataset> aveAndData) {
            List<QosDatasetDto> datasets = new ArrayList<>();
            for (QosAverageAndDataset ad : aveAndData) {
                setCurrent(ad);
                ad.getDatasetDto().getDataset().setFiveMinuteAverage(ad.getFiveMinAvg());
                ad.getDatasetDto().getDataset().setOneHourAverage(ad.getOneHrAvg());
                ad.getDatasetDto().getDataset().setRawPoints(ad.getPoints());
                datasets.add(ad.getDatasetDto().getDataset());
            }
            return datasets;
        }

        /**
         * Returns an empty list for a root never seen as a top-level parent; otherwise returns the
         * filtered, sorted datasets of that root.
         */
        public List<QosDatasetDto> getPrePolicyDatasets(RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(prePolicyDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        public List<QosDatasetDto> getPostPolicyDatasets(RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(postPolicyDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        public List<QosDatasetDto> getDropsPolicyDatasets(RootPolicyId policyId) {
            if (rootPolicyIds.contains(policyId)) {
                return getSortedDatasets(dropsPolicyDatasetsMap, policyId);
            } else {
                return new ArrayList<>();
            }
        }

        /**
         * Paths are set on every dataset in the map before filtering, so the leaf flags reflect
         * the whole hierarchy and not only the entries returned.
         */
        private List<QosDatasetDto> getSortedDatasets(
                Map<QosClassDataKey, QosAverageAndDataset> map,
                RootPolicyId policyId
        ) {
            List<QosAverageAndDataset> sorted = new ArrayList<>();
            QosPolicyPathsMapper
                    mapper = new QosPolicyPathsMapper(map, qosOptionsManager);
            mapper.handleAddPaths(serial, interfaceName, direction);
            for (Map.Entry<QosClassDataKey, QosAverageAndDataset> e : map.entrySet()) {
                QosClassDataKey key = e.getKey();
                QosAverageAndDataset value = e.getValue();
                // Keeps only entries of the requested root policy, matched on both policy id and
                // config index. In CLASS_MATCH only the requested class passes, and none passes
                // when no class is chosen. keyMap then limits the result to classes seen in the
                // latest poll.
                if (key.getRootPolicyId().equals(policyId.getPolicyId())
                        && key.getRootConfigIndex().equals(policyId.getConfigIndex())) {
                    if (type == QoSHistoricalChartType.CLASS_MATCH) {
                        if (objectPair != null
                                && key.getQosConfigIndex() == objectPair.getConfigIndex()
                                && key.getQosObjectId() == objectPair.getObjectIndex()) {

                        } else {
                            continue;
                        }
                    }

                    if (keyMap.contains(key)) {
                        sorted.add(value);
                    }
                }
            }
            // Sorted descending by QosAverageAndDataset's ordering, then copied out with current
            // values, averages and raw points.
            Collections.sort(sorted, Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>()));
            return stripAverage(sorted);
        }

        /**
         * A fresh "Error" dataset on each call, with one point per stored error holding the record
         * time and its message.
         */
        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time : errorTimes) {
                qosDatasetDto.addDataPoint(
                        new DataPointDto<>(
                                time.getFirst(),
                                time.getSecond()
                        ));
            }
            return qosDatasetDto;
        }


        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        /**
         * Must be called after the record loop and before any getter, so that binned points reach
         * the datasets.
         */
        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * On a POLL_START point, all three calculator maps clear their cached samples, so no rate
         * spans the poll start.
         */
        private void addPointToDataset(
                QosDatasetDto dataset,
                long time,
                Float value,
                boolean setCurrent,
                DataType dataType
        ) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);
            QosInterfaceDataQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                for (LastValidKilobitsPerSecondCalculator prePolicyCalculator :
                        prePolicyCalculatorsMap.values()) {
                    prePolicyCalculator.clearCachedStats();
                }
                for (LastValidKilobitsPerSecondCalculator postPolicyCalculator :
                        postPolicyCalculatorsMap.values()) {
                    postPolicyCalculator.clearCachedStats();
                }
                for (LastValidKilobitsPerSecondCalculator classDropsCalculator :
                        classDropsCalculatorsMap.values()) {
                    classDropsCalculator.clearCachedStats();
                }
            }
        }
    }

    /**
     * Builds a display path for each class dataset from the tunnel destination, the policy and
     * class names, and the nesting of classes under hierarchical policies. It marks each class
     * that owns a child policy as non-leaf, and it sets each dataset's object pair and policy
     * name. It works in place on the map it is given.
     */
    private class QosPolicyPathsMapper {
        private final QosOptionsManager qosOptionsManager;
        private final Map<QosClassDataKey, QosAverageAndDataset> sourceMap;
        /**
         * Tunnel destination per root policy id, taken from the options manager; empty when there
         * are none.
         */
        private final Map<Integer, String> indexToTunnelDstIPMap;
        /**
         * Class keys looked up by object id together with their root policy, built once from the
         * map's keys.
         */
        private final Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap;
        /**
         * Owning classes found while paths are built; their datasets are marked non-leaf after all
         * paths are set.
         */
        private final List<ImmutablePair<Integer, RootPolicyId>> objectIdsWithChildren =
                new ArrayList<>();
        private final String
                basicPolling = "Basic Polling",
                inbound = "Inbound",
                outbound = "Outbound",
                policyMarker = "Policy",
                tunnelDstIPMarker = "Tunnel Destination IP",
                hierPolicyMarker = "Hier Policy";

        public QosPolicyPathsMapper(Map<QosClassDataKey, QosAverageAndDataset> sourceMap,
                                    QosOptionsManager qosOptionsManager) {
            this.indexToTunnelDstIPMap = qosOptionsManager.getIndexToTunnelDstIPMap();
            this.sourceMap = sourceMap;
            this.qosOptionsManager = qosOptionsManager;

            this.objectIdToKeyMap = QosClassDataKey.createObjectIdToKeyMapWithRoot(sourceMap.keySet());
        }

        private String getDirection(InterfaceDirection direction) {
            return InterfaceDirection.INPUT.equals(direction) ? inbound : outbound;
        }

        //path = "Basic Polling" serial interface direction ["Tunnel Destination IP" destination-ip]
        //"Policy" policyname classname...
        public void handleAddPaths(DeviceSerial serial, String interfaceName,
                                   InterfaceDirection direction) {
            // Example path for a flat class: Basic Polling, serial, interface name, Inbound,
            // Policy, policy name, class name. When the root policy has a known tunnel
            // destination, its marker and address come just before the Policy marker.
            for (Map.Entry<QosClassDataKey, QosAverageAndDataset> entry : sourceMap.entrySet()) {
                QosClassDataKey key = entry.getKey();
                QosAverageAndDataset dataset = entry.getValue();
                List<String> pathsBuilder = new ArrayList<>();
                pathsBuilder.add(basicPolling);
                pathsBuilder.add(serial.getSerialString());
                pathsBuilder.add(interfaceName);
                pathsBuilder.add(getDirection(direction));
                String tunnelDst = getTunnelDstForKey(key);
                if (tunnelDst != null && !tunnelDst.isEmpty()) {
                    pathsBuilder.add(tunnelDstIPMarker);
                    pathsBuilder.add(tunnelDst);
                }
                pathsBuilder.add(policyMarker);
                List<String> classPath = buildClassPathForKey(key);
                pathsBuilder.addAll(classPath);
                // The path replaces the one-element path that createDatasetDto gave the dataset.
                dataset.getDatasetDto().getDataset().setPath(pathsBuilder);
                dataset.getDatasetDto().getDataset().setObjectPair(
                        new QosObjectPair(key.getQosObjectId(), key.getQosConfigIndex()));
                // The policy name is the options manager's name for the root config index, with
                // null passed as the second argument.
                dataset.getDatasetDto().getDataset()
                        .setPolicyName(qosOptionsManager.getName(key.getRootConfigIndex(), null));
            }

            // Runs after all paths are built, because buildClassPathForKey fills this list while
            // it recurses.
            for (ImmutablePair<Integer, RootPolicyId> objectIdWithChildren :
                    objectIdsWithChildren) {
                QosClassDataKey key = objectIdToKeyMap.get(objectIdWithChildren);
                sourceMap.get(key).getDatasetDto().getDataset().setLeaf(false);
            }
        }

        /**
         * Looks up by the key's root policy id; returns null when the map is empty or has no entry
         * for that id.
         */
        private String getTunnelDstForKey(QosClassDataKey key) {
            if (!indexToTunnelDstIPMap.isEmpty()) {
                Integer rootPolicyIndex = key.getRootPolicyId();
                return indexToTunnelDstIPMap.get(rootPolicyIndex);
            }
            return null;
        }

        /**
         * Builds policy/class name pairs from the top of the hierarchy down. When the class's
         * policy is not the root and the owning class is in the map, that class's path comes
         * first, then the Hier Policy marker, then this pair; otherwise the path is just this
         * pair. Child class C2 of policy CHILD under class C1 of root policy ROOT gives ROOT, C1,
         * Hier Policy, CHILD, C2.
         */
        private List<String> buildClassPathForKey(QosClassDataKey key) {
            List<String> classPath = new ArrayList<>();
            Integer objectId = key.getQosObjectId(),
                    objectIndex = key.getQosConfigIndex(),
                    parentId = key.getParentId(),
                    parentIndex = key.getParentConfigIndex(),
                    parentsParentId = key.getParentsParentId(),
                    rootPolicyId = key.getRootPolicyId(),
                    rootPolicyIndex = key.getRootConfigIndex();

            // Key of the class that owns this class's policy, found by its object id under the
            // same root policy; null when that class is not in the map.
            QosClassDataKey parentsParentKey = objectIdToKeyMap
                    .get(ImmutablePair.makePair(
                    parentsParentId,
                    RootPolicyId.make(rootPolicyId, rootPolicyIndex)
            ));

            QosObjectId
                    classObjectId =
                    QosObjectId
                            .make(serial, key.getIfindex(), key.getDirection(), objectId, key.getQosConfigIndex(), parentId,
                                  rootPolicyId
                            ),
                    policyObjectId = QosObjectId
                            .make(serial, key.getIfindex(),
                                  key.getDirection(), parentId, key.getParentConfigIndex(), parentsParentId, rootPolicyId
                            );

            // When the parent id equals the root policy id, the class sits directly under the root
            // and no recursion happens.
            if (!rootPolicyId.equals(parentId)) {
                //we have a parent
                if (parentsParentKey != null) {
                    if (parentsParentId == 0 && parentsParentKey == null) {
                        classPath.addAll(createSingleClassPath(policyObjectId, classObjectId));
                        return classPath;
                    } else {
                        // Records the owning class so its dataset is flagged non-leaf. The
                        // recursion climbs one level per call and stops at a class under the root
                        // or at one with no owning key.
                        objectIdsWithChildren.add(ImmutablePair.makePair(parentsParentId, RootPolicyId.make(rootPolicyId,
                                                                                                            rootPolicyIndex)));
                        classPath.addAll(buildClassPathForKey(parentsParentKey));
                        classPath.add(hierPolicyMarker);
                        classPath.addAll(createSingleClassPath(policyObjectId, classObjectId));
                        return classPath;
                    }
                }
            }
            classPath.addAll(createSingleClassPath(policyObjectId, classObjectId));
            return classPath;
        }

        /**
         * Names both ids by config index through the options manager; the first element is the
         * policy name and the second is the class or statement name.
         */
        private List<String> createSingleClassPath(QosObjectId parentId, QosObjectId classId) {
            List<String> classPath = new ArrayList<>();
            Integer policyConfigIndex = parentId.getQosConfigIndex();
            String policyName = qosOptionsManager.getName(policyConfigIndex, policyConfigIndex + "");
            Integer objectConfigIndex = classId.getQosConfigIndex();
            String objectName = qosOptionsManager.getName(objectConfigIndex, objectConfigIndex + "");
            classPath.add(policyName);
            classPath.add(objectName);
            return classPath;
        }

    }

    /**
     * Handles policy-removed records and writes zero points to the datasets of the removed policy.
     */
    private class PolicyRemovedManager implements SnmpStoreDataRecordProcessor {

        /**
         * Elements read from removal records: the removal flag, the root policy index, and
         * QOS_CONFIG_INDEX used as the root config index.
         */
        private final InfoElement<Integer> policyRemovedInfoElement = POLICY_REMOVED;
        private final InfoElement<UnsignedInteger> rootConfigIndexInfoElement = QOS_CONFIG_INDEX;
        private final InfoElement<UnsignedInteger> rootPolicyInfoElement = QOS_ROOT_POLICY_INDEX;
        private final SnmpStoreDataBinner binner;
        /**
         * For each root policy, whether a removal zero was written since its last data;
         * policySeesData clears the mark when data for that policy arrives again.
         */
        private final Map<RootPolicyId, Boolean> policyWasRemovedMap = new HashMap<>();
        /**
         * Every dataset registered through policySeesData, with the root policy it belongs to; the
         * first registration of a dataset is kept.
         */
        private final Map<QosDatasetDto, RootPolicyId> datasetsToRootPolicyMap = new HashMap<>();
        /**
         * Map owned by the caller: the policy manager passes its last-seen map, and the match
         * manager passes an empty one.
         */
        private final Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap;

        public PolicyRemovedManager(SnmpStoreDataBinner binner,
                                    Map<RootPolicyId, Long> rootPolicyIdsLastSeenMap) {
            ValidationUtils.checkNull(binner);
            this.binner = binner;
            this.rootPolicyIdsLastSeenMap = rootPolicyIdsLastSeenMap;
        }

        /**
         * When the policy is marked removed, every dataset of that policy gets a zero one
         * millisecond before this new data, so the chart steps back up from zero. Removed at 5,000
         * and seen again at 9,000 gives zeros at 8,999 ahead of the point at 9,000. The mark is
         * then cleared and the dataset registered.
         */
        public void policySeesData(RootPolicyId rootPolicyId, QosDatasetDto dataset, long time) {
            Boolean wasRemoved = policyWasRemovedMap.get(rootPolicyId);
            if (wasRemoved != null && wasRemoved) {
                // The zeros go through the outer addPointToDataset with setCurrent false, so
                // current value and max stay as they were.
                for (Map.Entry<QosDatasetDto, RootPolicyId> e : datasetsToRootPolicyMap.entrySet()) {
                    if (e.getValue().equals(rootPolicyId)) {
                        addPointToDataset(e.getKey(), time - 1, 0.0f, false,
                                          DataType.POLICY_REMOVED
                        );
                    }
                }
            }
            policyWasRemovedMap.put(rootPolicyId, false);
            if (!datasetsToRootPolicyMap.containsKey(dataset)) {
                datasetsToRootPolicyMap.put(dataset, rootPolicyId);
            }
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {
            // Only records carrying the removal element are handled; every other record passes
            // through untouched.
            if (dr.hasInfoElementId(policyRemovedInfoElement.getId())) {
                long time = dr.getTimeMillis();
                Integer policyRemovedField = dr.readFieldValue(policyRemovedInfoElement);
                Integer policyId =
                        dr.readFieldValue(rootPolicyInfoElement).getUnsignedValue();
                Integer policyIndex =
                        dr.readFieldValue(rootConfigIndexInfoElement).getUnsignedValue();
                RootPolicyId rootId = RootPolicyId.make(policyId, policyIndex);
                // SnmpStoreCalcUtils decides from the field whether the policy was removed. A
                // record at 5,000 puts the zero at 5,001 when removed and at 4,999 when not.
                boolean policyRemoved = SnmpStoreCalcUtils.policyRemoved(policyRemovedField);

                //offset by 1 ms so the zero point does not share its time with a real point
                long policyRemovedTimeValue =
                        policyRemoved ? time + 1 : time - 1;
                // On removal, a null key stamped with the record time goes into the caller's
                // last-seen map. For the policy manager, getLatestRootPolicyIds then returns
                // nothing until a top-level class is seen at a later time.
                if (policyRemoved) {
                    //a null key as the latest entry means no policy counts as last seen
                    rootPolicyIdsLastSeenMap.put(null, time);

                }
                // When the binner bins values, the zero point is handed to it with the
                // POLICY_REMOVED type. Otherwise a zero is written straight into each registered
                // dataset of this root, whether or not the field reported removal, and the policy
                // is marked removed.
                if (binner.shouldBinValues()) {
                    binner.insertZeroPoint(policyRemovedTimeValue, DataType.POLICY_REMOVED);
                } else {
                    for (Map.Entry<QosDatasetDto, RootPolicyId> entry : datasetsToRootPolicyMap
                            .entrySet()) {
                        QosDatasetDto dataset = entry.getKey();
                        RootPolicyId rootPolicyId = entry.getValue();
                        if (rootId.equals(rootPolicyId)) {
                            policyWasRemovedMap.put(rootPolicyId, true);
                            addPointToDataset(dataset, policyRemovedTimeValue, 0.0f,
                                              false, DataType.POLICY_REMOVED
                            );
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns interface packet counters into unicast, multicast and drop rates for one direction. It
     * keeps averages, five-minute and one-hour figures and raw points outside the binner.
     * Interface poll start/stop markers clear the three calculators through the addPointToDataset
     * callback.
     */
    private class InterfaceUniMulticastManager
            implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final org.apache.logging.log4j.Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final PollStartStopStatsManager startStatsManager;
        private final SnmpStoreDataBinner binner;
        /**
         * Packet-rate calculators, one per counter, each with its own log id.
         */
        private final LastValidPacketRateCalculator dropsPacketRateCalculator;
        private final LastValidPacketRateCalculator unicastPacketRateCalculator;
        private final LastValidPacketRateCalculator multicastPacketRateCalculator;
        private final int interfaceIfIndex;
        private final QosAggregatorDatasetDto dropsDataset;
        private final QosAggregatorDatasetDto unicastDataset;
        private final QosAggregatorDatasetDto multicastDataset;
        private final InfoElement<UnsignedInteger> dropsElement;
        private final InfoElement<UnsignedLong> unicastElement;
        private final InfoElement<UnsignedLong> multicastElement;
        private final InfoElement<DateTime> dropsPollTimeElement;
        private final InfoElement<DateTime> unicastPollTimeElement;
        private final InfoElement<DateTime> multicastPollTimeElement;
        /**
         * All nine aggregates average their inputs: an overall, a five-minute and a one-hour
         * aggregate for each of unicast, multicast and drops.
         */
        private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);
        private final Aggregate<Float, Float>
                unicastAggregate = aggregator.createAggregate(),
                multicastAggregate = aggregator.createAggregate(),
                dropsAggregate = aggregator.createAggregate(),
                fiveMinUniAggregate = aggregator.createAggregate(),
                oneHrUniAggregate = aggregator.createAggregate(),
                fiveMinMultiAggregate = aggregator.createAggregate(),
                oneHrMultiAggregate = aggregator.createAggregate(),
                fiveMinDropAggregate = aggregator.createAggregate(),
                oneHrDropAggregate = aggregator.createAggregate();
        /**
         * Rates inside the last hour, with their times; the getters copy them onto the datasets as
         * raw points.
         */
        private final List<DataValue<?>>
                uniPoints = new ArrayList<>(),
                multiPoints = new ArrayList<>(),
                dropPoints = new ArrayList<>();
        /**
         * Device poll errors with their messages, read back by getErrorSet.
         */
        private final ArrayList<Pair<Long, String>> errorTimes = new ArrayList<>();

        /**
         * The direction chooses the counter and poll-time elements. The three datasets are
         * registered with the start/stop helper with no last stat yet.
         */
        public InterfaceUniMulticastManager(int interfaceIfIndex, InterfaceDirection direction,
                                            long startTime, long endTime) {
            binner = new SnmpStoreDataBinner(this, startTime, endTime);
            startStatsManager =
                    new PollStartStopStatsManager(INTERFACE_POLL_START_STOP, binner,
                                                  this::addPointToDataset
                    );
            this.interfaceIfIndex = interfaceIfIndex;
            boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
            dropsElement =
                    isIngressData ? IF_IN_DISCARDS : IF_OUT_DISCARDS;
            dropsPollTimeElement =
                    isIngressData ? IF_IN_DISCARDS_POLL_TIME : IF_OUT_DISCARDS_POLL_TIME;
            unicastElement =
                    isIngressData ? IF_HC_IN_UCAST_PKTS : IF_HC_OUT_UCAST_PKTS;
            unicastPollTimeElement =
                    isIngressData ? IF_IN_UCAST_PKTS_POLL_TIME : IF_OUT_UCAST_PKTS_POLL_TIME;
            multicastElement =
                    isIngressData ? IF_HC_IN_MULTICAST_PKTS : IF_HC_OUT_MULTICAST_PKTS;
            multicastPollTimeElement =
                    isIngressData ? IF_IN_MULTICAST_PKTS_POLL_TIME : IF_OUT_MULTICAST_PKTS_POLL_TIME;
            String dropsDatasetName =
                    isIngressData ? "Interface Drops Inbound" : "Interface Drops Outbound";
            InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
            String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Drops");
            LoggerConfig loggerConfig =
                    new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            dropsPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);

            dropsDataset = createDatasetDto(dropsDatasetName, new AverageAggregator<>(Float.class));
            startStatsManager.addDatasetAndLastStat(dropsDataset.getDataset(), null);

            idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Unicast");
            loggerConfig =
                    new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            unicastPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            unicastDataset = createDatasetDto("Unicast", new AverageAggregator<>(Float.class));
            startStatsManager.addDatasetAndLastStat(unicastDataset.getDataset(), null);

            idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, "Multicast");
            loggerConfig =
                    new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            multicastPacketRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
            multicastDataset = createDatasetDto("Multicast", new AverageAggregator<>(Float.class));
            startStatsManager.addDatasetAndLastStat(multicastDataset.getDataset(), null);
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {
            // A device poll error is only recorded; unlike in the bandwidth manager, no point is
            // staged for it.
            if (dr.hasInfoElementId(DEVICE_POLL_ERROR.getId())) {
                long time = dr.getTimeMillis();
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.readFieldValue(DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));
            } else if (dr.hasInfoElementId(unicastElement.getId())) {
                // Records are chosen by the unicast counter of this direction, and the drop and
                // multicast counters are read from the same record. A record for another interface
                // returns before the start/stop helper sees it.
                if (interfaceIfIndex != ((UnsignedInteger) dr
                        .readFieldValue(INTERFACE_INDEX)).getUnsignedValue()) {
                    return;
                }

                long time = dr.getTimeMillis();

                // Drops are read through toSigned from an unsigned integer field, while the packet
                // counters come from unsigned longs.
                long drops = dr.readFieldValue(dropsElement).toSigned();
                long dropsTime = dr.readFieldValue(dropsPollTimeElement).getTime();

                long unicastRxd = dr.readFieldValue(unicastElement).longValue();
                long unicastTime = dr.readFieldValue(unicastPollTimeElement).getTime();

                long multicastRxd = dr.readFieldValue(multicastElement).longValue();
                long multicastTime =
                        dr.readFieldValue(multicastPollTimeElement).getTime();

                // All three calculators get their sample before any rate is read, and each rate is
                // then staged independently of the others.
                dropsPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(drops, dropsTime, time));
                unicastPacketRateCalculator.addTimeStat(new PacketsMillisecondsStat(unicastRxd, unicastTime, time));
                multicastPacketRateCalculator
                        .addTimeStat(new PacketsMillisecondsStat(multicastRxd, multicastTime, time));

                // Each usable rate is staged, its binner time is recorded as the last stat, and it
                // is added to the overall and windowed aggregates. With end 10,000,000, a rate at
                // 7,000,000 enters the one-hour figures and raw points but not the five-minute
                // figures.
                if (dropsPacketRateCalculator.useLastValidRate()) {
                    float dropsRate = dropsPacketRateCalculator.getLastValidRateOrZero();
                    long lastStatsTime =
                            binner.stageData(
                                    Collections.singletonList(dropsDataset),
                                    DataValue.make(time, dropsRate)
                            );
                    startStatsManager
                            .addDatasetAndLastStat(dropsDataset.getDataset(), lastStatsTime);
                    dropsAggregate.addElement(dropsRate);
                    aggregateOtherAverages(fiveMinDropAggregate, oneHrDropAggregate, dropPoints,
                                           time, dropsRate
                    );
                }
                if (unicastPacketRateCalculator.useLastValidRate()) {
                    float unicastRate = unicastPacketRateCalculator.getLastValidRateOrZero();
                    long lastStatsTime =
                            binner.stageData(
                                    Collections.singletonList(unicastDataset),
                                    DataValue.make(time, unicastRate)
                            );
                    startStatsManager
                            .addDatasetAndLastStat(unicastDataset.getDataset(), lastStatsTime);
                    unicastAggregate.addElement(unicastRate);
                    aggregateOtherAverages(fiveMinUniAggregate, oneHrUniAggregate, uniPoints,
                                           time, unicastRate
                    );
                }
                if (multicastPacketRateCalculator.useLastValidRate()) {
                    float multicastRate = multicastPacketRateCalculator.getLastValidRateOrZero();
                    long lastStatsTime =
                            binner.stageData(Collections.singletonList(multicastDataset),
                                             DataValue.make(time, multicastRate)
                            );
                    startStatsManager
                            .addDatasetAndLastStat(multicastDataset.getDataset(), lastStatsTime);
                    multicastAggregate.addElement(multicastRate);
                    aggregateOtherAverages(fiveMinMultiAggregate, oneHrMultiAggregate, multiPoints,
                                           time, multicastRate
                    );
                }
            }
            // Reached by every record except one for another interface.
            startStatsManager.processDataRecord(dr);
        }

        /**
         * Copies onto the dataset the current value (the calculator's last valid rate or 0), the
         * windowed averages with null turned into 0, and the raw points. It sets max to 0 when no
         * point set it, so callers can call floatValue on it without a null check.
         */
        public QosDatasetDto getDropsDataset() {
            setCurrent(dropsDataset.getDataset(), dropsAggregate,
                       dropsPacketRateCalculator.getLastValidRateOrZero()
            );
            dropsDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinDropAggregate.getAggregate()));
            dropsDataset.getDataset().setOneHourAverage(ensureValue(oneHrDropAggregate.getAggregate()));
            dropsDataset.getDataset().setRawPoints(dropPoints);
            Number peak = dropsDataset.getDataset().getMax();
            if (peak == null) {
                dropsDataset.getDataset().setMax(0);
            }
            return dropsDataset.getDataset();
        }

        /**
         * The same steps as getDropsDataset, applied to the unicast dataset.
         */
        public QosDatasetDto getUnicastDataset() {
            setCurrent(unicastDataset.getDataset(), unicastAggregate,
                       unicastPacketRateCalculator.getLastValidRateOrZero()
            );
            unicastDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinUniAggregate.getAggregate()));
            unicastDataset.getDataset().setOneHourAverage(ensureValue(oneHrUniAggregate.getAggregate()));
            unicastDataset.getDataset().setRawPoints(uniPoints);
            Number peak = unicastDataset.getDataset().getMax();
            if (peak == null) {
                unicastDataset.getDataset().setMax(0);
            }
            return unicastDataset.getDataset();
        }

        /**
         * The same steps as getDropsDataset, applied to the multicast dataset.
         */
        public QosDatasetDto getMulticastDataset() {
            setCurrent(multicastDataset.getDataset(), multicastAggregate,
                       multicastPacketRateCalculator.getLastValidRateOrZero()
            );
            multicastDataset.getDataset().setFiveMinuteAverage(ensureValue(fiveMinMultiAggregate.getAggregate()));
            multicastDataset.getDataset().setOneHourAverage(ensureValue(oneHrMultiAggregate.getAggregate()));
            multicastDataset.getDataset().setRawPoints(multiPoints);
            Number peak = multicastDataset.getDataset().getMax();
            if (peak == null) {
                multicastDataset.getDataset().setMax(0);
            }
            return multicastDataset.getDataset();
        }

        /**
         * A new "Error" dataset on each call, built from the device poll errors seen.
         */
        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time : errorTimes) {
                qosDatasetDto.addDataPoint(
                        new DataPointDto<>(
                                time.getFirst(),
                                time.getSecond()
                        ));
            }
            return qosDatasetDto;
        }

        /**
         * Binner callback; every binned point updates current value and max.
         */
        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * On a POLL_START point, all three packet calculators clear their cached samples.
         */
        private void addPointToDataset(
                QosDatasetDto dataset,
                long time,
                Float value,
                boolean setCurrent,
                DataType dataType
        ) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);
            QosInterfaceDataQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                dropsPacketRateCalculator.clearCachedStats();
                unicastPacketRateCalculator.clearCachedStats();
                multicastPacketRateCalculator.clearCachedStats();
            }
        }
    }

    /**
     * Turns a null aggregate result into 0 so the setters always get a number.
     */
    private static float ensureValue(Float value) {
        return (value != null) ? value : 0F;
    }

    /**
     * Turns the interface octet counters into inbound and outbound kilobit rates for the interface
     * charts. Both calculators come from getLastInvalidRateDroppingKbpsCalculator with the
     * interface's threshold settings.
     */
    private class InterfaceBwManager
            implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final org.apache.logging.log4j.Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final PollStartStopStatsManager startStatsManager;
        private final SnmpStoreDataBinner binner;
        private final int interfaceIfIndex;
        private final LastValidKilobitsPerSecondCalculator inBandwidthCalculator;
        private final LastValidKilobitsPerSecondCalculator outBandwidthCalculator;
        private final QosAggregatorDatasetDto inBitRateDataset;
        private final QosAggregatorDatasetDto outBitRateDataset;
        /**
         * Averaging aggregates for the overall, last five minutes and last hour figures of each
         * direction.
         */
        private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);
        private final Aggregate<Float, Float>
                inboundAggregate = aggregator.createAggregate(),
                outboundAggregate = aggregator.createAggregate(),
                lastFiveMinInAggregate = aggregator.createAggregate(),
                lastFiveMinOutAggregate = aggregator.createAggregate(),
                lastHourInAggregate = aggregator.createAggregate(),
                lastHourOutAggregate = aggregator.createAggregate();
        /**
         * Rates from the last hour with their times, copied onto the datasets as raw points.
         */
        private final List<DataValue<?>>
                inPoints = new ArrayList<>(),
                outPoints = new ArrayList<>();
        private final List<Pair<Long, String>> errorTimes = new ArrayList<>();

        /**
         * The log ids use serial, interface name and direction. The two datasets are registered
         * with the start/stop helper with no last stat.
         */
        public InterfaceBwManager(int interfaceIfIndex, long startTime, long endTime) {
            binner = new SnmpStoreDataBinner(this, startTime, endTime);
            startStatsManager =
                    new PollStartStopStatsManager(INTERFACE_POLL_START_STOP, binner,
                                                  this::addPointToDataset
                    );
            this.interfaceIfIndex = interfaceIfIndex;
            String idString = InvalidIfSpeedThresholdUtils.getIdString(serial, interfaceName, InterfaceDirection.INPUT);
            LoggerConfig loggerConfig =
                    new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            inBandwidthCalculator = InvalidIfSpeedThresholdUtils
                    .getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, loggerConfig);

            idString = InvalidIfSpeedThresholdUtils.getIdString(serial, interfaceName, InterfaceDirection.OUTPUT);
            loggerConfig =
                    new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            outBandwidthCalculator = InvalidIfSpeedThresholdUtils
                    .getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, loggerConfig);

            inBitRateDataset = createDatasetDto(
                    inboundBwDatasetName,
                    new AverageAggregator<>(Float.class)
            );
            outBitRateDataset = createDatasetDto(
                    outboundBwDatasetName,
                    new AverageAggregator<>(Float.class)
            );

            startStatsManager.addDatasetAndLastStat(inBitRateDataset.getDataset(), null);
            startStatsManager.addDatasetAndLastStat(outBitRateDataset.getDataset(), null);
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {

            // A device poll error stages the current last valid rate, or 0 when no rate is usable,
            // for both directions at the error time. These points go to the binner only and skip
            // the averages and raw points.
            if (dr.hasInfoElementId(DEVICE_POLL_ERROR.getId())) {
                long time = dr.getTimeMillis();
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.readFieldValue(DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));

                float inBitRate =
                        inBandwidthCalculator.useLastValidRate() ? inBandwidthCalculator
                                .getLastValidRateOrZero() : 0f;
                float outBitRate = outBandwidthCalculator.useLastValidRate() ? outBandwidthCalculator
                        .getLastValidRateOrZero() : 0f;
                binner.stageData(Collections.singletonList(inBitRateDataset),
                                 DataValue.make(time, inBitRate)
                );
                binner.stageData(Collections.singletonList(outBitRateDataset),
                                 DataValue.make(time, outBitRate)
                );
            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
                // Selected by the inbound octet counter, and the outbound counter is read from the
                // same record. A record for another interface returns before the start/stop helper
                // sees it.
                long time = dr.getTimeMillis();
                int ifIndex =
                        dr.readFieldValue(INTERFACE_INDEX).getUnsignedValue();
                if (interfaceIfIndex != ifIndex) {
                    return;
                }

                long inBytesRxd =
                        dr.readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS)
                                .longValue();
                long inBytesPollTime =
                        dr.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME)
                                .getTime();
                BytesMillisecondsStat inBytesMillisecondsState = new BytesMillisecondsStat(
                        inBytesRxd, inBytesPollTime, time
                );

                long outBytesRxd =
                        dr.readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS)
                                .longValue();
                long outBytesPollTime =
                        dr.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME)
                                .getTime();
                BytesMillisecondsStat outBytesMillisecondsStat = new BytesMillisecondsStat(
                        outBytesRxd, outBytesPollTime, time
                );

                // Inbound and outbound are judged separately, so one direction can add a point
                // while the other does not.
                inBandwidthCalculator.addTimeStat(inBytesMillisecondsState);
                if (inBandwidthCalculator.useLastValidRate()) {
                    float inBitRate = inBandwidthCalculator.getLastValidRateOrZero();
                    long lastStatsTime =
                            binner.stageData(Collections.singletonList(inBitRateDataset),
                                             DataValue.make(time, inBitRate)
                            );
                    startStatsManager
                            .addDatasetAndLastStat(inBitRateDataset.getDataset(), lastStatsTime);
                    inboundAggregate.addElement(inBitRate);
                    aggregateOtherAverages(lastFiveMinInAggregate, lastHourInAggregate, inPoints,
                                           time, inBitRate
                    );
                }
                outBandwidthCalculator.addTimeStat(outBytesMillisecondsStat);
                if (outBandwidthCalculator.useLastValidRate()) {
                    float outBitRate = outBandwidthCalculator.getLastValidRateOrZero();
                    long lastStatsTime =
                            binner.stageData(Collections.singletonList(outBitRateDataset),
                                             DataValue.make(time, outBitRate)
                            );
                    startStatsManager
                            .addDatasetAndLastStat(outBitRateDataset.getDataset(), lastStatsTime);
                    outboundAggregate.addElement(outBitRate);
                    aggregateOtherAverages(lastFiveMinOutAggregate, lastHourOutAggregate, outPoints,
                                           time, outBitRate
                    );
                }
            }
            // Error records and records without octet counters reach the helper as well.
            startStatsManager.processDataRecord(dr);
        }

        /**
         * The current value is the calculator's last valid rate or 0, and the averages fall back
         * to 0. Unlike the packet getters, this getter leaves max as it is.
         */
        public QosDatasetDto getInboundBwDataset() {
            setCurrent(
                    inBitRateDataset.getDataset(), inboundAggregate,
                    inBandwidthCalculator.getLastValidRateOrZero()
            );
            inBitRateDataset.getDataset().setFiveMinuteAverage(ensureValue(lastFiveMinInAggregate.getAggregate()));
            inBitRateDataset.getDataset().setOneHourAverage(ensureValue(lastHourInAggregate.getAggregate()));
            inBitRateDataset.getDataset().setRawPoints(inPoints);
            return inBitRateDataset.getDataset();
        }

        /**
         * The same steps as getInboundBwDataset, applied to the outbound side.
         */
        public QosDatasetDto getOutboundBwDataset() {
            setCurrent(
                    outBitRateDataset.getDataset(), outboundAggregate,
                    outBandwidthCalculator.getLastValidRateOrZero()
            );
            outBitRateDataset.getDataset().setFiveMinuteAverage(ensureValue(lastFiveMinOutAggregate.getAggregate()));
            outBitRateDataset.getDataset().setOneHourAverage(ensureValue(lastHourOutAggregate.getAggregate()));
            outBitRateDataset.getDataset().setRawPoints(outPoints);
            return outBitRateDataset.getDataset();
        }

        /**
         * A new "Error" dataset on each call, built from the device poll errors seen.
         */
        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time : errorTimes) {
                qosDatasetDto.addDataPoint(
                        new DataPointDto<>(
                                time.getFirst(),
                                time.getSecond()
                        ));
            }
            return qosDatasetDto;
        }

        /**
         * A POLL_START point clears the cached samples of both calculators.
         */
        private void addPointToDataset(
                QosDatasetDto dataset,
                long time,
                Float value,
                boolean setCurrent,
                DataType dataType
        ) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);
            QosInterfaceDataQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                inBandwidthCalculator.clearCachedStats();
                outBandwidthCalculator.clearCachedStats();
            }
        }

        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }
    }

    /**
     * Turns per-application NBAR byte counters into kilobit rates for one direction, one dataset
     * per application id. Application names come from a map loaded from the store at construction,
     * and otherwise from the raw id bytes.
     */
    private class NbarStatsManager
            implements SnmpStoreDataRecordProcessor, SnmpStoreDataBinnerRequester {

        private final org.apache.logging.log4j.Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
        private final PollStartStopStatsManager qosPollStartStatsManager;
        private final SnmpStoreDataBinner binner;

        private final int interfaceIfIndex;
        private final InterfaceDirection direction;
        /**
         * Dataset per application, created when the first rate for that application is staged.
         */
        private final Map<Integer, QosAverageAndDataset> nbarDatasetAverageMap = new HashMap<>();
        /**
         * Calculator per application. The whole map is cleared on POLL_START, so each application
         * starts over with a seed sample.
         */
        private final Map<Integer, LastValidKilobitsPerSecondCalculator>
                nbarBandwidthCalculatorsMap = new HashMap<>();
        /**
         * Loaded from the store for the query's serial and window when this manager is created;
         * each manager loads its own copy.
         */
        private final Map<Integer, String> appIdToNameMap = SnmpStoreCalcUtils.getApplicationIdToNameMap(
                snmpStore, serial, start, end
        );
        private final InfoElement<UnsignedLong> allStatsInfoElement;
        private final InfoElement<DateTime> allStatsPollTimeInfoElement;

        private final List<Pair<Long, String>> errorTimes = new ArrayList<>();

        public NbarStatsManager(int interfaceIfIndex, InterfaceDirection direction) {
            binner = new SnmpStoreDataBinner(this, start, end);
            this.interfaceIfIndex = interfaceIfIndex;
            this.direction = direction;
            // The direction picks the in or out byte counter and its poll-time element.
            allStatsInfoElement = InterfaceDirection.INPUT.equals(direction) ?
                    SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES : CNPD_HC_OUT_ALL_STATS_BYTES;
            allStatsPollTimeInfoElement = InterfaceDirection.INPUT.equals(direction) ?
                    NBAR_ALL_STATS_BYTES_POLL_TIME :
                    NBAR_OUT_ALL_STATS_BYTES_POLL_TIME;
            qosPollStartStatsManager = new PollStartStopStatsManager(
                    QOS_POLL_STAT_START,
                    binner,
                    this::addPointToDataset
            );
        }

        @Override
        public void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException {

            // NBAR and device poll errors are recorded and end the handling of the record; a
            // record carrying both records only the NBAR error.
            if (dr.hasInfoElementId(NBAR_POLL_ERROR.getId())) {
                long time = dr.getTimeMillis();
                String readField = "NBAR Poll Error";
                if (dr.hasInfoElementId(NBAR_POLL_ERROR_MSG.getId())) {
                    readField += ": NBAR: " + dr.readFieldValue(NBAR_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));
            } else if (dr.hasInfoElementId(DEVICE_POLL_ERROR.getId())) {
                long time = dr.getTimeMillis();
                String readField = "Device Poll Error";
                if (dr.hasInfoElementId(DEVICE_POLL_ERROR_MSG.getId())) {
                    readField += ": Device: " + dr.readFieldValue(DEVICE_POLL_ERROR_MSG);
                }
                errorTimes.add(new ImmutablePair<>(time, readField));
            } else if (dr.hasInfoElementId(CNPD_HC_OUT_ALL_STATS_BYTES.getId())) {

                // NBAR records are recognised by the outbound counter's id in both directions; the
                // inbound manager then reads its own inbound element from the same record.
                Integer ifindex = ((UnsignedInteger) dr
                        .readFieldValue(INTERFACE_INDEX)).getUnsignedValue();
                if (!ifindex.equals(interfaceIfIndex)) {
                    return;
                }
                long time = dr.getTimeMillis();

                ByteBuffer appIdBytes =
                        dr.readFieldValue(SnmpInfoElements.APPLICATION_ID);
                // The id bytes become an int for the map keys and the name lookup, and the bytes
                // themselves feed the fallback name.
                int appId = FFDataHelper.byteBufferToInt(appIdBytes);
                String appName = appIdToNameMap.containsKey(appId) ?
                        appIdToNameMap.get(appId) :
                        GeneralExtractors.NBAR_ID_TO_STRING.extract(appIdBytes.toByteArray());

                long cnpdAllStatsBytes =
                        dr.readFieldValue(allStatsInfoElement).longValue();
                long cnpdAllStatsBytesPollTime =
                        dr.readFieldValue(allStatsPollTimeInfoElement).getTime();

                BytesMillisecondsStat nbarBytesMillisecondsStat = new BytesMillisecondsStat(
                        cnpdAllStatsBytes, cnpdAllStatsBytesPollTime, time
                );

                LastValidKilobitsPerSecondCalculator nbarIdRateCalculator =
                        nbarBandwidthCalculatorsMap.get(appId);
                // A new application only gets a seeded calculator; it has no dataset until a later
                // sample yields a usable rate.
                if (nbarIdRateCalculator == null) {

                    InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
                    String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId,
                                                                               "NBAR App " + appName);

                    LoggerConfig loggerConfig =
                            new LoggerConfig(
                                    idString,
                                    BANDWIDTH_LOGGER,
                                    RATE_CALCULATION_ERROR_LOG_LEVEL_MAP
                            );
                    nbarIdRateCalculator =
                            new LastValidKilobitsPerSecondCalculator(loggerConfig);
                    nbarIdRateCalculator.addTimeStat(nbarBytesMillisecondsStat);
                    nbarBandwidthCalculatorsMap.put(appId, nbarIdRateCalculator);
                } else {
                    nbarIdRateCalculator.addTimeStat(nbarBytesMillisecondsStat);
                    if (nbarIdRateCalculator.useLastValidRate()) {
                        float nbarIdRate = nbarIdRateCalculator.getLastValidRateOrZero();
                        // For a known application the rate is staged, added to the average and the
                        // windows, and its time is recorded as the last stat.
                        if (nbarDatasetAverageMap.containsKey(appId)) {
                            DataValue<Float> point = DataValue.make(time, nbarIdRate);
                            long lastStatTime =
                                    binner.stageData(
                                            Collections.singletonList(
                                                    nbarDatasetAverageMap.get(appId).getDatasetDto()), point
                                    );
                            QosAverageAndDataset qosAverageAndDataset =
                                    nbarDatasetAverageMap.get(appId);
                            qosAverageAndDataset.addFloatToAve(nbarIdRate);

                            aggregateFiveMinAndHourAverages(qosAverageAndDataset, time, nbarIdRate);
                            qosPollStartStatsManager.addDatasetAndLastStat(
                                    nbarDatasetAverageMap.get(appId).getDatasetDto().getDataset(),
                                    lastStatTime
                            );
                        } else {
                            // The first usable rate creates the dataset. The rate goes into
                            // QosAverageAndDataset's constructor instead of addFloatToAve, and
                            // then into the windows.
                            QosAggregatorDatasetDto appDataset =
                                    createDatasetDto(appName, new AverageAggregator<>(Float.class));
                            long lastStatTime = binner.stageData(
                                    Collections.singletonList(appDataset),
                                    DataValue.make(time, nbarIdRate)
                            );
                            QosAverageAndDataset qosAverageAndDataset =
                                    new QosAverageAndDataset(appDataset, nbarIdRate);
                            nbarDatasetAverageMap.put(appId, qosAverageAndDataset);
                            aggregateFiveMinAndHourAverages(qosAverageAndDataset, time, nbarIdRate);
                            qosPollStartStatsManager
                                    .addDatasetAndLastStat(appDataset.getDataset(), lastStatTime);
                        }
                    }
                }
            }
            qosPollStartStatsManager.processDataRecord(dr);
        }

        /**
         * Assembles the NBAR chart. It refreshes each dataset's current value, averages and raw
         * points, sorts descending by QosAverageAndDataset's ordering, and adds only datasets
         * whose max is above 0. Totals add up the current values and averages of the added
         * datasets, while peak is the largest single max, so maxima of 30 and 50 give a peak of
         * 50.
         */
        public QosChartDto getChartDto() {
            QosChartType chartType =
                    InterfaceDirection.INPUT.equals(direction) ? QosChartType.IN_NBAR :
                            QosChartType.OUT_NBAR;
            
            QosChartDto nbarChart = new QosChartDto(serial, deviceName, interfaceName, chartType);

            float currTotal = 0, fiveMinTotal = 0, oneHrTotal = 0, peak = 0;
            for (Integer key : nbarDatasetAverageMap.keySet()) {
                QosAverageAndDataset d = nbarDatasetAverageMap.get(key);
                setCurrent(d);
                d.getDatasetDto().getDataset().setFiveMinuteAverage(d.getFiveMinAvg());
                d.getDatasetDto().getDataset().setOneHourAverage(d.getOneHrAvg());
                d.getDatasetDto().getDataset().setRawPoints(d.getPoints());
            }

            List<QosAverageAndDataset> sortedDatasets =
                    new ArrayList<>(nbarDatasetAverageMap.values());
            Collections.sort(sortedDatasets,
                             Comparators.getReverseComparator(new ComparableComparator<QosAverageAndDataset>())
            );

            for (int i = 0; i < sortedDatasets.size(); i++) {
                QosAverageAndDataset qaad = sortedDatasets.get(i);
                QosDatasetDto dataset = qaad.getDatasetDto().getDataset();

                // Datasets whose max is not above 0 are left out of both the chart and the totals.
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
            // The error dataset is built fresh from this manager's NBAR and device poll errors.
            nbarChart.setError(getErrorSet());
            return nbarChart;
        }

        public QosDatasetDto getErrorSet() {
            QosDatasetDto qosDatasetDto = new QosDatasetDto("Error");
            for (Pair<Long, String> time : errorTimes) {
                qosDatasetDto.addDataPoint(
                        new DataPointDto<>(
                                time.getFirst(),
                                time.getSecond()
                        ));
            }
            return qosDatasetDto;
        }

        /**
         * Binner callback; every binned point updates current value and max.
         */
        @Override
        public void writeData(QosDataBinnable datasetDto, long time, Float value, DataType dataType) {
            addPointToDataset(datasetDto.getDataset(), time, value, true, dataType);
        }

        public void flushAndDisposeBinner() {
            binner.flushAndDispose();
        }

        /**
         * A POLL_START point clears the whole calculator map instead of only cached samples, so
         * every application goes back to the seeding branch.
         */
        private void addPointToDataset(
                QosDatasetDto dataset,
                long time,
                Float value,
                boolean setCurrent,
                DataType dataType
        ) {
            ValidationUtils.checkNull(dataset);
            ValidationUtils.checkNull(dataType);
            QosInterfaceDataQueryTask.this.addPointToDataset(dataset, time, value, setCurrent, dataType);

            if (dataType == DataType.POLL_START) {
                nbarBandwidthCalculatorsMap.clear();
            }
        }

    }

    /**
     * Wraps the aggregator in a new dataset DTO whose path starts as the single name; the path
     * mapper later replaces that path for class datasets.
     */
    private QosAggregatorDatasetDto createDatasetDto(
            String name,
            Aggregator<Float, Float> aggregator
    ) {
        QosAggregatorDatasetDto dto = new QosAggregatorDatasetDto(name, aggregator);
        dto.getDataset().setPath(Collections.singletonList(name));
        return dto;
    }

    /**
     * The one point writer behind every manager's callback and the removal helper. It rejects
     * times at or below 1000 ms with IllegalArgumentException, which the record loops catch and
     * skip. It keeps only the first point per dataset and time, stores null as 0, and with
     * setCurrent also updates the current value and raises max. Writing 3.0 and then 0.0 to one
     * dataset at 5,000 keeps 3.0.
     */
    private void addPointToDataset(
            QosDatasetDto dataset,
            long time,
            Float value,
            boolean setCurrent,
            DataType dataType
    ) {

        if (time <= 1000) {
            throw new IllegalArgumentException(time + ", too close to zero! " + new Date(time));
        }
        // The registry is shared by all managers and keyed by the dataset object.
        Set<Long> registeredTimeEntries = mapToDatapointsRegistered.get(dataset);
        if (registeredTimeEntries != null) {
            if (registeredTimeEntries.contains(time)) {
                return;
            }
        } else {
            registeredTimeEntries = new HashSet<>();
            mapToDatapointsRegistered.put(dataset, registeredTimeEntries);
        }
        registeredTimeEntries.add(time);

        // a missing value is stored as zero
        if (value == null) {
            value = 0F;
        }
        // The point's x value is the time converted to a Double.
        DataPointDto<Double, Float> dataPoint = new DataPointDto<>(new Double(time), value);
        dataset.addDataPoint(dataPoint);
        // With setCurrent false, as for removal zeros, the point is stored while the current value
        // and max stay unchanged.
        if (setCurrent) {
            dataset.setCurrent(value);
            // Max is read back as a Float and raised only when the new value is larger; a null max
            // takes the first value.
            if (dataset.getMax() == null || (Float) dataset.getMax() < value) {
                dataset.setMax(value);
            }
        }
    }

    /**
     * Looks the index up in historical device info by serial and interface name; null means the
     * interface was not found.
     */
    private Integer getIfIndex(String interfaceName) {
        return SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
    }

    /**
     * Adds a rate to the five-minute average when its time is at or after end minus five minutes,
     * and to the one-hour average and raw points when at or after end minus one hour. With end
     * 10,000,000, a rate at 9,800,000 goes into both, one at 7,000,000 into the hour only, and one
     * at 6,000,000 into neither.
     */
    private void aggregateFiveMinAndHourAverages(
            QosAverageAndDataset qosAverageAndDataset,
            long time,
            Float rate
    ) {
        if (time >= end - FIVE_MIN_IN_MILLIS) {
            qosAverageAndDataset.addFloatToFiveMinAvg(rate);
        }
        if (time >= end - ONE_HOUR_IN_MILLIS) {
            qosAverageAndDataset.addPoint(DataValue.make(time, rate));
            qosAverageAndDataset.addFloatToHrAvg(rate);
        }
    }

    /**
     * Sets the chart's current, five-minute and one-hour totals to sums over leaf datasets only. A
     * non-leaf parent class at 100 with leaf children at 60 and 40 gives a total of 100.
     */
    private void aggregateParentAndTotalAverages(
            QosChartDto chartDto,
            List<QosDatasetDto> datasets
    ) {
        Aggregator<Float, Float> sumAggregator = Aggregators.getSumAggregator(Float.class);
        Aggregate<Float, Float>
                currentAggregate = sumAggregator.createAggregate(),
                fiveMinuteAggregate = sumAggregator.createAggregate(),
                oneHourAggregate = sumAggregator.createAggregate();

        for (QosDatasetDto dataset : datasets) {
            if (dataset.isLeaf()) {
                currentAggregate.addElement(dataset.getCurrent().floatValue());
                fiveMinuteAggregate.addElement(dataset.getFiveMinuteAverage().floatValue());
                oneHourAggregate.addElement(dataset.getOneHourAverage().floatValue());
            }
        }
        chartDto.setCurrentTotal(ensureValue(currentAggregate.getAggregate()));
        chartDto.setFiveMinuteTotal(ensureValue(fiveMinuteAggregate.getAggregate()));
        chartDto.setOneHourTotal(ensureValue(oneHourAggregate.getAggregate()));
    }

    /**
     * Counterpart of aggregateFiveMinAndHourAverages for managers that keep their aggregates and
     * point lists outside QosAverageAndDataset; it uses the same window tests.
     */
    private <T extends Number> void aggregateOtherAverages(
            Aggregate<T, T> fiveMinAggregator,
            Aggregate<T, T> oneHrAggregator,
            List<DataValue<?>> points,
            long time,
            T rate
    ) {
        if (time >= end - FIVE_MIN_IN_MILLIS) {
            fiveMinAggregator.addElement(rate);
        }
        if (time >= end - ONE_HOUR_IN_MILLIS) {
            oneHrAggregator.addElement(rate);
            points.add(DataValue.make(time, rate));
        }
    }

    /**
     * The current value of a QosAverageAndDataset is its last element, as getLastElement reports
     * it.
     */
    private void setCurrent(QosAverageAndDataset qosAverageAndDataset) {
        qosAverageAndDataset.getDatasetDto().getDataset().setCurrent(qosAverageAndDataset.getLastElement());
    }

    /**
     * Sets the current value to the given last rate; the aggregate argument has no effect on the
     * result.
     */
    private void setCurrent(
            QosDatasetDto bitRateDataset,
            Aggregate<Float, Float> aggregate,
            float lastBitRate
    ) {
        bitRateDataset.setCurrent(lastBitRate);
    }

    /**
     * Common shape of the record handlers, which lets the match, policy, interface, NBAR and
     * removal managers take records one at a time.
     */
    private interface SnmpStoreDataRecordProcessor {

        void processDataRecord(DataRecord dr)
                throws InvalidDataException, NoSuchFieldException;

    }
}
