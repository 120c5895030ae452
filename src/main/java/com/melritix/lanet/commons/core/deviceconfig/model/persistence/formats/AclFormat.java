/*
 * Writes an ACL's identity, its id string and its type enum, as two attributes of one element, and
 * rebuilds an Acl from those same attributes on read. It carries only these header fields, with no
 * rules or remarks.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclFormat extends XmlFormat<Acl> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("id", "type");

    public AclFormat() {
        super(Acl.class);
    }

    @Override
    public Acl newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final String id = in.getAttribute(String.class, "id");
        // The type attribute is converted straight to the Acl.Type enum, keyed by the enum class
        // passed to getAttribute, and written back the same way in write.
        final Acl.Type type = in.getAttribute(Acl.Type.class, "type");
        return new Acl(id, type);
    }

    @Override
    public void write(XmlFormat.OutputElement out, Acl acl) throws XMLStreamException {
        out.setAttribute(String.class, "id", acl.getId());
        out.setAttribute(Acl.Type.class, "type", acl.getType());
    }

}
