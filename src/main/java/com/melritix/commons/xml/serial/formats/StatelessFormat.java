package com.melritix.commons.xml.serial.formats;

import com.melritix.commons.xml.serial.XmlFormat;

import java.util.Collections;

import javax.xml.stream.XMLStreamException;

/**
 * A value of a class without state, written as an empty element and read by creating a new
 * instance with the class's no-argument constructor.
 */
public class StatelessFormat<T> extends XmlFormat<T> {

    private final Class<T> type;

    public StatelessFormat(Class<T> type) {
        super(type);
        this.type = type;
    }

    @Override
    public T newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(Collections.emptySet());
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException roe) {
            throw new XMLStreamException("cannot create " + type.getName(), roe);
        }
    }

    @Override
    public void write(OutputElement out, T value) {
        // The element alone stands for the value: there is nothing more to write.
    }
}
