/*
 * Enumerates the measurement kinds a class value can carry, each with a display label, and
 * resolves a constant from either its label or its constant name. Two lookup maps, built once at
 * class initialization, serve those two lookups.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Bits, packets ...
 *
 * Used for querying data concerning classes on interfaces for devices.
 */
public enum QosClassDataType implements Labeled, Serializable {
    BIT_RATE("Bit Rate"),
    PACKET_RATE("Packet Rate");

    /**
     * Enum static fields initialize after the constants, so values() already holds both constants
     * here. The keys are the labels, such as "Bit Rate".
     */
    private final static ImmutableMap<String, QosClassDataType> DISPLAY_NAME_TO_ENUM_MAP = Stream.of(values())
            .collect(ImmutableCollectors.toImmutableMap(QosClassDataType::getDisplayName, Function.identity()));

    private final static ImmutableMap<String, QosClassDataType> NAME_TO_ENUM_MAP = Stream.of(values())
            .collect(ImmutableCollectors.toImmutableMap(Enum::name, Function.identity()));

    private final String displayName;

    QosClassDataType(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Exact, case-sensitive lookup: "Packet Rate" gives PACKET_RATE, while "PACKET_RATE" or "bit
     * rate" throw NoSuchElementException.
     */
    public static QosClassDataType getEnumFromDisplayName(String displayName) throws NoSuchElementException {
        ValidationUtils.checkNull(displayName);
        QosClassDataType dataType = DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
        if (dataType == null) {
            throw new NoSuchElementException(displayName + " does not correspond to a valid enumeration value");
        }
        return dataType;
    }

    /**
     * Resolves by constant name, such as "BIT_RATE", and throws NoSuchElementException rather than
     * the IllegalArgumentException of valueOf.
     */
    public static QosClassDataType getEnumFromName(String name) throws NoSuchElementException {
        ValidationUtils.checkNull(name);
        QosClassDataType dataType = NAME_TO_ENUM_MAP.get(name);
        if (dataType == null) {
            throw new NoSuchElementException(name + " does not correspond to a valid enumeration value");
        }
        return dataType;
    }
}
