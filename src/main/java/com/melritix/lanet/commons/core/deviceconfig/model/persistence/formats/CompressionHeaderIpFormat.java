/*
 * Reads and writes a CompressionHeaderIp as an XML element carrying only its type enum in a "type"
 * attribute, after restricting the element to that one attribute name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class CompressionHeaderIpFormat extends XmlFormat<CompressionHeaderIp> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("type");

    public CompressionHeaderIpFormat() {
        super(CompressionHeaderIp.class);
    }

    @Override
    public CompressionHeaderIp newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // No default is given for the type, unlike the optional attributes read elsewhere; write
        // always emits it, so output from write carries the attribute.
        CompressionHeaderIp.Type type = in.getAttribute(CompressionHeaderIp.Type.class, "type");

        return new CompressionHeaderIp(type);
    }

    @Override
    public void write(OutputElement out, CompressionHeaderIp compressionHeaderIp) throws XMLStreamException {
        out.setAttribute(CompressionHeaderIp.Type.class, "type", compressionHeaderIp.getType());
    }

}
