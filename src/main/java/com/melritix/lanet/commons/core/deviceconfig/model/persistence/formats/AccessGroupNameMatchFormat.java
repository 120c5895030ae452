/*
 * Maps an access-group match by ACL name to an XML element with two attributes, name and match,
 * and back. newInstance and write use the same attribute names, so a written element reads back
 * into the same pair of values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AccessGroupNameMatchFormat extends XmlFormat<AccessGroupNameMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("name", "match");

    public AccessGroupNameMatchFormat() {
        super(AccessGroupNameMatch.class);
    }

    @Override
    public AccessGroupNameMatch newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final String aclName = in.getAttribute(String.class, "name");
        // The Boolean is unboxed into a primitive, so a null result from getAttribute would throw
        // NullPointerException here.
        final boolean match = in.getAttribute(Boolean.class, "match");
        // The constructor takes match first and the name second, the reverse of the order the
        // attributes are read.
        return new AccessGroupNameMatch(match, aclName);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AccessGroupNameMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "name", match.getAclName());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }

}
