package com.melritix.commons.xml.serial;

import com.melritix.commons.ex.ConversionException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes values of one type as XML elements: attributes through
 * {@link InputElement#getAttribute} and {@link OutputElement#setAttribute}, nested values as child
 * elements in document order through {@link InputElement#getNextElement} and
 * {@link OutputElement#addElement}. Null attribute values and null elements are not written, so
 * they read back as the reader's default.
 *
 * @param <T> the type of the values
 */
public abstract class XmlFormat<T> {

    private final Type type;
    private final String name;

    /**
     * A format for the type under any element name.
     */
    protected XmlFormat(Type type) {
        this(type, null);
    }

    /**
     * A format for the type under the given element name only, or under any if name is null.
     */
    protected XmlFormat(Type type, String name) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads a value from its element. Child elements left unread are skipped.
     */
    public abstract T newInstance(InputElement in) throws XMLStreamException;

    /**
     * Writes a value into its element: attributes first, then child elements.
     */
    public abstract void write(OutputElement out, T value) throws XMLStreamException;

    /**
     * Position of a reader within one element, shared by the views made with withBinding.
     */
    static final class ReadCursor {
        private final XMLStreamReader reader;
        /** The reader stands on the event that peek found: the next child start or the end. */
        private boolean peeked;

        ReadCursor(XMLStreamReader reader) {
            this.reader = reader;
        }
    }

    /**
     * An element being read.
     */
    public static final class InputElement {
        private final ReadCursor cursor;
        private final XmlBinding binding;
        private final String name;
        private final Map<String, String> attributes;

        /**
         * The reader must stand on the element's start.
         */
        InputElement(XMLStreamReader reader, XmlBinding binding) {
            this(new ReadCursor(reader), binding, reader.getLocalName(), readAttributes(reader));
        }

        private InputElement(ReadCursor cursor, XmlBinding binding, String name, Map<String, String> attributes) {
            this.cursor = cursor;
            this.binding = binding;
            this.name = name;
            this.attributes = attributes;
        }

        private static Map<String, String> readAttributes(XMLStreamReader reader) {
            Map<String, String> attributes = new HashMap<>();
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            return attributes;
        }

        public String getName() {
            return name;
        }

        /**
         * @return a view of this element that reads nested values with another binding
         */
        public InputElement withBinding(XmlBinding binding) {
            if (binding == null) {
                throw new IllegalArgumentException("binding is null");
            }
            return new InputElement(cursor, binding, name, attributes);
        }

        /**
         * @throws XMLStreamException if the element has an attribute not in the set
         */
        public void restrictAttributes(Set<String> supportedAttributes) throws XMLStreamException {
            for (String attribute : attributes.keySet()) {
                if (!supportedAttributes.contains(attribute)) {
                    throw new XMLStreamException(String.format("unsupported attribute \"%s\" on element \"%s\"", attribute, name));
                }
            }
        }

        public boolean hasAttribute(String attributeName) {
            return attributes.containsKey(attributeName);
        }

        /**
         * @throws XMLStreamException if the attribute is missing or its value does not convert
         */
        public <A> A getAttribute(Class<A> type, String attributeName) throws XMLStreamException {
            String s = attributes.get(attributeName);
            if (s == null) {
                throw new XMLStreamException(String.format("missing attribute \"%s\" on element \"%s\"", attributeName, name));
            }
            return fromString(type, s, "attribute \"" + attributeName + "\"");
        }

        public <A> A getAttribute(Class<A> type, String attributeName, A defaultValue) throws XMLStreamException {
            String s = attributes.get(attributeName);
            return s != null ? fromString(type, s, "attribute \"" + attributeName + "\"") : defaultValue;
        }

        /**
         * @return the element's text content, converted; the element must have no child elements
         */
        public <A> A getText(Class<A> type) throws XMLStreamException {
            if (cursor.peeked) {
                throw new XMLStreamException(String.format("text of element \"%s\" read after its children", name));
            }
            String s = cursor.reader.getElementText();
            // getElementText leaves the reader on this element's end.
            cursor.peeked = true;
            return fromString(type, s, "text");
        }

        private <A> A fromString(Class<A> type, String s, String what) throws XMLStreamException {
            try {
                return binding.getStringConverter().fromString(s, type);
            } catch (ConversionException ce) {
                throw new XMLStreamException(String.format("invalid %s of element \"%s\": \"%s\"", what, name, s), ce);
            }
        }

        public boolean hasNextElement() throws XMLStreamException {
            return peek() == XMLStreamConstants.START_ELEMENT;
        }

        /**
         * @throws XMLStreamException if there is no next child element
         */
        public String getNextElementName() throws XMLStreamException {
            if (!hasNextElement()) {
                throw new XMLStreamException(String.format("no more elements in element \"%s\"", name));
            }
            return cursor.reader.getLocalName();
        }

        /**
         * Reads the next child element, which must be present and have the given name.
         */
        public <E> E getNextElement(Type type, String elementName) throws XMLStreamException {
            if (!isNextElement(elementName)) {
                throw new XMLStreamException(String.format("expected element \"%s\" in element \"%s\"", elementName, name));
            }
            return readNextElement(type, elementName, null);
        }

        /**
         * Reads the next child element if it has the given name, or else gives the default and
         * reads nothing.
         *
         * @param format the format to read it with, or null for the binding's format for the type
         */
        public <E> E getNextElement(Type type, String elementName, XmlFormat<? extends E> format, E defaultValue) throws XMLStreamException {
            return isNextElement(elementName) ? readNextElement(type, elementName, format) : defaultValue;
        }

        private boolean isNextElement(String elementName) throws XMLStreamException {
            return hasNextElement() && cursor.reader.getLocalName().equals(elementName);
        }

        @SuppressWarnings("unchecked")
        private <E> E readNextElement(Type type, String elementName, XmlFormat<? extends E> format) throws XMLStreamException {
            XmlFormat<? extends E> f = format != null ? format : (XmlFormat<? extends E>) binding.getFormat(type, elementName);
            InputElement child = new InputElement(cursor.reader, binding);
            E value = f.newInstance(child);
            child.skipToEnd();
            // The reader now stands on the child's end; the next peek moves past it.
            cursor.peeked = false;
            return value;
        }

        /**
         * Moves the reader to the next child start or to this element's end.
         */
        private int peek() throws XMLStreamException {
            XMLStreamReader reader = cursor.reader;
            if (!cursor.peeked) {
                int event = reader.next();
                while (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT) {
                    event = reader.next();
                }
                cursor.peeked = true;
            }
            return reader.getEventType();
        }

        /**
         * Skips unread children, leaving the reader on this element's end.
         */
        void skipToEnd() throws XMLStreamException {
            while (peek() == XMLStreamConstants.START_ELEMENT) {
                int depth = 1;
                while (depth > 0) {
                    int event = cursor.reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        depth++;
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        depth--;
                    }
                }
                cursor.peeked = false;
            }
        }
    }

    /**
     * State of a writer shared by all elements it writes.
     */
    static final class WriteCursor {
        private final XMLStreamWriter writer;
        private final boolean indent;
        private int depth;

        WriteCursor(XMLStreamWriter writer, boolean indent, int depth) {
            this.writer = writer;
            this.indent = indent;
            this.depth = depth;
        }

        private void newLine() throws XMLStreamException {
            if (indent) {
                StringBuilder buf = new StringBuilder("\n");
                for (int i = 0; i < depth; i++) {
                    buf.append("  ");
                }
                writer.writeCharacters(buf.toString());
            }
        }
    }

    /**
     * An element being written.
     */
    public static final class OutputElement {
        private final WriteCursor cursor;
        private final XmlBinding binding;
        private final String name;
        /** Shared with withBinding views, so the end tag goes on its own line after children. */
        private final boolean[] hasChildElements;

        OutputElement(WriteCursor cursor, XmlBinding binding, String name) {
            this(cursor, binding, name, new boolean[1]);
        }

        private OutputElement(WriteCursor cursor, XmlBinding binding, String name, boolean[] hasChildElements) {
            this.cursor = cursor;
            this.binding = binding;
            this.name = name;
            this.hasChildElements = hasChildElements;
        }

        public String getName() {
            return name;
        }

        /**
         * @return a view of this element that writes nested values with another binding
         */
        public OutputElement withBinding(XmlBinding binding) {
            if (binding == null) {
                throw new IllegalArgumentException("binding is null");
            }
            return new OutputElement(cursor, binding, name, hasChildElements);
        }

        /**
         * Attributes must be set before any child element is added. A null value is not written.
         */
        public <A> void setAttribute(Class<A> type, String attributeName, A value) throws XMLStreamException {
            if (value != null) {
                cursor.writer.writeAttribute(attributeName, toString(type, value, "attribute \"" + attributeName + "\""));
            }
        }

        /**
         * Sets the element's text content; the element then takes no child elements.
         */
        public <A> void setText(Class<A> type, A value) throws XMLStreamException {
            cursor.writer.writeCharacters(toString(type, value, "text"));
        }

        private <A> String toString(Class<A> type, A value, String what) throws XMLStreamException {
            try {
                return binding.getStringConverter().toString(value, type);
            } catch (ConversionException ce) {
                throw new XMLStreamException(String.format("cannot write %s of element \"%s\": %s", what, name, value), ce);
            }
        }

        /**
         * Adds a child element holding the value, written with the binding's format for the type
         * and element name. A null value is not written.
         */
        public void addElement(Type type, String elementName, Object value) throws XMLStreamException {
            addElement(type, elementName, value, null);
        }

        /**
         * @param format the format to write it with, or null for the binding's format for the type
         */
        @SuppressWarnings("unchecked")
        public void addElement(Type type, String elementName, Object value, XmlFormat<?> format) throws XMLStreamException {
            if (value == null) {
                return;
            }
            XmlFormat<Object> f = (XmlFormat<Object>) (format != null ? format : binding.getFormat(type, elementName));
            hasChildElements[0] = true;
            writeElement(cursor, binding, f, elementName, value);
        }

        static void writeElement(WriteCursor cursor, XmlBinding binding, XmlFormat<Object> format, String elementName, Object value) throws XMLStreamException {
            // The top element starts where the caller left the output; nested ones on new lines.
            if (cursor.depth > 0) {
                cursor.newLine();
            }
            cursor.writer.writeStartElement(elementName);
            cursor.depth++;
            OutputElement child = new OutputElement(cursor, binding, elementName);
            format.write(child, value);
            cursor.depth--;
            if (child.hasChildElements[0]) {
                cursor.newLine();
            }
            cursor.writer.writeEndElement();
        }
    }
}
