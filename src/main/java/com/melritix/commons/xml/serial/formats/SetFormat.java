package com.melritix.commons.xml.serial.formats;

import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * A set written like a list: an element named after the set, holding one element per item, as in
 * {@code <timeRangeDefinitions><timeRangeDefinition .../>...</timeRangeDefinitions>}. It serves
 * {@code Set<E>} under the set's element name only. Items are read back in document order.
 */
public class SetFormat<E> extends XmlFormat<Set<E>> {

    private final Class<E> itemType;
    private final String itemName;

    public SetFormat(Class<E> itemType, String itemName, String setName) {
        super(new ParameterizedTypeImpl(Set.class, null, itemType), setName);
        if (itemName == null) {
            throw new IllegalArgumentException("itemName is null");
        }
        if (setName == null) {
            throw new IllegalArgumentException("setName is null");
        }
        this.itemType = itemType;
        this.itemName = itemName;
    }

    @Override
    public Set<E> newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(Collections.emptySet());
        Set<E> set = new LinkedHashSet<>();
        while (in.hasNextElement()) {
            String name = in.getNextElementName();
            if (!itemName.equals(name)) {
                throw new XMLStreamException(String.format("unexpected item \"%s\" in set \"%s\"", name, getName()));
            }
            set.add(in.getNextElement(itemType, itemName));
        }
        return set;
    }

    @Override
    public void write(OutputElement out, Set<E> set) throws XMLStreamException {
        for (E item : set) {
            if (item == null) {
                throw new XMLStreamException(String.format("null item in set \"%s\"", getName()));
            }
            out.addElement(itemType, itemName, item);
        }
    }
}
