/*
 * Maps QoS interface directions to and from the integers 0, 1 and 2, using a lookup map built once
 * when the enum class initializes.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public enum QosInterfaceDirection {

    UNDEFINED(0),
    INGRESS(1),
    EGRESS(2);

    private int value;

    QosInterfaceDirection(int value) {
        ValidationUtils.checkNull(value);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The int is boxed to an Integer key. An unknown value such as 3 has no entry, and Map.get
     * then yields null.
     */
    public static QosInterfaceDirection getEnumFromValue(int value) {
        return VALUE_TO_ENUM_MAP.get(value);
    }

    private static Map<Integer, QosInterfaceDirection> VALUE_TO_ENUM_MAP;

    static {
        ImmutableMapBuilder<Integer, QosInterfaceDirection> valueToEnumMap = new ImmutableMapBuilder<Integer, QosInterfaceDirection>();
        for(QosInterfaceDirection qosInterfaceDirection : QosInterfaceDirection.values()) {
            valueToEnumMap.put(qosInterfaceDirection.getValue(), qosInterfaceDirection);
        }
        VALUE_TO_ENUM_MAP = valueToEnumMap.freeze();
    }
}
