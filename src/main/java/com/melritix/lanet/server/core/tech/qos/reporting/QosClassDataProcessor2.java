package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.aggregate.PeakAggregate;
import com.melritix.commons.functor.aggregate.PeakAverageAggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LastValidRateCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.commons.util.data.TimeStat;
import com.melritix.lanet.server.core.qos.QosObjectsType;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.basic.LastValidPacketRateCalculator;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.AbstractQosDataProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects QoS class records for one device in two phases. processDataRecord builds a key per
 * class and feeds raw counter stats into per-key rate aggregates. handlePostProcessing then turns
 * those aggregates into per-direction lists of average and peak rates. getResult is only
 * meaningful after handlePostProcessing has run. The maps and sets are plain HashMap and HashSet,
 * so one instance must not be fed from several threads at once.
 */
public class QosClassDataProcessor2 extends AbstractQosDataProcessor {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

    private final DeviceSerial serial;
    private final QosOptionsManager qosOptionsManager;
    private final Map<Integer, String> ifIndexToNameMap;
    private final Set<Integer> selectedIfIndexes;
    private final boolean includeClassDefault;
    private final QosClassDataType processPrePolicyType;
    private final boolean processPostPolicy;
    private final QosClassDataType processDropsType;
    private final InterfaceDirection direction;
    private final TimeFilter timeFilter;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final Integer invalidIfSpeedMultiplier;

    private final PeakAverageAggregator<Float> aggregator = new PeakAverageAggregator<>(Float.class);

    /**
     * Every key seen passes the interface and direction filters, including keys later placed in
     * ignoredKeys.
     */
    private final Set<QosClassDataKey> allKeys = new HashSet<>();
    private final Set<QosClassDataKey> ignoredKeys = new HashSet<>();

    private final Map<QosClassDataKey, ClassBandwidthDataAggregate<BytesMillisecondsStat>> preDataAggregateKbpsMap = new HashMap<>();
    private final Map<QosClassDataKey, ClassBandwidthDataAggregate<PacketsMillisecondsStat>> preDataAggregatePpsMap = new HashMap<>();
    private final Map<QosClassDataKey, ClassBandwidthDataAggregate<BytesMillisecondsStat>> postDataAggregateKbpsMap = new HashMap<>();
    private final Map<QosClassDataKey, ClassBandwidthDataAggregate<BytesMillisecondsStat>> dropsDataAggregateKbpsMap = new HashMap<>();
    private final Map<QosClassDataKey, ClassBandwidthDataAggregate<PacketsMillisecondsStat>> dropsDataAggregatePpsMap = new HashMap<>();

    private final QosObjectIdToConfigIndexMapper configIndexMapper = new QosObjectIdToConfigIndexMapper();

    private final int numResults;
    /**
     * Filled only by handlePostProcessing; until then it holds no policy data.
     */
    private final QosClassQueryResultsDto results = new QosClassQueryResultsDto();
    private final Integer defaultClassIndex;

    public QosClassDataProcessor2(
            DeviceSerial serial,
            InterfaceDirection direction,
            InterfaceOptionsManager interfaceOptionsManager,
            QosOptionsManager qosOptionsManager,
            QosClassQueryProperties classQueryProperties,
            TimeFilter timeFilter,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            Integer invalidIfSpeedMultiplier
    ) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceOptionsManager);
        ValidationUtils.checkNull(classQueryProperties);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.serial = serial;
        this.direction = direction;
        this.qosOptionsManager = qosOptionsManager;
        this.ifIndexToNameMap = interfaceOptionsManager.getIfIndexToInterfaceNameMap();
        this.selectedIfIndexes = interfaceOptionsManager.getSelectedIfIndexes();
        // This limit applies separately to each of the six result lists (pre, post and drops, each
        // for input and output).
        this.numResults = classQueryProperties.getNumClassResults();
        this.includeClassDefault = classQueryProperties.shouldIncludeClassDefault();
        this.processPrePolicyType = classQueryProperties.getProcessPrePolicyType();
        this.processPostPolicy = classQueryProperties.shouldProcessPostPolicy();
        this.processDropsType = classQueryProperties.getProcessClassDropsType();
        this.timeFilter = timeFilter;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;

        // Resolved once at construction. When includeClassDefault is false, records whose config
        // index equals this value are counted as seen but skipped for aggregation.
        this.defaultClassIndex = qosOptionsManager.getConfigIndex("class-default", QosObjectsType.CLASS);
    }

    public void processDataRecord(DataRecord dr) {
        try {

            // Each record is tested as a 1 ms window [t, t+1), so it passes only if its own
            // timestamp lies inside the filter. A null filter accepts every record.
            if (timeFilter != null && !timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) return;

            // All relevant data records contain a POLICY_DIRECTION field.
            // However, not all records with POLICY_DIRECTION have the data we want.
            // That is why we have to check for each well-known field as well.
            if (!dr.hasInfoElementId(SnmpInfoElements.POLICY_DIRECTION.getId())) return;
            Integer ifIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

            // Ignore any interface that has not been selected.
            if (!selectedIfIndexes.contains(ifIndex)) {
                return;
            }

            // Ignore any records that do not match our requested direction.
            InterfaceDirection drDirection = SnmpStoreCalcUtils.getDirection(dr.readFieldValue(SnmpInfoElements.POLICY_DIRECTION));
            // A null query direction keeps records of both directions.
            if (direction != null && direction != drDirection) return;

            int objectsIndex = dr.readFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX).getUnsignedValue();

            // Allow this class to create the object Id from the available data.
            QosClassDataKey key = createKey(objectsIndex, drDirection, dr);

            // The key is added before the class-default check. This way ignored keys still appear
            // in the object-id map built in handlePostProcessing, so other classes can resolve
            // their paths through them.
            allKeys.add(key);

            if (!includeClassDefault) {
                Integer configIndex = key.getQosConfigIndex();
                // If defaultClassIndex is null, equals never matches and no key is ignored.
                if (configIndex.equals(defaultClassIndex)) {
                    ignoredKeys.add(key);
                    return;
                }
            }

            // The 64-bit counter fields are used whenever the record carries them. Packet rates
            // are only read in this branch. When a record has only 32-bit fields and PACKET_RATE
            // is requested for pre-policy or drops, no aggregate is created for that key.
            // Post-processing then logs a missing-aggregate warning and produces no entry for it.
            if (dr.hasInfoElementId(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId())) {
                if (processPrePolicyType == QosClassDataType.BIT_RATE) {
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64, key, preDataAggregateKbpsMap, false);
                } else if (processPrePolicyType == QosClassDataType.PACKET_RATE) {
                    processPacketsMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS_POLL_TIME, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS64, key, preDataAggregatePpsMap);
                }
                if (processPostPolicy) {
                    // Post-policy is the only call that passes true, which makes its aggregate
                    // drop rates exceeding what the interface can carry.
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64, key, postDataAggregateKbpsMap, true);
                }
                if (processDropsType == QosClassDataType.BIT_RATE) {
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_DROP_BYTE64, key, dropsDataAggregateKbpsMap, false);
                } else if (processDropsType == QosClassDataType.PACKET_RATE) {
                    processPacketsMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_DROP_PACKETS_POLL_TIME, SnmpInfoElements.CB_QOS_CM_DROP_PACKETS64, key, dropsDataAggregatePpsMap);
                }
            } else {
                if (processPrePolicyType == QosClassDataType.BIT_RATE) {
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE, key, preDataAggregateKbpsMap, false);
                }
                if (processPostPolicy) {
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE, key, postDataAggregateKbpsMap, true);
                }
                if (processDropsType == QosClassDataType.BIT_RATE) {
                    processBytesMillisecondsStat(dr, SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME, SnmpInfoElements.CB_QOS_CM_DROP_BYTE, key, dropsDataAggregateKbpsMap, false);
                }
            }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("An error occurred while trying to calculate a class bandwidth.", e);
        } catch (IllegalArgumentException e) { // We do not want to prevent thread from running
            LOGGER.error("Illegal argument exception occurred while querying for qos class data.", e);
        }
    }

    /**
     * Builds the key from the record's QoS hierarchy fields. It also records config indexes for
     * both the class and its parent policy in configIndexMapper, which lets later path resolution
     * name both. The direction is taken from the record, not from the query filter.
     */
    private QosClassDataKey createKey(int objectId, InterfaceDirection direction, DataRecord dr) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        ValidationUtils.checkNull(dr);
        // The thing being polled.
        Integer objectIndex = dr.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX).getUnsignedValue();
        // The parent of that thing.
        Integer parentId = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX).getUnsignedValue();
        Integer parentIndex = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX).getUnsignedValue();
        // The parent of that thing's parent (grandparent).
        Integer parentsParentId = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX).getUnsignedValue();
        // The root policy that is the ancestor of the parent of that thing (parent) or any grand parent (grandparent)
        Integer rootPolicyId = dr.readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX).getUnsignedValue();
        // The root policy index.
        Integer rootPolicyIndex = dr.readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX).getUnsignedValue();

        // The interface.
        Integer ifIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

        QosObjectId classObjectId = QosObjectId.make(serial, ifIndex, direction, objectId, objectIndex, parentId, rootPolicyId);
        // The parent policy is identified by parentId as its objects index, parentIndex as its
        // config index, and parentsParentId as its own parent, under the same root policy.
        QosObjectId policyObjectId = QosObjectId.make(serial, ifIndex, direction, parentId, parentIndex, parentsParentId, rootPolicyId);

        configIndexMapper.addConfigIndexMapping(classObjectId, objectIndex);
        configIndexMapper.addConfigIndexMapping(policyObjectId, parentIndex);

        return new QosClassDataKey(serial, ifIndex, direction, objectId, objectIndex, parentId, parentIndex, parentsParentId, rootPolicyId, rootPolicyIndex);
    }

    private void processBytesMillisecondsStat(DataRecord dr,
                                              InfoElement<DateTime> pollTimeElement,
                                              InfoElement<? extends Number> dataElement,
                                              QosClassDataKey key,
                                              Map<QosClassDataKey, ClassBandwidthDataAggregate<BytesMillisecondsStat>> dataAggregateMap,
                                              boolean isPostPolicy) {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(dataElement);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(dataAggregateMap);

        // A null stat means the record lacked usable data for this metric. In that case nothing is
        // aggregated and no aggregate is created for the key.
        BytesMillisecondsStat bytesMillisecondsStat = QosQueryDataUtils.extractBytesMillisecondsStatOrNull(dr, pollTimeElement, dataElement);
        if (bytesMillisecondsStat != null) {
            // If there is not already an aggregate for this key, create one.
            ClassBandwidthDataAggregate<BytesMillisecondsStat> dataAggregate = dataAggregateMap.computeIfAbsent(key, k -> createClassBandwidthDataAggregate(k, isPostPolicy));
            dataAggregate.aggregate(bytesMillisecondsStat);
        }
    }

    /**
     * Only post-policy aggregates use the interface-speed-aware calculator. It is built from
     * historical device info and invalidIfSpeedMultiplier for the key's serial and ifIndex.
     * Pre-policy and drop aggregates get a plain calculator with no speed check.
     */
    private ClassBandwidthDataAggregate<BytesMillisecondsStat> createClassBandwidthDataAggregate(QosClassDataKey key, boolean isPostPolicy) {
        ValidationUtils.checkNull(key);

        String idString = key.toString();

        // Post-policy records can exceed the speed of the interface.
        // We need to ensure that we do not report on those invalid speeds.
        if (isPostPolicy) {
            InterfaceIndexId interfaceIndexId = new InterfaceIndexId(key.getSerial(), key.getIfindex());
            LastValidKilobitsPerSecondCalculator lastValidRateCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(interfaceIndexId, idString, BANDWIDTH_LOGGER, historicalDeviceInfoService, invalidIfSpeedMultiplier);
            // Each aggregate gets a fresh PeakAggregate from the shared aggregator, so peaks and
            // averages never mix between keys.
            return new ClassBandwidthDataAggregate<>(aggregator.createAggregate(), lastValidRateCalculator);
        } else {
            return new ClassBandwidthDataAggregate<>(aggregator.createAggregate(), new LastValidKilobitsPerSecondCalculator(new LoggerConfig(idString, BANDWIDTH_LOGGER)));
        }
    }

    private void processPacketsMillisecondsStat(DataRecord dr,
                                                InfoElement<DateTime> pollTimeElement,
                                                InfoElement<? extends Number> dataElement,
                                                QosClassDataKey key,
                                                Map<QosClassDataKey, ClassBandwidthDataAggregate<PacketsMillisecondsStat>> dataAggregateMap) {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(dataElement);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(dataAggregateMap);

        PacketsMillisecondsStat packetsMillisecondsStat = QosQueryDataUtils.extractPacketsMillisecondsStatOrNull(dr, pollTimeElement, dataElement);
        if (packetsMillisecondsStat != null) {
            // If there is not already an aggregate for this key, create one.
            ClassBandwidthDataAggregate<PacketsMillisecondsStat> dataAggregate = dataAggregateMap.computeIfAbsent(key, k -> new ClassBandwidthDataAggregate<>(aggregator.createAggregate(), new LastValidPacketRateCalculator(new LoggerConfig(k.toString(), BANDWIDTH_LOGGER))));
            dataAggregate.aggregate(packetsMillisecondsStat);
        }
    }

    public void handlePostProcessing() {
        // The map is built from allKeys, including ignored class-default keys and keys that never
        // produced a rate. Path resolution therefore sees every object that was polled, not only
        // those being reported.
        Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = QosClassDataKey.createObjectIdToKeyMapWithRoot(allKeys);

        List<QosClassData> inPreDataList = new ArrayList<>();
        List<QosClassData> inPostDataList = new ArrayList<>();
        List<QosClassData> inDropsDataList = new ArrayList<>();

        List<QosClassData> outPreDataList = new ArrayList<>();
        List<QosClassData> outPostDataList = new ArrayList<>();
        List<QosClassData> outDropsDataList = new ArrayList<>();

        long totalInKeyCount = 0;
        long totalOutKeyCount = 0;

        for (QosClassDataKey key : allKeys) {

            // Ignored class-default keys are excluded from both the key counts and the result
            // lists.
            if (ignoredKeys.contains(key)) continue;

            // Any direction other than INPUT is counted and listed as output.
            if (InterfaceDirection.INPUT == key.getDirection()) {
                totalInKeyCount += 1;
            } else {
                totalOutKeyCount += 1;
            }

            Integer ifIndex = key.getIfindex();
            String interfaceName = ifIndexToNameMap.get(ifIndex);
            // Now that we have the complete map of QosClassDataKeys, we can go back through
            // and resolve the human readable policy path for each known class.

            // For each aggregate, we push the relevant info into its list.
            String className = resolveClassPath(key, objectIdToKeyMap, configIndexMapper, qosOptionsManager, true);

            if (processPrePolicyType == QosClassDataType.BIT_RATE) {
                handlePostProcessingDataKbps(preDataAggregateKbpsMap, inPreDataList, outPreDataList, key, className, interfaceName);
            } else if (processPrePolicyType == QosClassDataType.PACKET_RATE) {
                handlePostProcessingDataPps(preDataAggregatePpsMap, inPreDataList, outPreDataList, key, className, interfaceName);
            }
            if (processPostPolicy) {
                handlePostProcessingDataKbps(postDataAggregateKbpsMap, inPostDataList, outPostDataList, key, className, interfaceName);
            }
            if (processDropsType == QosClassDataType.BIT_RATE) {
                handlePostProcessingDataKbps(dropsDataAggregateKbpsMap, inDropsDataList, outDropsDataList, key, className, interfaceName);
            } else if (processDropsType == QosClassDataType.PACKET_RATE) {
                handlePostProcessingDataPps(dropsDataAggregatePpsMap, inDropsDataList, outDropsDataList, key, className, interfaceName);
            }
        }

        results.setObjectIdToKeyMap(objectIdToKeyMap);
        results.setConfigIndexMapper(configIndexMapper);
        results.setTotalInKeyCount(totalInKeyCount);
        results.setTotalOutKeyCount(totalOutKeyCount);

        // The data is set whenever a pre-policy type was requested. Empty lists are stored as they
        // are without sorting. Each direction is sorted and truncated to numResults on its own, so
        // up to numResults entries are kept per direction.
        if (processPrePolicyType != null) {
            results.setPrePolicyData(InterfaceDirection.INPUT, (inPreDataList.isEmpty() ? inPreDataList : sortAndTruncateClassDataWithClassDefault(inPreDataList, numResults)));
            results.setPrePolicyData(InterfaceDirection.OUTPUT, (outPreDataList.isEmpty() ? outPreDataList : sortAndTruncateClassDataWithClassDefault(outPreDataList, numResults)));
        }
        if (processPostPolicy) {
            results.setPostPolicyData(InterfaceDirection.INPUT, (inPostDataList.isEmpty() ? inPostDataList : sortAndTruncateClassDataWithClassDefault(inPostDataList, numResults)));
            results.setPostPolicyData(InterfaceDirection.OUTPUT, (outPostDataList.isEmpty() ? outPostDataList : sortAndTruncateClassDataWithClassDefault(outPostDataList, numResults)));
        }
        if (processDropsType != null) {
            results.setDroppedData(InterfaceDirection.INPUT, (inDropsDataList.isEmpty() ? inDropsDataList : sortAndTruncateClassDataWithClassDefault(inDropsDataList, numResults)));
            results.setDroppedData(InterfaceDirection.OUTPUT, (outDropsDataList.isEmpty() ? outDropsDataList : sortAndTruncateClassDataWithClassDefault(outDropsDataList, numResults)));
        }
    }

    /**
     * Extracts values from a {@link ClassBandwidthDataAggregate} and constructs a {@link QosClassData} object appropriately, placing it into the {@link List} for the key's direction.
     *
     * @param dataAggregationMap The {@link ClassBandwidthDataAggregate}s.
     * @param inDataList         The {@link List} of in-direction (input) {@link QosClassData}s.
     * @param outDataList        The {@link List} of out-direction (output) {@link QosClassData}s.
     * @param key                The {@link QosClassDataKey} with which to associate the {@link QosClassData}.
     * @param className          The name of the class to be associated with the {@link QosClassData}.
     * @param interfaceName      The {@link InterfaceOptionsManager#getIfIndexToInterfaceNameMap() name of the interface} with which the {@link QosClassData} is associated.
     */
    private void handlePostProcessingDataKbps(Map<QosClassDataKey, ClassBandwidthDataAggregate<BytesMillisecondsStat>> dataAggregationMap, List<QosClassData> inDataList, List<QosClassData> outDataList, QosClassDataKey key, String className, String interfaceName) {
        ValidationUtils.checkNull(dataAggregationMap);
        ValidationUtils.checkNull(inDataList);
        ValidationUtils.checkNull(outDataList);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(interfaceName);

        ClassBandwidthDataAggregate<?> dataAggregate = dataAggregationMap.get(key);

        QosClassDataType dataType = QosClassDataType.BIT_RATE;

        postProcessDataAggregate(dataAggregate, inDataList, outDataList, key, interfaceName, className, dataType);
    }

    /**
     * Extracts values from a {@link ClassBandwidthDataAggregate} and constructs a {@link QosClassData} object appropriately, placing it into the {@link List} for the key's direction.
     *
     * @param dataAggregationMap The {@link ClassBandwidthDataAggregate}s.
     * @param inDataList         The {@link List} of in-direction (input) {@link QosClassData}s.
     * @param outDataList        The {@link List} of out-direction (output) {@link QosClassData}s.
     * @param key                The {@link QosClassDataKey} with which to associate the {@link QosClassData}.
     * @param className          The name of the class to be associated with the {@link QosClassData}.
     * @param interfaceName      The {@link InterfaceOptionsManager#getIfIndexToInterfaceNameMap() name of the interface} with which the {@link QosClassData} is associated.
     */
    private void handlePostProcessingDataPps(Map<QosClassDataKey, ClassBandwidthDataAggregate<PacketsMillisecondsStat>> dataAggregationMap, List<QosClassData> inDataList, List<QosClassData> outDataList, QosClassDataKey key, String className, String interfaceName) {
        ValidationUtils.checkNull(dataAggregationMap);
        ValidationUtils.checkNull(inDataList);
        ValidationUtils.checkNull(outDataList);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(interfaceName);

        ClassBandwidthDataAggregate<?> dataAggregate = dataAggregationMap.get(key);

        QosClassDataType dataType = QosClassDataType.PACKET_RATE;

        postProcessDataAggregate(dataAggregate, inDataList, outDataList, key, interfaceName, className, dataType);
    }

    /**
     * Extracts values from a {@link ClassBandwidthDataAggregate} and constructs a {@link QosClassData} object appropriately, placing it into the {@link List} for the key's direction.
     *
     * @param dataAggregate Contains the data used to construct the {@link QosClassData}. May be {@code null}, in which case only a warning is logged.
     * @param inDataList    The {@link List} of in-direction (input) {@link QosClassData}s.
     * @param outDataList   The {@link List} of out-direction (output) {@link QosClassData}s.
     * @param key           The {@link QosClassDataKey} with which to associate the {@link QosClassData}.
     * @param interfaceName The {@link InterfaceOptionsManager#getIfIndexToInterfaceNameMap() name of the interface} with which the {@link QosClassData} is associated.
     * @param className     The name of the class to be associated with the {@link QosClassData}.
     * @param dataType      The type of the data the {@link QosClassData} will hold.
     */
    public static void postProcessDataAggregate(ClassBandwidthDataAggregate<?> dataAggregate, List<QosClassData> inDataList, List<QosClassData> outDataList, QosClassDataKey key, String interfaceName, String className, QosClassDataType dataType) {
        ValidationUtils.checkNull(inDataList);
        ValidationUtils.checkNull(outDataList);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(dataType);

        if (dataAggregate != null) {
            PeakAggregate<Float, Float> aggregator = dataAggregate.getPeakAverageAggregate();
            // A count of 0 means no usable rate was ever added, so the class is left out of the
            // list rather than reported as zero.
            if (aggregator.getCount() > 0) {
                float dataRate = ensureFloat(aggregator.getAggregate());
                float peakData = ensureFloat(aggregator.getPeak());

                QosClassData classData = new QosClassData(key, key.getSerial(), interfaceName, className, dataType, dataRate, peakData);

                if (InterfaceDirection.INPUT == key.getDirection()) {
                    inDataList.add(classData);
                } else {
                    outDataList.add(classData);
                }
            }
        } else {
            // A key can be seen without an aggregate for this metric when none of its records
            // produced a stat, or when a 32-bit-only record met a packet-rate request.
            LOGGER.warn("Missing aggregate for key: {}", key.getQosObjectId());
        }
    }

    /**
     * Populated only after handlePostProcessing; the same instance is returned on every call.
     */
    public QosClassQueryResultsDto getResult() {
        return results;
    }

    /**
     * Pairs a rate calculator with a peak/average aggregate. Raw counter stats go to the
     * calculator, and only the rates it reports as usable reach the aggregate. For example,
     * accepted rates of 100 and 300 give an average of 200 and a peak of 300.
     */
    private static class ClassBandwidthDataAggregate<T extends TimeStat> {
        private final PeakAggregate<Float, Float> peakAverageAggregate;
        private final LastValidRateCalculator<T> rateCalculator;

        ClassBandwidthDataAggregate(PeakAggregate<Float, Float> peakAverageAggregate, LastValidRateCalculator<T> rateCalculator) {
            ValidationUtils.checkNull(peakAverageAggregate);
            ValidationUtils.checkNull(rateCalculator);

            this.peakAverageAggregate = peakAverageAggregate;
            this.rateCalculator = rateCalculator;
        }

        PeakAggregate<Float, Float> getPeakAverageAggregate() {
            return peakAverageAggregate;
        }

        public void aggregate(T currentTimeStat) {
            ValidationUtils.checkNull(currentTimeStat);

            rateCalculator.addTimeStat(currentTimeStat);

            // A stat that the calculator does not accept as a usable rate adds nothing, so the
            // aggregate's count stays unchanged. An aggregate with a count of 0 later yields no
            // result entry.
            if (rateCalculator.useLastValidRate()) {
                float lastValidRate = rateCalculator.getLastValidRateOrZero();
                peakAverageAggregate.addElement(lastValidRate);
            }
        }
    }
}
