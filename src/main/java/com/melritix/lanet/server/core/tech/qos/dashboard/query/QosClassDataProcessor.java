/*
 * Turns SNMP QoS class-map records for one device into per-class rate rows, split by interface
 * direction. processDataRecord runs once per record. It filters by selected interface and class
 * name, builds a key, and for each enabled metric (pre-policy, post-policy, drops) keeps the last
 * counter sample per key. It also passes each pair of consecutive samples to
 * addElementToAggregator, which adds to a per-key aggregate. After the last record,
 * handlePostProcessing turns the aggregates of leaf keys into QosClassData rows. It stores them,
 * with key counts and lookup maps, in the results DTO that getResult returns.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers called here but not declared in this class, such as resolveClassPath,
 * getKeysWithChildren, addElementToAggregator, ensureAggregate and
 * sortAndTruncateClassDataWithClassDefault, come from AbstractQosDataProcessor.
 */
public class QosClassDataProcessor extends AbstractQosDataProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written as the peak value of every QosClassData built here; this class computes no peak of
     * its own.
     */
    private static final float PEAK_BANDWIDTH_PLACEHOLDER = -1.0f;

    private final DeviceSerial serial;

    private QosOptionsManager qosOptionsManager;

    private Map<Integer, String> ifIndexToNameMap;

    private Set<Integer> selectedIfIndexesSet;

    /**
     * When false, records whose class name equals class-default in any letter case are dropped
     * before a key is made.
     */
    private final boolean includeClassDefault;

    /**
     * BIT_RATE reads the pre-policy byte counter and PACKET_RATE the packet counter; null skips
     * pre-policy both when reading records and in post-processing.
     */
    private final QosClassDataType processPrePolicyType;

    private final boolean processPostPolicy;

    /**
     * Chooses drop counters the same way as processPrePolicyType does for pre-policy, with null
     * skipping drops entirely.
     */
    private final QosClassDataType processDropsType;

    /**
     * One aggregator shared by all three metrics; it creates the separate Aggregate held for each
     * key in each data map, and is passed on to addElementToAggregator.
     */
    private Aggregator<Float, Float> aggregator = Aggregators.getAverageAggregator(Float.class);

    /**
     * Every key built by createKey, whether or not any metric later got an aggregate for it;
     * handlePostProcessing iterates this set.
     */
    private Set<QosClassDataKey> allKeys = new HashSet<>();

    /**
     * Last counter sample per key, with one map per metric so pre-policy, post-policy and drop
     * samples never pair with each other.
     */
    private Map<QosClassDataKey, DataValue<Long>> prevPreClassValueMap = new HashMap<>();

    private Map<QosClassDataKey, DataValue<Long>> prevPostClassValueMap = new HashMap<>();

    private Map<QosClassDataKey, DataValue<Long>> prevDropsClassValueMap = new HashMap<>();

    /**
     * Per-key aggregates per metric; an entry appears with the first sample for a key, and
     * elements are added to it from the second sample on.
     */
    private Map<QosClassDataKey, Aggregate<Float, Float>> preDataMap = new HashMap<>();

    private Map<QosClassDataKey, Aggregate<Float, Float>> postDataMap = new HashMap<>();

    private Map<QosClassDataKey, Aggregate<Float, Float>> dropsDataMap = new HashMap<>();

    /**
     * Collects config-index mappings for both the class object and its parent policy object from
     * each accepted record; handed to resolveClassPath and then to the results.
     */
    private QosObjectIdToConfigIndexMapper configIndexMapper = new QosObjectIdToConfigIndexMapper();

    private final int numResults;

    /**
     * Filled by handlePostProcessing; until then getResult returns this empty instance.
     */
    private QosClassQueryResultsDto results = new QosClassQueryResultsDto();

    /**
     * Constructor for the class
     */
    public QosClassDataProcessor(final DeviceSerial serial, final InterfaceOptionsManager interfaceOptionsManager,
                                 final QosOptionsManager qosOptionsManager, final QosClassQueryProperties classQueryProperties) {
        // The interface-name map and selected ifIndex set are fetched once here, so filtering and
        // naming use what the manager returned at construction.
        this.serial = serial;
        this.numResults = classQueryProperties.getNumClassResults();
        this.qosOptionsManager = qosOptionsManager;
        this.ifIndexToNameMap = interfaceOptionsManager.getIfIndexToInterfaceNameMap();
        this.selectedIfIndexesSet = interfaceOptionsManager.getSelectedIfIndexes();
        this.includeClassDefault = classQueryProperties.shouldIncludeClassDefault();
        this.processPrePolicyType = classQueryProperties.getProcessPrePolicyType();
        this.processPostPolicy = classQueryProperties.shouldProcessPostPolicy();
        this.processDropsType = classQueryProperties.getProcessClassDropsType();
    }

    /**
     * Must be called for each record before handlePostProcessing. A record adds data only if it
     * carries the pre-policy 64-bit byte element, its ifIndex is selected, and its class passes
     * the class-default filter; post-policy and drop values in a record without that element are
     * ignored too.
     */
    public void processDataRecord(final DataRecord dr) {
        try {
            /**
             * Find a better field to true against
             */
            if (!dr.hasInfoElementId(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId())) {
                return;
            }

            Integer ifindex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
            if (!this.selectedIfIndexesSet.contains(ifindex)) {
                return;
            }

            Integer objectIndex = dr.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX).getUnsignedValue();
            // This name serves only the class-default test; names shown in the results are
            // resolved separately through resolveClassPath in handlePostProcessing.
            String className = qosOptionsManager.getName(objectIndex, "" + objectIndex);
            if (includeClassDefault || !className.equalsIgnoreCase("class-default")) {
                // The key is built and stored in allKeys before any metric is read, so a record
                // that later fails or has no usable values still leaves its key for
                // post-processing to count.
                QosClassDataKey key = createKey(dr);

                // Each metric passes its own counter, the matching poll-time element and its own
                // prev and data maps; the last argument is 8 for byte counters and 1000 for packet
                // counters and is applied inside addElementToAggregator.
                if (processPrePolicyType == QosClassDataType.BIT_RATE) {
                    InfoElement<? extends Number> valueElement = SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64;
                    processQosDataType(dr, key, valueElement, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME, preDataMap, prevPreClassValueMap, aggregator, 8);
                } else if (processPrePolicyType == QosClassDataType.PACKET_RATE) {
                    InfoElement<? extends Number> valueElement = SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS64;
                    processQosDataType(dr, key, valueElement, SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS_POLL_TIME, preDataMap, prevPreClassValueMap, aggregator, 1000);
                }

                if (processPostPolicy) {
                    InfoElement<? extends Number> valueElement = SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64;
                    processQosDataType(dr, key, valueElement, SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME, postDataMap, prevPostClassValueMap, aggregator, 8);
                }

                if (processDropsType == QosClassDataType.BIT_RATE) {
                    InfoElement<? extends Number> valueElement = SnmpInfoElements.CB_QOS_CM_DROP_BYTE64;
                    processQosDataType(dr, key, valueElement, SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME, dropsDataMap, prevDropsClassValueMap, aggregator, 8);
                } else if (processDropsType == QosClassDataType.PACKET_RATE) {
                    InfoElement<? extends Number> valueElement = SnmpInfoElements.CB_QOS_CM_DROP_PACKETS64;
                    processQosDataType(dr, key, valueElement, SnmpInfoElements.CB_QOS_CM_DROP_PACKETS_POLL_TIME, dropsDataMap, prevDropsClassValueMap, aggregator, 1000);
                }
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("", e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Illegal argument exception occurred while querying for qos class data.", e);
        }
    }

    /**
     * Besides returning the key, registers config indexes for the class object and for its parent
     * policy object, so each call can grow both configIndexMapper and allKeys.
     */
    private QosClassDataKey createKey(final DataRecord dr) throws InvalidDataException, NoSuchFieldException {
        final InterfaceDirection direction = SnmpStoreCalcUtils.getDirection(dr.readFieldValue(SnmpInfoElements.POLICY_DIRECTION));
        Integer objectId = dr.readFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX).getUnsignedValue();
        Integer objectIndex = dr.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX).getUnsignedValue();
        Integer parentId = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX).getUnsignedValue();
        Integer parentIndex = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX).getUnsignedValue();
        Integer parentsParentId = dr.readFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX).getUnsignedValue();
        Integer rootPolicyId = dr.readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX).getUnsignedValue();
        Integer rootPolicyIndex = dr.readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX).getUnsignedValue();
        Integer ifindex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

        QosObjectId classObjectId = QosObjectId.make(serial, ifindex, direction, objectId, objectIndex, parentId, rootPolicyId);
        // The policy id moves every field up one level: the parent's id and index take the class's
        // place and the parent's parent becomes its parent, while the root stays the same.
        QosObjectId policyObjectId = QosObjectId.make(serial, ifindex, direction, parentId, parentIndex, parentsParentId, rootPolicyId);
        configIndexMapper.addConfigIndexMapping(classObjectId, objectIndex);
        configIndexMapper.addConfigIndexMapping(policyObjectId, parentIndex);

        QosClassDataKey key = new QosClassDataKey(serial, ifindex, direction, objectId, objectIndex, parentId, parentIndex, parentsParentId, rootPolicyId, rootPolicyIndex);

        // A key equal to one already present leaves the set unchanged.
        if (!allKeys.contains(key)) {
            allKeys.add(key);
        }
        return key;
    }

    /**
     * Handles one metric for one record. The new sample replaces the stored one before any
     * aggregation, so even when a pair is rejected the new sample becomes the baseline for the
     * next. Example: samples at polls 1, 2 and 3 for a key create an empty aggregate at poll 1 and
     * add elements for pairs (1,2) and (2,3).
     */
    private void processQosDataType(final DataRecord dr, final QosClassDataKey key,
                                    final InfoElement<? extends Number> dataElement,
                                    final InfoElement<DateTime> pollTimeElement,
                                    final Map<QosClassDataKey, Aggregate<Float, Float>> dataAggregationMap,
                                    final Map<QosClassDataKey, DataValue<Long>> prevValueMap,
                                    final Aggregator<Float, Float> aggregator,
                                    final int multiplier) {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(dataElement);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(dataAggregationMap);
        ValidationUtils.checkNull(prevValueMap);
        ValidationUtils.checkNull(aggregator);

        // A null result leaves both maps untouched for this key, so the next present sample pairs
        // with the last one that was present.
        DataValue<Long> dataValue = QosQueryDataUtils.extractNumberToLongDataValueOrNull(dr, pollTimeElement, dataElement);

        if (dataValue != null) {
            DataValue<Long> lastDataValue = prevValueMap.get(key);
            prevValueMap.put(key, dataValue);

            // Only the first sample for a key reaches this branch, since prev entries are never
            // removed; no element is added for it.
            if (lastDataValue == null) {
                // create the aggregate and put it in the set of data that we track
                dataAggregationMap.put(key, aggregator.createAggregate());
            } else {
                try {
                    addElementToAggregator(key, dataValue, lastDataValue, multiplier, dataAggregationMap, aggregator);
                } catch (ErrorWrapException e) {
                    // ignore any error wraps - we can't use the samples
                }
            }
        }
    }

    /**
     * Must run once after all records. Only keys without children become rows or are counted, and
     * a leaf is counted even when none of its metrics yields a row. Any direction other than INPUT
     * counts and lists as output.
     */
    public void handlePostProcessing() {
        // Built from every key, parents included, and passed both to resolveClassPath and to the
        // results.
        Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = QosClassDataKey.createObjectIdToKeyMapWithRoot(allKeys);

        Collection<QosClassDataKey> keysWithChildren = getKeysWithChildren(allKeys);

        List<QosClassData> inPreDataList = new ArrayList<QosClassData>();
        List<QosClassData> inPostDataList = new ArrayList<QosClassData>();
        List<QosClassData> inDropsDataList = new ArrayList<QosClassData>();

        List<QosClassData> outPreDataList = new ArrayList<QosClassData>();
        List<QosClassData> outPostDataList = new ArrayList<QosClassData>();
        List<QosClassData> outDropsDataList = new ArrayList<QosClassData>();

        long totalInKeyCount = 0;
        long totalOutKeyCount = 0;
        for (QosClassDataKey key : allKeys) {
            // skip any keys that have children
            if (keysWithChildren.contains(key)) {
                continue;
            }

            if (InterfaceDirection.INPUT == key.getDirection()) {
                ++totalInKeyCount;
            } else {
                ++totalOutKeyCount;
            }

            Integer ifindex = key.getIfindex();
            String interfaceName = ifIndexToNameMap.get(ifindex);
            String className = resolveClassPath(key, objectIdToKeyMap, configIndexMapper, qosOptionsManager, true);

            // These checks mirror the selection in processDataRecord; post-policy rows are always
            // labelled BIT_RATE because only byte counters are read for it.
            if (processPrePolicyType != null) {
                handlePostProcessingQosDataType(preDataMap, processPrePolicyType, inPreDataList, outPreDataList, key, className, interfaceName);
            }
            if (processPostPolicy) {
                handlePostProcessingQosDataType(postDataMap, QosClassDataType.BIT_RATE, inPostDataList, outPostDataList, key, className, interfaceName);
            }
            if (processDropsType != null) {
                handlePostProcessingQosDataType(dropsDataMap, processDropsType, inDropsDataList, outDropsDataList, key, className, interfaceName);
            }
        }
        results.setObjectIdToKeyMap(objectIdToKeyMap);
        results.setConfigIndexMapper(configIndexMapper);

        results.setTotalInKeyCount(totalInKeyCount);
        results.setTotalOutKeyCount(totalOutKeyCount);

        // Each of the six lists goes separately to sortAndTruncateClassDataWithClassDefault with
        // the same numResults.
        results.setPrePolicyData(InterfaceDirection.INPUT, sortAndTruncateClassDataWithClassDefault(inPreDataList, this.numResults));
        results.setPostPolicyData(InterfaceDirection.INPUT, sortAndTruncateClassDataWithClassDefault(inPostDataList, this.numResults));
        results.setDroppedData(InterfaceDirection.INPUT, sortAndTruncateClassDataWithClassDefault(inDropsDataList, this.numResults));

        results.setPrePolicyData(InterfaceDirection.OUTPUT, sortAndTruncateClassDataWithClassDefault(outPreDataList, this.numResults));
        results.setPostPolicyData(InterfaceDirection.OUTPUT, sortAndTruncateClassDataWithClassDefault(outPostDataList, this.numResults));
        results.setDroppedData(InterfaceDirection.OUTPUT, sortAndTruncateClassDataWithClassDefault(outDropsDataList, this.numResults));
    }

    /**
     * Adds at most one row for one key and metric. An aggregate exists after the first sample but
     * gains elements only from usable pairs, so a key seen once, or whose pairs all failed, gets a
     * warning instead of a row.
     */
    private void handlePostProcessingQosDataType(final Map<QosClassDataKey, Aggregate<Float, Float>> dataAggregationMap,
                                                 final QosClassDataType dataType,
                                                 final List<QosClassData> inDataList,
                                                 final List<QosClassData> outDataList,
                                                 final QosClassDataKey key, final String className,
                                                 final String interfaceName) {
        ValidationUtils.checkNull(dataAggregationMap);
        ValidationUtils.checkNull(dataType);
        ValidationUtils.checkNull(inDataList);
        ValidationUtils.checkNull(outDataList);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(interfaceName);

        // This local is the per-key Aggregate, not the shared aggregator field.
        Aggregate<Float, Float> aggregator = dataAggregationMap.get(key);
        if (aggregator != null && aggregator.getCount() > 0) {
            // The rate is the aggregate's result over every pair collected for this key.
            float preDataRate = ensureFloat(ensureAggregate(dataAggregationMap.get(key)).getAggregate());

            QosClassData classData = new QosClassData(key, key.getSerial(), interfaceName, className, dataType, preDataRate, PEAK_BANDWIDTH_PLACEHOLDER);

            if (InterfaceDirection.INPUT == key.getDirection()) {
                inDataList.add(classData);
            } else {
                outDataList.add(classData);
            }
        } else {
            LOGGER.warn("Missing aggregate for key: {}", key.getQosObjectId());
        }
    }

    /**
     * Returns the same DTO instance on every call; it holds data only after handlePostProcessing.
     */
    public QosClassQueryResultsDto getResult() {
        return results;
    }
}
