package com.melritix.commons.xml.serial.formats;

import com.melritix.commons.xml.serial.XmlFormat;

import javax.xml.stream.XMLStreamException;

/**
 * A value written as the text of its element, converted with the binding's string converter, as
 * in {@code <port-number>80</port-number>}.
 */
public class StringFormat<T> extends XmlFormat<T> {

    private final Class<T> type;

    public StringFormat(Class<T> type) {
        super(type);
        this.type = type;
    }

    @Override
    public T newInstance(InputElement in) throws XMLStreamException {
        return in.getText(type);
    }

    @Override
    public void write(OutputElement out, T value) throws XMLStreamException {
        out.setText(type, value);
    }
}
