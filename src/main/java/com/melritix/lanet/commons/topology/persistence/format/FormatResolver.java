/*
 * Indexes a list of PropNodeFormat instances three ways, so a format can be found by its Java
 * class, by its current name or by any of its legacy names. The constructor builds all three maps
 * from the same list, each through ImmutableMapBuilder.freeze. Construction throws
 * IllegalArgumentException if two formats share a class, a name or a legacy name, or if one entry
 * appears twice in the list. getFormatByName tries current names before legacy names, and both
 * lookups return null when nothing matches.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FormatResolver {

    private static final Logger LOGGER = LogManager.getLogger(FormatResolver.class);

    /**
     * These maps are assigned only in the constructor, so every lookup reflects the list given at
     * construction.
     */
    private final Map<Class<?>, PropNodeFormat<?>> classToFormatterMap;
    private final Map<String, PropNodeFormat<?>> nameToFormatterMap;
    private final Map<String, PropNodeFormat<?>> legacyNameToFormatterMap;

    public FormatResolver(List<PropNodeFormat<?>> allFormatsList) {
        ValidationUtils.checkNull(allFormatsList);

        // Each builder walks the full list again. The class map is built first, so a list that
        // contains the same format twice fails on the class check before the name checks run.
        this.classToFormatterMap = createClassToFormatMap(allFormatsList);
        this.nameToFormatterMap = createNameToFormatterMap(allFormatsList);
        this.legacyNameToFormatterMap = createLegacyNameToFormatMap(allFormatsList);
    }

    private static Map<String, PropNodeFormat<?>> createNameToFormatterMap(List<PropNodeFormat<?>> propNodeFormats) {
        ValidationUtils.checkNull(propNodeFormats);

        ImmutableMapBuilder<String, PropNodeFormat<?>> mapBuilder = new ImmutableMapBuilder<>();
        for (PropNodeFormat<?> formatter : propNodeFormats) {
            String name = formatter.getName();
            // A non-null result from put means the key was already present, and that triggers the
            // exception. For example, two formats that both return "DEVICE_SERIAL_FORMAT" would
            // fail here.
            PropNodeFormat<?> format = mapBuilder.put(name, formatter);
            if (format != null) {
                throw new IllegalArgumentException("FormatResolver was instantiated with duplicate PropNodeFormats or  two formatters had the same name");
            }
        }

        return mapBuilder.freeze();
    }

    private static Map<Class<?>, PropNodeFormat<?>> createClassToFormatMap(List<PropNodeFormat<?>> propNodeFormats) {
        ValidationUtils.checkNull(propNodeFormats);

        ImmutableMapBuilder<Class<?>, PropNodeFormat<?>> mapBuilder = new ImmutableMapBuilder<>();
        for (PropNodeFormat<?> formatter : propNodeFormats) {
            Class<?> formatClass = formatter.getFormatClass();
            PropNodeFormat<?> format = mapBuilder.put(formatClass, formatter);
            if (format != null) {
                throw new IllegalArgumentException("FormatResolver was instantiated with duplicate PropNodeFormats or  two formatters were for the same class");
            }
        }

        return mapBuilder.freeze();
    }

    private static Map<String, PropNodeFormat<?>> createLegacyNameToFormatMap(List<PropNodeFormat<?>> propNodeFormats) {
        ValidationUtils.checkNull(propNodeFormats);

        ImmutableMapBuilder<String, PropNodeFormat<?>> mapBuilder = new ImmutableMapBuilder<>();
        for (PropNodeFormat<?> formatter : propNodeFormats) {
            // Legacy names are checked only against other legacy names. One format's legacy name
            // may therefore equal another format's current name, and getFormatByName then returns
            // the current-name match.
            List<String> legacyNames = formatter.getLegacyNames();
            // A format with an empty legacy list adds no entries to this map.
            for (String legacyName : legacyNames) {
                PropNodeFormat<?> format = mapBuilder.put(legacyName, formatter);
                if (format != null) {
                    throw new IllegalArgumentException("FormatResolver was instantiated with duplicate PropNodeFormats or  two formatters had the same legacy names");
                }
            }
        }

        return mapBuilder.freeze();
    }

    /**
     * Matches the exact Class object only, so a subclass of a registered class gets null. The
     * unchecked cast holds as long as each format's getFormatClass returns the class named by its
     * type parameter, as each format here does.
     */
    @SuppressWarnings("unchecked")
    public <T> PropNodeFormat<T> getFormatForClass(Class<T> clazz) {
        ValidationUtils.checkNull(clazz);

        PropNodeFormat<?> format = classToFormatterMap.get(clazz);
        if (format != null) {
            return (PropNodeFormat<T>)format;
        } else {
            return null;
        }
    }

    /**
     * Example: "com.melritix.lanet.common.domain.device.DeviceSerial" misses the current-name map
     * and then resolves through the legacy map to DeviceSerialFormat, if that format is in the
     * list.
     */
    public PropNodeFormat<?> getFormatByName(String formatterName) {
        ValidationUtils.checkNull(formatterName);

        PropNodeFormat<?> format = nameToFormatterMap.get(formatterName);
        if (format == null) {
            format = legacyNameToFormatterMap.get(formatterName);
        }

        return format;
    }
}
