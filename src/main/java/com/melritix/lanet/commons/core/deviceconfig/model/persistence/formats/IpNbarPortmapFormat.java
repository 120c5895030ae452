/*
 * Converts an IpNbarPortmap to and from one XML element, with protocol-name and tcp as attributes
 * and the port numbers as a port-numbers child list. newInstance reads both attributes before the
 * child element, and write emits them in that same sequence.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpNbarPortmap;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * IpNbarPortmap serialization format.
 */
@Immutable
public final class IpNbarPortmapFormat extends XmlFormat<IpNbarPortmap> {
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    /**
     * Holds exactly the attribute names write emits, so a new attribute must be added both here
     * and in write.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("protocol-name", "tcp");

    public IpNbarPortmapFormat() {
        super(IpNbarPortmap.class);
    }

    @Override
    public IpNbarPortmap newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        final String protocolName = in.getAttribute(String.class, "protocol-name");
        // The Boolean result is unboxed into a primitive, so a null result here would throw
        // NullPointerException.
        final boolean tcp = in.getAttribute(Boolean.class, "tcp");
        final List<Integer> portNumbers = in.getNextElement(INTEGER_LIST_TYPE, "port-numbers");
        return new IpNbarPortmap(protocolName, tcp, portNumbers);
    }

    @Override
    public void write(OutputElement out, IpNbarPortmap ipNbarPortmap) throws XMLStreamException {
        out.setAttribute(String.class, "protocol-name", ipNbarPortmap.getProtocolName());
        out.setAttribute(Boolean.class, "tcp", ipNbarPortmap.isTcp());
        out.addElement(INTEGER_LIST_TYPE, "port-numbers", ipNbarPortmap.getPortNumbers());
    }
}
