package com.melritix.lanet.server.core.tech.qos.util;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Maps a QOS object ID (represented by {@link QosObjectId}) to the variable configIndex that is seen in the Cisco
 * QOS SNMP metrics.
 */
@NotThreadSafe
public class QosObjectIdToConfigIndexMapper {

    /**
     * Keyed by the whole QosObjectId, so a lookup must match all seven fields, nulls included.
     */
    private Map<QosObjectId, Integer> objectIdConfigIndexMap;

    public QosObjectIdToConfigIndexMapper() {
        objectIdConfigIndexMap = new HashMap<>();
    }

    public static QosObjectIdToConfigIndexMapper make() {
        return new QosObjectIdToConfigIndexMapper();
    }

    /**
     * Replaces any earlier mapping. A null configIndex makes containsConfigIndex true while
     * getConfigIndex returns null.
     */
    public void addConfigIndexMapping(final QosObjectId objectId, final Integer configIndex) {
        this.objectIdConfigIndexMap.put(objectId, configIndex);
    }

    public boolean containsConfigIndex(final QosObjectId objectId) {
        return this.objectIdConfigIndexMap.containsKey(objectId);
    }

    public Integer getConfigIndex(final QosObjectId objectId) {
        return this.objectIdConfigIndexMap.get(objectId);
    }

    /**
     * Returns the internal map, so changes made through it change this mapper.
     */
    public Map<QosObjectId, Integer> getObjectIdConfigIndexMap() {
        return this.objectIdConfigIndexMap;
    }
}
