/*
 * Maps each QoS trust mode to a fixed integer code and back. Enum constants are created before the
 * static block runs, so values() there sees all four. The block fills an immutable map from code
 * to constant, so getEnumFromValue(3) returns IP_PREC. The codes are distinct, so no entry
 * overwrites another.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public enum QosTrustState
{
    UNTRUSTED(1),
    COS(2),
    IP_PREC(3),
    DSCP(4);

    private int value;
    
    private QosTrustState(int value)
    {
        ValidationUtils.checkNull(value);
        
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
    
    public static QosTrustState getEnumFromValue(int value)
    {
        return VALUE_TO_ENUM_MAP.get(value);
    }
    
    /**
     * The map is filled once in the static block below and is only read after that.
     */
    private static Map<Integer,QosTrustState> VALUE_TO_ENUM_MAP;

    static
    {
        
        ImmutableMapBuilder<Integer, QosTrustState> valueToEnumMap = new ImmutableMapBuilder<Integer, QosTrustState>();
        
        for (QosTrustState qosTrustState : QosTrustState.values())
        {
            valueToEnumMap.put(qosTrustState.getValue(), qosTrustState);
        }
        
        VALUE_TO_ENUM_MAP = valueToEnumMap.freeze();
    }
}
