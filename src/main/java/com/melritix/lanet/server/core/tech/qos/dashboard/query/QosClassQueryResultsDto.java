/*
 * Holds what the QoS class processor produces for one device: leaf-key counts per direction, the
 * object-id-to-key map and config index mapper used to name classes, and six lists of
 * QosClassData, one per metric and direction. Each list is chosen by a direction argument. Before
 * the setters run, every list is empty and both counts are zero.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QosClassQueryResultsDto {

    /**
     * Numbers of leaf keys seen per direction; they include leaves that produced no row, so they
     * can exceed the list sizes.
     */
    private long totalInKeyCount = 0;
    private long totalOutKeyCount = 0;
    /**
     * These defaults let a DTO that was never filled still answer every getter with empty values.
     */
    private Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = new HashMap<>();
    private QosObjectIdToConfigIndexMapper configIndexMapper = new QosObjectIdToConfigIndexMapper();
    private List<QosClassData> inboundPrePolicyData = new ArrayList<>();
    private List<QosClassData> outboundPrePolicyData = new ArrayList<>();

    private List<QosClassData> inboundPostPolicyData = new ArrayList<>();
    private List<QosClassData> outboundPostPolicyData = new ArrayList<>();

    private List<QosClassData> inboundDroppedData = new ArrayList<>();
    private List<QosClassData> outboundDroppedData = new ArrayList<>();

    public long getTotalInKeyCount() {
        return totalInKeyCount;
    }

    public void setTotalInKeyCount(final long totalInKeyCount) {
        this.totalInKeyCount = totalInKeyCount;
    }

    public long getTotalOutKeyCount() {
        return totalOutKeyCount;
    }

    public void setTotalOutKeyCount(final long totalOutKeyCount) {
        this.totalOutKeyCount = totalOutKeyCount;
    }

    /**
     * Any value other than INPUT, null included, selects the outbound list in every getter and
     * setter below.
     */
    private boolean isInput(final InterfaceDirection direction) {
        return InterfaceDirection.INPUT.equals(direction);
    }

    public Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> getObjectIdToKeyMap() {
        return objectIdToKeyMap;
    }

    /**
     * Only this setter checks its argument with ValidationUtils.checkNull; the others store
     * whatever they receive as is.
     */
    public void setObjectIdToKeyMap(final Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap) {
        ValidationUtils.checkNull(objectIdToKeyMap);
        this.objectIdToKeyMap = objectIdToKeyMap;
    }

    public QosObjectIdToConfigIndexMapper getConfigIndexMapper() {
        return configIndexMapper;
    }

    public void setConfigIndexMapper(final QosObjectIdToConfigIndexMapper configIndexMapper) {
        this.configIndexMapper = configIndexMapper;
    }

    /**
     * Returns the stored list itself rather than a copy, so callers share the DTO's own list.
     */
    public List<QosClassData> getPrePolicyData(final InterfaceDirection direction) {
        return isInput(direction) ? inboundPrePolicyData : outboundPrePolicyData;
    }

    /**
     * Replaces, rather than appends to, the list for the given direction.
     */
    public void setPrePolicyData(final InterfaceDirection direction,
                                 final List<QosClassData> prePolicyBandwidthData) {
        if (isInput(direction)) {
            inboundPrePolicyData = prePolicyBandwidthData;
        } else {
            outboundPrePolicyData = prePolicyBandwidthData;
        }
    }

    public List<QosClassData> getPostPolicyData(final InterfaceDirection direction) {
        return isInput(direction) ? inboundPostPolicyData : outboundPostPolicyData;
    }

    public void setPostPolicyData(final InterfaceDirection direction,
                                  final List<QosClassData> postPolicyBandwidthData) {
        if (isInput(direction)) {
            inboundPostPolicyData = postPolicyBandwidthData;
        } else {
            outboundPostPolicyData = postPolicyBandwidthData;
        }
    }

    public List<QosClassData> getDroppedData(final InterfaceDirection direction) {
        return isInput(direction) ? inboundDroppedData : outboundDroppedData;
    }

    public void setDroppedData(final InterfaceDirection direction, final List<QosClassData> droppedBandwidthData) {
        if (isInput(direction)) {
            inboundDroppedData = droppedBandwidthData;
        } else {
            outboundDroppedData = droppedBandwidthData;
        }
    }

}
