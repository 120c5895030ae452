package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the QoS dashboard data processors.
 */
public abstract class AbstractQosDataProcessor {

    /**
     * Classes whose name or path ends with this are ranked separately from the others.
     */
    protected static final String DEFAULT_CLASS_NAME = "class-default";

    /**
     * Returns a non-null Integer.  If the parameter is not null, it is returned as is, otherwise
     * Integer(0) is returned.
     * @param value The value to be checked for nullity
     * @return the parameter if not null, otherwise Integer(0)
     */
    protected static Integer ensureInteger(Integer value) {
        return (value != null) ? value : new Integer(0);
    }

    /**
     * Returns un-boxed primitive of the value.  If null, returns 0.0f
     * @param value The value to be un-boxed
     * @return The float primitive, or 0.0f if null
     */
    protected static float ensureFloat(Float value) {
        return (value != null) ? value : 0f;
    }

    /**
     * Returns the value if non-null, orelse returns a new average aggregate
     */
    protected static Aggregate<Float, Float> ensureAggregate(Aggregate<Float, Float> value) {
        // Each call creates a new average aggregate, so a returned default is never shared.
        return (value != null) ? value : Aggregators.getAverageAggregator(Float.class).createAggregate();
    }

    /**
     * Add the rate between two data values into a map mapping K => Aggregate<Float,Float>
     * @param <K> The type of the key
     * @param key the key to be looked up in the map
     * @param currentDataValue the current data value
     * @param lastDataValue the last data value
     * @param dataMap the map mapping K to an aggregator
     */
    protected static <K> void addElementToAggregator(K key, DataValue<Long> currentDataValue,
                                                     DataValue<Long> lastDataValue, int multiplier, Map<K, Aggregate<Float, Float>> dataMap,
                                                     Aggregator<Float, Float> aggregator) throws ErrorWrapException {
        // The rate is computed before the map is touched, so an ErrorWrapException from getRate64
        // leaves dataMap unchanged.
        Float rate = SnmpStoreCalcUtils.getRate64(currentDataValue, lastDataValue, multiplier);
        Aggregate<Float, Float> avgDataAggregator = dataMap.get(key);

        // The first value for a key creates its aggregate from the given aggregator.
        if (avgDataAggregator == null) {
            avgDataAggregator = aggregator.createAggregate();
            dataMap.put(key, avgDataAggregator);
        }
        avgDataAggregator.addElement(rate);
    }

    /**
     * Returns a non-null set of keys which should be iterated through to retrieve all data (they have children)
     */
    protected static Collection<QosClassDataKey> getKeysWithChildren(Collection<QosClassDataKey> keys) {

        // Keys are looked up by object id together with root policy id and root config index, so
        // the same object id under different root policies does not collide.
        Map<ImmutablePair<Integer, RootPolicyId>,QosClassDataKey> objectIdToKeyMap =
                QosClassDataKey.createObjectIdToKeyMapWithRoot(keys);

        Set<QosClassDataKey> keysWithChildren = new HashSet<QosClassDataKey>();
        for(QosClassDataKey key : keys) {
            Integer parentId = key.getParentId();
            Integer parentsParentId = key.getParentsParentId();
            Integer rootPolicyId = key.getRootPolicyId();
            QosClassDataKey parentsParentKey = objectIdToKeyMap.get(ImmutablePair.makePair(parentsParentId,
                                                                                           RootPolicyId.make(rootPolicyId,
                                                                                                             key.getRootConfigIndex())));

            // A parent's parent key counts only when the parent is not the root policy and the key
            // is present in the data.
            if (rootPolicyId.equals(parentId) || parentsParentKey == null) {
                // The object either directly belongs to the top-level root policy, or has no parent's parent
                continue;
            }

            keysWithChildren.add(parentsParentKey);
        }
        return keysWithChildren;
    }

    /**
     * Returns the class path ie R1/P1/C1 which represents R1 is the top-level policy map, P1 is the parent class, and
     * C1 is the class under examination
     * @param key The class data key
     * @param objectIdToKeyMap Precomputed mapping of objectId to a class data key
     * @param configIndexMapper SNMP specific mapper that must map a class data object id to a configIndex
     * @param optionsManager Interface to resolve a configIndex into a class name
     * @param firstIteration Boolean indicating if this is the first iteration, or if it has already been recursed
     * @return non-null String containing the class path
     */
    protected static String resolveClassPath(QosClassDataKey key, Map<ImmutablePair<Integer, RootPolicyId>,QosClassDataKey> objectIdToKeyMap, QosObjectIdToConfigIndexMapper configIndexMapper, QosOptionsManager optionsManager, boolean firstIteration) {
        // Recursion climbs through parent's-parent keys until it reaches an entry under the root
        // policy. For example, a root-level entry gives "P1/C1", and one level deeper gives
        // "P0/PP/P1/C1". The config index as text is passed to getName as the default name.
        Integer rootPolicyId = key.getRootPolicyId();
        Integer rootPolicyIndex = key.getRootConfigIndex();
        Integer objectIndex = key.getQosConfigIndex();
        Integer parentId = key.getParentId();
        Integer parentIndex = key.getParentConfigIndex();
        Integer parentsParentId = key.getParentsParentId();
        QosObjectId policyObjectId = QosObjectId.make(key.getSerial(),
                key.getIfindex(), key.getDirection(), parentId, parentIndex, parentsParentId, rootPolicyId);

        QosClassDataKey parentsParentKey = objectIdToKeyMap.get(ImmutablePair.makePair(parentsParentId,
                RootPolicyId.make(rootPolicyId, rootPolicyIndex)));

        String className = optionsManager.getName(objectIndex,
                objectIndex + "");

        String path = "";

        if (rootPolicyId.equals(parentId) || parentsParentId == 0 && parentsParentKey == null) {
            // The entity either belongs to the uppermost-level parent, or its parent's parent are not in our data set,
            // hence we must put the parent's name in the path string
            Integer parentConfigIndex = configIndexMapper.getConfigIndex(policyObjectId);
            String parentName = optionsManager.getName(parentConfigIndex, parentConfigIndex + "");
            path = parentName + "/";
        } else if (parentsParentKey == null) {
            // A simple check for when the parentkey is null
            return path;
        } else {
            path = resolveClassPath(parentsParentKey, objectIdToKeyMap, configIndexMapper, optionsManager, false);

            // We are in an intermediate (parent) class.  The parent's name is needed
            Integer parentConfigIndex = configIndexMapper.getConfigIndex(policyObjectId);
            String parentName = optionsManager.getName(parentConfigIndex, parentConfigIndex + "");
            path += "/" + parentName + "/";

        }

        path += className;
        return path;
    }

    /**
     * Returns up to 2 * numResults entries: the top numResults class-default entries plus the top
     * numResults others, so class-default entries cannot crowd out the rest. For example, with
     * numResults 10, 15 class-default and 3 other entries give 13. The result is sorted by
     * CLASS_DATA_COMPARATOR, reversed.
     */
    protected static List<QosClassData> sortAndTruncateClassDataWithClassDefault(List<QosClassData> data,
                                                                                 int numResults) {
        List<QosClassData> classDefaultList = new ArrayList<QosClassData>();
        List<QosClassData> nonClassDefaultList = new ArrayList<QosClassData>();

        for(QosClassData d : data) {
            // endsWith also matches full paths such as "R1/P1/class-default".
            if (d.getClassName().endsWith(DEFAULT_CLASS_NAME)) {
                classDefaultList.add(d);
            } else {
                nonClassDefaultList.add(d);
            }
        }

        Comparator<QosClassData> comparator = Comparators.getReverseComparator(QosClassData.CLASS_DATA_COMPARATOR);

        // now truncate the list of class-default classes
        Collections.sort(classDefaultList, comparator);
        List<QosClassData> classDefaultListTopN =
                (classDefaultList.size() < numResults) ? classDefaultList : classDefaultList.subList(0, numResults);

        // now truncate the list of non class-default classes
        Collections.sort(nonClassDefaultList, comparator);
        List<QosClassData> nonClassDefaultListTopN =
                (nonClassDefaultList.size() < numResults) ? nonClassDefaultList : nonClassDefaultList.subList(0, numResults);

        // combine the two lists of top-N from each
        List<QosClassData> combined2TopNList = new ArrayList<QosClassData>(classDefaultListTopN);
        combined2TopNList.addAll(nonClassDefaultListTopN);

        // Sort it
        Collections.sort(combined2TopNList, comparator);

        return combined2TopNList;
    }

    /**
     * Sorts the caller's list in place, largest first. When truncated, the result is a subList
     * view of that list.
     */
    protected static List<QosNbarData> sortAndTruncateNbarData(List<QosNbarData> data,
                                                                                 int numResults) {
        Collections.sort(data, Comparators.getReverseComparator(new ComparableComparator()));
        if (data.size() < numResults) {
            return data;
        }
        return data.subList(0, numResults);
    }

}
