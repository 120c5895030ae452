/*
 * Maps an access-group match by numbered ACL to an XML element carrying the ACL number as an
 * integer attribute and a boolean match flag. Reading and writing use the same two attribute
 * names, so values survive a round trip.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AccessGroupNumberMatchFormat extends XmlFormat<AccessGroupNumberMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("number", "match");

    public AccessGroupNumberMatchFormat() {
        super(AccessGroupNumberMatch.class);
    }

    @Override
    public AccessGroupNumberMatch newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Both reads unbox into primitives, so a null from getAttribute would throw
        // NullPointerException before the object is built.
        final int aclNumber = in.getAttribute(Integer.class, "number");
        final boolean match = in.getAttribute(Boolean.class, "match");
        // Arguments go in as match then number, the reverse of the read order.
        return new AccessGroupNumberMatch(match, aclNumber);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AccessGroupNumberMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "number", match.getAclNumber());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }

}
