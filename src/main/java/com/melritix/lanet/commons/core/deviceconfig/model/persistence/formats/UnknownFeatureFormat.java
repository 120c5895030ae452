/*
 * Stores an UnknownFeature as an element with a single text attribute. Reading passes the string
 * to the constructor, and writing copies it back from getText.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnknownFeatureFormat extends XmlFormat<UnknownFeature> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"text"});

    public UnknownFeatureFormat() {
        super(UnknownFeature.class);
    }

    @Override
    public UnknownFeature newInstance(InputElement in) throws XMLStreamException {
        // text is the only attribute accepted on this element.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Read without a default, unlike the optional attribute reads in other formats here.
        String text = in.getAttribute(String.class, "text");
        return new UnknownFeature(text);
    }

    @Override
    public void write(OutputElement out, UnknownFeature unknownFeature) throws XMLStreamException {
        out.setAttribute(String.class, "text", unknownFeature.getText());
    }

}
