/*
 * Reads and writes an IpNbarCustom as one XML element. The name, tcp and direction values are
 * attributes, and the two range bounds are attributes present only when set. The port numbers go
 * in a port-numbers child element. newInstance reads the attributes before the child element, and
 * write sets them in the same sequence before adding the child.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpNbarCustom;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * IpNbarCustom serialization format.
 */
@Immutable
public final class IpNbarCustomFormat extends XmlFormat<IpNbarCustom> {
    /**
     * A Class literal cannot carry a type argument, so this reflective List<Integer> type tells
     * the list reader and writer the element type of port-numbers.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("name", "tcp", "direction", "start-range", "end-range");

    public IpNbarCustomFormat() {
        super(IpNbarCustom.class);
    }

    @Override
    public IpNbarCustom newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        final String name = in.getAttribute(String.class, "name");
        final boolean tcp = in.getAttribute(Boolean.class, "tcp");
        final IpNbarCustom.Direction direction = in.getAttribute(IpNbarCustom.Direction.class, "direction");
        // Passing null as the default lets an absent start-range or end-range come back as null,
        // which is the case write produces when it skips a null bound.
        final Integer startRange = in.getAttribute(Integer.class, "start-range", null);
        final Integer endRange = in.getAttribute(Integer.class, "end-range", null);
        final List<Integer> portNumbers = in.getNextElement(INTEGER_LIST_TYPE, "port-numbers");
        return new IpNbarCustom(name, tcp, direction, startRange, endRange, portNumbers);
    }

    @Override
    public void write(OutputElement out, IpNbarCustom ipNbarCustom) throws XMLStreamException {
        out.setAttribute(String.class, "name", ipNbarCustom.getName());
        out.setAttribute(Boolean.class, "tcp", ipNbarCustom.isTcp());
        out.setAttribute(IpNbarCustom.Direction.class, "direction", ipNbarCustom.getDirection());
        if (ipNbarCustom.getStartRange() != null) {
            out.setAttribute(Integer.class, "start-range", ipNbarCustom.getStartRange());
        }
        if (ipNbarCustom.getEndRange() != null) {
            out.setAttribute(Integer.class, "end-range", ipNbarCustom.getEndRange());
        }
        out.addElement(INTEGER_LIST_TYPE, "port-numbers", ipNbarCustom.getPortNumbers());
    }
}
