/*
 * Converts a Mapping to and from one XML element holding just two string attributes, policy-name
 * and class-name, read and written in that order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Mapping format.
 */
@Immutable
public final class MappingFormat extends XmlFormat<Mapping> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("policy-name", "class-name");

    public MappingFormat() {
        super(Mapping.class);
    }

    @Override
    public Mapping newInstance(InputElement in) throws XMLStreamException {
        // SUPPORTED_ATTRIBUTES names exactly the two attributes write emits, so a new field needs
        // its name added there as well as in both methods.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        final String policyName = in.getAttribute(String.class, "policy-name");
        final String className = in.getAttribute(String.class, "class-name");
        return new Mapping(policyName, className);
    }

    @Override
    public void write(OutputElement out, Mapping mapping) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", mapping.getPolicyName());
        out.setAttribute(String.class, "class-name", mapping.getClassName());
    }
}
