/*
 * Maps an InterfaceRelation to an element with two string attributes, interface-name-1 and
 * interface-name-2, and back. newInstance restricts the element to those two names before reading
 * them, and write emits them in the same order. Neither read gives a fallback, so both names are
 * required.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceRelationFormat extends XmlFormat<InterfaceRelation> {
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("interface-name-1", "interface-name-2");

    public InterfaceRelationFormat() {
        super(InterfaceRelation.class);
    }

    @Override
    public InterfaceRelation newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String interfaceName1 = in.getAttribute(String.class, "interface-name-1");
        String interfaceName2 = in.getAttribute(String.class, "interface-name-2");

        // The numbering is kept: interface-name-1 becomes the first constructor argument and is
        // written back from getInterfaceName1. This way the pair's order survives a round trip.
        return new InterfaceRelation(interfaceName1, interfaceName2);
    }

    @Override
    public void write(OutputElement out, InterfaceRelation relation) throws XMLStreamException {
        out.setAttribute(String.class, "interface-name-1", relation.getInterfaceName1());
        out.setAttribute(String.class, "interface-name-2", relation.getInterfaceName2());
    }
}
