package com.melritix.commons.xml.serial;

import com.melritix.commons.text.StringConverter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * The formats that map Java values to XML elements, and the string converter for attribute values
 * and element text. A format registered with an element name (lists, maps) is found only for that
 * name; one registered without a name serves its type under any element name. A later format for
 * the same type and name replaces an earlier one.
 */
@Immutable
public class XmlBinding {

    private final Map<FormatKey, XmlFormat<?>> formatMap = new HashMap<>();
    private final StringConverter stringConverter;

    public XmlBinding(List<? extends XmlFormat> formats, StringConverter stringConverter) {
        if (formats == null) {
            throw new IllegalArgumentException("formats is null");
        }
        if (stringConverter == null) {
            throw new IllegalArgumentException("stringConverter is null");
        }
        for (XmlFormat<?> format : formats) {
            formatMap.put(new FormatKey(format.getType(), format.getName()), format);
        }
        this.stringConverter = stringConverter;
    }

    public StringConverter getStringConverter() {
        return stringConverter;
    }

    /**
     * @throws XMLStreamException if no format serves the type under that element name
     */
    public XmlFormat<?> getFormat(Type type, String name) throws XMLStreamException {
        XmlFormat<?> format = formatMap.get(new FormatKey(type, name));
        if (format == null) {
            format = formatMap.get(new FormatKey(type, null));
        }
        if (format == null) {
            throw new XMLStreamException(String.format("no format for type %s (element \"%s\")", type.getTypeName(), name));
        }
        return format;
    }

    private static final class FormatKey {
        private final Type type;
        private final String name;

        FormatKey(Type type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FormatKey)) {
                return false;
            }
            FormatKey key = (FormatKey) o;
            return type.equals(key.type) && Objects.equals(name, key.name);
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + Objects.hashCode(name);
        }
    }
}
