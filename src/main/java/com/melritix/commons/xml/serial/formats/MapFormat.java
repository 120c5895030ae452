/*
 * Converts a Map to and from XML as a map element holding entry elements, each with a key element
 * followed by a value element. Reading loops over the map element's children, reads each one
 * through the inner EntryFormat and puts its key and value into an insertion-ordered map. Writing
 * hands each entry to the same EntryFormat. EntryFormat is an inner class that takes its key,
 * value and entry names and types from the enclosing instance, so reading and writing use one set
 * of names.
 */
package com.melritix.commons.xml.serial.formats;

import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A map written as an element named after the map, holding one entry element per entry, each with
 * a key element and a value element, as in
 * {@code <m><entry><key>a</key><value>...</value></entry>...</m>}. It serves {@code Map<K, V>}
 * under the map's element name only. Entries keep their order.
 */
public class MapFormat<K, V> extends XmlFormat<Map<K, V>> {

    private final Class<K> keyType;
    private final String keyName;
    private final Type valueType;
    private final String valueName;
    private final String entryName;
    private final EntryFormat entryFormat;

    public MapFormat(Class<K> keyType, String keyName, Type valueType, String valueName, String entryName, String mapName) {
        super(new ParameterizedTypeImpl(Map.class, null, keyType, valueType), mapName);
        if (keyName == null) {
            throw new IllegalArgumentException("keyName is null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("valueType is null");
        }
        if (valueName == null) {
            throw new IllegalArgumentException("valueName is null");
        }
        if (entryName == null) {
            throw new IllegalArgumentException("entryName is null");
        }
        if (mapName == null) {
            throw new IllegalArgumentException("mapName is null");
        }
        this.keyType = keyType;
        this.keyName = keyName;
        this.valueType = valueType;
        this.valueName = valueName;
        this.entryName = entryName;
        // Created last, because the EntryFormat constructor reads entryName, which must already be
        // assigned.
        this.entryFormat = new EntryFormat();
    }

    @Override
    public Map<K, V> newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(Collections.emptySet());
        // Document order is kept. A repeated key replaces the earlier value but keeps its first
        // position, so entries a=1, b=2, a=3 read as {a=3, b=2}.
        Map<K, V> map = new LinkedHashMap<>();
        while (in.hasNextElement()) {
            Map.Entry<K, V> entry = in.getNextElement(Map.Entry.class, entryName, entryFormat, null);
            // A null entry is reported as an unexpected element, named by the reader's next
            // element name.
            if (entry == null) {
                throw new XMLStreamException(String.format("unexpected element \"%s\" in map \"%s\"", in.getNextElementName(), getName()));
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    public void write(OutputElement out, Map<K, V> map) throws XMLStreamException {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // Each entry is written through entryFormat under entryName, so newInstance reads it
            // back through the same EntryFormat.
            out.addElement(Map.Entry.class, entryName, entry, entryFormat);
        }
    }

    private final class EntryFormat extends XmlFormat<Map.Entry<K, V>> {

        EntryFormat() {
            super(Map.Entry.class, entryName);
        }

        @Override
        public Map.Entry<K, V> newInstance(InputElement in) throws XMLStreamException {
            in.restrictAttributes(Collections.emptySet());
            // The key is read before the value, so a document must list the key element first;
            // write emits them in the same order.
            K key = in.getNextElement(keyType, keyName);
            V value = in.getNextElement(valueType, valueName);
            return new AbstractMap.SimpleImmutableEntry<>(key, value);
        }

        @Override
        public void write(OutputElement out, Map.Entry<K, V> entry) throws XMLStreamException {
            out.addElement(keyType, keyName, entry.getKey());
            out.addElement(valueType, valueName, entry.getValue());
        }
    }
}
