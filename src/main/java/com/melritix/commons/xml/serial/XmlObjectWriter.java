package com.melritix.commons.xml.serial;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes values as XML elements with the formats of a binding. No XML declaration is written, so
 * the output can be placed inside an enclosing element; flush before writing to the underlying
 * writer directly.
 */
public class XmlObjectWriter {

    private final XmlBinding binding;
    private final XMLStreamWriter writer;
    private final XmlFormat.WriteCursor cursor;

    /**
     * @param indent whether to put each element on its own line, indented by its depth
     */
    public XmlObjectWriter(XmlBinding binding, Writer writer, boolean indent) throws XMLStreamException {
        if (binding == null) {
            throw new IllegalArgumentException("binding is null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("writer is null");
        }
        this.binding = binding;
        this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        this.cursor = new XmlFormat.WriteCursor(this.writer, indent, 0);
    }

    @SuppressWarnings("unchecked")
    public <T> void write(Class<T> type, String name, T value) throws XMLStreamException {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        XmlFormat.OutputElement.writeElement(cursor, binding, (XmlFormat<Object>) binding.getFormat(type, name), name, value);
    }

    public void flush() throws XMLStreamException {
        writer.flush();
    }
}
