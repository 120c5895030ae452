package com.melritix.commons.xml.serial;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a value from the root element of an XML document, with the formats of a binding.
 * Closing it does not close the underlying reader.
 */
public class XmlObjectReader implements AutoCloseable {

    private final XmlBinding binding;
    private final XMLStreamReader reader;

    public XmlObjectReader(XmlBinding binding, Reader reader) throws XMLStreamException {
        if (binding == null) {
            throw new IllegalArgumentException("binding is null");
        }
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Documents are read as data only: no DTDs, no external entities.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        this.binding = binding;
        this.reader = factory.createXMLStreamReader(reader);
    }

    /**
     * @throws XMLStreamException if the root element is not named name, or its content does not
     *         read as the type
     */
    @SuppressWarnings("unchecked")
    public <T> T read(Class<T> type, String name) throws XMLStreamException {
        if (reader.nextTag() != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equals(name)) {
            throw new XMLStreamException(String.format("expected root element \"%s\"", name));
        }
        XmlFormat<T> format = (XmlFormat<T>) binding.getFormat(type, name);
        XmlFormat.InputElement root = new XmlFormat.InputElement(reader, binding);
        T value = format.newInstance(root);
        root.skipToEnd();
        return value;
    }

    @Override
    public void close() throws XMLStreamException {
        reader.close();
    }
}
