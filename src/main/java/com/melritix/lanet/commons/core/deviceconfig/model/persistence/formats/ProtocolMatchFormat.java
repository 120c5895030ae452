/*
 * Serializes a ProtocolMatch as two attributes, protocol-name and the match flag, with no child
 * content. newInstance reads both and passes them to the constructor, which takes the flag first.
 * write emits both from the getters under the same names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProtocolMatchFormat extends XmlFormat<ProtocolMatch> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("protocol-name", "match");

    public ProtocolMatchFormat() {
        super(ProtocolMatch.class);
    }

    @Override
    public ProtocolMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final String protocolName = in.getAttribute(String.class, "protocol-name");
        // Unboxing into boolean throws NullPointerException if getAttribute returns null.
        final boolean match = in.getAttribute(Boolean.class, "match");
        // The arguments go flag first and name second, the reverse of the read order.
        return new ProtocolMatch(match, protocolName);
    }

    @Override
    public void write(OutputElement out, ProtocolMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "protocol-name", match.getProtocolName());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
