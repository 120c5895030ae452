/*
 * Maps an Nbar2ProtocolMatch to four XML attributes, protocol-name, match, attribute-name and
 * group-name, with no child elements.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class Nbar2ProtocolMatchFormat extends XmlFormat<Nbar2ProtocolMatch> {
    /**
     * These are exactly the four names write sets; adding an attribute means updating this set,
     * newInstance and write together.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("protocol-name", "match", "attribute-name",  "group-name");

    public Nbar2ProtocolMatchFormat() {
        super(Nbar2ProtocolMatch.class);
    }

    @Override
    public Nbar2ProtocolMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String protocolName = in.getAttribute(String.class, "protocol-name");
        boolean match = in.getAttribute(Boolean.class, "match");

        String categoryName = in.getAttribute(String.class, "attribute-name");
        String subcategoryName = in.getAttribute(String.class, "group-name");

        // The constructor takes match first and protocolName last, so its argument order differs
        // from the attribute order; attribute-name goes in as categoryName and group-name as
        // subcategoryName, and write reads them back through getAttributeName and getGroupName.
        return new Nbar2ProtocolMatch(match, categoryName, subcategoryName, protocolName);
    }

    @Override
    public void write(final OutputElement out, final Nbar2ProtocolMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "protocol-name", match.getProtocolName());
        out.setAttribute(Boolean.class, "match", match.isMatch());

        out.setAttribute(String.class, "attribute-name", match.getAttributeName());
        out.setAttribute(String.class, "group-name", match.getGroupName());
    }
}
