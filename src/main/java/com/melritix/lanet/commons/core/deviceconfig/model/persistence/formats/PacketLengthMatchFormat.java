/*
 * Converts a PacketLengthMatch to and from XML. The match flag and the length type are attributes,
 * while the list of packet lengths is a nested element typed as List<Integer>. On read the type
 * attribute is optional and falls back to the DEFAULT length type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class PacketLengthMatchFormat extends XmlFormat<PacketLengthMatch> {

    /**
     * Built by hand because a generic List<Integer> cannot be written as a class literal; the same
     * object types both the read and the write of the nested list.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("match", "packet-length-values", "type");

    public PacketLengthMatchFormat() {
        super(PacketLengthMatch.class);
    }

    @Override
    public PacketLengthMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Unboxed into a primitive boolean, so a null from getAttribute would throw
        // NullPointerException here.
        boolean match = in.getAttribute(Boolean.class, "match");
        // The default is the DEFAULT constant's toString, which getEnumFromString maps back, so an
        // element with no type attribute yields the DEFAULT type.
        String type = in.getAttribute(String.class, "type", PacketLengthMatch.PacketLengthType.DEFAULT.toString());
        PacketLengthMatch.PacketLengthType packetLengthType = PacketLengthMatch.PacketLengthType.getEnumFromString(type);
        List<Integer> values = in.getNextElement(INTEGER_LIST_TYPE, "packet-length-values");
        return new PacketLengthMatch(match, values, packetLengthType);
    }

    @Override
    public void write(OutputElement out, PacketLengthMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.setAttribute(String.class, "type", match.getPacketLengthType().toString());
        out.addElement(INTEGER_LIST_TYPE, "packet-length-values", match.getPacketLengths());
    }
}
