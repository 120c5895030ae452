/*
 * Formats enum constants as text by looking each one up in a map taken at construction. Any
 * constant the map does not cover falls back to a single default string. The type, the map and the
 * default are all required, and null for any of them raises IllegalArgumentException.
 */
package com.melritix.commons.text.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.text.Formatter;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class MappedFormatter<T extends Enum<T>> implements Formatter<T> {

    private final Class<T> type;
    private final ImmutableMap<T, String> map;
    private final String defaultValue;

    public MappedFormatter(Class<T> type, Map<T, String> map, String defaultValue) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map is null");
        }
        if (defaultValue == null) {
            throw new IllegalArgumentException("defaultValue is null");
        }
        this.type = type;
        this.map = CollectionUtils.toImmutableMap(map);
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString(T t) {
        // A constant with no mapping, or one mapped to null, yields defaultValue. For example,
        // with map {A="a"} and default "?", A formats as "a" and B formats as "?".
        String formatted = map.get(t);
        return (formatted != null) ? formatted : defaultValue;
    }
}
