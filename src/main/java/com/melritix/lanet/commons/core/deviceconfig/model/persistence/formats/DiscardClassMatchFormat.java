/*
 * Maps a DiscardClassMatch to and from XML: the "match" flag is an attribute, and the discard
 * class values are a nested "discard-class-values" element holding a list of integers.
 * INTEGER_LIST_TYPE tells the serializer the element type of that list. write sets the attribute
 * before adding the element, and newInstance reads the attribute and then takes the next element,
 * so both follow the same layout.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class DiscardClassMatchFormat extends XmlFormat<DiscardClassMatch> {

    private final static Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] { Integer.class });
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "match", "discard-class-values" });

    public DiscardClassMatchFormat() {
        super(DiscardClassMatch.class);
    }

    @Override
    public DiscardClassMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        boolean match = in.getAttribute(Boolean.class, "match");
        // The cast is unchecked; the element type of the list rests on INTEGER_LIST_TYPE matching
        // what write stored.
        List<Integer> values = (List<Integer>) in.getNextElement(INTEGER_LIST_TYPE, "discard-class-values");
        return new DiscardClassMatch(match, values);
    }

    @Override
    public void write(final OutputElement out, final DiscardClassMatch discardClassMatch) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", discardClassMatch.isMatch());
        out.addElement(INTEGER_LIST_TYPE, "discard-class-values", discardClassMatch.getDisardClassValues());
    }
}
