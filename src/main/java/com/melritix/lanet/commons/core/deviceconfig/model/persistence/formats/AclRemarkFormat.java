/*
 * Stores an ACL remark as one text attribute on its element and rebuilds the remark from that
 * attribute, with no child elements in either direction.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclRemarkFormat extends XmlFormat<AclRemark> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("text");

    public AclRemarkFormat() {
        super(AclRemark.class);
    }

    @Override
    public AclRemark newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The text is passed to the AclRemark constructor as read, with no trimming or checks
        // here.
        final String text = in.getAttribute(String.class, "text");
        return new AclRemark(text);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AclRemark remark) throws XMLStreamException {
        // Writes only the text, the one field newInstance reads back.
        out.setAttribute(String.class, "text", remark.getText());
    }

}
