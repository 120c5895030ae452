/*
 * Reads QoS configuration records for one device over a time range from the SNMP store and indexes
 * each object by its config index, name and type. Both static factories fill a fresh instance
 * through addObject, so the name and type maps always share the same keys. The class variant keeps
 * only policies and classes and also records a tunnel destination, shown as a site name where one
 * resolves, for policies that have one. The lookup methods then answer name, type and reverse
 * index queries, falling back to a default, false or -1 when nothing matches.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps qos options data and a lookup for the data with the key (configIndex)
 */
public class QosOptionsManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Later records with the same config index overwrite earlier ones in these maps.
     */
    private Map<Integer, String> indexToNameMap = new HashMap<Integer, String>();
    private Map<Integer, String> indexToTunnelDstIPMap = new HashMap<Integer, String>();
    private Map<Integer, QosObjectsType> indexToTypeMap = new HashMap<Integer, QosObjectsType>();
    /**
     * Reverse lookup keyed by name plus type; if two indexes share both, the one added last wins.
     */
    private Map<Pair<String, QosObjectsType>, Integer> nameAndTypeToIndex = new HashMap<Pair<String, QosObjectsType>, Integer>();

    /**
     * Keeps every object type; each record is read on its own, so a record with a bad or missing
     * field is logged and skipped while the rest still load.
     */
    public static QosOptionsManager createQosOptionsManager(FlowStore snmpStore, DeviceSerial serial, long start, long end) {
        QosOptionsManager optionsManager = new QosOptionsManager();
        ResourceIterator<DataRecord> optionsIter = SnmpStoreQueryUtil.queryQosConfigIndexOptionsRecord(snmpStore,
                Arrays.asList(serial), start, end);
        try {
            while (optionsIter.hasNext()) {
                DataRecord dr = optionsIter.next();
                try {
                    Integer index = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX)
                            .getUnsignedValue();
                    // Names are trimmed before storing, so lookups by name must use the trimmed
                    // form.
                    String name = dr.<String> readFieldValue(SnmpInfoElements.QOS_NAME).trim();
                    Integer type = dr.<Integer> readFieldValue(SnmpInfoElements.QOS_OBJECTS_TYPE);
                    // Only the two exceptions caught below are handled per record; any other
                    // exception, such as the one addObject raises for an unknown type id, leaves
                    // the loop after the finally block closes the iterator.
                    optionsManager.addObject(index, name, type);
                } catch (InvalidDataException e) {
                    LOGGER.error("couldn't map qos object!", e);
                } catch (com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("couldn't map qos object!", e);
                }
            }
        } finally {
            // Closing in finally releases the query's resources even if reading a record throws.
            IoUtils.tryClose(optionsIter);
        }
        return optionsManager;
    }

    /**
     * Returns a map of (qosConfigIndex, qosObject name) for all configured policy and class.
     * @param snmpStore snmp flow store
     * @param siteResolver site resolver
     * @param routerSerial serial of the router for which to get the information
     * @param start earliest timestamp for which to retrieve data
     * @param end latest timestamp for which to retrieve data
     * @param withPolicyNamePrefix if true, names are prefixed with the tunnel destination
     * @return the options manager holding the policy and class objects
     */
    public static QosOptionsManager createQosClassOptionsManager(FlowStore snmpStore,
                                                                 SiteResolver siteResolver,
                                                                 DeviceSerial routerSerial,
                                                                 long start, long end, boolean withPolicyNamePrefix) {

        QosOptionsManager optionsManager = new QosOptionsManager();

        try(ResourceIterator<DataRecord> optionsIter = SnmpStoreQueryUtil.queryQosConfigIndexOptionsRecord(snmpStore,
                Arrays.asList(routerSerial), start, end)) {

            while (optionsIter.hasNext()) {

                DataRecord dr = optionsIter.next();

                try {

                    Integer type = dr.<Integer> readFieldValue(SnmpInfoElements.QOS_OBJECTS_TYPE);

                    // ONLY KEEP POLICY AND CLASS
                    if ((type != QosObjectsType.CLASS.getTypeId()) && (type != QosObjectsType.POLICY.getTypeId())) {
                        continue;
                    }
                    Integer index = dr.<UnsignedInteger> readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX)
                                            .getUnsignedValue();

                    // handle tunnel destination's site name
                    String tunnelDstValue = "";

                    if (type == QosObjectsType.POLICY.getTypeId()) {
                        String tunnelDstAddr = dr.<String> readFieldValueOrNull(SnmpInfoElements.QOS_TUNNEL_DST_ADDR);
                        UnsignedInteger policyIndex = dr.<UnsignedInteger> readFieldValueOrNull(SnmpInfoElements.QOS_ROOT_POLICY_INDEX);

                        // A tunnel destination counts only when the address is non-empty and a
                        // root policy index is present.
                        if (tunnelDstAddr != null && !tunnelDstAddr.isEmpty() && policyIndex != null) {
                            // Host Address to Site Name
                            String siteName = siteResolver.resolveDestSiteName(new Ipv4Address(tunnelDstAddr));
                            // Falls back to the raw address text when no site name resolves for
                            // it.
                            tunnelDstValue = siteName == null ? tunnelDstAddr:siteName;
                            // Stored under the root policy index read from the record, not under
                            // this record's own config index.
                            optionsManager.addTunnelDst(policyIndex.getUnsignedValue(), tunnelDstValue);
                        }
                    }

                    String policyName;

                    // With the prefix on, a policy whose destination resolves to site Branch and
                    // whose name reads " shape " is stored as Branch/shape; classes keep the plain
                    // trimmed name.
                    if (withPolicyNamePrefix && !tunnelDstValue.isEmpty()) {
                        policyName = tunnelDstValue + "/" + dr.<String>readFieldValue(SnmpInfoElements.QOS_NAME).trim();
                    } else {
                        policyName = dr.<String>readFieldValue(SnmpInfoElements.QOS_NAME).trim();
                    }

                    optionsManager.addObject(index, policyName, type);

                } catch (InvalidDataException e) {
                    LOGGER.error("couldn't map qos object!", e);
                } catch (com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("couldn't map qos object!", e);
                }
            }
        }

        return optionsManager;
    }


    /**
     * Instances are made only through the static factories.
     */
    private QosOptionsManager() {
    }

    /**
     * Returns defaultName only when the index was never added.
     */
    public String getName(Integer configIndex, String defaultName) {
        if (indexToNameMap.containsKey(configIndex)) {
            return indexToNameMap.get(configIndex);
        }
        return defaultName;
    }

    /**
     * Hands out the internal map itself, so changes made by callers show up in this instance.
     */
    public Map<Integer, String> getIndexToTunnelDstIPMap() {
        return indexToTunnelDstIPMap;
    }

    /**
     * Returns false for an index that was never added instead of failing.
     */
    public boolean isObjectType(Integer configIndex, QosObjectsType type) {
        if (indexToTypeMap.containsKey(configIndex)) {
            return indexToTypeMap.get(configIndex).equals(type);
        }
        return false;
    }

    /**
     * A plain text comparison against the literal class-default name; an unknown index gives
     * false.
     */
    public boolean isClassDefault(Integer configIndex) {
        return "class-default".equals(indexToNameMap.get(configIndex));
    }

    /**
     * Returns -1 when no object with exactly this trimmed name and this type was added.
     */
    public int getConfigIndex(String name, QosObjectsType type) {
        Integer integer = nameAndTypeToIndex.get(new ImmutablePair<String, QosObjectsType>(name, type));
        if (integer == null) {
            return  -1;
        }
        return integer.intValue();
    }

    /**
     * Converting the id first means an unknown type throws before any map is changed, so the three
     * maps stay in step.
     */
    private void addObject(Integer configIndex, String name, Integer type) {

        QosObjectsType typeFromId = QosObjectsType.typeFromId(type);
        indexToNameMap.put(configIndex, name);
        indexToTypeMap.put(configIndex, typeFromId);
        nameAndTypeToIndex.put(new ImmutablePair<String, QosObjectsType>(name, typeFromId), configIndex);
    }


    private void addTunnelDst(Integer configIndex, String tunnelDst) {
        indexToTunnelDstIPMap.put(configIndex, tunnelDst);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QosOptionsManager").append("\n");
        for (Map.Entry<Integer, String> e : indexToNameMap.entrySet()) {
            Integer idx = e.getKey();
            String name = e.getValue();
            QosObjectsType type = indexToTypeMap.get(idx);
            // Every name key also has a type, since addObject fills both maps together.
            sb.append("  index: " + idx + ", name: " + name + ", type: " + type.getDisplayName()).append("\n");
        }
        return sb.toString();
    }
}
