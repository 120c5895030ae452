/*
 * Enumerates the kinds of spanning-tree change. Each kind carries a display label for Labeled and
 * the class its old and new values are expected to have.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.remote.dto.lan.StpVlanDataDto;

public enum StpChangeType implements Labeled {

    INITIAL_DATA(StpVlanDataDto.class, "Initial STP data"),
    BRIDGE_ID_PRIORITY(BridgeId.class, "Bridge priority value changed"),
    BRIDGE_ID_MAC(BridgeId.class, "Bridge MAC address changed"),
    ROOT_PORT(StpConnection.class, "Bridge root port changed"),
    ROOT_BRIDGE(Pair.class, "Root bridge changed"),
    DESIGNATED_PORT_ID(StpConnection.class, "Designated port changed"),
    PORT_STATE(StpConnection.class, "Port state changed");

    /**
     * Not enforced by StpChange's generic type; it is only returned by getValueType. For example,
     * ROOT_BRIDGE reports Pair, while the port-level kinds report StpConnection.
     */
    private final Class<?> valueType;
    private final String displayName;

    private StpChangeType(Class<?> valueType, String displayName) {
        this.valueType = valueType;
        this.displayName = displayName;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
