/*
 * Builds an XmlBinding from string, list and map formats plus two custom formats, writes a map of
 * port groups with XmlObjectWriter and reads it back with XmlObjectReader. GroupFormat maps a
 * group to an optional description attribute plus name and ports child elements. CatalogFormat is
 * the root and nests the groups map. One test checks that values, key order, escaped text and the
 * absent parts come back as written. The other checks that reading fails on an attribute
 * GroupFormat does not allow.
 */
package com.melritix.commons.xml.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.xml.serial.formats.ListFormat;
import com.melritix.commons.xml.serial.formats.MapFormat;
import com.melritix.commons.xml.serial.formats.StringFormat;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

/**
 * Values written with a binding read back equal, as ConfigModelPersistence relies on.
 */
class XmlObjectRoundTripTest {

    /**
     * The type handed to the input and output elements for a group's ports list.
     */
    private static final Type PORT_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);

    /** A named group of ports, with an optional description. */
    private static final class Group {
        final String name;
        final String description;
        final List<Integer> ports;

        Group(String name, String description, List<Integer> ports) {
            this.name = name;
            this.description = description;
            this.ports = ports;
        }
    }

    private static final class GroupFormat extends XmlFormat<Group> {
        private static final Set<String> SUPPORTED_ATTRIBUTES = Collections.singleton("description");

        GroupFormat() {
            super(Group.class);
        }

        @Override
        public Group newInstance(InputElement in) throws XMLStreamException {
            // Any attribute other than description makes the read fail, as the second test shows.
            in.restrictAttributes(SUPPORTED_ATTRIBUTES);
            String description = in.getAttribute(String.class, "description", null);
            String name = in.getNextElement(String.class, "name");
            // An absent ports element reads as an empty list.
            List<Integer> ports = in.getNextElement(PORT_LIST_TYPE, "ports", null, Collections.emptyList());
            return new Group(name, description, ports);
        }

        @Override
        public void write(OutputElement out, Group group) throws XMLStreamException {
            out.setAttribute(String.class, "description", group.description);
            out.addElement(String.class, "name", group.name);
            // An empty list is not written at all; on reading, newInstance then falls back to its
            // empty default.
            if (!group.ports.isEmpty()) {
                out.addElement(PORT_LIST_TYPE, "ports", group.ports);
            }
        }
    }

    private static final Type GROUP_MAP_TYPE = new ParameterizedTypeImpl(Map.class, null, String.class, Group.class);

    /** Root element: the groups by key. */
    private static final class CatalogFormat extends XmlFormat<Map<String, Group>> {
        CatalogFormat() {
            // Raw Map.class, since a class literal cannot carry type arguments.
            super(Map.class);
        }

        @Override
        public Map<String, Group> newInstance(InputElement in) throws XMLStreamException {
            return in.getNextElement(GROUP_MAP_TYPE, "groups");
        }

        @Override
        public void write(OutputElement out, Map<String, Group> groups) throws XMLStreamException {
            out.addElement(GROUP_MAP_TYPE, "groups", groups);
        }
    }

    /**
     * The element names match the structure in the second test: catalog, groups, entry, key and
     * group, with ports holding port elements. Strings and integers are written as text through
     * the standard string converter.
     */
    private static final XmlBinding BINDING = new XmlBinding(Arrays.<XmlFormat>asList(
            new StringFormat<>(String.class),
            new StringFormat<>(Integer.class),
            new GroupFormat(),
            new ListFormat<>(Integer.class, "port", "ports"),
            new MapFormat<>(String.class, "key", Group.class, "group", "entry", "groups"),
            new CatalogFormat()),
            StringUtils.getStandardStringConverter());

    @Test
    void mapOfGroupsReadsBackAsWritten() throws Exception {
        Map<String, Group> groups = new LinkedHashMap<>();
        // A name with <, &, > and quotes checks escaping in both directions.
        groups.put("web", new Group("web <&> \"mail\"", "front ends", Arrays.asList(80, 443)));
        // No description and no ports: these must come back as null and as an empty list.
        groups.put("none", new Group("none", null, Collections.emptyList()));

        StringWriter out = new StringWriter();
        XmlObjectWriter writer = new XmlObjectWriter(BINDING, out, true);
        writer.write(Map.class, "catalog", groups);
        // Flushed before the buffer is read.
        writer.flush();

        Map<String, Group> read = readGroups(out.toString());

        // Reading keeps the written key order, web before none.
        assertEquals(Arrays.asList("web", "none"), Arrays.asList(read.keySet().toArray()));
        assertEquals("web <&> \"mail\"", read.get("web").name);
        assertEquals("front ends", read.get("web").description);
        assertEquals(Arrays.asList(80, 443), read.get("web").ports);
        assertEquals(null, read.get("none").description);
        assertEquals(Collections.emptyList(), read.get("none").ports);
    }

    @Test
    void unsupportedAttributeIsRejected() {
        // colour is not among the attributes GroupFormat allows.
        String xml = "<catalog><groups><entry><key>k</key><group colour=\"red\"><name>n</name></group></entry></groups></catalog>";
        assertThrows(XMLStreamException.class, () -> readGroups(xml));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Group> readGroups(String xml) throws XMLStreamException {
        XmlObjectReader reader = new XmlObjectReader(BINDING, new StringReader(xml));
        try {
            return reader.read(Map.class, "catalog");
        } finally {
            reader.close();
        }
    }
}
