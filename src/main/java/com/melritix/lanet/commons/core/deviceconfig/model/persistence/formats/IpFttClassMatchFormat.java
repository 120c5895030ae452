/*
 * Converts an IpFttClassMatch to and from an element with a single classMap string attribute.
 * newInstance reads it with no fallback after limiting the element to that one name, and write
 * emits it from getClassMap.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFttClassMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpFttClassMatchFormat extends XmlFormat<IpFttClassMatch> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("classMap");

    public IpFttClassMatchFormat() {
        super(IpFttClassMatch.class);
    }

    @Override
    public IpFttClassMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // The camel-case classMap spelling must stay the same here, in SUPPORTED_ATTRIBUTES and in
        // write.
        String classMap = in.getAttribute(String.class, "classMap");

        return new IpFttClassMatch(classMap);
    }

    @Override
    public void write(OutputElement out, IpFttClassMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "classMap", match.getClassMap());
    }
}
