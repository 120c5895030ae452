/*
 * Maps the constants of one enum type to text and back through two frozen maps built once in the
 * constructor. By default each constant's text is its name(). An optional nameMap replaces the
 * text of the constants it lists. The constructor rejects a nameMap that would give two constants
 * the same text. toString and fromString are plain lookups, and text that matches no constant
 * raises ConversionException.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import java.lang.reflect.Method;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class EnumStringer<T extends Enum<T>> implements Stringer<T> {

    private final Class<T> type;
    private final Map<T, String> enumStringMap;
    private final Map<String, T> stringEnumMap;

    public EnumStringer(Class<T> type) {
        this(type, null);
    }

    public EnumStringer(Class<T> type, Map<T, String> nameMap) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // get enum values
        this.type = type;
        T[] values;
        try {
            // The constants come from calling the static values() method by reflection.
            // getDeclaredMethod needs the enum class itself, and any failure becomes a
            // RuntimeException.
            Method valuesMethod = type.getDeclaredMethod("values");
            values = (T[]) valuesMethod.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException("unexpected failure", e);
        }
        // create names map
        ImmutableMapBuilder<T, String> enumStringMap = new ImmutableMapBuilder<>();
        ImmutableMapBuilder<String, T> stringEnumMap = new ImmutableMapBuilder<>();
        // This loop starts with each constant mapped to its own name() in both directions.
        for (T value : values) {
            String name = value.name();
            enumStringMap.put(value, name);
            stringEnumMap.put(name, value);
        }
        if (nameMap != null) {
            for (Map.Entry<T, String> entry : nameMap.entrySet()) {
                String name = entry.getValue();
                T value = entry.getKey();
                // Removing all old names before adding any new one keeps the reverse map free of
                // stale keys: renaming A to "x" drops "A" before adding "x".
                String oldName = enumStringMap.remove(value);
                if (oldName != null) {
                    stringEnumMap.remove(oldName);
                }
            }
            // New names are added only after every old name has been removed, so a swap works. For
            // example, with A to "B" and B to "A", both "A" and "B" are dropped first and then
            // re-added with the constants exchanged.
            for (Map.Entry<T, String> entry : nameMap.entrySet()) {
                String name = entry.getValue();
                T value = entry.getKey();
                enumStringMap.put(value, name);
                stringEnumMap.put(name, value);
            }
            // Two constants given the same text overwrite each other in the reverse map and leave
            // it short. Renaming A to "B" while B keeps "B" also overwrites B's reverse entry. In
            // both cases stringEnumMap ends smaller than values.length, and construction fails.
            if ((stringEnumMap.size() != values.length) ||
                    (enumStringMap.size() != values.length)) {
                throw new IllegalArgumentException("nameMap must not introduce duplicates");
            }
        }
        this.enumStringMap = enumStringMap.freeze();
        this.stringEnumMap = stringEnumMap.freeze();
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString(T object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        return enumStringMap.get(object);
    }

    @Override
    public T fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        // Lookup is exact and case-sensitive, so only the text in use passes. With a nameMap, that
        // is the replacement text, not the original name().
        T value = stringEnumMap.get(string);
        if (value == null) {
            throw new ConversionException("no such enum value: " + string);
        }
        return value;
    }
}
