/*
 * Stores a ProtocolIpFttMatch as one required integer protocol attribute. newInstance reads it
 * into the entity constructor, and write emits it from getProtocol.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProtocolIpFttMatchFormat extends XmlFormat<ProtocolIpFttMatch> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("protocol");

    public ProtocolIpFttMatchFormat() {
        super(ProtocolIpFttMatch.class);
    }

    @Override
    public ProtocolIpFttMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Unboxing into int means a null from getAttribute throws NullPointerException. A protocol
        // of 6, written as protocol="6", reads back as 6.
        final int protocol = in.getAttribute(Integer.class, "protocol");
        return new ProtocolIpFttMatch(protocol);
    }

    @Override
    public void write(OutputElement out, ProtocolIpFttMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "protocol", match.getProtocol());
    }
}
