/*
 * Persists a SamplerMatch as a single samplerName string attribute. newInstance reads it into the
 * constructor, and write emits it from getSamplerName.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class SamplerMatchFormat extends XmlFormat<SamplerMatch> {
    /**
     * XML names are case-sensitive, so samplerName must keep this exact camel case here, in both
     * methods and in stored documents.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("samplerName");

    public SamplerMatchFormat() {
        super(SamplerMatch.class);
    }

    @Override
    public SamplerMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final String samplerName = in.getAttribute(String.class, "samplerName");
        return new SamplerMatch(samplerName);
    }

    @Override
    public void write(OutputElement out, SamplerMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "samplerName", match.getSamplerName());
    }
}
